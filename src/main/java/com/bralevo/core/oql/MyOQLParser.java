/*
 * OQL query parser: the constructor casts its argument to ModelMetaData, and parseOQL passes this
 * parser and the query to OQLParser.
 */
package com.bralevo.core.oql;

import com.bralevo.core.jdo.ImmutableQueryDetails;
import com.bralevo.core.jdo.query.QueryParser;
import com.bralevo.core.metadata.ModelMetaData;

public class MyOQLParser extends QueryParser {

    public MyOQLParser() {
    }

    public MyOQLParser(Object metaData) {
        super((ModelMetaData)metaData);
    }

    public void parseOQL(ImmutableQueryDetails q) {
        OQLParser.parseOQL(this, q);
    }
}
