/*
 * Parses a sprite resource from GameCanvas.resourceData into flat record tables and images, then
 * draws or measures the currently selected frame. The constructor reads its sections in a fixed
 * order through the shared static cursor dataPos. A group is a run of three-byte cells, and each
 * cell names a sequence whose offset range picks four-byte part records. Each part points to a
 * five-byte frame record that is either an image piece or a typed value. setGroup, selectFrame,
 * selectCell or selectSequence must run first, because drawClipped, computeBounds and findRecord
 * walk only the partStart to partEnd range they set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite data read from the shared resource buffer: frame and part records,
 * sequences, cell groups and the images they draw from, with clipped drawing.
 */
public final class SpriteBank {
	/**
	 * When true, drawClipped draws every visible image part with the image at index
	 * GameCanvas.textMode instead of the part's own id.
	 */
	public boolean useAlternate = false;

	/**
	 * Static cursor shared by every bank. readShort and readBytes advance it, and each constructor
	 * resets it to its own start offset.
	 */
	public static byte[] data;
	public static int dataPos;

	public short frameCount;
	/**
	 * Five bytes per frame record. Bit 7 of byte 0 marks an image part and bits 0-6 hold its image
	 * id or type. For image parts, bytes 1-4 are source offset x, source offset y, width and
	 * height.
	 */
	public byte[] frameRecords;

	public short partCount;
	/**
	 * Four bytes per part: a 13-bit frame record index in bytes 0-1 (byte 0 plus the low five bits
	 * of byte 1), then signed x and y offsets in bytes 2-3.
	 */
	public byte[] partRecords;

	public short sequenceCount;
	/**
	 * Prefix sums of one-byte sequence lengths, so sequence s spans parts sequenceOffsets[s] up to
	 * sequenceOffsets[s+1]; lengths 3 and 2 give 0, 3, 5.
	 */
	public short[] sequenceOffsets;

	public short cellCount;
	/**
	 * Three bytes per cell: a 13-bit sequence index in bytes 0-1 and a width in byte 2.
	 */
	public byte[] cellRecords;

	public short groupCount;
	/**
	 * Prefix sums built the same way as sequenceOffsets, counting cells per group.
	 */
	public short[] groupOffsets;

	public int imageCount;
	public Image[] images;

	public int currentGroup;

	/**
	 * Byte offset of the selected cell in cellRecords, followed by the byte range of partRecords
	 * that its sequence covers; both bounds are already multiplied by four.
	 */
	public int cellPos;
	public int partStart;
	public int partEnd;

	public int width;
	/**
	 * Bounds of image parts relative to the frame origin, filled in by computeBounds.
	 */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;

	/**
	 * Must be set before any draw call; comparing it with GameCanvas.bufferGraphics selects the
	 * default clip height.
	 */
	public static Graphics graphics;

	public SpriteBank(int inputOffset, int imageBit) {
		data = GameCanvas.resourceData;
		dataPos = inputOffset;

		readShort(); // skipped header value

		this.frameCount = readShort();
		this.frameRecords = readBytes(this.frameCount * 5);

		this.partCount = readShort();
		this.partRecords = readBytes(this.partCount * 4);

		this.sequenceCount = readShort();
		this.sequenceOffsets = new short[this.sequenceCount + 1];
		this.sequenceOffsets[0] = 0;
		for (int i = 1; i < this.sequenceCount + 1; i++) {
			this.sequenceOffsets[i] = (short) (this.sequenceOffsets[i - 1] + (data[dataPos++] & 0xFF));
		}

		this.cellCount = readShort();
		this.cellRecords = readBytes(this.cellCount * 3);

		this.groupCount = readShort();
		this.groupOffsets = new short[this.groupCount + 1];
		this.groupOffsets[0] = 0;
		for (int i = 1; i < this.groupCount + 1; i++) {
			this.groupOffsets[i] = (short) (this.groupOffsets[i - 1] + (data[dataPos++] & 0xFF));
		}

		if (imageBit < 0) { // negative count: all images come from one packed PNG
			this.imageCount = -imageBit;

			short imageByteSize = readShort();
			this.images = loadImages(data, dataPos, imageByteSize);
		}
		else { // one PNG per image, each preceded by its byte size
			this.imageCount = imageBit;
			this.images = new Image[this.imageCount];
			for (int i = 0; i < imageBit; i++) {
				short imageByteSize = readShort();
				this.images[i] = Image.createImage(data, dataPos, imageByteSize);
				dataPos += imageByteSize;
			}
		}
	}

