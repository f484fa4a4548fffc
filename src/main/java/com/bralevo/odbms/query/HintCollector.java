package com.bralevo.odbms.query;

/**
 * <p>
 * This is a data structure that is used to store all the hints
 * for a particular query.  It is not exposed to the public API but
 * API implementers will need to understand how this works if they
 * are to construct the query constraint byte stream.</p>
 */
public class HintCollector {

    private static final String INDEX = "INDEX";

    /**
     * Each hint uses two bits: INDEX=01, INDEX.BTREE=10, INDEX.HASH=11, and none=00.
     */
    private static final String INDEX_BTREE = "INDEX.BTREE";

    private static final String INDEX_HASH = "INDEX.HASH";
        
    /** The number of bits in an <code>int</code> */
    private static final int BITS_PER_INT = 32;
    
    private boolean isHintedAtAll = false;
    
    /** 
     * The position to insert the next hint.  Abstractly this maps pretty well to
     * the 'current hint index'.
     */
    private int pos = 0;
    
    /**
     * A bit field that holds the hints.  Each hint is placed at the 'current
     * hint index' which is always pointing to an unused hint. In this way, each
     * hint is actually two bits, most significant bits first.
     * 00 indicates no hint, 01 indicates an INDEX hint, 10 indicates
     * an INDEX.BTREE hint, and 11 indicates an INDEX.HASH hint.
     */
    private int[] hints = new int[1];
    
    /**
     * This ensures that there is enough room in the <code>hints</code>
     * array.
     */
    private void ensureCapacity() {
        // Grows by one int (32 bits, 16 hints) only when pos has reached the end of the array;
        // each call needs at most one more slot.
        if(!(pos < hints.length * BITS_PER_INT)) {
            int[] tmp = hints;
            hints = new int[tmp.length + 1];
            for (int i = 0; i < tmp.length; i++) {
                hints[i] = tmp[i];
            }
        }
    }
    
    public int[] getHints(){
        // Returns null unless at least one non-null hint was added, even if slots were taken.
        return isHintedAtAll ? hints : null /* no hints were given */;
    }

    /**
     * Appends the next hint to the hints array.  
     * 
     * @param hint The hint that is to be used, normally
     *      <code>"INDEX"</code>, <code>"INDEX.BTREE"</code> or
     *      <code>"INDEX.HASH"</code>; <code>null</code> records no hint.
     */
    public void addHint(final String hint) {
        // Room is reserved even for a null hint, because every call takes a slot.
        this.ensureCapacity();
        boolean highbit = false, lowbit = false;
        if(hint != null) {
            isHintedAtAll = true;
            if(INDEX.equals(hint)) {
                lowbit = true;
            }
            if(INDEX_BTREE.equals(hint)) {
                highbit = true;
            }
            if(INDEX_HASH.equals(hint)) {
                highbit = true; lowbit = true;
            }
            
            int arrIdx = pos / BITS_PER_INT;
            int bitpos = pos % BITS_PER_INT;
            // Bits fill from the most significant end. Example: pos 2 gives mask 1<<29 for the
            // high bit and 1<<28 for the low bit.
            int mask = (1 << (BITS_PER_INT - 1 - bitpos));
            if(highbit) {
                hints[arrIdx] |= mask;
            }
            // The mask is ANDed with MAX_VALUE so that a sign bit carried by the right shift of a
            // negative mask (pos 0) is cleared.
            mask = (mask >> 1) & Integer.MAX_VALUE;
            if(lowbit) {
                hints[arrIdx] |= mask;
            }
        }
        // pos always moves by two, so a pair never spans two ints.
        pos += 2;
    }
    
}
