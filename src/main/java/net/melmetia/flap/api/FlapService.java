/*
 * A service that a mod provides to Flap: named in the mod's
 * META-INF/services/net/melmetia/flap/api/FlapService.service and created by FlapServiceLoader.
 */
package net.melmetia.flap.api;

public interface FlapService {
}
