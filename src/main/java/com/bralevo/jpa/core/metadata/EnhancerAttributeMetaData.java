package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.enhancer.asm.MethodDescriptor;
import com.bralevo.jpa.util.TernaryBoolean;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

/**
 * Extra meta data required for enhancing bytecode.
 *  
 */
public class EnhancerAttributeMetaData extends AttributeMetaData {

    private static final long serialVersionUID = 7391500549960720581L;

    /**
     * ASM type for field.
     */
    private transient Type type_Enhancer;

    /**
     * Getter method for properties.
     */
    private transient MethodDescriptor originalGetter;

    /**
     * Setter method for properties.
     */
    private transient MethodDescriptor originalSetter;

    /**
     * The annotations that are on the setter method
     */
    private transient List<PropertyAnnotation> setterAnnotations = new ArrayList<PropertyAnnotation>();

    /**
     * The annotations that are on the getter method
     */
    private transient List<PropertyAnnotation> getterAnnotations = new ArrayList<PropertyAnnotation>();    
    


    /**
     * For enhancement.
     */
    public EnhancerAttributeMetaData(String name, Type type) {
        // The ASM type must be set before any of the type checks below; they dereference it
        // without a null check.
        this(name);
        setEnhancerType(type);
    }

    /**
     * For enhancement.
     */
    public EnhancerAttributeMetaData(String name) {
        super(name);
    }

    /**
     * Get the original getter. This will be null for fields.
     */
    public MethodDescriptor getOriginalGetter() {
        return originalGetter;
    }

    /**
     * Set the original getter for this property.
     */
    public void setOriginalGetter(int access, String name, String desc,
            String signature, String[] exceptions) {
        originalGetter = new MethodDescriptor(access, name, desc, signature,
                exceptions);
    }

    /**
     * Get the original setter. This will be null for fields.
     */
    public MethodDescriptor getOriginalSetter() {
        return originalSetter;
    }

    /**
     * Set the original setter for this property.
     */
    public void setOriginalSetter(int access, String name, String desc,
            String signature, String[] exceptions) {
        originalSetter = new MethodDescriptor(access, name, desc, signature,
                exceptions);
    }

    /**
     * Get a friendly name for during the enhancement process. This will be the
     * name of the field or if it's a property will be the name of the
     * getter method.
     */
    public String friendlyName() {
        // For a property this relies on the original getter having been set; otherwise it throws.
        return isField() ? super.getName() : getOriginalGetter().getName();
    }

    public void addSetterAnnotation(String desc, boolean visible, AnnotationNode annotationNode) {
		setterAnnotations.add(new PropertyAnnotation(desc, visible, annotationNode));
	}
    
    public void addGetterAnnotation(String desc, boolean visible, AnnotationNode annotationNode) {
    	getterAnnotations.add(new PropertyAnnotation(desc, visible, annotationNode));
    }

	public void acceptSetterAnnotations(MethodVisitor mv) {
		for (PropertyAnnotation pa : setterAnnotations) {
			// The annotation is replayed onto the visitor, so it reappears on the method being
			// generated with the same retention visibility.
			pa.annotationNode.accept(mv.visitAnnotation(pa.desc, pa.visible));
		}
	}   
	
	public void acceptGetterAnnotations(MethodVisitor mv) {
		for (PropertyAnnotation pa : getterAnnotations) {
			pa.annotationNode.accept(mv.visitAnnotation(pa.desc, pa.visible));
		}
	}    
	
	/**
	 * Get the field's original name. i.e. before enhancement
	 * (this is the getter's name if the attribute is a property). 
	 */
	public String getOriginalName() {
		// Same rule as friendlyName but decided by isProperty instead of isField.
		return isProperty() ? getOriginalGetter().getName() : getName();
	}

    // --- ASM only ---

    /**
     * Get the ASM type of this field.
     */
    public Type getEnhancerType() {
        return type_Enhancer;
    }

    /**
     * Set the ASM type of this field.
     */
    public void setEnhancerType(Type type) {
        type_Enhancer = type;
    }

    /**
     * Set the ASM type of this field.
     */
    public void setType(Type type) {
       setEnhancerType(type);
    }
    
    
    public static boolean isObject(Type t) {
        if(t.getSort() == org.objectweb.asm.Type.OBJECT)
        	return true;
        return false;
    }


	
    static class PropertyAnnotation {
    	String desc;
    	boolean visible;
    	AnnotationNode annotationNode;
		public PropertyAnnotation(String desc, boolean visible,
				AnnotationNode annotationNode) {
			super();
			this.desc = desc;
			this.visible = visible;
			this.annotationNode = annotationNode;
		}
    	
    }
    
    /**
     * The result is computed once and stored in interceptOptimized; later calls return the stored
     * value. Fields of entity type, arrays of entities and Object[] are not optimized; primitives,
     * primitive arrays and other object types are.
     */
    @Override
    public boolean isOptimizedInterception() {
    	if(!interceptOptimized.notSure()) {
    		return interceptOptimized.definitelyTrue();
    	}
    	
    	if (isObject() || isArray()) {
    		ClassMetaData ownerClass = this.getDeclaringClass();
    		// Assumes the declaring class is an EnhancerClassMetaData; any other declaring class
    		// throws ClassCastException here.
    		ResourceLoader loader = ((EnhancerClassMetaData)ownerClass).getLoader();

    		if(isArray()) {
    			Type elementType = this.getEnhancerType().getElementType();

    			if(isObject(elementType)) {
    				// Object[] is excluded too, since its elements may be entities.
    				if(((EnhancerClassMetaData)ownerClass).metaInfo().resolveClassMetaData(loader, elementType.getInternalName()).isEntity().definitelyTrue()
							|| elementType.getInternalName().equals(Type.getInternalName(Object.class))) {
						interceptOptimized = TernaryBoolean.FALSE;
					} else {
						interceptOptimized = TernaryBoolean.TRUE;
					}
    			} else {
    				// arrays of primitives
    				interceptOptimized = TernaryBoolean.TRUE;
    			}
    		} else {
	    		Type type = this.getEnhancerType();
	    		// Uses the dotted class name here, whereas the array case resolves by internal
	    		// name.
	    		if (((EnhancerClassMetaData)ownerClass).metaInfo().resolveClassMetaData(loader, type.getClassName()).isEntity().definitelyTrue()) {
	    			// entity typed field
	    			interceptOptimized = TernaryBoolean.FALSE;		
	    		} else {
	    			// non entity typed field
	    			interceptOptimized = TernaryBoolean.TRUE;
	    		}
    		}

    	} else {
    		interceptOptimized = TernaryBoolean.TRUE;
    	}
		return interceptOptimized.definitelyTrue();
    }

	public boolean isArray() {
		if (this.getEnhancerType().getSort() == org.objectweb.asm.Type.ARRAY) {
			return true;
		}
		return false;
	}

	public boolean isObject() {
		return isObject(this.getEnhancerType());
	}

	/**
	 * Matches both primitive long and the boxed Long type; isInteger follows the same rule.
	 */
	public boolean isLong() {
		if(Type.LONG == this.getEnhancerType().getSort()
				|| Type.getType(Long.class).equals(this.getEnhancerType())) { // class is also the case
			return true;
		}
		return false;
	}

	public boolean isInteger() {
		if(Type.INT == this.getEnhancerType().getSort()
				|| Type.getType(Integer.class).equals(this.getEnhancerType())) { // class is also the case
			return true;
		}
		return false;
	}
	
	@Override
	public EnhancerClassMetaData getDeclaringClass() {
		return (EnhancerClassMetaData) super.getDeclaringClass();
	}
	
}
