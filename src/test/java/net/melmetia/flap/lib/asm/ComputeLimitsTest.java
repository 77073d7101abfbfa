package net.melmetia.flap.lib.asm;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ComputeLimitsTest {
    @Test
    void hugeIntArrayExceedsTheByteBudget() {
        assertThrows(LimitExceededException.class, () -> new ComputeLimits(100, 10).checkNewIntArray(1 << 30));
    }
}
