/*
 * Runs persist, remove, detach, refresh and merge cascades over an entity graph. Each cascade pops
 * instances from a Stack, applies the per-entity operation through BralevoEntityManagerImpl, and
 * pushes the references held in attributes marked with the matching cascade flag. Every cascade
 * first draws a fresh id from CascadeOperationIdentifier. Remove, detach, refresh and merge
 * compare state-manager cascade ids with that id, so an entity reached twice is handled once.
 * Merge works in two passes: it first maps every reachable source to a target, then copies state
 * into the targets.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMapping;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.persistence.LockModeType;

/**
 * This class is used to perform cascading operations on an entity tree. The method, by which cascading
 * operations occur here is the same for all of them: We walk through the referenced entities with a stack and perform
 * the necessary operations on each entity reached.
 */
public class CascadeOperation {

  public static void persist(BralevoEntityManagerImpl em, PersistenceCapable pcInstance, DatastoreInfo datastoreInfo) {
    em.checkContext(pcInstance);
    int casc = CascadeOperationIdentifier.next();
    persistEntityTree(em, pcInstance, casc, datastoreInfo);
  }


  /**
   * Both lists go onto one stack, and the dirty instances are popped first because they were
   * pushed last. The listed instances are not persisted here; only their cascade-persist
   * references that have no state manager are persisted.
   */
  public static void persistOnFlush(BralevoEntityManagerImpl em, List<PersistenceCapable> inserted,
      List<PersistenceCapable> dirty, DatastoreInfo datastoreInfo) {

    int casc = CascadeOperationIdentifier.next();

    Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();

    pcs.addAll(inserted);
    pcs.addAll(dirty);

    persistStack(em, pcs, casc, datastoreInfo);

  }


  private static void persistEntityTree(BralevoEntityManagerImpl em, PersistenceCapable root, int casc,
      DatastoreInfo datastoreInfo) {
    Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
    // The root is persisted before it is pushed because persistStack follows references only from
    // instances whose state manager is non-null.
    em.persistOneEntity(root, casc, datastoreInfo);
    pcs.push(root);
    persistStack(em, pcs, casc, datastoreInfo);
  }


