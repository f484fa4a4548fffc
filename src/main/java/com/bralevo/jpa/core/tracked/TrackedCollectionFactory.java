package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManagerImpl;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.odbms.model.transcriber.DateConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.PersistenceException;

/**
 * Class for creation of tracked collections and maps.
 * 
 */
public class TrackedCollectionFactory {

  /**
   * This returns null for a null or unresolved tracked source. Otherwise it builds a new tracked
   * collection of the declared attribute type. The source is not modified, because toArray returns
   * a fresh array.
   */
  public static Object mergeCollection(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Object srcCollection, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
    if (srcCollection == null)
      return null;

    // Don't merge unresolved collections.
    if (srcCollection instanceof TrackedCollection) {
      if (!((TrackedCollection) srcCollection).isResolved())
        return null;
    }

    // Make a (shallow) copies of the src collection elements
    Object[] colValues = ((Collection) srcCollection).toArray();

    if (amd.isDate()) {
      // Dates are replaced in the copied array by new tracked dates bound to this owner and
      // attribute.
      colValues = createTrackedDates(owner, absAttrNo, colValues);
    }

    // Fix references if the array contains references to PCs that
    // have "replacements" in the target collection.
    if (amd.isReference() && mergeMapping != null) {
      mergeReplaceReferencesInArray(colValues, mergeMapping);
    }

    Object resultCollection = getTrackedCollectionForCollection(owner, absAttrNo, amd, Arrays.asList(colValues));
    return resultCollection;
  }

  /**
   * Replaces all references to Persistence Capables in the array by their replacements from the merge mapping.
   */
  private static void mergeReplaceReferencesInArray(Object array, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
    // This works on any object array through reflection. Elements without a mapping entry are kept
    // unchanged.
    Object source = null;
    PersistenceCapable target;
    for (int i = 0; i < Array.getLength(array); i++) {
      source = Array.get(array, i);
      if (mergeMapping.containsKey(source)) {
        target = mergeMapping.get(source);
        Array.set(array, i, target);
      }
    }
  }

