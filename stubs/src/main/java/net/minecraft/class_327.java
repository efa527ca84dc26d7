package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TextRenderer: measures and wraps text in a plain AWT font about as tall as the
 * game's 9 px line.
 */
public class class_327 {
	static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
	private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

	public int getWidth(String text) {
		return (int) Math.ceil(FONT.getStringBounds(text, CONTEXT).getWidth());
	}

	/**
	 * wrapLines: breaks at line breaks, at the last space that fits, and inside a word wider than
	 * the width.
	 */
	public List<class_5481> method_1728(class_2561 text, int width) {
		List<class_5481> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			do {
				int end = rest.length();
				while (end > 1 && getWidth(rest.substring(0, end)) > width) {
					int space = rest.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}
				lines.add(new class_5481(class_2561.method_43470(rest.substring(0, end)).method_27692(text.formatting)));
				rest = rest.substring(end).stripLeading();
			} while (!rest.isEmpty());
		}
		return lines;
	}
}
