/*
 * Finds FlapService implementations declared by mods and keeps them for the rest of the run. On
 * the first getServices call, every mod in ModVariantRemapper.MODS_BY_ID that is neither
 * blacklisted nor generated is checked for a service file in its jar. The class named in that file
 * is created through its public no-argument constructor and added to a shared static list. Later
 * calls return a read-only view of that same list.
 */
package net.melmetia.flap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melmetia.flap.api.FlapService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlapServiceLoader {

    private static final List<FlapService> services = new ArrayList<>();
    private static final Logger log = LoggerFactory.getLogger(FlapServiceLoader.class);
    private static boolean servicesLoaded = false;

    private static void loadServices() {
        // Set before the scan, so later calls never scan again, even for mods whose service failed
        // to load.
        servicesLoaded = true;

        ModVariantRemapper.MODS_BY_ID.values().forEach(mod -> {
            if (mod.isBlacklisted() || mod.isGenerated()) {
                return;
            }

            try {
                Path path = mod.resolveInJar("META-INF/services/net/melmetia/flap/api/FlapService.service");
                if (path == null || !Files.exists(path)) {
                    return;
                }

                String cls = Files.readString(path).trim();
                FlapService service = (FlapService) Class.forName(cls).getConstructor().newInstance();
                services.add(service);
            } catch (Throwable e) {
                log.warn("Failed to load service from mod {}: ", mod.getId(), e);
            }
        });
    }

    /**
     * Get all the services provided by mods.
     * Note: The services are loaded on the first call.
     */
    public static List<FlapService> getServices() {
        if (!servicesLoaded) {
            loadServices();
        }

        return Collections.unmodifiableList(services);
    }
}