  public static Object mergeMap(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Object srcMap, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
    if (srcMap == null)
      return null;

    // Don't merge unresolved maps.
    if (srcMap instanceof TrackedCollection) {
      if (!((TrackedCollection) srcMap).isResolved())
        return null;
    }

    // Set keys, values to keySet/values of the src Map.
    Map map = (Map) srcMap;
    Object keys;
    Object values;
    // Both arrays are sized from the map, and index n in k and v always belongs to the same entry.
    Object[] k = new Object[map.size()];
    Object[] v = new Object[map.size()];
    Iterator<Map.Entry> iter = map.entrySet().iterator();
    int n = 0;
    while (iter.hasNext()) {
      Map.Entry entry = iter.next();
      k[n] = entry.getKey();
      v[n] = entry.getValue();
      n++;
    }
    keys = k;
    values = v;
    
    if (amd.isDate()) {
      // we're either merging a tracked map containing tracked dates or an untracked map containing untracked dates
      if (!(srcMap instanceof TrackedCollection)) {
        keys = createTrackedDates(owner, absAttrNo, keys);
      } else {
        keys = DateConverter.deepcopy((Object[]) keys);
      }
    }
    if (amd.isMapValueDate()) {
      // we're either merging a tracked map containing tracked dates or an untracked map containing untracked dates
      if (!(srcMap instanceof TrackedCollection)) {
        values = createTrackedDates(owner, absAttrNo, values);
      } else {
        values = DateConverter.deepcopy((Object[]) values);
      }
    }
    
    // Fix references in the key set if any of the keys represent PCs
    // that have "replacements" in the target collection
    if (amd.isReference() && mergeMapping != null) {
      // Keys are remapped only for these two map categories.
      if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
          amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
        mergeReplaceReferencesInArray(keys, mergeMapping);
      }

      // Fix references in the values set if any of the new values
      // represent PCs that have "replacements" in the target map
      if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
          amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
        mergeReplaceReferencesInArray(values, mergeMapping);
      }
    }

    // Create the HashMap from the flushed Map contents
    Map tmpMap = new HashMap();
    for (int i = 0; i < Array.getLength(keys); i++) {
      tmpMap.put(Array.get(keys, i), Array.get(values, i));
    }

    Object resultMap = getTrackedMapForMap(owner, absAttrNo, amd, tmpMap);
    return resultMap;
  }

  /**
   * values is an Object[] of elements or the loid array, depending on the category. Date elements
   * are converted in place.
   */
  public static Object getTrackedCollection(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Object values) {
    if (values == null) {
      return null;
    }

    if (amd.isDate()) {
      values = createTrackedDates(owner, absAttrNo, values);
    }
    Type attributeType = amd.getType();
    // This compares exact classes. Any other declared type, including a subclass, throws
    // PersistenceException.
    if (attributeType == List.class || attributeType == Collection.class || attributeType == ArrayList.class) {
      return new TrackedArrayList(owner, absAttrNo, values, amd.getCategory());
    } else if (attributeType == LinkedList.class) {
      return new TrackedLinkedList(owner, absAttrNo, values, amd.getCategory());
    } else if (attributeType == Set.class || attributeType == HashSet.class) {
      return new TrackedHashSet(owner, absAttrNo, values, amd.getCategory());
    } else if (attributeType == Vector.class) {
      return new TrackedVector(owner, absAttrNo, values, amd.getCategory());
    } else {
      throw new PersistenceException("unsupported collection type: " + attributeType);
    }
  }

  /**
   * Replace the passed date objects in place by tracked date objects.
   */
  private static Object[] createTrackedDates(StateManagerImpl owner, int absAttrNo, Object values) {
    // values must be an Object[]. It is modified in place, and the same array is returned.
    Object[] dates = (Object[]) values;
    // Create a tracked version of the dates
    for (int i = 0; i < dates.length; i++) {
      dates[i] = TrackedDateFactory.getTrackedDate(owner, absAttrNo, dates[i]);
    }
    return dates;
  }

  public static Object getTrackedMap(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Object keys, Object values) {
    // Only keys is checked for null, and values is passed on as given.
    if (keys == null) {
      return null;
    }
    if (amd.isDate()) {
      keys = createTrackedDates(owner, absAttrNo, keys);
    }
    if (amd.isMapValueDate()) {
      values = createTrackedDates(owner, absAttrNo, values);
    }
    Type attributeType = amd.getType();
    if (attributeType == Map.class || attributeType == HashMap.class) {
      return new TrackedHashMap(owner, absAttrNo, keys, values, amd.getCategory());
    } else if (attributeType == Hashtable.class) {
      return new TrackedHashtable(owner, absAttrNo, keys, values, amd.getCategory());
    } else {
      throw new PersistenceException("unsupported map type: " + attributeType);
    }
  }

  public static Object getTrackedCollectionForCollection(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Collection<?> value) {
    if (value == null) {
      return null;
    }
    Type attributeType = amd.getType();
    if (attributeType == List.class || attributeType == Collection.class || attributeType == ArrayList.class) {
      return new TrackedArrayList(owner, absAttrNo, value);
    } else if (attributeType == LinkedList.class) {
      return new TrackedLinkedList(owner, absAttrNo, value);
    } else if (attributeType == Set.class || attributeType == HashSet.class) {
      return new TrackedHashSet(owner, absAttrNo, value);
    } else if (attributeType == Vector.class) {
      return new TrackedVector(owner, absAttrNo, value);
    } else {
      throw new PersistenceException("unsupported collection type: " + attributeType);
    }
  }

  public static Object getTrackedMapForMap(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd, Map<?, ?> map) {
    if (map == null) {
      return null;
    }
    Type attributeType = amd.getType();
    if (attributeType == Map.class || attributeType == HashMap.class) {
      return new TrackedHashMap(owner, absAttrNo, map, amd.getCategory());
    } else if (attributeType == Hashtable.class) {
      return new TrackedHashtable(owner, absAttrNo, map, amd.getCategory());
    } else {
      throw new PersistenceException("unsupported map type: " + attributeType);
    }
  }

  /**
   * The result has the source's component type. Date elements are deep copied, while all other
   * elements are copied shallowly.
   */
  public static Object mergeArray(AttributeMetaData amd, Object srcArray, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
    if (srcArray == null)
      return null;

    Object src = srcArray;
    if (amd.isDate()){
      src = DateConverter.deepcopy((Object[])src);
    }
    
        
    // Copy the src array (dates were deep copied above).
    int length = Array.getLength(srcArray);
    Object resultArray = Array.newInstance(srcArray.getClass().getComponentType(), length);
    System.arraycopy(src, 0, resultArray, 0, length);

    // Fix references if the array contains references to PCs that
    // have "replacements" in the target collection.
    if (amd.isReference() && mergeMapping != null) {
      Object source;
      PersistenceCapable target;
      for (int i = 0; i < length; i++) {
        source = Array.get(resultArray, i);
        if (mergeMapping.containsKey(source)) {
          target = mergeMapping.get(source);
          Array.set(resultArray, i, target);
        }
      }
    }
    return resultArray;
  }

}
