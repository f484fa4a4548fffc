/*
 * Keeps the values bound to a JPQL query's named parameters and turns them into the map the
 * datastore query uses. The set of parameters is fixed at construction from the AST's parameter
 * names. bind type-checks each value against the constraints the AST recorded for that name, and
 * bindings() later requires every parameter to be bound. It turns entities into DatastoreObject
 * ids and lists into arrays or reference lists. Constraints can name other parameters, so whether
 * a value is accepted can depend on which parameters were bound before it.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.jpa.cobra.JpqlToCobraWildCardConverter;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.jpa.util.ListUtil;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameterUtil;
import com.bralevo.query.ast.check.TypeCompatibilityChecker;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Parameter;

/*
 * ***************************************************************************
 * TODO full check of params declared but not bound
 * TODO need version of this that works with PreparedQuery
 * ***************************************************************************
 */

/**
 * Manage parameter bindings for a JPQL query
 */
class ParameterBindings
{

    // TODO associate this with a query language somehow (e.g. jpql)
    private final Map<String, BralevoNamedParameter<?>> parameters = new HashMap<String, BralevoNamedParameter<?>>();

    /**
     * Keys are the BralevoNamedParameter instances held in parameters. A value bound as null still
     * counts as bound, because isBound uses containsKey.
     */
    private final Map<Parameter<?>, Object> bindings = new HashMap<Parameter<?>, Object>();
    /**
     * Source of both the parameter names and the per-name type constraints used when checking
     * values.
     */
    private final ASTTypes astTypes;

    public ParameterBindings(ASTTypes astTypes)
    {
        this.astTypes = astTypes;

        // One parameter object is created per name, and bind, binding and isBound all key on these
        // instances.
        for(String paramName : astTypes.parameters())
        {
            parameters.put(paramName, new BralevoNamedParameter<Object>(paramName));
        }
    }

    private Set<ResultType> constraints(Parameter<?> param)
    {
        return astTypes.constraints(param.getName());
    }

    /**
     * The value is checked before it is stored, so an incompatible value throws
     * IllegalArgumentException and leaves any earlier binding in place. Binding the same parameter
     * again replaces the value.
     */
    public <T> void bind(Parameter<T> param, T value)
    {
        checkParameter(param, value);
        bindings.put(param, value);
    }

    private <T> void checkParameter(Parameter<T> param)
    {
        // Only the name is checked, so any Parameter whose name the query declares passes this
        // check.
        if (!parameters.containsKey(param.getName()))
        {
            throw new IllegalArgumentException("Unknown parameter: " + param);
        }
    }

    /**
     * The returned instance is the one used as the key in bindings, so it is the right object to
     * pass to bind.
     */
    public <T> Parameter<T> param(String name)
    {
        @SuppressWarnings("unchecked")
        Parameter<T> parameter = (Parameter<T>) parameters.get(name);
        if (parameter == null)
        {
            throw new IllegalArgumentException("Unknown parameter: " + name);
        }

        return parameter;
    }

    public Map<String, Object> bindings(Map<String, InputParameterUsage> parameterUsage)
    {
        Map<String, Object> cobraBindings = new HashMap<String, Object>();
        for(String paramName : astTypes.parameters())
        {
            BralevoNamedParameter<?> jpaParam = parameters.get(paramName);

            // Every declared parameter must be bound, even to null, or the whole conversion fails.
            if (!isBound(jpaParam))
                throw new IllegalStateException("Parameter " + jpaParam + " not bound.");

            // A parameter may be used both normally and inside a LIKE pattern. In that case it
            // ends up under two keys: its own name and the derived like-pattern name. The
            // like-pattern value is converted by casting to String and translating wildcards with
            // the usage's escape character.
            InputParameterUsage paramUsage = parameterUsage.get(paramName);
            if (paramUsage.normalUsage())
                cobraBindings.put(paramName, cobraBindingObject(jpaParam));
            if (paramUsage.likePatternUsage())
                cobraBindings.put(InputParameterUtil.nameForLikePattern(paramName),
                        JpqlToCobraWildCardConverter.convert((String) cobraBindingObject(jpaParam), paramUsage.escapeCharacter()));
        }
        return cobraBindings;
    }

    private Object cobraBindingObject(BralevoNamedParameter<?> jpaParam)
    {
        Object obj = bindings.get(jpaParam);
        // A single value passes through except that an entity becomes a DatastoreObject carrying
        // its id.
        if (!(obj instanceof List)) return convertReference(obj);
        List<?> list = (List<?>) obj;
        // When the list's element type is an entity type, the entities are replaced by their ids
        // in a list; any other list is handed over as an array.
        if (ClassUtils.isAssignableFrom(PersistenceCapable.class, ListUtil.type(list)))
        {
            return produceDatastoreObjectList(list);
        }

        return ListUtil.toArray((List) obj);
    }

    private Object produceDatastoreObjectList(List<?> list)
    {
        List<DatastoreObject> referenceList = new ArrayList<DatastoreObject>(list.size());
        for (final Object item : list)
        {
            referenceList.add(datastoreObject((PersistenceCapable) item));
        }
        return referenceList;
    }

    private Object convertReference(Object obj)
    {
        if(obj instanceof PersistenceCapable)
            return datastoreObject((PersistenceCapable) obj);


        return obj;
    }

