package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.enhancer.DuplicateIdException;
import com.bralevo.jpa.enhancer.DuplicateVersionException;
import com.bralevo.jpa.enhancer.asm.util.EmptyFieldVisitor;

import javax.persistence.Id;
import javax.persistence.Version;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;

/**
 * attribute field handler
 */
public class FieldVisitorHandler extends EmptyFieldVisitor {

    private final ClassMetaData classMetaData;
    private final AttributeMetaData fieldInfo;

    /**
     * Instantiates the handler.
     *
     * @param classMetaData the class information of the class we are currently enhancing
     * @param fieldInfo     the field information we are currently analysing
     */
    public FieldVisitorHandler(ClassMetaData classMetaData, AttributeMetaData fieldInfo) {

        this.classMetaData = classMetaData;
        this.fieldInfo = fieldInfo;
    }

    /**
     * Compares annotation descriptors such as Ljavax/persistence/Id;, not class names.
     */
    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {

        // set the id field property if a Id annotation has been found
        if (Type.getDescriptor(Id.class).equals(desc)) {
            // Seeing the same field annotated again is allowed; only a different field name counts
            // as a duplicate.
            if (classMetaData.getIdAttribute() != null && !classMetaData.getIdAttribute().getName().equals(fieldInfo.getName())) {
                throw new DuplicateIdException(classMetaData.getQualifiedName());
            }
            // The id is recorded on the class only; unlike version, no flag is set on the
            // attribute.
            classMetaData.setIdAttribute(fieldInfo);
        }
        // set the version field property if a Version annotation has been found
        else if (Type.getDescriptor(Version.class).equals(desc)) {
            if (classMetaData.getVersionAttribute() != null && !classMetaData.getVersionAttribute().getName().equals(fieldInfo.getName())) {
                throw new DuplicateVersionException(classMetaData.getQualifiedName());
            }
            classMetaData.setVersionAttribute(fieldInfo);
            fieldInfo.setVersion(true);
        }
        // Always delegates, so other annotations pass through unchanged.
        return super.visitAnnotation(desc, visible);
    }
}
