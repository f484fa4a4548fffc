/*
 * Describes the type of an expression by its Java type, its attribute category and an optional
 * element type, which may be null. It joins the result type visitors through accept and compares
 * by value, so it can act as a map key or set member.
 */
package com.bralevo.query.ast.types;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

public class BaseResultType implements ResultType {
    public final Type type;
    public final AttributeMetaData.Category category;
    public final Type elementType;

    public BaseResultType(Type type, AttributeMetaData.Category category, Type elementType) {
        this.type = type;
        this.category = category;
        this.elementType = elementType;
    }

    public String typeName() {
        return ClassUtils.getSimpleName(type);
    }

    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BaseResultType other = (BaseResultType) obj;
        // Fields are compared by reference identity, not equals, so equal but distinct Type
        // objects make two result types unequal.
        if (type == other.type && category == other.category && elementType == other.elementType) return true;
        return false;
    }

    public int hashCode() {
        // type and category must be non-null here, since their hashCode is called; a missing
        // elementType adds 0.
        return 31 * type.hashCode() + 19 * category.hashCode() + (elementType == null ? 0 : elementType.hashCode());
    }

    public String toString() {
        // Example: String with no element type and category PRIMITIVE renders as
        // name<?>:[PRIMITIVE], where name comes from ClassUtils.getName.
        return ClassUtils.getName(type) + '<' + (elementType == null ? "?" : ClassUtils.getName(elementType)) + ">:[" + category + ']';
    }
}
