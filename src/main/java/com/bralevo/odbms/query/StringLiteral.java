/*
 * StringLiteral is a literal wrapping a String, possibly null. It is encoded with DynamicType,
 * with the UTF-8 choice left to the caller. It supports equality, ordering, pattern matching and
 * concatenation.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.util.BitSet;

final class StringLiteral
	extends Literal {

	/**
	 * The initializer runs before the static block below, so the set exists when the bits are set.
	 */
	private static final BitSet SUPPORTED_OPERATORS = newSupportedOperatorsBitSet();

	static {
		// Each bit index is an operator's query type code, so checking whether an operator is
		// allowed means testing the bit at that operator's code.
		SUPPORTED_OPERATORS.set(Operator.EQUALS.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.NOT_EQUALS.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.GREATER_THAN.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.GREATER_THAN_OR_EQUALS.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.LESS_THAN.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.LESS_THAN_EQUALS.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.MATCHES.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			Operator.NOT_MATCHES.getQueryTypeCode());
		SUPPORTED_OPERATORS.set(
			SubExpression.CONCATENATION.getQueryTypeCode());

	}
	private final String _literal;

	public StringLiteral(final String literal) {
		super(STRING_LITERAL);
		_literal = literal;
	}

	public int getQueryTypeCode() {
		return Constants.QUERY_LITERAL_TYPE_STRING;
	}

	/**
	 * Returns the shared static set itself, so every instance reports the same object.
	 */
	public BitSet getSupportedOperators() {
		return SUPPORTED_OPERATORS;
	}

	public byte[] toBytes(final boolean utf8) {
		return DynamicType.toBytes(_literal, utf8);
	}

	public boolean isNull() {
		if (_literal == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always false, even when the value is null.
	 */
	public boolean isArray() {
		return false;
	}

	public String getStringLiteral() {
		return _literal;
	}

	/**
	 * A null value prints as bare null; any other value is wrapped in double quotes.
	 */
	StringBuffer print(final StringBuffer buffer) {
		if (_literal == null) {
			buffer.append("null");
		} else {
			buffer.append('"');
			buffer.append(_literal);
			buffer.append('"');
		}
		return buffer;
	}

}