    private DatastoreObject datastoreObject(PersistenceCapable pc)
    {
        return new DatastoreObject(pc._vjpaGetId());
    }

    /**
     * The value may be null, because a parameter bound to null still counts as bound.
     */
    public <T> T binding(Parameter<T> param)
    {
        checkParameter(param);

        if (!isBound(param))
        {
            throw new IllegalStateException("parameter not bound: " + param);
        }

        @SuppressWarnings("unchecked")
        T binding = (T) bindings.get(param);

        return binding;
    }

    public <T> boolean isBound(Parameter<T> param)
    {
        return bindings.containsKey(param);
    }

    public Set<Parameter<?>> parameters()
    {
        // Returns a new set, so callers can change it without affecting the declared parameters.
        return new HashSet<Parameter<?>>(parameters.values());
    }

    private <T> void checkParameter(Parameter<T> param, T value)
    {
        checkParameter(param);

        // A value that qualifies as an IN-list binding skips the per-constraint checks below.
        ResultType paramType = paramType(value);
        // TODO find a better way to handle set parameters (not just for IN
        // literal lists) — or is this already as good as it gets?
        if (isValidInListParam(param, value)) return;


        for(ResultType constraintType : constraints(param))
        {
            // A constraint that names another parameter is replaced by the type of that
            // parameter's value when it is bound. For example, for a = :x with :x already bound to
            // 5, the constraint becomes the Integer base type.
            constraintType = checkBoundParamConstraintType(param, constraintType);

            if (!TypeCompatibilityChecker.areCompatible(paramType, constraintType))
            {
                throw new IllegalArgumentException("value " + value + " for param " + param + " (" + paramType + ") is incompatible with constraint "
                        + constraintType);
            }
        }
    }

    private <T> boolean isValidInListParam(Parameter<T> param, T value)
    {
        // Records the element type of the first IN literal list constraint seen, so later
        // constraints must match it.
        final ByRef<Type> elementType = ByRef.newRef();

        ResultTypeVisitor<Void, Boolean> inListParamChecker = new ResultTypeVisitor<Void, Boolean>()
        {
            @Override
            public Boolean visit(BaseResultType type, Void context)
            {
                // A base constraint counts only if it is an IN literal list type whose element
                // type is the same object as the first one recorded.
                if (!ClassUtils.isAssignableFrom(InLiteralList.class, type.type))
                    return false;

                if (elementType.value == null)
                    elementType.value = type.elementType;

                if (elementType.value == type.elementType)
                    return true;

                return false;
            }

            @Override
            public Boolean visit(NullResultType type, Void context)
            {
                return false;
            }

            @Override
            public Boolean visit(InputParameterResultType type, Void context)
            {
                // Constraints that are other parameters do not disqualify an IN-list binding.
                return true;
            }

            @Override
            public Boolean visit(CompositeResultType type, Void context)
            {
                return false;
            }
        };

        // Every constraint has to pass the visitor; one failing constraint stops the loop and the
        // value goes through the normal checks.
        boolean isInListParam = true;
        for(ResultType constraintType : constraints(param))
        {
            if (!(constraintType.accept(inListParamChecker, null)).booleanValue())
            {
                isInListParam = false;
                break;
            }
        }

        if (isInListParam)
        {
            // Even when the constraints fit, only a non-null List value qualifies. For example, a
            // list of two Strings for a String IN list returns true, while a list holding null
            // returns false and so falls back to the per-constraint checks.
            if (value != null && ClassUtils.isAssignableFrom(List.class, value.getClass()))
            {
                // every list element must be non-null and compatible with the IN list element type
                for(Object obj : (List<?>) value)
                    if (obj == null || !TypeCompatibilityChecker.areCompatible(elementType.value, obj.getClass()))
                    {
                        return false;
                    }
                return true;
            }
        }
        return false;
    }

    private <T> ResultType checkBoundParamConstraintType(Parameter<T> param, ResultType constraintType)
    {
        // Only constraints that name another parameter are changed; any other constraint is
        // returned as it is.
        if (constraintType instanceof InputParameterResultType)
        {
            InputParameterResultType constraintParamType = (InputParameterResultType) constraintType;
            BralevoNamedParameter<?> jpaParam = parameters.get(constraintParamType.param.id);
            if (jpaParam == null)
            {
                // The AST named a parameter this object does not know, which means the names and
                // constraints disagree.
                throw new IllegalStateException("param " + param + " constrained by unknown param " + constraintType);
            }
            // When the other parameter is still unbound, the input-parameter constraint is kept
            // and checked for compatibility as it is.
            if (isBound(jpaParam))
            {
                Object constraintValue = binding(jpaParam);
                constraintType = paramType(constraintValue);
            }
        }
        return constraintType;
    }

    private <T> ResultType paramType(T value)
    {
        // Null values are given NullResultType, so the compatibility checker decides whether null
        // is allowed.
        if (value == null)
        {
            return NullResultType.INSTANCE;
        }

        // For a DatabaseObject the type it reports is used instead of its Java class.
        if (value instanceof DatabaseObject)
        {
            return ResultTypeFactory.base(((DatabaseObject) value).getType());
        }

        return ResultTypeFactory.base(value.getClass());
    }

}
