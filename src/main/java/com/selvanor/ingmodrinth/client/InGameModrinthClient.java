/*
 * Client entry point for Fabric, and its initializer does nothing.
 */
package com.selvanor.ingmodrinth.client;

import net.fabricmc.api.ClientModInitializer;

public class InGameModrinthClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
	}
}
