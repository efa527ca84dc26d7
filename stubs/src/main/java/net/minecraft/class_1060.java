package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for TextureManager: the registered textures by id.
 */
public class class_1060 {
	private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

	/** registerTexture */
	public void method_4616(class_2960 id, class_1043 texture) {
		this.textures.put(id, texture);
	}

	class_1043 get(class_2960 id) {
		return this.textures.get(id);
	}
}