	/**
	 * Returns the box of the (skip+1)th part in the frame whose non-image record has type 1, 2 or
	 * 3 and whose 12-bit value equals recordValue, or null when none does.
	 */
	public final byte[] findRecord(int groupIndex, int frameIndex, int recordValue, int skip) {
		setGroup(groupIndex);
		selectFrame(frameIndex);

		int recordPos = this.partStart;
		// The body runs once before the bound check, so the selected sequence must hold at least
		// one part.
		do {
			int frameOffset = (this.partRecords[recordPos] & 255 | (this.partRecords[recordPos + 1] & 31) << 8) * 5;
			byte type;
			// Only non-image records of type 1, 2 or 3 are compared; the assignment strips bit 7
			// from type.
			if (((type = this.frameRecords[frameOffset++]) & 128) == 0 && ((type &= 127) == 2 || type == 3 || type == 1)) {
				// The 12-bit value is byte 1 plus the low four bits of byte 2; after this test
				// frameOffset points at byte 3.
				if ((this.frameRecords[frameOffset++] & 255 | (this.frameRecords[frameOffset++] & 15) << 8) == recordValue) {
					if (skip <= 0) {
						byte[] boundingBox = new byte[4];
						boundingBox[0] = this.partRecords[recordPos + 2];
						boundingBox[1] = this.partRecords[recordPos + 3];
						// The right edge is cast to byte, so a sum over 127 wraps: x 100 plus
						// width 40 stores -116.
						boundingBox[2] = (byte) (boundingBox[0] + (byte) (this.frameRecords[frameOffset++] & 255));
						boundingBox[3] = (byte) (boundingBox[1] + (byte) (this.frameRecords[frameOffset] & 255));
						return boundingBox;
					}

					// Each earlier match uses up one skip, so skip 1 returns the second match.
					--skip;
				}
			}
			recordPos += 4;
		} while (recordPos < this.partEnd);

		return null;
	}

	public final void setGroup(int groupIndex) {
		this.currentGroup = groupIndex;
		selectFrame(0);
	}

	public final void selectFrame(int frameIndex) {
		selectCell(this.currentGroup, frameIndex);
	}

	public final void selectCell(int groupIndex, int frameIndex) {
		// Cell position is the group's first cell plus frameIndex, times three; groupOffsets[2] =
		// 5 with frameIndex 1 gives 18.
		this.cellPos = (this.groupOffsets[groupIndex] + frameIndex) * 3;
		int sequenceIndex = this.cellRecords[this.cellPos] & 255 | (this.cellRecords[this.cellPos + 1] & 31) << 8;
		this.partStart = this.sequenceOffsets[sequenceIndex] * 4;
		this.partEnd = this.sequenceOffsets[sequenceIndex + 1] * 4;
	}

	public final void selectSequence(int sequenceIndex) {
		// Reset to 0 because a sequence chosen directly has no cell.
		this.cellPos = 0;
		this.partStart = this.sequenceOffsets[sequenceIndex] * 4;
		this.partEnd = this.sequenceOffsets[sequenceIndex + 1] * 4;
	}

	public final int getGroupWidth() {
		int groupWidth = 0;

		// Sums the byte-2 widths of every cell in currentGroup, independent of the selected frame.
		short groupStart = this.groupOffsets[this.currentGroup];
		short groupEnd = this.groupOffsets[this.currentGroup + 1];

		for (int groupIndex = groupStart; groupIndex < groupEnd; ++groupIndex) {
			groupWidth += this.cellRecords[groupIndex * 3 + 2] & 255;
		}

		return groupWidth;
	}

