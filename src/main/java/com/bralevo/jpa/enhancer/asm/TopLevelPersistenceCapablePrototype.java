/*
 * Holds the members for the root persistent class of an entity hierarchy: the state manager, the
 * intercept byte and final accessors for both. It also has placeholder version methods whose
 * bodies VersionAnnotationHandler generates. Clone first runs _vjpaOriginalClone. It then gives
 * the copy a state manager from the original's preClone, or null if the original has none. Finally
 * it clears the copy's intercept byte.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.StateManager;
import com.bralevo.jpa.enhancer.prototype.DontCopy;
import com.bralevo.jpa.enhancer.prototype.InjectionHandler;
import com.bralevo.jpa.enhancer.prototype.RenameFrom;

public class TopLevelPersistenceCapablePrototype {
    protected StateManager _vjpaStateManager;

    /**
     * Transient, so default serialization does not write it; clone also resets it to 0 on the
     * copy.
     */
    protected transient byte _vjpaIntercept = 0;


    /**
     * A top-level class inherits no managed attributes, so the count it passes to subclasses
     * starts at zero.
     */
    public static int _vjpaGetInheritedManagedAttributeCount() {
        return 0;
    }

    @DontCopy
    public static int _vjpaGetManagedAttributeCount() {
        return 0;
    }

    public final StateManager _vjpaGetStateManager() {
        return _vjpaStateManager;
    }

    public final void _vjpaSetStateManager(StateManager sm) {
        _vjpaStateManager = sm;
    }

    public final byte _vjpaGetIntercept() {
        return _vjpaIntercept;
    }

    public final void _vjpaSetIntercept(byte intercept) {
        _vjpaIntercept = intercept;
    }

    @InjectionHandler(VersionAnnotationHandler.Setter.class)
    public void _vjpaSetVersion(int version) {
    }

    /**
     * implements {@link com.bralevo.jpa.core.PersistenceCapable#_vjpaGetVersion()}
     */
    @InjectionHandler(VersionAnnotationHandler.Getter.class)
    public int _vjpaGetVersion() {
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PersistenceCapable o = (PersistenceCapable) _vjpaOriginalClone();
        // Create new state manager to be associated with the clone
        // by calling the pre clone callback of the current one. If its null
        // leave the clone with a null too.
        StateManager sm = null;
        if (_vjpaStateManager != null) {
            sm = _vjpaStateManager.preClone();
        }
        o._vjpaSetStateManager(sm);
        o._vjpaSetIntercept((byte) 0);
        return o;
    }

    @RenameFrom("clone")
    private Object _vjpaOriginalClone() throws CloneNotSupportedException {
        return super.clone();
    }


}
