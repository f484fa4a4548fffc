package com.bralevo.jpa.cobra;

/**
 * Converts JPQL escaped wildcards to Cobra wildcards.
 */
public class JpqlToCobraWildCardConverter {

	/**
	 * Converts wildcards from the escaped JPQL form to the Cobra form.
	 *
	 * @param jpql       jpql to convert
	 * @param escapeChar escape character for the JPQL form
	 * @return converted cobra form
	 */
	public static String convert(String jpql, Character escapeChar) {
		// Turns JPQL % and _ into * and ?, and escapes Cobra wildcards that appear literally; e.g.
		// with escape '!', "a%!_*" becomes "a*_\*".
		StringBuilder str = new StringBuilder();
		boolean escaped = false;
		for (int idx = 0; idx < jpql.length(); ++idx) {
			char ch = jpql.charAt(idx);
			// An escape char is dropped and makes the next char literal; a doubled escape yields
			// one literal escape char.
			if (!escaped && isEscapeChar(ch, escapeChar)) {
				escaped = true;
			} else {
				switch (ch) {
					case '*':
					case '?':
					// These have meaning in the Cobra form, so a backslash is put before them
					// whether escaped or not.
					case '\\':
						str.append('\\');
						break;
					default:
						break;
				}
				// Only unescaped % and _ become wildcards; escaped ones are kept as plain chars.
				if (!escaped) {
					switch (ch) {
						case '%':
							ch = '*';
							break;
						case '_':
							ch = '?';
							break;
						default:
							break;
					}
				}
				str.append(ch);
				// A trailing escape char at the end of the input is dropped without output.
				escaped = false;
			}
		}
		return str.toString();
	}

	private static boolean isEscapeChar(char ch, Character escapeChar) {
		// With no escape char given, nothing is treated as an escape.
		if (escapeChar != null && escapeChar.equals(ch)) {
			return true;
		} else {
			return false;
		}
	}

	private JpqlToCobraWildCardConverter() {
	}
}
