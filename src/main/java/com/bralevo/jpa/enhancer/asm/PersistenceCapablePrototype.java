package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.DataCollector;
import com.bralevo.jpa.core.DataProvider;
import com.bralevo.jpa.core.ObjectFactory;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.VJpaEnhancerInfo;
import com.bralevo.jpa.enhancer.prototype.DontCopy;
import com.bralevo.jpa.enhancer.prototype.InjectionHandler;
import com.bralevo.jpa.enhancer.prototype.RemoveBodyIfMethodDeclared;
import com.bralevo.jpa.enhancer.prototype.RenameFrom;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Prototype with all methods we expect to see in an enhanced class.
 * <pre>
 * <p/>
 * Usage: (all at the class level)
 * <p/>
 * If an interface is implemented then all of its methods are assumed to be implemented in the body of this class
 * (this is usually done using the {@link com.bralevo.jpa.enhancer.prototype.InjectionHandler} annotation).
 * <p/>
 * Methods that are injected must be annotated in one of these ways:
 * 1. Interface - {@link com.bralevo.jpa.enhancer.prototype.InjectionHandler}
 * 2. Super - one of the {@link com.bralevo.jpa.enhancer.prototype.RemoveBodyIfMethodDeclared},
 * {@link com.bralevo.jpa.enhancer.prototype.DontCopy}, {@link com.bralevo.jpa.enhancer.prototype.DontInstrument}
 * Copying a super method (what happens with no annotations) is done to allow a reimplementation
 * in the subclass which can still access the superclass method.
 * </pre>
 */
@VJpaEnhancerInfo(version = 1)
public class PersistenceCapablePrototype
        extends TopLevelPersistenceCapablePrototype
        implements PersistenceCapable, ObjectFactory {


    /**
     * Resolves to the superclass count; for a direct child of the top-level prototype that is 0.
     */
    public static int _vjpaGetInheritedManagedAttributeCount() {
        return TopLevelPersistenceCapablePrototype._vjpaGetManagedAttributeCount();
    }

    /**
     * The returned 0 is replaced by the injected count of attributes this class declares.
     */
    @InjectionHandler(AttributeInfoMethodInjector.DeclaredAttributeCount.class)
    private static int _vjpaGetDeclaredManagedAttributeCount() {
        return 0;
    }

    /**
     * Absolute numbers of this class's attributes start at the inherited count, e.g. 3 inherited
     * and 2 declared give 5 and numbers 3 and 4.
     */
    public static int _vjpaGetManagedAttributeCount() {
        return _vjpaInheritedAttributesCount + _vjpaGetDeclaredManagedAttributeCount();
    }

    /**
     * Computed once at class initialisation; the Unmarshal and Marshal bodies start their
     * numbering from this inherited count.
     */
    private static final int _vjpaInheritedAttributesCount = _vjpaGetInheritedManagedAttributeCount();

    @InjectionHandler(MarshalledMetadataInjector.class)
    public static String _vjpaGetMarshalledMetaData() {
        // The body is replaced by an LDC of the class's marshalled metadata.
        return null; // String injected by asm
    }


    @Override
    public Object _vjpaCreate() {
        return _vjpaNewInstance();
    }

    @Override
    @InjectionHandler(MarshalingInjector.Marshal.class)
    public void _vjpaMarshal(DataCollector dataCollector) {
    }



    @Override
    @InjectionHandler(MarshalingInjector.Unmarshal.class)
    public void _vjpaUnmarshal(DataProvider dataProvider) {
    }

    @Override
    @InjectionHandler(AttributeAccessMethodInjector.SetAttribute.class)
    public void _vjpaSetAttribute(int absAttrNo, Object value) {
    }

    @Override
    @InjectionHandler(AttributeAccessMethodInjector.GetAttribute.class)
    public Object _vjpaGetAttribute(int absAttrNo) {
        return null;
    }

    @Override
    public PersistenceCapable _vjpaNewInstance() {
        // A no-argument constructor is called, so the enhanced class needs one.
        return new PersistenceCapablePrototype();
    }

    // if this class implements Serializable we need the following methods
    // to handle _vjpa fields and any interception

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The state manager is given a chance to act before fields are written.
        if (_vjpaStateManager != null) {
            _vjpaStateManager.preSerialize();
        }
        // Default serialisation runs first; then any writeObject the entity had, renamed, runs on
        // the same stream.
        _vjpaDefaultWriteObject(out);
        _vjpaOriginalWriteObject(out);
    }

    /**
     * Removed when the entity declares its own writeObject, which then does its own default
     * writing, so it is not done twice.
     */
    @RemoveBodyIfMethodDeclared("writeObject")
    private void _vjpaDefaultWriteObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    @RenameFrom("writeObject")
    private void _vjpaOriginalWriteObject(ObjectOutputStream out) throws IOException {
    }


    /**
     * Not copied into enhanced classes.
     */
    @Override
    @DontCopy
    public void _vjpaSetId(long loid) {
    }

    @Override
    @DontCopy
    public long _vjpaGetId() {
        return 0L;
    }
    
}
