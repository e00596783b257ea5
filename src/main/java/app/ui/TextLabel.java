/*
 * Lays out and draws a text label component. The String constructor or readFrom sets the text,
 * font and insets. layout picks the width and clears the cached height. measureHeight wraps the
 * text and fills lineCount and lineBreaks, position turns these into a draw origin and anchor, and
 * drawContent paints one substring per line. measureHeight must run after any change to width or
 * text and before drawing, and the height reset in layout is what forces that rerun.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Component {

	private Font font;
	/**
	 * Width of a strip kept left of the text for the hint; the text starts after it, and a value
	 * above zero makes drawContent call drawHint.
	 */
	private int leftInset;
	private boolean wrapWords;
	private int wrapWidth;
	private int lineCount;
	/**
	 * Character index of the space or newline that ends each line except the last; drawContent
	 * skips these characters, and only the first lineCount - 1 entries are meaningful.
	 */
	private int[] lineBreaks;
	private String text;
	/**
	 * 0 draws no hint and 1 draws hintText; readFrom reads hintText only for mode 1.
	 */
	private int hintMode;
	private Object hintText;
	private int hintX;
	private int hintY;

	public TextLabel(Object[] textLineIds) {
		super(textLineIds);
	}

	public TextLabel(String text) {
		super(new String[0]);
		// A negative minimum lets the measured text height win the max taken at the end of
		// measureHeight.
		minHeight = -100;
		margin = 0;
		padding[0] = 0;
		padding[1] = 0;
		padding[2] = 0;
		padding[3] = 0;
		bgColor = 0x0;
		fgColor = 0xFFFFFF;
		bgFocusColor = bgColor;
		fgFocusColor = fgColor;
		bgSelectedColor = bgFocusColor;
		fgSelectedColor = 0x000000;
		bgDisabledColor = bgColor;
		fgDisabledColor = fgSelectedColor;
		// 1 = centered
		horizontalAlign = 1;
		verticalAlign = 1;
		title = "";
		this.text = text;
		font = Font.getDefaultFont();
		leftInset = 0;
		hintMode = 0;
	}

	/**
	 * The stream order is base component data, UTF text, style byte, short inset, hint mode byte,
	 * then the hint text only when the mode is 1.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		super.readFrom(input);
		setText(input.readUTF());
		applyStyle(input.readByte());
		leftInset = input.readShort();
		hintMode = input.readByte();
		if (hintMode == 1)
			hintText = input.readUTF();
	}

	/**
	 * For center alignment with posX 10, margin 2, leftInset 20, padding 3 on both sides and width
	 * 100, drawX is 10 + 2 + 20 + 3 + (100 - 4 - 20 - 3 - 3) / 2 = 70, and the HCENTER anchor
	 * centres the text there.
	 */
	public void position() {
		height = measureHeight();
		hintX = posX + margin + leftInset / 2;
		int textHeight;
		switch (horizontalAlign) {
		case 0: // left
			drawX = posX + margin + leftInset + padding[1];
			anchor = Graphics.TOP | Graphics.LEFT;
			break;
		case 1: // center
			drawX = posX + margin + leftInset + padding[1]
					+ (width - margin * 2 - leftInset - padding[1] - padding[3])
					/ 2;
			anchor = Graphics.TOP | Graphics.HCENTER;
			break;
		case 2: // right
			drawX = posX + width - margin - padding[3];
			anchor = Graphics.TOP | Graphics.RIGHT;
			break;
		}
		// lineCount comes from the last full run of measureHeight; a cached height returns without
		// rewrapping.
		textHeight = font.getHeight() * lineCount;
		switch (verticalAlign) {
		case 0: // top
			drawY = posY + margin + padding[0];
			break;
		case 1: // center
			// With posY 0, margin 2, padding 1 above and below, height 40 and two 12 px lines,
			// drawY is 0 + 2 + 1 + (40 - 4 - 2 - 24) / 2 = 8.
			drawY = posY
					+ margin
					+ padding[0]
					+ (height - margin * 2 - padding[0] - padding[2] - textHeight)
					/ 2;
			break;
		case 2: // bottom
			drawY = posY + height - margin - padding[2] - textHeight;
			break;
		}
		hintY = drawY;
	}

	/**
	 * Minimum height and inset only ever grow here, because each keeps the larger of its old and
	 * given value.
	 */
	public void layout(int minimumHeight, int inset,
			int fixedWidth) {
		minHeight = maxOf(minHeight, minimumHeight);
		leftInset = maxOf(leftInset, inset);
		// A value below 1 means no fixed width, so width follows the text, capped at
		// inset past the left inset.
		if (fixedWidth < 1) {
			width = margin * 2 + padding[1] + leftInset + font.stringWidth(text)
					+ padding[3];
			if (width > leftInset + inset)
				width = leftInset + inset;
		} else {
			width = fixedWidth;
		}
		// Zero clears the cached height so the next measureHeight rewraps for the new width.
		height = 0;
	}

	/**
	 * Returns the cached height when it is positive; otherwise it rewraps the text but does not
	 * store the height, which position assigns.
	 */
	public int measureHeight() {
		if (height > 0)
			return height;
		wrapWidth = width - (margin * 2) - leftInset - padding[1] - padding[3];
		// Index of the character that ended the previous line; the current line starts at
		// lineBreakPos + 1.
		int lineBreakPos = -1;
		int currentBreakPos = 0;
		int textLength = text.length();
		// Last space on the current line whose prefix still fit; 0 means there is no candidate
		// yet.
		int lastSpacePos = 0;
		int lineCount = 1;
		int[] lineBreaks = new int[5];
		int lineBreakCount = 0;
		for (int i = 0; i < textLength; i++) {
			switch (text.charAt(i)) {
			case '\n':
				// When wrapping, a line before the newline that is too wide is first split at the
				// remembered space, so one newline can add two breaks.
				currentBreakPos = wrapWords ? font.substringWidth(text,
						lineBreakPos + 1, i - lineBreakPos - 1) : 0;
				if (currentBreakPos > wrapWidth && lastSpacePos != 0) {
					lineBreakPos = lastSpacePos;
					lineCount++;
					lineBreaks = addLineBreak(lineBreakPos, lineBreakCount,
							lineBreaks);
					lineBreakCount++;
				}
				lastSpacePos = 0;
				lineBreakPos = i;
				lineCount++;
				lineBreaks = addLineBreak(lineBreakPos, lineBreakCount,
						lineBreaks);
				lineBreakCount++;
				break;
			case ' ':
				if (!wrapWords)
					break;
				// If every glyph is 10 px wide and wrapWidth is 50, "aa bb cc" gives 20 at the
				// first space (a candidate) and 50 at the second, which exactly fits and breaks
				// there, giving "aa bb" and "cc".
				currentBreakPos = font.substringWidth(text, lineBreakPos + 1, i
						- lineBreakPos - 1);
				if (currentBreakPos < wrapWidth) {
					lastSpacePos = i;
				} else {
					// A segment that fits exactly, or one with no earlier space, breaks at this
					// space; otherwise the break goes at the previous fitting space, and this
					// space becomes the next candidate.
					if (currentBreakPos == wrapWidth || lastSpacePos == 0) {
						lineBreakPos = i;
						lastSpacePos = 0;
					} else {
						lineBreakPos = lastSpacePos;
						lastSpacePos = i;
					}
					lineCount++;
					lineBreaks = addLineBreak(lineBreakPos, lineBreakCount,
							lineBreaks);
					lineBreakCount++;
				}
				break;
			}
		}
		// A last line that is too wide and still holds a candidate space gets one more break
		// there.
		if (lastSpacePos != 0 && lastSpacePos > lineBreakPos
				&& font.substringWidth(text, lineBreakPos + 1, textLength
						- lineBreakPos - 1) > wrapWidth) {
			lineCount++;
			lineBreaks = addLineBreak(lastSpacePos, lineBreakCount, lineBreaks);
		}
		this.lineCount = lineCount;
		this.lineBreaks = lineBreaks;
		return Math.max(font.getHeight() * lineCount + margin * 2 + padding[0]
				+ padding[2], minHeight);
	}

	public void drawContent(Graphics g) {
		drawBackground(g);
		drawBorder(g);
		g.setColor(focused ? fgFocusColor : fgColor);
		g.setFont(font);
		if (leftInset > 0)
			drawHint(g);
		// With several lines, each segment runs from just past the previous break to the next
		// break and is drawn one font height lower.
		if (lineCount == 1) {
			g.drawString(text, drawX, drawY, anchor);
		} else {
			int lineBreakPos = -1;
			int lineHeight = font.getHeight();
			for (int i = 0; i < lineCount - 1; i++) {
				g.drawSubstring(text, lineBreakPos + 1, lineBreaks[i]
						- lineBreakPos - 1, drawX, drawY + i * lineHeight,
						anchor);
				lineBreakPos = lineBreaks[i];
			}
			// When the text ends in its break character, no empty last line is drawn.
			if (lineBreakPos + 1 == text.length())
				return;
			g.drawSubstring(text, lineBreakPos + 1, text.length() - lineBreakPos
					- 1, drawX, drawY + (lineCount - 1) * lineHeight, anchor);
		}
	}

	/**
	 * Grows the array by 5 slots when index i reaches its length; the caller must keep the
	 * returned array.
	 */
	private int[] addLineBreak(int lineBreakPos, int i, int[] lineBreaks) {
		if (i == lineBreaks.length) {
			int[] resizedArray = new int[lineBreaks.length + 5];
			System.arraycopy(lineBreaks, 0, resizedArray, 0, lineBreaks.length);
			lineBreaks = resizedArray;
			lineBreaks[i] = lineBreakPos;
		} else {
			lineBreaks[i] = lineBreakPos;
		}
		return lineBreaks;
	}

	private void drawHint(Graphics g) {
		switch (hintMode) {
		case 0:
			return;
		case 1:
			g.drawString(hintText.toString(), hintX, hintY,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	// bit 3: word wrap, bits 4-5: size, bits 6-7: face,
	// bits 0-2: underlined / italic / bold
	private void applyStyle(byte fontStyle) {
		if ((fontStyle & 0x08) == 0x08)
			wrapWords = true;
		else
			wrapWords = false;
		// Any size or face bits that match no case, such as 0x30, fall back to small size and
		// system face.
		int fontSize = fontStyle & 0x30;
		fontSize = fontSize == 0x10 ? Font.SIZE_MEDIUM
				: fontSize == 0x20 ? Font.SIZE_LARGE : Font.SIZE_SMALL;
		int fontFace = fontStyle & 0xC0;
		fontFace = fontFace == 0x80 ? Font.FACE_PROPORTIONAL
				: fontFace == 0x40 ? Font.FACE_MONOSPACE
						: Font.FACE_SYSTEM;
		int effectMask = 0;
		if ((fontStyle & 0x04) == 0x04)
			effectMask |= Font.STYLE_BOLD;
		if ((fontStyle & 0x02) == 0x02)
			effectMask |= Font.STYLE_ITALIC;
		if ((fontStyle & 0x01) == 0x01)
			effectMask |= Font.STYLE_UNDERLINED;
		font = Font.getFont(fontFace, effectMask, fontSize);
	}

	public TextLabel setText(String t) {
		// Passes the text through the localizer with this component's textId and returns this for
		// chaining; the String constructor assigns its text directly, without translation.
		text = ((Localizer) DisplayManager.localizer).translate(t, textId, null);
		return this;
	}

}
