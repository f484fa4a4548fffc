package com.bralevo.query.ast.resolve;

import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.types.BaseResultType;

import java.util.Map;

/**
 * Maps each prefix of a field path, from the bare root variable up to the full path, to the type
 * found for it.
 */
interface ASTFieldTypeResolver {

    /**
     * For a given root entity and a field path relative to that entity field
     * types are returned for each individual part of the field path.
     */
    Map<FieldPath, BaseResultType> typesFor(String entityName, FieldPath fieldPath);

}
