/*
 * Tracks a budget of bytes and operations: each check subtracts from what is left and throws
 * LimitExceededException when a request would exceed it.
 */
package net.melmetia.flap.lib.asm;

final class ComputeLimits {

	private static final int ARRAY_HEADER_BYTES = 16;

	private int remainingBytes;
	private long remainingOperations;

	ComputeLimits(final int maxBytes, final long maxOperations) {
		remainingBytes = maxBytes;
		remainingOperations = maxOperations;
	}

	/**
	 * Starts from the given limits' remaining budget; afterwards each counts down on its own.
	 */
	ComputeLimits(final ComputeLimits limits) {
		this(limits.remainingBytes, limits.remainingOperations);
	}

	int[] checkNewIntArray(final int length) {
		// For example, length 10 costs 16 + 40 = 56 bytes.
		long numBytes = ARRAY_HEADER_BYTES + 4L * length;
		if (numBytes < 0 || numBytes > remainingBytes) {
			throw new LimitExceededException("Too many allocated bytes");
		}
		remainingBytes -= (int) numBytes;
		return new int[length];
	}

	void checkNewOperations(final int numOperations) {
		if (numOperations > remainingOperations) {
			throw new LimitExceededException("Too many operations");
		}
		remainingOperations -= numOperations;
	}
}