	public final int findCellAt(int x) {
		short groupStart = this.groupOffsets[this.currentGroup];
		short groupEnd = this.groupOffsets[this.currentGroup + 1];

		int groupWidth = 0;
		for (int i = groupStart; i < groupEnd; ++i) {
			int cWidth = this.cellRecords[(i * 3) + 2] & 255;
			// Widths accumulate left to right: with widths 10 and 20, x 9 gives 0, x 10 gives 1, x
			// 30 or more gives -1, and a negative x gives 0.
			if (x < (groupWidth += cWidth)) {
				return i - groupStart;
			}
		}

		return -1;
	}

	public final void drawAt(int groupIndex, int frameIndex, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean useAlternate) {
		selectCell(groupIndex, frameIndex);
		drawClipped(x, y, clipX, clipY, clipWidth, clipHeight, useAlternate);
	}

	public final void drawGroup(int groupIndex, int frameIndex, int x, int y, boolean useAlternate)
	{
		selectCell(groupIndex, frameIndex);
		drawClipped(x, y, 0, 0, -1, -1, useAlternate);
	}

	public final void drawGroupCentered(int groupIndex, int frameIndex, int x, int y) {
		selectCell(groupIndex, frameIndex);
		// Shifts the position into the centred area and forces the alternate clip box.
		drawClipped(x + GameCanvas.screenWidth / 2, y + GameCanvas.hudY, 0, 0, -1, -1, true);
	}

	public final void drawFrame(int x, int y, boolean useAlternate) {
		// clipX and clipY have no effect here because a clipWidth of -1 keeps the default clip.
		drawClipped(x, y, x, y, -1, -1, useAlternate);
	}

	public final void drawFrameAlternate(int x, int y, boolean useAlternate, boolean alternate) {
		// Set only for this call, so later draws go back to each part's own image.
		this.useAlternate = true;
		drawClipped(x, y, x, y, -1, -1, useAlternate);
		this.useAlternate = false;
	}

	public final void drawClipped(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean useAlternate) {
		int clipX1 = 0;
		int clipY1 = 0;
		// The default clip is 140 by 128 at the origin, reduced to 120 high when drawing into the
		// buffer graphics.
		int clipW = 140;
		int clipH = 128;

		if (graphics == GameCanvas.bufferGraphics) {
			clipH = 120;
		}

		// The parameter, not the field, moves the clip to the centred 128 by 104 area.
		if (useAlternate) {
			clipX1 = GameCanvas.screenWidth / 2;
			clipY1 = GameCanvas.hudY;
			clipW = 128;
			clipH = 104;
		}

		// When a caller clip is given, the origin moves to the caller's corner if that lies
		// further in, and the width or height shrinks only where the caller's edge falls inside
		// the shifted box.
		if (clipWidth != -1) {
			if (clipX > clipX1) {
				clipX1 = clipX;
			}
			if (clipY > clipY1) {
				clipY1 = clipY;
			}
			if (clipX + clipWidth < clipX1 + clipW) {
				clipW = clipX + clipWidth - clipX1;
			}
			if (clipY + clipHeight < clipY1 + clipH) {
				clipH = clipY + clipHeight - clipY1;
			}
		}

		int recordPos = this.partStart;
		do {
			int recordOffset = (this.partRecords[recordPos] & 255 | (this.partRecords[recordPos + 1] & 31) << 8) * 5;

			// the high bit of a frame record's first byte marks an image part
			if ((this.frameRecords[recordOffset] & 128) != 0) {
				int id = this.frameRecords[recordOffset++] & 127;
				int drawX = x + this.partRecords[recordPos + 2];
				int drawY = y + this.partRecords[recordPos + 3];
				int offsetX = this.frameRecords[recordOffset++] & 255;
				int offsetY = this.frameRecords[recordOffset++] & 255;
				int partWidth = this.frameRecords[recordOffset++] & 255;
				int partHeight = this.frameRecords[recordOffset] & 255;
				if (!(drawX + partWidth < clipX1 || drawY + partHeight < clipY1 || drawX >= clipX1 + clipW || drawY >= clipY1 + clipH)) {
					if (this.useAlternate) {
						id = GameCanvas.textMode;
					}

					// The whole source image is placed so the part's source offset lands at drawX,
					// drawY, and setClip limits drawing to the visible piece; 20 is TOP|LEFT.
					int imageX = drawX - offsetX;
					int imageY = drawY - offsetY;
					int visibleX = drawX < clipX1 ? clipX1 : drawX;
					int visibleY = drawY < clipY1 ? clipY1 : drawY;
					int visibleWidth = (drawX + partWidth > clipX1 + clipW ? clipX1 + clipW - visibleX : drawX + partWidth - visibleX);
					int visibleHeight = (drawY + partHeight > clipY1 + clipH ? clipY1 + clipH - visibleY : drawY + partHeight - visibleY);
					graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
					graphics.drawImage(this.images[id], imageX, imageY, 20);
				}
			}

			recordPos += 4;
		} while (recordPos < this.partEnd);
	}

