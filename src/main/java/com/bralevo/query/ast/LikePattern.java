/*
 * LIKE operand pairing a pattern value with an optional escape character, where null means no
 * escape.
 */
package com.bralevo.query.ast;

public class LikePattern implements ComparisonOperand {

	public final LikePatternValue pattern;
	public final Character escapeChar;
	
	public LikePattern(LikePatternValue pattern, Character escapeChar) {
		this.pattern = pattern;
		this.escapeChar = escapeChar;
	}
	
	@Override
	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public String toString() {
		// The escape character, if set, is shown in brackets, so pattern p with '!' prints as
		// p[!].
		return pattern + (escapeChar == null ? "" : "[" + escapeChar + "]");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		LikePattern other = (LikePattern) obj;
		if (!pattern.equals(other.pattern)) {
			return false;
		} else {
			// Two null escapes count as equal; a null and a non-null escape do not.
			return escapeChar == null ? other.escapeChar == null : escapeChar.equals(other.escapeChar);
		}
	}
	
	@Override
	public int hashCode() {
		// A null escape contributes 0, which keeps hashing consistent with equals.
		return 31 * pattern.hashCode() + (escapeChar == null ? 0 : escapeChar.hashCode());
	}

}
