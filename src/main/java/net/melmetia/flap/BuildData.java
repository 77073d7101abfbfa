package net.melmetia.flap;

/**
 * Build data for the mod remapper.
 */
public class BuildData {

	/**
	 * The version of the mod remapping API.
	 */
	public static final String MOD_REMAPPING_API_VERSION = "1.30.0";

}
