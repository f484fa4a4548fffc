/*
 * Expands a field path into a type for each of its prefixes by walking entity metadata from the
 * named entity, failing on an unknown entity or attribute.
 */
package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;

import java.util.HashMap;
import java.util.Map;

class MetadataASTFieldTypeResolver implements ASTFieldTypeResolver {
    private final MetaData metaData;

    MetadataASTFieldTypeResolver(MetaData metaData) {
        this.metaData = metaData;
    }

    public Map<FieldPath, BaseResultType> typesFor(String entityName, FieldPath fieldPath) {
        ClassMetaData cm = metaData.getClassByEntityName(entityName);
        if (cm == null) {
            throw new ASTTypeException(fieldPath, "Entity name does not exist: " + entityName);
        }
        Map<FieldPath, BaseResultType> fieldTypes = new HashMap<FieldPath, BaseResultType>();

        FieldPath curFieldPath = new FieldPath(fieldPath.root);
        // The root segment gets the entity's runtime class as a single reference, so a path with
        // only a root such as "o" yields exactly one entry.
        fieldTypes.put(curFieldPath, ResultTypeFactory.base(cm.getRuntimeClass(), AttributeMetaData.Category.SINGLE_REFERENCE));

        if (fieldPath.isRoot()) return fieldTypes;
        AttributeMetaData fm = null;
        // Each segment is looked up on the current class, e.g. o.customer.name gives entries for
        // o, o.customer and o.customer.name.
        for (String fieldName : fieldPath.path) {
            fm = cm.getAttribute(fieldName);
            if (fm == null) {
                throw new ASTTypeException(fieldPath, "Field '" + fieldName + "' does not exist in " + cm.getEntityName());
            }
            curFieldPath = curFieldPath.append(fieldName);
            fieldTypes.put(curFieldPath, ResultTypeFactory.base(fm.getType(), fm.getCategory(), fm.getValueOrKeyType()));
            // The walk continues in the collection's value-or-key class for collection attributes,
            // or else in the attribute's own type.
            cm = metaData.getClassByQualifiedName(fm.isCollection() ? ClassUtils.getName(fm.getValueOrKeyType()) : ClassUtils.getName(fm.getType()));
        }
        return fieldTypes;
    }
}
