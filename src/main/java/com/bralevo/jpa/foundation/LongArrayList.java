package com.bralevo.jpa.foundation;

import java.util.Arrays;

/**
 * Emulation of a growable array of longs. This is not a real List just a
 * convenience class for storing an array of longs.
 */
public class LongArrayList {
  private long[] data;
  private int size = 0;

  public LongArrayList() {
    this(16);
  }

  public LongArrayList(int initialCapacity) {
    data = new long[initialCapacity];
  }

  public void add(long v) {
    ensure(size + 1);
    data[size++] = v;
  }

  private void ensure(int min) {
    final int the_len = data.length;
    if (min <= the_len) return;
    // Grows by half plus one, e.g. 16 to 25; the result is raised to min when that is larger.
    int new_len = (the_len * 3) / 2 + 1;
    if (new_len < min) new_len = min;
    data = Arrays.copyOf(data, new_len);
  }

  /**
   * Only the upper bound is checked; a negative index fails through the array access.
   */
  public long get(int i) {
    if (i >= size) throw new IndexOutOfBoundsException("index " + i
        + " is greater than size " + size);
    return data[i];
  }

  public int size() {
    return size;
  }

  public long[] toArray() {
    return Arrays.copyOf(data, size);
  }
  
  /**
   * dest must hold at least size elements; entries past size are left unchanged.
   */
  public long[] toArray(long[] dest) {
    System.arraycopy(data, 0, dest, 0, size);
    return dest;    
  }

	public boolean isEmpty() {
		if (size == 0) return true;
		return false;
	}

}
