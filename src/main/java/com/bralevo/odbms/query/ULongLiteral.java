/*
 * A long literal fixed at zero that reports the unsigned-long query type code.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;

final class ULongLiteral extends LongLiteral {

  public ULongLiteral() {
    super(0L);
  }

  public int getQueryTypeCode() {
    return Constants.QUERY_LITERAL_TYPE_UNSIGNED_LONG;
  }

}
