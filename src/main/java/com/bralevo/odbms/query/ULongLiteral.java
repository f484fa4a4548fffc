package com.bralevo.odbms.query;

final class ULongLiteral extends LongLiteral {

  public ULongLiteral() {
    // The value is always 0; this class differs from its parent only in the query type code.
    super(0L);
  }

  public int getQueryTypeCode() {
    return 9;
  }

}
