package net.melmetia.flap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.melmetia.flap.lib.wfvaio.FabricVariants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModIntermediaryVariantFallbackConfigTest {
    @Test
    void fileWinsOverPropertyAndBadNamesThrow(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config/flap"));
        Files.writeString(gameDir.resolve("config/flap/mod_variants.json"), "{\"both\": \"BABRIC\"}");
        FabricLoaderImpl.INSTANCE.gameDir = gameDir;
        System.setProperty("flap.intermediary_variant_fallback.both", "ORNITHE_V1");
        System.setProperty("flap.intermediary_variant_fallback.prop", "legacy_fabric_v2");
        System.setProperty("flap.intermediary_variant_fallback.bad", "NOT_A_VARIANT");

        assertEquals(Optional.of(FabricVariants.BABRIC), ModIntermediaryVariantFallbackConfig.get("both"));
        assertEquals(Optional.of(FabricVariants.LEGACY_FABRIC_V2), ModIntermediaryVariantFallbackConfig.get("prop"));
        assertEquals(Optional.empty(), ModIntermediaryVariantFallbackConfig.get("none"));
        assertThrows(IllegalArgumentException.class, () -> ModIntermediaryVariantFallbackConfig.get("bad"));

        // A blank file is read afresh as an empty map, so the property decides.
        Files.writeString(gameDir.resolve("config/flap/mod_variants.json"), " \n");
        Field config = ModIntermediaryVariantFallbackConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        assertEquals(Optional.of(FabricVariants.ORNITHE_V1), ModIntermediaryVariantFallbackConfig.get("both"));
    }
}
