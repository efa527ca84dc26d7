package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for DrawContext: paints into a java.awt image, one GUI pixel a pixel.
 */
public class class_332 {
	private final Graphics2D graphics;

	public class_332(BufferedImage target) {
		this.graphics = target.createGraphics();
		this.graphics.setFont(class_327.FONT);
	}

	/** fill */
	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		this.graphics.setColor(new Color(color, true));
		this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/** drawCenteredTextWithShadow */
	public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
		method_27535(renderer, text, centerX - renderer.getWidth(text.getString()) / 2, y, color);
	}

	/**
	 * drawTextWithShadow: y is the top of the line. A formatting's colour wins over the given one,
	 * as in the game.
	 */
	public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
		int argb = text.formatting == null ? color : (color & 0xFF000000) | text.formatting.rgb;
		int baseline = y + this.graphics.getFontMetrics().getAscent() - 1;
		this.graphics.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
		this.graphics.drawString(text.getString(), x + 1, baseline + 1);
		this.graphics.setColor(new Color(argb, true));
		this.graphics.drawString(text.getString(), x, baseline);
	}

	/** drawTextWithShadow for one wrapped line */
	public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
		method_27535(renderer, text.text(), x, y, color);
	}

	/**
	 * drawTexture: the region at u, v of regionWidth by regionHeight, in a texture of textureWidth
	 * by textureHeight, scaled into width by height at x, y. A texture never registered draws
	 * nothing.
	 */
	public void method_25302(String pipeline, class_2960 id, int x, int y, float u, float v, int width, int height,
			int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		class_1043 texture = class_310.method_1551().method_1531().get(id);
		if (texture == null) {
			return;
		}
		BufferedImage image = texture.image.image;
		int sx = (int) (u * image.getWidth() / textureWidth);
		int sy = (int) (v * image.getHeight() / textureHeight);
		this.graphics.drawImage(image, x, y, x + width, y + height, sx, sy,
				sx + regionWidth * image.getWidth() / textureWidth, sy + regionHeight * image.getHeight() / textureHeight, null);
	}
}
