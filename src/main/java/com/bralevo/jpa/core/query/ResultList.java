/*
 * Shows raw query rows as a list whose entity references are loaded one batch at a time. When
 * BatchFetchingList asks for a start index, fetch takes up to batchSize rows, and
 * LoidCollectingVisitor gathers the loids in them. A single context read then loads all of those
 * loids. LoidResolvingVisitor rebuilds each row, swapping loids for the loaded objects.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.core.NotImplementedException;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.BralevoQueryContext;
import com.bralevo.jpa.foundation.LongArrayList;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.query.ast.types.CompositeSelectResultType;
import com.bralevo.query.ast.types.SelectResultType;
import com.bralevo.query.ast.types.SelectResultTypeVisitor;
import com.bralevo.query.ast.types.SingleSelectResultType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.LockModeType;

public class ResultList<T> extends BatchFetchingList<T> {

    /**
     * Each element is a DatastoreLoid for a reference column, a plain value for a primitive
     * column, or an Object[] for a composite row, as the type describes.
     */
    private final Object[] result;
    private final SelectResultType type;
    private final LockModeType lockMode;
    private final int batchSize;
    private final BralevoQueryContext context;

    public ResultList(BralevoQueryContext context, SelectResultType type, LockModeType lockMode, Object... result) {
        this.context = context;
        this.type = type;
        this.result = result;
        this.lockMode = lockMode;
        // The batch size is read once here, so later config changes do not affect this list.
        this.batchSize = context.config().getQueryBatchSize();
    }

    public void fetch(int index, List<T> to) {
        // Past the end, nothing is appended, and BatchFetchingList reads an empty buffer as the
        // end of the list in size() and hasNext().
        if (index >= result.length) return;

        // For example, with 25 rows, a batch size of 10 and index 20, the length is min(10, 5) =
        // 5, so rows 20 to 24 are fetched.
        int length = Math.min(batchSize, result.length - index);

        Map<Long, Object> loidToObject = collectLoids(context, result, index, length);

        LoidResolvingVisitor loadResolvingVisitor = new LoidResolvingVisitor(loidToObject);


        // Rows are appended in order, so buffer position k holds row index + k, which the offset
        // arithmetic in getCachedItem relies on.
        for (int i = index; i < (index + length); i++) {
            to.add((T) type.accept(loadResolvingVisitor, result[i]));
        }
    }

    private Map<Long, Object> collectLoids(BralevoQueryContext ctx, Object[] result, int off, int len) {

        Map<Long, Object> loidToObject = new HashMap<Long, Object>();
        LongArrayList loidList = new LoidCollectingVisitor(type, result, off, len).loids();
        // A batch of only primitive columns returns an empty map without a datastore read.
        if (loidList.isEmpty()) {
            return loidToObject;
        }

        PersistenceCapable[] pcs = ctx.read(loidList.toArray(), true, lockMode);

        // Null entries are skipped, so a loid with no loaded object is missing from the map and
        // later resolves to null.
        for (int i = 0; i < pcs.length; i++) {
            if (pcs[i] != null) {
                // The key is the object's id cast to Long, which must match DatastoreLoid.value()
                // for the lookup in resolve to succeed.
                loidToObject.put((Long) pcs[i]._vjpaGetId(), pcs[i]);
            }
        }
        return loidToObject;
    }

    /**
     * Duplicate loids across rows or columns are added again, and only SINGLE_REFERENCE and
     * PRIMITIVE categories are handled; any other category throws.
     */
    private static class LoidCollectingVisitor implements SelectResultTypeVisitor<Object> {
        private final LongArrayList loids = new LongArrayList();
        private final Object[] result;
        private final SelectResultType type;
        private final int offset;
        private final int length;

        public LoidCollectingVisitor(SelectResultType type, Object[] result, int offset, int length) {
            this.type = type;
            this.result = result;
            this.offset = offset;
            this.length = length;
        }

        public LongArrayList loids() {
            for (int i = offset; i < (offset + length); i++) {
                type.accept(this, result[i]);
            }

            return loids;
        }

        public Object visit(SingleSelectResultType type, Object context) {

            switch (type.type.category) {
                case SINGLE_REFERENCE:
                    loids.add(((DatastoreLoid) context).value());
                    break;
                case PRIMITIVE:
                    break;
                default:
                    throw new NotImplementedException(type.toString());
            }
            
            return null;
        }

        public Object visit(CompositeSelectResultType type, Object context) {
            // A composite row holds one entry per column type, in the same order as type.types.
            Object[] typeArr = (Object[]) context;

            for (int i = 0; i < type.types.size(); i++) {
                type.types.get(i).accept(this, typeArr[i]);
            }
            
            return null;
        }
    }

    /**
     * Row values are kept as they are except loids, which become the mapped objects.
     */
    private static class LoidResolvingVisitor implements SelectResultTypeVisitor<Object> {
        private final Map<Long, Object> loidToObject;

        public LoidResolvingVisitor(Map<Long, Object> loidToObject) {
            this.loidToObject = loidToObject;
        }

        public Object visit(SingleSelectResultType type, Object context) {
            switch (type.type.category) {
                case SINGLE_REFERENCE:
                    return resolve(context);
                case PRIMITIVE:
                    return context;
                default:
                    throw new NotImplementedException(type.toString());
            }
        }

        private Object resolve(Object obj) {
            Object pc = loidToObject.get(((DatastoreLoid) obj).value());
            return pc;
        }

        public Object visit(CompositeSelectResultType type, Object context) {
            Object[] source = (Object[]) context;
            // A new array leaves the raw row with its loids intact, so refetching this batch after
            // the buffer has moved resolves it again correctly.
            Object[] result = new Object[source.length];

            for (int i = 0; i < type.types.size(); i++) {
                result[i] = type.types.get(i).accept(this, source[i]);
            }

            return result;
        }
    }
}
