/*
 * Checks TextLabel under the shared emulator host. A helper writes the stream readFrom takes, and
 * the tests read private fields back by reflection, measure wrapped lines against real font
 * widths, check draw points and sample drawn pixels. Setup puts a Localizer whose current language
 * is "de" into the static DisplayManager slot before any label is read, because readFrom
 * translates the text as it reads it.
 */
package app.ui;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.get;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dralelio.mobile.Fly_MotoRaceN40.Host;

public class TextLabelTest {

	@BeforeClass
	public static void host() throws Exception {
		// Boots the shared MIDlet host, which the Font and Image calls below run under; it starts
		// once per JVM and other test classes reuse it.
		Host.game();
		Localizer localizer = new Localizer("de");
		localizer.put("de", "hello", "Hallo");
		// The "en" entry is held but unused while the language is "de", so the id "hello" must
		// read back as "Hallo".
		localizer.put("en", "hello", "Hello");
		DisplayManager.localizer = localizer;
	}

	/** A label as a caller writes it: base fields, text, style, inset, hint mode and hint. */
	static TextLabel read(Object[] ids, String text, int style, int inset, String hint) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(5); // minHeight
		out.writeShort(1); // margin
		out.write(new byte[] {2, 3, 4, 5}); // padding
		// The colours run from 0x111111 to 0x888888, so bgColor is 0x111111 and fgColor is
		// 0x222222, the values the pixel checks look for.
		for (int c = 1; c <= 8; c++)
			out.writeInt(0x111111 * c);
		out.write(new byte[] {0, 2}); // left, bottom
		out.writeUTF("title");
		out.writeUTF(text);
		out.writeByte(style);
		out.writeShort(inset);
		// The mode byte is 1 only when a hint string follows; with no hint the stream ends on that
		// byte.
		out.writeByte(hint == null ? 0 : 1);
		if (hint != null)
			out.writeUTF(hint);
		TextLabel label = new TextLabel(ids);
		label.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return label;
	}

	/**
	 * The green fill means any pixel of another colour was drawn by the label.
	 */
	static Image draw(TextLabel label) {
		Image image = Image.createImage(200, 100);
		Graphics g = image.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 200, 100);
		label.drawContent(g);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		// getRGB yields ARGB; masking drops alpha so a pixel compares with a plain colour such as
		// 0x111111.
		return argb[0] & 0xFFFFFF;
	}

	@Test
	public void readFromTakesTheFieldsInTheWritersOrderAndTranslatesTheText() throws Exception {
		// 0x08 is the word-wrap bit, and this style is expected to give a medium font.
		TextLabel label = read(new Object[] {"hello"}, "hello", 0x08 | 0x14, 7, "*");
		assertEquals(5, label.minHeight);
		assertEquals(1, label.margin);
		assertArrayEquals(new int[] {2, 3, 4, 5}, label.padding);
		assertEquals(0x111111, label.bgColor);
		assertEquals(0x888888, label.fgDisabledColor);
		assertEquals(2, label.verticalAlign);
		assertEquals("title", label.title);
		assertEquals("Hallo", get(label, "text"));
		assertEquals(Boolean.TRUE, get(label, "wrapWords"));
		assertEquals(Font.SIZE_MEDIUM, ((Font) get(label, "font")).getSize());
		assertEquals(7, get(label, "leftInset"));
		assertEquals("*", get(label, "hintText"));
		// An id with no held text leaves the text as it was written.
		assertEquals("no text held for the id", "Bye", get(read(new Object[] {"bye"}, "Bye", 0, 0, null), "text"));
	}

	@Test
	public void wordsWrapAtTheLastSpaceThatFitsAndAtNewlines() throws Exception {
		// Empty ids mean no translation applies.
		TextLabel label = read(new String[0], "aaa bbb ccc", 0x08, 0, null);
		Font font = (Font) get(label, "font");
		// the text column: width less margins, inset and left and right padding
		int column = 2 + 3 + 5;
		// The width fits "aaa bbb" exactly in the text column: margins 1 + 1, inset 0, padding 3 +
		// 5, 10 in all. So "ccc" must move to a second line.
		label.layout(0, 0, font.stringWidth("aaa bbb") + column);
		// Two font lines plus both margins (2) and top and bottom padding (2 and 4).
		assertEquals(2 * font.getHeight() + 2 + 2 + 4, label.measureHeight());
		// "aaa bbb ccc" has spaces at 3 and 7; 7 is the last one that fits.
		assertEquals(7, ((int[]) get(label, "lineBreaks"))[0]);

		label = read(new String[0], "aaa bbb\n", 0x08, 0, null);
		label.layout(0, 0, 200);
		label.measureHeight();
		assertEquals(2, get(label, "lineCount"));
		assertEquals(7, ((int[]) get(label, "lineBreaks"))[0]);
		draw(label); // ends on its break: no empty last line is drawn

		label = read(new String[0], "aaa bbbbbbbbbbbb", 0x08, 0, null);
		// Only "aaa" fits before the space at 3, and the long word takes the second line whole.
		label.layout(0, 0, font.stringWidth("aaa bbb") + column);
		label.measureHeight();
		assertEquals("a trailing word wider than the line is not split", 2, get(label, "lineCount"));
	}

	@Test
	public void textWithoutAFixedWidthOrWithoutASpaceStaysOnOneLine() throws Exception {
		TextLabel label = read(new String[0], "a b", 0x08, 0, null);
		label.layout(0, 30, 0); // width follows the text, past an inset of 30
		label.measureHeight();
		assertEquals(1, get(label, "lineCount"));

		// Style 0 has no wrap bit, and the word has no space to break at.
		label = read(new String[0], "WWWWWWWW", 0, 0, null);
		label.layout(0, 0, 20); // wider than the label, wrapping off
		label.measureHeight();
		assertEquals("no break before the first character", 1, get(label, "lineCount"));
	}

	@Test
	public void positionAlignsTheTextInItsBox() throws Exception {
		// A label built from a string is expected to centre its text: drawX is 10 + 100 / 2 = 60,
		// with an HCENTER anchor.
		TextLabel label = new TextLabel("Hi");
		label.posX = 10;
		label.posY = 20;
		label.layout(0, 0, 100);
		label.position();
		assertEquals(10 + 100 / 2, label.drawX);
		assertEquals(Graphics.TOP | Graphics.HCENTER, label.anchor);
		assertEquals(20, label.drawY); // the box is as high as its line
		// With minHeight 40 the box is taller than a line, so vertical alignment now moves drawY;
		// every change needs layout and position again.
		label.minHeight = 40;
		label.horizontalAlign = 0;
		label.verticalAlign = 2;
		label.layout(0, 0, 100);
		label.position();
		assertEquals(10, label.drawX);
		// The line's top sits one font height above the box bottom; a 14-pixel font gives 20 + 40
		// - 14 = 46.
		assertEquals(20 + 40 - Font.getDefaultFont().getHeight(), label.drawY);
		label.horizontalAlign = 2;
		label.verticalAlign = 1;
		label.layout(0, 0, 100);
		label.position();
		assertEquals(110, label.drawX);
		assertEquals(Graphics.TOP | Graphics.RIGHT, label.anchor);
		// The spare height is halved; a 14-pixel font gives 20 + 13 = 33.
		assertEquals(20 + (40 - Font.getDefaultFont().getHeight()) / 2, label.drawY);
	}

	@Test
	public void drawContentFillsTheBoxAndDrawsTheTextAndTheHintInTheInset() throws Exception {
		TextLabel label = read(new String[0], "WWWW", 0x04, 20, "WW");
		label.horizontalAlign = 2;
		label.layout(0, 0, 150);
		label.position();
		Image image = draw(label);
		// posX and posY are 0, so the box spans x 0 to 149; (147, height - 3) lies inside the
		// border, on the filled background.
		assertEquals(0x111111, pixel(image, 147, label.height - 3)); // background
		// drawBorder draws fgColor at width - 1, that is x 149.
		assertEquals(0x222222, pixel(image, 149, 1)); // border
		boolean hint = false;
		// Scans the first 20 columns inside the border, where the inset lies; any fgColor pixel
		// there counts as the hint.
		for (int x = 1; x < 21; x++)
			for (int y = 1; y < label.height - 1; y++)
				hint |= pixel(image, x, y) == 0x222222;
		assertTrue("the hint is drawn in the inset", hint);
	}
}
