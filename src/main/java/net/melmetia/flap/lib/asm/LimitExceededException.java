/*
 * Unchecked exception thrown when a ComputeLimits byte or operation budget would be exceeded.
 */
package net.melmetia.flap.lib.asm;

public final class LimitExceededException extends RuntimeException {

	private static final long serialVersionUID = -1007650817078992929L;

	public LimitExceededException(final String message) {
		super(message);
	}
}
