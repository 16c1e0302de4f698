/*
 * Draws a 12x19 number icon by painting an orientation-specific background, then clipping one
 * glyph out of a sprite strip picked by the value's tens digit. The two public methods differ only
 * in the flag they pass.
 */
package app.game;

import app.util.ImageTools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DigitIcons {
	public static Image verticalDigitIcon(byte value) {
		return drawDigitIcon(false, value);
	}
	
	public static Image horizontalDigitIcon(byte value) {
		return drawDigitIcon(true, value);
	}
	
	private static Image drawDigitIcon(boolean orientation, byte value) {
		Image icon = Image.createImage(12, 19);
		Graphics g = null;
		Image source = null;
		
		StringBuffer name = new StringBuffer("/");
		name.append(orientation ? "h" : "v");
		name.append("f.png");

		source = ImageTools.loadImage(name.toString());
		g = icon.getGraphics();
		g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		name = new StringBuffer("/");
		name.append("h");
		name.append(value / 10);
		name.append(".png");

		source = ImageTools.loadImage(name.toString());
		// Each branch clips to one glyph cell and shifts the strip left by (ones digit minus 1)
		// cells. For 13 drawn vertically, the strip is /h1.png, the clip starts at x 1 with width
		// 10, and the strip is drawn at x 1-2*10 = -19, so the third glyph fills the window.
		if (value / 10 == 0) {
			g.setClip(1, (orientation ? 1 : 6), 8, 12);
			g.drawImage(source, 1 - ((value % 10 - 1) * 8), (orientation ? 1 : 6), Graphics.TOP | Graphics.LEFT);
		} else if (value / 10 == 1) {
			g.setClip(1, (orientation ? 0 : 6), 10, 13);
			g.drawImage(source, 1 - ((value % 10 - 1) * 10), (orientation ? 0 : 6), Graphics.TOP | Graphics.LEFT);
		} else if (value / 10 == 2) {
			g.setClip(2, (orientation ? 1 : 6), 8, 11);
			g.drawImage(source, 2 - ((value % 10 - 1) * 8), (orientation ? 1 : 6), Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(1, (orientation ? 1 : 6), 10, 11);
			g.drawImage(source, 1 - ((value % 10 - 1) * 10), (orientation ? 1 : 6), Graphics.TOP | Graphics.LEFT);
		}

		return icon;
	}
}
