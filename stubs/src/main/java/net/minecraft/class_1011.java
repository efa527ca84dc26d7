/*
 * Keeps ARGB pixels in an AWT image and reads PNG bytes into one.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for NativeImage: ARGB pixels. Like the game's, its reader takes PNG only and throws on
 * anything else.
 */
public class class_1011 {
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

	final BufferedImage image;

	/**
	 * useStb is ignored here; the game uses it to choose how native pixel memory is allocated and
	 * freed.
	 */
	public class_1011(int width, int height, boolean useStb) {
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/** read */
	public static class_1011 method_4309(InputStream stream) throws IOException {
		byte[] bytes = stream.readAllBytes();
		if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
			throw new IOException("Bad PNG Signature");
		}
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
		if (decoded == null) {
			throw new IOException("Could not read PNG");
		}
		class_1011 nativeImage = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
		nativeImage.image.createGraphics().drawImage(decoded, 0, 0, null);
		return nativeImage;
	}

	/** getWidth */
	public int method_4307() {
		return this.image.getWidth();
	}

	/** getHeight */
	public int method_4323() {
		return this.image.getHeight();
	}

	/** setColorArgb */
	public void method_61941(int x, int y, int color) {
		this.image.setRGB(x, y, color);
	}
}
