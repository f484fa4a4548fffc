/*
 * ObjectLiteral is a query literal that holds an arbitrary Java value and hands all typing and
 * encoding to a Transcriber. The transcriber is looked up from the value's runtime class. The
 * query type code, component type code, supported operators and byte form all come from that
 * transcriber; only isNull, isArray and print look at the value directly. A literal built from a
 * transcriber alone carries no value, so it reports null and not an array. print writes primitive
 * and object arrays as brace lists.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.util.BitSet;

/**
 * 
 * a Literal node backed by a Transcriber.
 * 
 */
final class ObjectLiteral extends Literal {

	/**
	 * Passed to PackageHelper.logException, together with the method name, when the constructor
	 * rejects a value.
	 */
	private static final String LOGNAME = ObjectLiteral.class.getName();

	/**
	 * object to query upon
	 */
	private final Object _literal;
	/**
	 * will delegate (de)serialization to
	 */
	private final Transcriber _transcriber;

	/**
	 * @param literal object to compare to. will derive the corresponding
	 * transcriber afterwards.
	 */
	public ObjectLiteral(final Object literal) {
		super(OBJECT_LITERAL);
		// A null value skips the adapter lookup entirely, so null is accepted for any type and
		// leaves both fields null.
		if (literal != null) {
			_literal = literal;
			// The adapter is chosen by the value's concrete runtime class, not by any declared
			// type.
			final TranscriberAdapter adapter =
				TranscriberAdapterFactory.getAdapter(
					literal.getClass());
			// A class with no adapter cannot be encoded, so construction fails here with
			// INVALID_LITERAL_TYPE, and the class name is passed as the message argument.
			if (adapter == null) {
				throw PackageHelper.logException(
					LOGNAME,
					"ObjectLiteral",
					new QueryException(
						QueryException
							.INVALID_LITERAL_TYPE,
						new Object[] {
							literal.getClass().getName()}));
			}
			// The transcriber is built for the same concrete class that selected the adapter.
			_transcriber =
				adapter.newTranscriber(
					literal.getClass(),
					false,
					false,
					true);
		} else {
			_literal = null;
			_transcriber = null;
		}
	}

	/**
	 * Creates a literal without a value, backed by the given transcriber.
	 */
	public ObjectLiteral(final Transcriber transcriber) {
		// The value stays null, so isNull returns true and toBytes hands null to the given
		// transcriber.
		super(OBJECT_LITERAL);
		_literal = null;
		if (transcriber != null) {
			_transcriber = transcriber;
		} else {
			_transcriber = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#getQueryTypeCode()
	 */
	public int getQueryTypeCode() {
		// Like the other type and operator getters, this reads the transcriber and not the stored
		// value.
		return _transcriber.getQueryLiteralType();
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#getQueryComponentTypeCode()
	 */
	public int getQueryComponentTypeCode() {
		return _transcriber.getQueryComponentType();
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#getSupportedOperators()
	 */
	public BitSet getSupportedOperators() {
		return _transcriber.getSupportedQueryOperators();
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#toBytes(boolean)
	 */
	public byte[] toBytes(boolean utf8) {
		// The transcriber encodes the value itself; utf8 is passed through unchanged.
		return _transcriber.toQueryLiteral(_literal, utf8);
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#isNull()
	 */
	public boolean isNull() {
		if (_literal == null) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.query.Literal#isArray()
	 */
	public boolean isArray() {
		// A null value is never an array. Otherwise any array class counts, primitive or
		// reference.
		if (_literal == null) {
			return false;
		} else {
			return _literal.getClass().isArray();
		}
	}

	/**
	 * The branch order matters. Primitive arrays are not Object[] and each needs its own case.
	 * String[] must be tested before Object[] or its elements would print without quotes. Any
	 * value that is not an array falls through to append(Object).
	 */
	StringBuffer print(StringBuffer buffer) {
		if (_literal == null) {
			buffer.append("null");
		} else if (_literal instanceof boolean[]) {
			print(buffer, (boolean[]) _literal);
		} else if (_literal instanceof byte[]) {
			print(buffer, (byte[]) _literal);
		} else if (_literal instanceof char[]) {
			print(buffer, (char[]) _literal);
		} else if (_literal instanceof double[]) {
			print(buffer, (double[]) _literal);
		} else if (_literal instanceof float[]) {
			print(buffer, (float[]) _literal);
		} else if (_literal instanceof int[]) {
			print(buffer, (int[]) _literal);
		} else if (_literal instanceof long[]) {
			print(buffer, (long[]) _literal);
		} else if (_literal instanceof short[]) {
			print(buffer, (short[]) _literal);
		} else if (_literal instanceof String[]) {
			print(buffer, (String[]) _literal);
		} else if (_literal instanceof Object[]) {
			print(buffer, (Object[]) _literal);
		} else {
			buffer.append(_literal);
		}
		return buffer;
	}

	/**
	 * Writes elements comma-separated in braces, so {true,false} for a two-element array and {}
	 * for an empty one. A null array prints null.
	 */
	private static void print(StringBuffer buffer, boolean[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				// A comma follows every element except the last, so for length 3 the commas come
				// after indexes 0 and 1 only.
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, byte[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, char[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, short[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, int[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, long[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, float[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	private static void print(StringBuffer buffer, double[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	/**
	 * Each element is quoted, so {"a","b"}. A null element appends as "null" inside the quotes.
	 */
	private static void print(StringBuffer buffer, String[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append('"');
				buffer.append(array[i]);
				buffer.append('"');
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

	/**
	 * Elements go through append(Object), so a nested array prints as its toString and is not
	 * expanded.
	 */
	private static void print(StringBuffer buffer, Object[] array) {
		if (array != null) {
			buffer.append('{');
			for (int i = 0; i < array.length; i++) {
				buffer.append(array[i]);
				buffer.append(i < (array.length - 1) ? "," : "");
			}
			buffer.append('}');
		} else {
			buffer.append("null");
		}
	}

}
