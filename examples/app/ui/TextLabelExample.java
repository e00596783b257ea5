package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Example: a TextLabel read from a stream, translated and wrapped, above one built from a string. */
public class TextLabelExample extends MIDlet {

	public void startApp() {
		try {
			Localizer localizer = new Localizer("en");
			localizer.put("en", "welcome", "Welcome to the race, rider. Good luck!");
			// The Localizer has to be set before readFrom, because the label translates its text
			// while it reads.
			DisplayManager.localizer = localizer;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(0); // minHeight
			out.writeShort(2); // margin
			out.write(new byte[] {2, 2, 2, 2}); // padding: top, left, bottom, right
			// These are the eight colours in Component.readFrom's order: background, foreground,
			// then the focus, selected and disabled pairs.
			int[] colours = {0x003366, 0xFFFFFF, 0x0066CC, 0xFFFF00, 0x0066CC, 0xFFFFFF, 0x808080, 0xC0C0C0};
			for (int i = 0; i < colours.length; i++)
				out.writeInt(colours[i]);
			out.write(new byte[] {0, 0}); // left, top
			out.writeUTF("Greeting"); // title
			out.writeUTF("(untranslated)"); // text, shown through the Localizer
			out.writeByte(0x08 | 0x04); // word wrap, bold
			out.writeShort(14); // inset for the hint
			out.writeByte(1); // hint mode: drawn
			out.writeUTF(">");
			// The id "welcome" has a text held in "en", so that text is shown instead of
			// "(untranslated)" from the stream.
			final TextLabel read = new TextLabel(new Object[] {"welcome"});
			read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			read.posX = 4;
			read.posY = 4;
			// Call layout before position, since position aligns the text within the width and
			// height that layout sets.
			read.layout(0, 0, 120);
			read.position();

			final TextLabel plain = new TextLabel("Built from a string");
			plain.posX = 4;
			// This places the plain label 6 pixels below the read one, which needs read.height and
			// so read's layout first.
			plain.posY = read.posY + read.height + 6;
			plain.layout(0, 0, 120);
			plain.position();

			Display.getDisplay(this).setCurrent(new Canvas() {
				protected void paint(Graphics g) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, getWidth(), getHeight());
					read.drawContent(g);
					plain.drawContent(g);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