	public final void computeBounds() {
		// Sentinels let the first image part set all four bounds; a frame with no image part gives
		// a width of -200000.
		this.minX = 100000;
		this.maxX = -100000;
		this.minY = 100000;
		this.maxY = -100000;

		int recordPos = this.partStart;
		do {
			int recordOffset = (this.partRecords[recordPos] & 255 | (this.partRecords[recordPos + 1] & 31) << 8) * 5;
			if ((this.frameRecords[recordOffset] & 128) != 0) {
				byte partX = this.partRecords[recordPos + 2];
				byte partY = this.partRecords[recordPos + 3];
				int partWidth = this.frameRecords[recordOffset + 3] & 255;
				int partHeight = this.frameRecords[recordOffset + 4] & 255;
				if (partX < this.minX) {
					this.minX = partX;
				}
				if (partY < this.minY) {
					this.minY = partY;
				}
				if (partX + partWidth > this.maxX) {
					this.maxX = partX + partWidth;
				}
				if (partY + partHeight > this.maxY) {
					this.maxY = partY + partHeight;
				}
			}

			recordPos += 4;
		} while (recordPos < this.partEnd);

		this.width = this.maxX - this.minX;
	}

	public static final byte[] readBytes(int byteCount) {
		byte[] record = new byte[byteCount];
		System.arraycopy(data, dataPos, record, 0, byteCount);
		dataPos += byteCount;
		return record;
	}

	public static final short readShort() {
		// Little-endian: the low byte comes first.
		short output = (short) ((data[dataPos] & 255) + ((data[dataPos + 1] & 255) << 8));
		dataPos += 2;
		return output;
	}

	public static final Image[] loadImages(byte[] data, int offset, int length) {
		// After the 8-byte PNG signature and the 25-byte IHDR chunk, offset 33 holds
		// the next chunk; its data plus CRC spans this many bytes from offset 41.
		short bytesForOneImage = (short) (((data[offset + 33 + 2] & 255) << 8) + (data[offset + 33 + 3] & 255) + 4);
		int nextChunk = offset + 41 + bytesForOneImage;

		// An "aLTp" chunk holds replacement blocks of the same size, one per image.
		byte numberOfImages;
		if (data[nextChunk + 4 + 0] != 97 || data[nextChunk + 4 + 1] != 76 ||
				data[nextChunk + 4 + 2] != 84 || data[nextChunk + 4 + 3] != 112)
		{
			numberOfImages = 1;
		}
		else
		{
			// The count is the chunk's length (its low two bytes) divided by the block size; a
			// length of 300 with 100-byte blocks gives 3.
			numberOfImages = (byte) ((short) (((data[nextChunk + 2] & 255) << 8) + (data[nextChunk + 3] & 255)) / bytesForOneImage);
		}

		Image[] imageData = new Image[numberOfImages];
		if (numberOfImages == 1) {
			// With no such chunk, all length bytes decode as a single image.
			imageData[0] = Image.createImage(data, offset, length);
		} else {
			// Skips the chunk's length and type fields to reach the first replacement block.
			nextChunk += 8;

			for (int index = 0; index < numberOfImages; ++index) {
				// Each pass overwrites the block after IHDR inside the caller's buffer, so the
				// buffer keeps the last block once the loop ends.
				System.arraycopy(data, nextChunk + index * bytesForOneImage, data, offset + 41, bytesForOneImage);
				imageData[index] = Image.createImage(data, offset, length);
			}
		}

		return imageData;
	}
}
