package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's common entrypoint.
 */
public interface ModInitializer {
	void onInitialize();
}
