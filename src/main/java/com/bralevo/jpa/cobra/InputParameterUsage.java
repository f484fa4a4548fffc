package com.bralevo.jpa.cobra;

import com.bralevo.jpa.core.NotSupportedException;

/**
 * Usage information for an input parameter in a query.
 */
public class InputParameterUsage {

	public final String name;
	/**
	 * A parameter may be used both normally and in like patterns; each flag is tracked on its own.
	 */
	private boolean normalUsage;
	private boolean likePatternUsage;
	/**
	 * Null means the like pattern had no escape character.
	 */
	private Character escapeCharacter;

	public InputParameterUsage(String name) {
		this.name = name;
	}

	public boolean normalUsage() {
		return normalUsage;
	}

	public boolean likePatternUsage() {
		return likePatternUsage;
	}

	public Character escapeCharacter() {
		return escapeCharacter;
	}

	/**
	 * Records a usage that is a like pattern with the given escape character.
	 *
	 * @param escapeCharacter the JPQL escape character
	 */
	public void usedInLikePattern(Character escapeCharacter) {
		// On the first like usage any escape is accepted; later usages must match it, null
		// included.
		if (likePatternUsage) {
			// a parameter used in several like patterns must always have the same escape character
			if (escapeCharacter == null) {
				if (this.escapeCharacter != null) {
					throwOnMultipleUsage(escapeCharacter);
				}
			} else {
				if (!escapeCharacter.equals(this.escapeCharacter)) {
					throwOnMultipleUsage(escapeCharacter);
				}
			}
		}
		likePatternUsage = true;
		// Overwrites only after the check passes, so the stored escape stays the one all usages
		// agree on.
		this.escapeCharacter = escapeCharacter;
	}

	/**
	 * Records a usage in a non-like-pattern context.
	 */
	public void usedNormally() {
		normalUsage = true;
	}

	private void throwOnMultipleUsage(Character escapeCharacter) {
		throw new NotSupportedException("parameter " + name + " used in like patterns with different escapes: " +
				escapeCharacter + ", " + this.escapeCharacter + " - not supported, yet");
	}
}
