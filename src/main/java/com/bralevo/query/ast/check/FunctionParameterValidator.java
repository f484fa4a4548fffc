/*
 * Checks the argument types of one function application in call order against its declared
 * parameter classes. The caller feeds each argument's result type to this visitor; base types must
 * be compatible with the parameter type for the current position, input parameters are accepted
 * unchecked, and null or collection literals throw. The position counter lives in the instance, so
 * one validator serves exactly one argument list.
 */
package com.bralevo.query.ast.check;

import static com.bralevo.query.ast.check.TypeCompatibilityChecker.areCompatible;
import static com.bralevo.query.ast.types.ResultTypeFactory.base;

import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultTypeVisitor;

import java.util.List;

public class FunctionParameterValidator implements ResultTypeVisitor<Void, Void> {

    private final FunctionApplication<?> function;
    protected List<Class<?>> paramTypes;
    /**
     * Index of the next argument to check; it starts at 0 and rises once for each accepted
     * argument.
     */
    private int current;

    public FunctionParameterValidator(FunctionApplication<?> function) {
        this.function = function;
        this.paramTypes = function.definition().paramTypes();
        current = 0;
    }

    public Void visit(BaseResultType type, Void context) {
        BaseResultType paramType = parameterType(current);

        // The parameter type is the expected side; the message reports the zero-based argument
        // position.
        if(!areCompatible(paramType, type))
            throw new ASTTypeException(this.function, "Incompatible parameter (" + current + ") type. " +
                    "Expected '" + paramType.typeName() + "' got '" + type.typeName() + "'.");

        // Every argument advances the position, so each argument is checked against its own slot.
        current++;
        return null;
    }

    /**
     * Maps an argument position to its declared type; subclasses override it to change the
     * mapping, as the varargs validator does.
     */
    protected BaseResultType parameterType(int index) {
        return base(paramTypes.get(index));
    }

    public Void visit(NullResultType type, Void context) {
        throw new ASTTypeException(this.function, "null literals are not expected here.");
    }

    public Void visit(InputParameterResultType type, Void context) {
        // Input parameters are accepted without checks but still advance the position.
        current++;
        return null;
    }

    public Void visit(CompositeResultType type, Void context) {
        throw new ASTTypeException(this.function, "collection literals are not expected here.");
    }
}
