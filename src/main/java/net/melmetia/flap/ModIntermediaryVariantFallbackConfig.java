/*
 * Decides which FabricVariants value to assume for a mod id. On the first lookup,
 * flap/mod_variants.json in the loader config directory, mapping mod ids to variants, is parsed
 * and cached. A missing, empty, unreadable or malformed file gives an empty map. When the map
 * has no entry for the id, the system property flap.intermediary_variant_fallback.<id> is
 * upper-cased and used as a constant name.
 */
package net.melmetia.flap;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.melmetia.flap.lib.gson.JsonParseException;
import net.melmetia.flap.lib.gson.reflect.TypeToken;
import net.melmetia.flap.lib.lfapi.api.logger.v1.Logger;
import net.melmetia.flap.lib.wfvaio.FabricVariants;

public class ModIntermediaryVariantFallbackConfig {
	private static final Logger log = Logger.get("VariantFallbackConfig");
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("flap").resolve("mod_variants.json");
	private static final TypeToken<Map<String, FabricVariants>> TYPE = new TypeToken<>() { };

	private static Map<String, FabricVariants> config = null;

	private static Map<String, FabricVariants> read() {
		if (Files.exists(FILE)) {
			try (BufferedReader reader = Files.newBufferedReader(FILE)) {
				return Optional.ofNullable(ModVariantRemapper.GSON.fromJson(reader, TYPE)).orElse(Collections.emptyMap());
			} catch (IOException | JsonParseException e) {
				log.warn("Failed to read external variant declarations: ", e);
			}
		}

		return Collections.emptyMap();
	}

	public static Optional<FabricVariants> get(String id) {
		if (config == null) {
			config = read();
		}

		return Optional.ofNullable(config.get(id)).or(() -> {
			String prop = System.getProperty("flap.intermediary_variant_fallback." + id);
			// A name that matches no constant makes valueOf throw IllegalArgumentException.
			return Optional.ofNullable(prop).map(s -> FabricVariants.valueOf(s.toUpperCase(Locale.ROOT)));
		});
	}
}
