package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the app.ui controls: style, box, draw point and the ids its text translates under.
 */
public class Component {

	public int minHeight;
	public int margin;
	/** top, left, bottom, right */
	public int[] padding = new int[4];
	public int bgColor;
	public int fgColor;
	public int bgFocusColor;
	public int fgFocusColor;
	public int bgSelectedColor;
	public int fgSelectedColor;
	public int bgDisabledColor;
	public int fgDisabledColor;
	/** 0 = left / top, 1 = centered, 2 = right / bottom */
	public int horizontalAlign;
	public int verticalAlign;
	public String title;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int drawX;
	public int drawY;
	public int anchor;
	public boolean focused;
	public Object[] textId;

	/**
	 * The array is kept, not copied, and its ids are tried in order when the text is translated.
	 */
	public Component(Object[] textLineIds) {
		textId = textLineIds;
	}

	/**
	 * Base fields in this order: minHeight, margin (shorts), padding top, left, bottom, right
	 * (bytes), the eight colours (ints: background, foreground, then focus, selected and disabled
	 * pairs), horizontal and vertical alignment (bytes), title.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		// If the stream ends before the title, an EOFException is thrown and the fields read so
		// far stay set.
		minHeight = input.readShort();
		margin = input.readShort();
		for (int i = 0; i < padding.length; i++)
			padding[i] = input.readByte();
		bgColor = input.readInt();
		fgColor = input.readInt();
		bgFocusColor = input.readInt();
		fgFocusColor = input.readInt();
		bgSelectedColor = input.readInt();
		fgSelectedColor = input.readInt();
		bgDisabledColor = input.readInt();
		fgDisabledColor = input.readInt();
		horizontalAlign = input.readByte();
		verticalAlign = input.readByte();
		title = input.readUTF();
	}

	public static int maxOf(int a, int b) {
		return a > b ? a : b;
	}

	public void drawBackground(Graphics g) {
		// Focus changes only the background; drawBorder always uses fgColor.
		g.setColor(focused ? bgFocusColor : bgColor);
		g.fillRect(posX, posY, width, height);
	}

	public void drawBorder(Graphics g) {
		g.setColor(fgColor);
		// drawRect covers width + 1 by height + 1 pixels, so one less keeps the border inside the
		// box.
		g.drawRect(posX, posY, width - 1, height - 1);
	}
}
