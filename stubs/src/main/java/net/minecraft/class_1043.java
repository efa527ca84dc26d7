package net.minecraft;

import java.util.function.Supplier;

/**
 * Stand-in for NativeImageBackedTexture: a texture holding a NativeImage.
 */
public class class_1043 {
	final class_1011 image;

	public class_1043(Supplier<String> nameSupplier, class_1011 image) {
		this.image = image;
	}
}
