/*
 * Runs a JPQL query that has been parsed and checked once and is kept in a CachedQueryState. That
 * state holds the AST, its types and the use of each named parameter; the string constructors
 * build it by parsing in the configured query time zone. Values set through the setParameter
 * overloads go into a ParameterBindings owned by this instance. getResultList converts the AST and
 * the current bindings into a datastore query, passes it the bindings, flushes according to the
 * flush mode, checks for a transaction when a lock mode is set, then runs it against the chosen
 * databases.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.BralevoQuery;
import com.bralevo.jpa.cobra.ASTToCobra;
import com.bralevo.jpa.cobra.DatastoreQueryFactory;
import com.bralevo.jpa.cobra.DatastoreQueryFactoryImpl;
import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.jpa.cobra.ParameterUsageCollector;
import com.bralevo.jpa.core.query.ASTQueryExecutor;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.jpa.util.DateUtil;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Parameter;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;

public class BralevoQueryImpl<U> implements BralevoQuery<U> {

    private final BralevoQueryContext context;
    /**
     * Built fresh in every constructor from the cached AST types. Several query instances can
     * share one cached state while each keeps its own parameter values.
     */
    private final ParameterBindings bindings;

    /**
     * Stays null until setFlushMode is called, and is passed unchanged to context.flushIfRequired.
     */
    private FlushModeType flushMode;
    /**
     * NONE is the value that skips the active-transaction check in getResultList.
     */
    private LockModeType lockMode = LockModeType.NONE;
    private final DatastoreQueryFactory factory;
    private final CachedQueryState cachedState;

    /**
     * Every other constructor ends here. It only stores references and builds the bindings, so no
     * parsing happens on this path.
     */
    public BralevoQueryImpl(final BralevoQueryContext context, final CachedQueryState queryCachedState, final DatastoreQueryFactory factory) {
        this.context = context;
        this.factory = factory;
        this.cachedState = queryCachedState;
        this.bindings = new ParameterBindings(queryCachedState.astTypes);
    }

    /**
     * Parses the JPQL now and uses a default DatastoreQueryFactoryImpl.
     */
    public BralevoQueryImpl(final BralevoQueryContext context, final String jpqlQuery) {
        this(context, jpqlQuery, new DatastoreQueryFactoryImpl());
    }

    public BralevoQueryImpl(final BralevoQueryContext context, final String jpqlQuery, final DatastoreQueryFactory factory) {
        this(context, createCachedState(context, jpqlQuery), factory);
    }

    public BralevoQueryImpl(final BralevoQueryContextImpl context, final CachedQueryState queryCachedState) {
        this(context, queryCachedState, new DatastoreQueryFactoryImpl());
    }

    private static CachedQueryState createCachedState(final BralevoQueryContext context, final String jpqlQuery) {
                final TimeZone queryTimeZone = context.config().getQueryTimeZone();
                // The date parser is given the query time zone, so date literals are read in the
                // same zone that setParameter later uses for DATE and TIME values.
                final QueryRootNode ast = ASTQueryExecutor.parse(new DateParser(queryTimeZone), jpqlQuery);
                // Type checking needs the parsed tree and the context metadata. Its result carries
                // the result type that getResultList uses.
                final ASTTypes astTypes = ASTQueryExecutor.checkAST(ast, context.metaData());
                // The map is keyed by parameter name. bindings() later uses it to turn the bound
                // values into the map handed to the datastore.
                final Map<String, InputParameterUsage> parameterUsage = ParameterUsageCollector.collect(ast);
                return new CachedQueryState(astTypes, ast, parameterUsage);
    }

    public int executeUpdate() {
        throw new NotImplementedException();
    }

    public int getFirstResult() {
        throw new NotImplementedException();
    }

    public FlushModeType getFlushMode() {
        return flushMode;
    }

    public Map<String, Object> getHints() {
        throw new NotImplementedException();
    }

    public LockModeType getLockMode() {
        return lockMode;
    }

    public int getMaxResults() {
        throw new NotImplementedException();
    }

    public Parameter<?> getParameter(final String name) {
        return bindings.param(name);
    }

    public Parameter<?> getParameter(final int position) {
        throw new NotImplementedException();
    }

    public <T> Parameter<T> getParameter(final String name, @SuppressWarnings("UnusedDeclaration") final Class<T> type) {
        // Unchecked cast: the requested type is not compared with the parameter's real type.
        return (Parameter<T>) getParameter(name);
    }

    public <T> Parameter<T> getParameter(final int position, Class<T> type) {
        throw new NotImplementedException();
    }

    public <T> T getParameterValue(final Parameter<T> param) {
        return bindings.binding(param);
    }

    public Object getParameterValue(final String name) {
        // Looks the parameter up by name first, then reads its value from the bindings.
        return getParameterValue(getParameter(name));
    }

    public Object getParameterValue(final int position) {
        throw new NotImplementedException();
    }

    public Set<Parameter<?>> getParameters() {
        return bindings.parameters();
    }

    public List<U> getResultList() {
        // Uses the context's default databases. The databases check in the overload applies to
        // them too.
        return getResultList(context.getDefaultQueryDatabases());
    }

    @Override
    public List<U> getResultList(final Database[] databases) {
        // Rejected before any conversion or flush takes place.
        if (databases == null || databases.length == 0) {
            throw new IllegalArgumentException("database set is null or empty");
        }
        // The converter receives the current bindings as well as the AST and types. bindings() is
        // computed again in setParameterBindings, so each execution uses the values bound at that
        // moment.
        final DatastoreQuery query = new ASTToCobra(factory)
                .convert(cachedState.ast, cachedState.astTypes, bindings(), context.config().getQueryTimeZone());
        setParameterBindings(query);
        // Steps run in this order: convert, bind, flush, lock check, set datastores, execute. The
        // flush therefore happens before a missing transaction is reported.
        context.flushIfRequired(flushMode);
        if (lockMode != LockModeType.NONE) {
            // Any lock mode other than NONE needs an active transaction in the context.
            if (!context.isActive()) {
                throw new TransactionRequiredException("For queries with a LockModeType different from NONE, a transaction is required.");
            }
        }
        query.setDatastores(context.getDatastoreInfoForDatabases(databases));
        // Unchecked cast to List<U>. Each element's type comes from the type-checked result type,
        // not from U.
        return (List<U>) ASTQueryExecutor.getResultList(context, cachedState.astTypes.resultType, query, lockMode);
    }

    public U getSingleResult() {
        return getSingleResult(context.getDefaultQueryDatabases());
    }

    @Override
    public U getSingleResult(final Database[] databases) {
        if (databases == null || databases.length == 0) {
            throw new IllegalArgumentException("database set is null or empty");
        }
        throw new NotImplementedException();
    }

    public boolean isBound(final Parameter<?> param) {
        return bindings.isBound(param);
    }

    @Override
    public TypedQuery<U> setFirstResult(final int firstResult) {
        throw new NotImplementedException();
    }

    @Override
    public TypedQuery<U> setFlushMode(final FlushModeType flushMode) {
        this.flushMode = flushMode;
        return this;
    }

    @Override
    public TypedQuery<U> setHint(final String hintName, final Object value) {
        throw new NotImplementedException();
    }

    @Override
    public TypedQuery<U> setLockMode(final LockModeType lockMode) {
        this.lockMode = lockMode;
        return this;
    }

    @Override
    public TypedQuery<U> setMaxResults(final int maxResults) {
        throw new NotImplementedException();
    }

    @Override
    public <T> TypedQuery<U> setParameter(final Parameter<T> param, final T value) {
        this.bindings.bind(param, value);
        return this;
    }

    @Override
    public TypedQuery<U> setParameter(final String name, final Object value) {
        // Looks the parameter up with Object.class, so any value type goes on to bindings.bind.
        return setParameter(getParameter(name, Object.class), value);
    }

    @Override
    public TypedQuery<U> setParameter(final int position, final Object value) {
        throw new NotImplementedException();
    }

    @Override
    public TypedQuery<U> setParameter(final Parameter<Calendar> param, final Calendar calendar, final TemporalType type) {
        // Only the Calendar's instant is kept. Its own time zone is dropped, and the Date overload
        // applies the configured query time zone instead.
        return setParameter(param.getName(), calendar.getTime(), type);
    }

    @Override
    public TypedQuery<U> setParameter(final Parameter<Date> param, final Date date, final TemporalType type) {
        // DATE and TIME are converted through DateUtil in the query time zone. TIMESTAMP keeps the
        // same milliseconds: a Date at 1000 ms becomes Timestamp(1000). A null type throws
        // NullPointerException at the switch.
        final TimeZone timezone = context.config().getQueryTimeZone();
        Date mapped = null;
        switch (type) {
            case DATE:
                mapped = DateUtil.sqlDate(date, timezone);
                break;
            case TIME:
                mapped = DateUtil.sqlTime(date, timezone);
                break;
            case TIMESTAMP:
                mapped = new Timestamp(date.getTime());
                break;
        }
        // The converted java.sql value is what gets bound, not the Date the caller passed in.
        setParameter(param, mapped);
        return this;
    }

    @Override
    public TypedQuery<U> setParameter(final String name, final Calendar calendar, final TemporalType type) {
        return setParameter(name, calendar.getTime(), type);
    }

    @Override
    public TypedQuery<U> setParameter(final String name, final Date date, final TemporalType type) {
        return setParameter(getParameter(name, Date.class), date, type);
    }

    @Override
    public TypedQuery<U> setParameter(final int position, final Calendar calendar, final TemporalType type) {
        throw new NotImplementedException();
    }

    @Override
    public TypedQuery<U> setParameter(final int position, final Date date, final TemporalType type) {
        throw new NotImplementedException();
    }

    public <T> T unwrap(final Class<T> cls) {
        // Only the exact BralevoQuery class is accepted. Any other class, including this
        // implementation class, throws.
        if (cls == BralevoQuery.class) {
            return (T) this;
        } else {
            throw new PersistenceException("unwrap to " + cls + " not supported");
        }
    }

    private void setParameterBindings(final DatastoreQuery query) {
        final Map<String, Object> cobraBindings = bindings();
        // The factory is called only when at least one binding exists.
        if (!cobraBindings.isEmpty()) {
            factory.setParameters(query, cobraBindings);
        }
    }

    private Map<String, Object> bindings() {
        // Rebuilt on every call from the stored values and the cached parameter usage.
        return bindings.bindings(cachedState.parameterUsage);
    }

    public CachedQueryState getCachedState() {
        return cachedState;
    }

    @Override
    public void setCursorQuery(boolean cursorQuery) {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public void setFetchSize(int size) {
        throw new RuntimeException("not implemented yet");
    }
}
