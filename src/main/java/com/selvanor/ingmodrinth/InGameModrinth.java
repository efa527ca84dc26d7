/*
 * Fabric's common entry point: it holds constants shared by the mod, such as its id, display name,
 * target game version, loader name and HTTP user agent, and loads the config at startup.
 */
package com.selvanor.ingmodrinth;

import com.selvanor.ingmodrinth.config.InGameModrinthConfig;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InGameModrinth implements ModInitializer {
	public static final String MOD_ID = "ingmodrinth";
	public static final String MOD_NAME = "InGame Modrinth";

	public static final String MINECRAFT_VERSION = "1.21.6";
	public static final String LOADER = "fabric";
	public static final String USER_AGENT = "exampledev/InGameModrinth/1.0.0 (In-game Modrinth browser for Fabric 1.21.6)";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// The config loads before the success line is logged, so if loading throws, the message
		// never appears.
		InGameModrinthConfig.load();
		LOGGER.info("{} initialized", MOD_NAME);
	}
}