  private static void persistStack(BralevoEntityManagerImpl em, Stack<PersistenceCapable> pcs, int casc,
      DatastoreInfo datastoreInfo) {
    StateManagerImpl sm;
    while (!pcs.empty()) {
      PersistenceCapable pc = pcs.pop();
      sm = (StateManagerImpl) pc._vjpaGetStateManager();
      // An instance with no state manager, or whose class has no cascade-persist attribute, adds
      // nothing to the walk.
      if (sm != null && sm.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_PERSIST)) {
        List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(AttributeMapping.CASCADE_PERSIST,
            StateManagerImpl.ReferenceResolveMode.DO_NOT_RESOLVE);
        for (PersistenceCapable ref_pc : refAttributes) {
          em.checkContext(ref_pc);
          StateManager ref_sm = ref_pc._vjpaGetStateManager();
          // Only references without a state manager are persisted and walked further. A reference
          // that already has one is skipped along with everything it references.
          if (ref_sm == null) {
            em.persistOneEntity(ref_pc, casc, datastoreInfo);
            pcs.push(ref_pc);
          }
        }
      }
    }
  }


  public static void remove(BralevoEntityManagerImpl em, PersistenceCapable pcInstance) {
    em.checkContext(pcInstance);
    // If the root is already removed, the method returns without touching its references.
    if ((pcInstance._vjpaGetStateManager() != null) && pcInstance._vjpaGetStateManager().isRemoved()) {
      return;
    }

    Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
    int casc = CascadeOperationIdentifier.next();

    em.removeOneEntity(pcInstance, casc);

    pcs.push(pcInstance);

    StateManagerImpl sm;
    while (!pcs.empty()) {
      PersistenceCapable pc = pcs.pop();
      boolean resetSM = false;
      try {
        sm = (StateManagerImpl) pc._vjpaGetStateManager();
        // An unmanaged instance gets a TemporaryStateManagerImpl only so that its cascade-remove
        // references can be read. The finally block detaches it again.
        if (sm == null) {
          sm = new TemporaryStateManagerImpl(em, em.metaData.getClassFromInstance(pc), pc);
          resetSM = true;
        }

        if (sm.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_REMOVE)) {

          List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(AttributeMapping.CASCADE_REMOVE,
              StateManagerImpl.ReferenceResolveMode.RESOLVE_ALL);

          for (PersistenceCapable ref_pc : refAttributes) {
            em.checkContext(ref_pc);
            StateManagerImpl ref_sm = (StateManagerImpl) ref_pc._vjpaGetStateManager();
            if (ref_sm == null) {
              // not initialized, no need to set id to be able to detect cycles.
            } else {
              // A reference already stamped with this cascade id was handled earlier in this walk;
              // skipping it ends cycles.
              if (ref_sm.getCascadeId() == casc) {
                continue;
              }
              if (ref_sm.isRemoved()) {
                continue;
              }
            }
            em.removeOneEntity(ref_pc, casc);
            pcs.push(ref_pc);
          }
        }
      } finally {
        // Runs even when an exception is thrown, so the unmanaged instance gets no state manager
        // and is set back to DONT_INTERCEPT.
        if (resetSM) {
          pc._vjpaSetStateManager(null);
          pc._vjpaSetIntercept(PersistenceCapable.DONT_INTERCEPT);
        }
      }
    }
  }


  public static void detach(BralevoEntityManagerImpl em, PersistenceCapable pcInstance) {

    em.checkContext(pcInstance);
    StateManager sm = pcInstance._vjpaGetStateManager();
    // A root with no state manager, or one already detached, ends the cascade at once.
    if (sm == null || sm.isDetached()) {
      return;
    }

    StateManagerImpl smi;
    Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
    LinkedList<PersistenceCapable> toBeDetached = new LinkedList<PersistenceCapable>();
    int casc = CascadeOperationIdentifier.next();

    smi = (StateManagerImpl) sm;
    // The root is stamped before it is pushed, so a reference cycle back to it is skipped by the
    // cascade-id test below.
    smi.setCascadeId(casc);

    pcs.push(pcInstance);

    while (!pcs.empty()) {
      PersistenceCapable pc = pcs.pop();
      // Instances are only collected here. detach() runs after the walk, so every state manager
      // read during the walk is still undetached.
      toBeDetached.add((pc));

      smi = (StateManagerImpl) pc._vjpaGetStateManager();

      if (smi != null && smi.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_DETACH)) {
        List<PersistenceCapable> refAttributes = smi.getReferenceAttributeData(AttributeMapping.CASCADE_DETACH,
            StateManagerImpl.ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY);
        for (PersistenceCapable ref_pc : refAttributes) {
          em.checkContext(ref_pc);

          sm = ref_pc._vjpaGetStateManager();
          if (sm == null || sm.isDetached()) {
            continue;
          }

          smi = (StateManagerImpl) sm;

          if (smi.getCascadeId() == casc) {
            continue;
          }

          // Stamping at push time means each instance enters the stack at most once.
          smi.setCascadeId(casc);
          pcs.push(ref_pc);
        }
      }
    }
    // Every collected instance had a non-null state manager when it was pushed, so detach() is
    // called on each of them.
    for (PersistenceCapable pc : toBeDetached) {
      pc._vjpaGetStateManager().detach();
    }
  }


  public static void refresh(BralevoEntityManagerImpl em, PersistenceCapable pcInstance, LockModeType lockMode) {
    StateManagerImpl sm;
    Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
    int casc = CascadeOperationIdentifier.next();

    em.refreshOneEntity(pcInstance, casc, lockMode);

    pcs.push(pcInstance);

    while (!pcs.empty()) {
      PersistenceCapable pc = pcs.pop();

      sm = (StateManagerImpl) pc._vjpaGetStateManager();
      // A reference with no state manager is still refreshed and pushed, but its own references
      // are not followed.
      if (sm == null) {
        continue;
      }

      if (sm.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_REFRESH)) {
        List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(AttributeMapping.CASCADE_REFRESH,
            StateManagerImpl.ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY);
        for (PersistenceCapable ref_pc : refAttributes) {

          StateManagerImpl ref_sm = (StateManagerImpl) ref_pc._vjpaGetStateManager();
          // Only a reference that has a state manager stamped with this cascade id is skipped.
          if (ref_sm != null && ref_sm.getCascadeId() == casc) {
            continue;
          }

          em.refreshOneEntity(ref_pc, casc, lockMode);
          pcs.push(ref_pc);
        }
      }
    }
  }

  /**
   * Returns the managed counterpart of source. It tries, in order, the cached instance with the
   * same loid, an instance found by that loid, and finally a new persisted instance.
   */
  public static PersistenceCapable getMergeTarget(BralevoEntityManagerImpl em, PersistenceCapable source) {

    PersistenceCapable cachedPC;
    PersistenceCapable targetPC;
    StateManagerImpl targetSM;

    long loid = source._vjpaGetId();

    cachedPC = em.cache.get(loid);

    if (cachedPC != null) {

      if (cachedPC == source) {
        return source;
      }

      StateManagerImpl cached_sm = (StateManagerImpl) cachedPC._vjpaGetStateManager();

      // A cached instance that was removed is persisted again and returned as the target.
      if (cached_sm.isRemoved()) {
        cached_sm.persist();
      }
      return cachedPC;
    }

    targetPC = null;

    // A loid of 0 means the source has no id, so no lookup is attempted.
    if (loid != 0) {
      targetPC = em.find(null, Long.valueOf(loid), LockModeType.NONE);
    }

    if (targetPC == null) {
      targetPC = source._vjpaNewInstance();
      // If the lookup failed, the target keeps the source's nonzero loid. For example, a loid of
      // 42 that is not found produces a new instance with loid 42; only a loid of 0 gets a new one
      // from the primary datastore.
      if (loid == 0) {
        loid = em.dm.getNewLoid(em.dm.getPrimaryDatastoreInfo());
      }
      targetSM = new StateManagerImpl(em, em.metaData.getClassFromInstance(targetPC), loid,
          em.dm.getPrimaryDatastoreInfo(), targetPC);

      // The datastore object is attached to the state manager before persist() is called.
      final DatastoreObject dso =
          targetSM.getClassMetaData().getUserSchemaClass().getInstance(em.dm, targetSM.getDatastoreInfo(), loid, true);
      targetSM.setDatastoreObject(dso);
      targetSM.persist();
    }
    return targetPC;
  }


  public static PersistenceCapable merge(BralevoEntityManagerImpl em, PersistenceCapable pcSourceRoot) {
    em.checkContext(pcSourceRoot);

    HashMap<PersistenceCapable, PersistenceCapable> mergeMapping = new HashMap<PersistenceCapable, PersistenceCapable>();
    Stack<PersistenceCapable> pcsToMerge = new Stack<PersistenceCapable>();
    Stack<PersistenceCapable> pcsTemp = new Stack<PersistenceCapable>();

    int casc = CascadeOperationIdentifier.next();

    // The root is stamped so that a reference back to it is not queued a second time.
    if (pcSourceRoot._vjpaGetStateManager() != null) {
      pcSourceRoot._vjpaGetStateManager().setCascadeId(casc);
    }

    pcsTemp.push(pcSourceRoot);
    pcsToMerge.push(pcSourceRoot);

    // The root's target is created before the walk and is what the caller receives.
    final PersistenceCapable result = getMergeTarget(em, pcSourceRoot);
    mergeMapping.put(pcSourceRoot, result);

    while (!pcsTemp.empty()) {
      PersistenceCapable pc = pcsTemp.pop();
      StateManager sm = pc._vjpaGetStateManager();
      // This check runs during the first pass, so targets for instances visited earlier may
      // already have been created when it throws.
      if (sm != null && sm.isRemoved()) {
        throw new IllegalArgumentException("merging removed entites not allowed");
      }
      StateManagerImpl targetSMI = (StateManagerImpl) mergeMapping.get(pc)._vjpaGetStateManager();

      if (targetSMI.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_MERGE)) {
        // Which attributes to follow comes from the target's class metadata, but the values are
        // read from the source instance.
        List<PersistenceCapable> refAttributes = getReferencesToMerge(targetSMI.cmd, em, pc);

        for (PersistenceCapable refPC : refAttributes) {
          em.checkContext(refPC);
          StateManager refSM = refPC._vjpaGetStateManager();

          // Instances without a state manager cannot carry the cascade id, so they are checked
          // against mergeMapping instead.
          if (refSM == null ? !mergeMapping.containsKey(refPC) : refSM.getCascadeId() != casc) {

            if (refSM != null) {
              refSM.setCascadeId(casc);
            }

            pcsTemp.push(refPC);
            pcsToMerge.push(refPC);

            // Every queued source gets its target right away, so mergeMapping is complete before
            // the second pass starts.
            mergeMapping.put(refPC, getMergeTarget(em, refPC));
          }
        }
      }
    }

    // Second pass. Because this is a stack, the root, which was pushed first, is merged last.
    while (!pcsToMerge.empty()) {
      PersistenceCapable pc = pcsToMerge.pop();
      StateManager sm = pc._vjpaGetStateManager();
      // A source without a state manager passes timestamp 0 to its target.
      int timestamp = 0;
      if (sm != null) {
        timestamp = sm.getTimestamp();
      }
      StateManagerImpl targetSMI = (StateManagerImpl) mergeMapping.get(pc)._vjpaGetStateManager();
      targetSMI.setTimestamp(timestamp);
      if (targetSMI.getClassMetaData().hasCascadeAttribute(AttributeMapping.CASCADE_MERGE)) {
        // Only targets whose class has cascade-merge attributes receive mergeMapping; all others
        // receive null.
        targetSMI.merge(pc, mergeMapping);
      } else {
        targetSMI.merge(pc, null);
      }
    }

    return result;
  }


  @SuppressWarnings({"unchecked"})
  private static List<PersistenceCapable> getReferencesToMerge(final ClassMetaData cmd, BralevoEntityManagerImpl em,
      PersistenceCapable pc) {
    List<PersistenceCapable> refs = new ArrayList<PersistenceCapable>();
    StateManager sm = pc._vjpaGetStateManager();
    // Only attributes marked for cascade merge are scanned; non-reference attributes among them
    // are ignored.
    AttributeMetaData[] attributes = cmd.getCascadeAttributes(AttributeMapping.CASCADE_MERGE);
    for (AttributeMetaData amd : attributes) {
      int absAttrdNo = amd.getAbsAttributeNo();
      Object[] collectionValues = null;
      Object[] mapKeys = null;
      Object attributeData = null;
      if (amd.isReference()) { // current attribute is a reference
        if (amd.isCollection()) { // and it points to a collection that must be iterated
          if (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) { // it's an array
            // An array is read only if the instance is unmanaged or the attribute is already
            // resolved; otherwise it contributes nothing.
            if (sm == null || sm.isResolved(absAttrdNo)) {
              attributeData = pc._vjpaGetAttribute(absAttrdNo);
              collectionValues = (Object[]) attributeData;
            }
          } else if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES) { // it's a collection of reference
            attributeData = pc._vjpaGetAttribute(absAttrdNo);
            if (attributeData != null && isResolvedCollection(attributeData)) {
              collectionValues = ((Collection) attributeData).toArray();
            }
          } else { // it's a map

            attributeData = pc._vjpaGetAttribute(absAttrdNo);

            if (attributeData != null) { // attribute not filled we don't need to get data
              final Map<?, ?> map = (Map) attributeData;
              // Map values are collected when the values are references, and keys when the keys
              // are references. So MAP_REFERENCE_REFERENCE contributes both, while
              // MAP_PRIMITIVE_REFERENCE contributes values only.
              if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
                  amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                if (isResolvedCollection(attributeData)) {
                  collectionValues = map.values().toArray();
                }
              }

              if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
                  amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                if (isResolvedCollection(attributeData)) {
                  mapKeys = map.keySet().toArray();
                }
              }
            }
          }
          if (collectionValues != null) {
            for (Object o : collectionValues) {
              // Null elements, values and keys are dropped.
              if (o != null) {
                refs.add((PersistenceCapable) o);
              }
            }
          }
          if (mapKeys != null) {
            for (Object o : mapKeys) {
              if (o != null) {
                refs.add((PersistenceCapable) o);
              }
            }
          }
        } else {
          attributeData = pc._vjpaGetAttribute(absAttrdNo);
          // The single reference is read first but added only if the instance is unmanaged or the
          // attribute is resolved.
          if (sm == null || sm.isResolved(absAttrdNo)) {
            if (attributeData != null) {
              refs.add((PersistenceCapable) attributeData);
            }
          }
        }
      }
    }
    return refs;
  }


  private static boolean isResolvedCollection(Object attributeData) {
    // Anything that is not a TrackedCollection, for example a plain ArrayList or HashMap, counts
    // as resolved.
    if (attributeData instanceof TrackedCollection) {
      if (!((TrackedCollection) attributeData).isResolved()) {
        return false;
      }
    }
    return true;
  }
}
