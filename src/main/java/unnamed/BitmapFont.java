/*
 * Draws and measures text from one image that holds the glyphs, where each byte code picks a glyph
 * and a negative code ends the text. A font is built by load from a resource stream, either as a
 * grid of equal cells or as a table of per-glyph regions with optional pair kerning. drawText
 * clamps the length, shifts the start point by the anchor using measureText, then places glyphs
 * one by one through drawFrame. measureText and drawText share the same width, kerning and spacing
 * rules, so the alignment matches what is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	// Layout type
	private static final int FIXED = 0;
	private static final int PROPORTIONAL = 1;

	private int kind;            // layout type
	private Image image;
	public int frameHeight; // uniform glyph height
	public int spacing;

	// Fixed-layout fields:
	private int cellWidth;
	private int columns;
	// Proportional-layout fields:
	private boolean proportional; // enables pair kerning
	private int[][] regions; // x, y and width of each glyph

	public static final BitmapFont createFixed(Image img, int height, int spacing,
			byte type, int count, int cellWidth, int columns)
	{
		return new BitmapFont(FIXED, img, height, spacing, type, count, cellWidth, columns, null, false);
	}

	public static final BitmapFont createRegions(Image img, int height, int spacing,
			byte type, int count, int[][] regions, boolean proportional)
	{
		return new BitmapFont(PROPORTIONAL, img, height, spacing, type, count, -1, -1, regions, proportional);
	}

	private BitmapFont(int kind, Image img, int frameHeight, int spacing,
			byte fontType, int frameCount, int cellWidth, int columns, int[][] regions, boolean proportional)
	{
		this.kind = kind;
		this.image        = img;
		this.frameHeight  = frameHeight;
		this.spacing  = spacing;

		switch (this.kind) {
		case FIXED:
			this.cellWidth = cellWidth;
			this.columns = columns;
			// fall-through intentional: FIXED type also populates shared fields
		case PROPORTIONAL:
			this.regions       = regions;
			this.proportional  = proportional;
			break;
		}
	}

	public final void drawText(Graphics g, byte[] codes, int offset, int length,
			int x, int y, int anchor)
	{
		length = clampLength(codes, offset, length);

		int pos = (offset >= 0) ? offset : 0;

		x = alignText(codes, pos, length, x, anchor);

		// Anchor bits follow the Graphics constants: 2 and 32 are VCENTER and BOTTOM, needed
		// because each glyph is drawn from its top-left corner.
		if ((anchor & 2) != 0) {
			// vertical centre: subtract half the glyph height
			y -= (frameHeight >> 1);
		} else if ((anchor & 32) != 0) {
			y -= frameHeight;
		}

// FIXED: fixed-width grid, no kerning.
		if (kind == FIXED) {
			// Each glyph advances by one cell plus spacing, so glyph i lands at x + i * step; with
			// cellWidth 8 and spacing 1 the third glyph starts at x + 18.
			int step = cellWidth + spacing;
			for (int i = 0; i < length; i++) {
				drawFrame(g, codes[pos], x + i * step, y);
				pos++;
			}
			return;
		}

// PROPORTIONAL: per-glyph widths plus pair kerning.
		int gap = 0;
		int idx = 0;
		while (idx < length) {
			int current = codes[pos];
			if (idx > 0) {
				int prevCode = codes[pos - 1];
				if (proportional) gap = kerning(prevCode, current);
			}
			// The kerning gap both shifts the glyph being drawn and is added to the advance taken
			// after it.
			drawFrame(g, current, x + gap, y);
			x += getFrameWidth(current) + gap + spacing;
			idx++;
			pos++;
		}
	}

	public final void drawFrame(Graphics g, int index, int dstX, int dstY) {
		// In the grid layout glyph n sits at column n % columns and row n / columns; with 16
		// columns, glyph 35 is read from cell (3, 2). Anchor 20 is TOP | LEFT.
		int w = (kind == FIXED) ? cellWidth : regions[index][2];

		if (kind == FIXED) {
			int col = index % columns;
			int row = index / columns;
			g.drawRegion(image, cellWidth * col, frameHeight * row, w, frameHeight, 0, dstX, dstY, 20);
		} else {
			g.drawRegion(image, regions[index][0], regions[index][1], w, frameHeight, 0, dstX, dstY, 20);
		}
	}

	public final int getFrameWidth(int index) {
		int w = 0;
		if (index >= 0) {
			if (kind == FIXED) {
				w = cellWidth;
			} else if (index < regions.length) {
				w = regions[index][2];
			}
		}
		return w;
	}

	public final int measureText(byte[] codes, int offset, int length) {
		// FIXED: total = length * (cellWidth + spacing) - spacing (trailing spacing removed).
		if (kind == FIXED) {
			return length * (cellWidth + spacing) - spacing;
		}

		if (length == 0) return 0;

		// PROPORTIONAL: walk glyph pairs and accumulate widths.
		int total = 0;
		int gap = 0;
		int idx = length;
		// Stops at the first negative code, as clampLength does for drawText.
		for (int i = 0; i < idx && codes[offset] >= 0; i++, offset++) {
			int current = codes[offset];
			if (i > 0) {
				int prevCode = codes[offset - 1];
				if (proportional) gap = kerning(prevCode, current);
			}
			total += getFrameWidth(current) + gap + spacing;
		}
		return total - spacing; // trailing spacing subtracted; same as FIXED path
	}

	public final int alignText(byte[] codes, int offset, int length, int x, int anchor) {
		// Anchor bits 8 (RIGHT) and 1 (HCENTER) move x left by the full or half measured width;
		// any other value leaves x as the left edge.
		if ((anchor & 8) != 0) {
			x -= measureText(codes, offset, length);
		} else if ((anchor & 1) != 0) {
			x -= measureText(codes, offset, length) >> 1;
		}
		return x;
	}

	public final int kerning(int prevCode, int currentCode) {
		int gap = 0;

		// codes 81-106 share the kerning rules of codes 32-57
		if (prevCode >= 81 && prevCode <= 106) prevCode -= 49;

		if (kind == FIXED) {
			gap = 0; // no pair lookup; advance is constant regardless of codes
		} else if (prevCode == 43 || prevCode == 32) {
			if (currentCode == 51 || currentCode == 56) {
				gap = -2;
			} else if (currentCode == 34 || currentCode == 38 || currentCode == 53) {
				gap = -1;
			}
		} else if (prevCode == 35 || prevCode == 50) {
			if (currentCode == 51 || currentCode == 53 || currentCode == 56) {
				gap = -1;
			}
		} else if (prevCode == 47 || prevCode == 51 || prevCode == 56) {
			if (currentCode == 32 || currentCode == 41 || currentCode == 23 || currentCode == 21) {
				gap = -2;
			}
		}

		return gap;
	}

	public static final BitmapFont load(ResourceLoader res, int resId, int spacing) {
		return load(res, resId, spacing, new int[]{ 0, 0, 0, 0 }, false);
	}

	/**
	 * Stream layout: a size index into SizeTable.fontImageIds, the layout, the glyph height, then
	 * a type byte and a glyph count, followed by cell width and column count for layout 0, or
	 * count triples of x, y and width for layout 1. Any other layout, or an IOException, yields
	 * null.
	 */
	public static final BitmapFont load(ResourceLoader res, int resId, int spacing, int[] rgn, boolean proportional) {
		DataInputStream in = null;

		try {
			in = new DataInputStream(res.openResource(resId));

			short sizeIndex = in.readShort();
			int imageId = SizeTable.fontImageIds[sizeIndex];
			short layout = in.readShort();
			short height = in.readShort();
			Image img = res.loadImage(imageId);
			if (layout != 0 && layout != 1) {
				return null;
			} else {
				byte type = in.readByte();
				short count = in.readShort();
				BitmapFont font;
				switch (layout) {
				case 0: // FIXED
					short cellWidth = in.readShort();
					short columns = in.readShort();
					font = createFixed(img, height, spacing, type, count, cellWidth, columns);
					break;
				case 1: // PROPORTIONAL
					int[][] regions = new int[count][3];
					for (int i = 0; i < count; i++) {
						for (int j = 0; j < 3; j++) {
							short val = in.readShort();
							regions[i][j] = val;
						}
					}
					font = createRegions(img, height, spacing, type, count, regions, proportional);
					break;
				default:
					return null;
				}
				return font;
			}
		} catch (IOException e) {
			return null;
		} finally {
			try { in.close(); } catch (Exception e) {}
		}
	}

	// stops at the first negative code and at the end of the array
	public final int clampLength(byte[] codes, int offset, int length) {
		int count;
		// Counts codes up to length, stopping at a negative code or at the array end; for example
		// codes {5, 7, 9}, offset 1 and length 5 give 2.
		for (count = 0; count < length && offset + count < codes.length && codes[offset + count] >= 0; count++) {}
		if (count < length) {
			length = count;
		}
		return offset + length < codes.length ? length : codes.length - offset;
	}

}
