import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{

	// static fields
	public static byte[] levelTable;
	public static boolean[] itemFlags = new boolean[56];
	public static Graphics g;
	public static long lastBackgroundTime;
	public static int gameState = -1;
	public static int menuMode;
	public static int lastMenuState;
	public static int previousMenuCode;
	public static Random random;
	public static SpriteBank gameSprites;
	public static SpriteBank fontImage;
	public static int colorIndex = 0;
	public static Image iconA;
	public static Image[] menuIcons = new Image[3];
	public static Image backgroundImage;
	public static int option = -1;
	public static byte speedSetting = 17;
	public static long gameTime;
	public static byte[] keyStates = new byte[19];
	public static boolean[] flags = new boolean[19];
	public static int[] mapValues = null;
	public static byte attachedCount = 0;
	public static short[] areaTable;
	public static byte[][] recordTable;
	public static byte[][] levelTiles;
	public static byte[] grid;
	public static byte bonusId = -1;
	public static int levelIndex = -1;
	public static int state = 0;
	public static boolean menuFlag;
	public static int itemKey;
	public static Image offscreenImage;
	public static Image follow;
	public static Graphics offscreenGraphics;
	public static byte backgroundMode;
	public static int backgroundColor;
	public static byte[] groundWidths;
	public static byte[] groundSpans;
	public static byte[] overlayWidths;
	public static byte[] overlayHeights;
	public static byte[][] tileRows;
	public static short cellValue;
	public static short[] cellTable;
	public static int groundCount;
	public static int overlayCount;
	public static byte[] groundIds;
	public static byte[] overlayIds;
	public static byte[] groundPattern;
	public static byte[] overlayPattern;
	public static short[] groundX;
	public static short[] groundStart;
	public static short[] overlayX;
	public static short[] overlayStart;
	public static int groundLength;
	public static int pendingIndex = -1;
	public static int segmentTile;
	public static int currentSegment;
	public static int previousSegment;
	public static byte[] objectAttributes;
	public static byte[][] objectMetrics;
	public static int objectCount = 0;
	public static int[] objectCodes;
	public static short[] objectY;
	public static SpriteBank decorSprite;
	public static int decorCount;
	public static byte[] decorTypes;
	public static short[] decorX;
	public static short[] decorY;
	public static byte[][] decorSize;
	public static int actorCount;
	public static short[] actorX;
	public static short[] actorOffsetY;
	public static short[] actorGroundY;
	public static byte[] actorLayer;
	public static short[] actorFlags;
	public static int[] actorTarget;
	public static byte[] actorTerrain;
	public static byte[][] actorArgs;
	public static int[] actorLink;
	public static short[] actorState;
	public static short[] actorDelay;
	public static byte[] activeActors;
	public static byte activeCount;
	public static byte spawnCount;
	public static byte despawnCount;
	public static int bankCount;
	public static short[][] bankValues;
	public static short[] headerValues = new short[3];
	public static short[] levelParams;
	public static byte levelMode;
	public static int nextLevel = -1;
	public static int enemyDirX;
	public static int enemyDirY;
	public static int enemyDirZ;
	public static SpriteBank cursorSprites;
	public static int pauseCounter;
	public static final byte[] surfaceLayers;
	public static int waitCounter;
	public static int focusActor;
	public static int selectCommand;
	public static int backCommand;
	public static String[] menuItems;
	public static int confirm;
	public static int menuSelection;
	public static int menuCode;
	public static byte menuTitleId;
	public static byte[] btnFlags;
	public static byte[] counter2;
	public static int[] optionOffsets;
	public static int rangeStart;
	public static int rangeMin;
	public static int clearVar;
	public static short[][] surfaceProfiles;
	public static byte[] mapData;
	public static byte[] tableData;
	public static int attachedActor;
	public static byte levelOutcome;


	/**
	 * Draws at most seven rows, 10 pixels apart from textY. Only rows from rangeStart to rangeMin
	 * plus the selected row are repainted; a change of the first visible row repaints them all.
	 */
	public static final void drawMenu(String title, String subtitle,
			int areaX, int areaY, String[] items, int itemCount,
			int selectedItem, int textX, int textY, int textStyle)
	{
		int range = itemCount;
		int first = 0;
		if (rangeStart == 0 && rangeMin == -1)
			rangeMin = itemCount - 1;

		if (itemCount > 7) {

			range = 7;
			// Once the selection passes row 6 it stays on the last visible row. With 18 items and
			// selection 10, first is 4 and rows 4 to 10 are shown.
			if (selectedItem < 7)
				first = 0;
			else if (selectedItem >= 7)
				first = selectedItem + 1 - 7;
			if (selectedItem != itemCount - 1) {
				// more items below: draw the scroll marker
				if (itemFlags[2]) {
					g.drawImage(menuIcons[2], 95, 111, 20);
				} else {
					g.setClip(95, 111, 7, 7);
					g.drawImage(follow, 0, 0, 0);
				}
			}
		}
		// clearVar keeps the first visible row from the previous call. If it differs, the list has
		// scrolled and every visible row must be repainted.
		if (clearVar != first) {
			// List scrolled, redraw every item.
			rangeStart = 0;
			rangeMin = itemCount - 1;
			resetClip();
			g.drawImage(follow, 0, 4, 20);
			clearVar = first;
		}

		if (title != null) {
			drawText(0xFFFFFF, title.toUpperCase(), 125, 10, 4);
		}
		if (itemCount <= 0)
			return;

		setTextStyle(textStyle);
		for (int i = first; i < first + range; i++) {
			int offset = textY + (i - first) * 10;
			if (i == selectedItem && menuTitleId != 1)
				cursorSprites.drawFrame(46, (int) (lastBackgroundTime % 4), 10, offset + 5, false);
			// Rows outside the dirty range keep their old pixels, so the range must cover every
			// row whose text or colour changed.
			if (i >= rangeStart && i <= rangeMin || i == selectedItem) {
				g.setColor(0xFFFFFF);
				colorIndex = 0;
				// if it starts with _ then disabled item
				if (items[i].charAt(0) == '_') {
					g.setColor(0x979797);
					colorIndex = 3;
				}
				if (i == selectedItem && itemFlags[2]) {
					g.setColor(0xff0000);
					colorIndex = 1;
				}
				int xofs = 0;
				// Level select rows begin with the one-character mark from slotMark. That mark
				// decides the grey colour and is not drawn.
				if (state == 22 || menuCode == 3)
					xofs = 1;

				drawText(-1, items[i].substring(xofs),
						textX, offset, 4);
			}
		}
	}

	public static final void renderMenu()
	{
		// Rebuild the item list after a menu change.
		if (menuFlag) {

			buildMenuItems();

			fillScreen(0);
			drawDialogFrame(true, true);

			menuFlag = false;
			resetClip();
			g.drawImage(follow, 0, 4, 20);
			rangeStart = 0;
			rangeMin = -1;
		}

		if (menuTitleId != 1) {
			// clear only the left strip and redraw the background there
			g.setClip(0, 0, 30, 128);
			g.drawImage(follow, 0, 4, 20);
		}

		int selFlags;
		if (menuCode == 5)
			selFlags = 2;
		else
			selFlags = 3;

		drawMenu(getString(menuTitleId), null, 0, 0, menuItems,
				confirm, menuSelection, 124, 40, selFlags);
	}

	public static final void setNextScreen(int nextState)
	{
		if (nextState != -1) {
			gameState = nextState;
		}
		menuSelection = 0;
	}

	public static final void handleInput()
	{
		// Back pressed
		if (keyStates[17] == 3 || backCommand == 2) {
			if (menuCode != 5) {
				if (state == 24) {
					setNextScreen(8);
					return;
				}
				if (menuMode == 3) {
					switchState(8, 0L);
				}
				setNextScreen(menuMode);
				return;
			}
			if (menuMode == 1 && lastMenuState != 1) {
				gameState = 8;
			} else {
				setNextScreen(-1);
				menuCode = lastMenuState;
				menuFlag = true;
				lastMenuState = -1;
			}
		}
		// Marks both the old and the new row as dirty so the selection highlight moves. At row 0
		// the selection stays and only row 0 is repainted.
		if (keyStates[2] == 3 || keyStates[12] == 3) {
			rangeMin = menuSelection;
			if (menuSelection > 0)
				menuSelection--;
			rangeStart = menuSelection;
		}
		if (keyStates[8] == 3 || keyStates[15] == 3) {
			rangeStart = menuSelection;
			// Stepping past the last item wraps to item 0 and repaints the first page, rows 0 to
			// 6.
			if (menuSelection < confirm - 1) {
				menuSelection++;
				rangeMin = menuSelection;
			} else {
				rangeStart = 0;
				menuSelection = 0;
				rangeMin = 6;
			}
		}
		if (keyStates[5] == 3 || keyStates[16] == 3 || keyStates[18] == 3
				|| selectCommand == 2) {
			// Select pressed
			updateSound(4);
			menuFlag = true;
			previousMenuCode = menuCode;
			if (menuCode == 2) {
				// options
				if (menuSelection == 3) {
					lastMenuState = menuCode;
					menuCode = 5;
					menuMode = 21;
					return;
				}
				// switch to the next option value
				btnFlags[menuSelection] = (byte) (btnFlags[menuSelection] + 1);
				// Cycles the option value from 0 to counter2 - 1 for that row, so counter2 entries
				// must be above zero.
				btnFlags[menuSelection] %= counter2[menuSelection];
				return;
			}
			if (menuCode == 3) {
				// level select
				if (menuItems[menuSelection].charAt(0) == '_')
					return;
				// Levels numbered 100 and up belong to the second set (bonusId 1). The same split
				// picks the background in loadLevel.
				levelIndex = levelTable[menuSelection];
				if (levelIndex < 100) {
					bonusId = 0;
				} else {
					bonusId = 1;
				}
				gameState = 9;
				itemFlags[10] = true;
				setNextScreen(-1);
				return;
			}
			if (menuCode == 4) {
				if (menuSelection == 1) {
					setNextScreen(9);
					return;
				}
				if (menuSelection == 2) {
					setNextScreen(8);
					return;
				}
				menuCode = 3;
				setNextScreen(-1);
				return;
			}
			// Item 0 carries out the pending menuMode. Any other item goes back to lastMenuState,
			// except that leaving from menuMode 1 without a stored menu 1 goes to state 8.
			if (menuCode == 5) {
				// confirmation
				if (menuSelection == 0) {
					if (menuMode == 21) {
						resetState(false);
						setNextScreen(8);
						return;
					}
					setNextScreen(menuMode);
					return;
				}
				// Same return path as the back key above, so both must stay in step.
				if (menuMode == 1 && lastMenuState != 1) {
					gameState = 8;
					return;
				}
				setNextScreen(-1);
				menuCode = lastMenuState;
				menuFlag = true;
				lastMenuState = -1;
				return;
			}
			if (menuCode == 6) {
				if (menuSelection == 0) {
					gameState = 9;
					return;
				}
				if (menuSelection == 1) {
					gameState = 8;
					return;
				}
			} else if (menuCode == 1) {

				if (menuSelection == 0) {
					switchState(8, 0L);
					setNextScreen(menuMode);
					return;
				}
				if (menuSelection == 1) {
					menuMode = 9;
					lastMenuState = menuCode;
					menuCode = 5;
					return;
				}
				if (menuSelection == 2) {
					menuMode = 8;
					lastMenuState = menuCode;
					menuCode = 5;
					return;
				}
				if (menuSelection == 3) {
					setNextScreen(14);
					menuMode = 3;
					return;
				}
				if (menuSelection == 4) {
					btnFlags[0]++;
					btnFlags[0] %= counter2[0];
					return;
				}
				if (menuSelection == 5) {
					menuMode = 1;
					lastMenuState = menuCode;
					menuCode = 5;
				}
			}
		}
	}

	public static final void buildMenuItems()
	{
		if (menuCode == 5) {
			menuTitleId = 6;
			menuSelection = 1;
			confirm = 2;
			menuItems[0] = getString(7);
			menuItems[1] = getString(8);
			return;
		}
		if (menuCode == 1) {
			if (menuCode != previousMenuCode) {
				menuSelection = 0;
			}
			menuTitleId = 3;
			menuMode = 3;
			confirm = 6;
			menuItems[0] = getString(13);
			menuItems[1] = getString(21);
			menuItems[2] = getString(19);
			menuItems[3] = getString(20);
			menuItems[4] = getString(9) + " "
					+ getString(14 + btnFlags[0]);
			menuItems[5] = getString(5);
			return;
		}
		if (menuCode == 3) {
			menuSelection = 0;
			menuTitleId = 1;
			menuMode = 8;
			confirm = 18;

			for (int i = 0; i < 18; i++) {
				int levelid = findUnitIndex(levelTable[i]);

				menuItems[i] = slotMark(levelid) + (i + 1) + ": "
						+ getString(readShort(levelTiles[levelid], 3));
			}
		} else {
			if (menuCode == 4) {
				menuSelection = 0;
				menuTitleId = 1;
				menuMode = 8;
				confirm = 2;
				menuItems[0] = getString(22);
				menuItems[1] = getString(21);
				return;
			}
			if (menuCode == 2) {
				if (menuCode != previousMenuCode) {
					menuSelection = 0;
				}
				menuMode = 8;
				menuTitleId = 3;
				confirm = 0;
				// Produces rows for strings 9, 11 and 12, then the closing row. That gives four
				// rows, which is why selecting row 3 in the options menu opens the confirmation.
				for (int i = 9; i <= 12; i++) {
					if (i != 10) {
						menuItems[confirm] = getString(i) + " ";
						byte value = btnFlags[confirm];
						if (i == 2) {
							clearData();
						} else {
							menuItems[confirm] += getString(optionOffsets[confirm]
									+ value);
						}
						confirm++;
					}
				}
				// The closing row sits at index 3 after the three option rows.
				menuItems[confirm++] = getString(2);
				return;
			}
			if (menuCode == 6) {
				menuSelection = 0;
				menuTitleId = 0;
				confirm = 2;
				menuItems[0] = getString(21);
				menuItems[1] = getString(19);
				menuMode = 8;
			}
		}
	}

	/**
	 * Returns "+" when the level is set in any of the three shelves of 18 cells, or always when
	 * itemFlags[11] is set. A negative index yields "_".
	 */
	public static final String slotMark(int slotid)
	{
		if (slotid < 0)
			return "_";

		String mark = "_";
		for (int i = 0; i < 3; i++) {
			if (itemFlags[11]
					|| grid[slotid + i * 18] != 0) {
				mark = "+";
				break;
			}
		}
		return mark;
	}

	public static final boolean rectOverlaps(
			int x1, int y1, int w1, int h1,
			int left2, int top2, int right2, int bottom2)
	{
		// The first rectangle is given by position and size, the second by its edges. Touching the
		// second's left or top edge counts as overlap: x1 = 0, w1 = 10, left2 = 10 overlaps.
		// Starting exactly on right2 does not.
		if (x1 < right2 &&
				x1 + w1 >= left2 &&
				y1 < bottom2 &&
				y1 + h1 >= top2) {
			return true;
		}
		return false;
	}

	public static final int gridAt(int off)
	{
		byte shelf = btnFlags[2];
		// grid holds three shelves of 18 cells; btnFlags[2] picks the shelf, so cell 5 on shelf 2
		// is index 41.
		return grid[off + shelf * 18];
	}

	public static final void updateAction()
	{

		if (state == 8) {
			int i = 0;
			// The first three cells are marked directly, so the search below then starts at index
			// 3 instead of 0.
			if (btnFlags[1] == 1) {
				byte shelf = btnFlags[2];
				// unlock the first three slots
				for (i = 0; i < 3; i++) {
					if (gridAt(i) == 0) {
						grid[i + shelf * 18] = 1;
					}
				}
			}
			// pick the first level not yet unlocked
			for (; i < 18; i++) {
				byte levelc = levelTable[i];
				if (gridAt(findUnitIndex(levelc)) == 0) {
					levelIndex = levelc;
					if (levelc < 4) {
						if (levelc == 1) {
							gameState = 16;
							updateSound(9);
						}
						bonusId = -1;
						return;
					}
					if (levelc < 100) {
						bonusId = 0;
						return;
					}
					bonusId = 1;
					return;
				}
			}

			// Reached when every level is already set, and falls back to level 1.
			bonusId = 0;
			levelIndex = 1;
			return;

		}

		// An outcome of 0 keeps levelIndex and goes straight to state 9.
		if (levelOutcome == 0) {
			gameState = 9;
			return;
		}

		if (bonusId == -1 && levelIndex == 3) {
			bonusId = 0;
			levelIndex = nextLevel;
			return;
		}
		if (nextLevel == 100) {
			bonusId = 1;
			levelIndex = nextLevel;
			return;
		}
		// nextLevel 255 ends the sequence with state 17 instead of loading a level.
		if (nextLevel == 255) {
			gameState = 17;
			return;
		}
		gameState = 9;

		// Crossing between the two level sets in either direction passes through state 16 with its
		// own sound.
		if (nextLevel < 100 && levelIndex >= 100) {
			bonusId = 0;
			gameState = 16;
			updateSound(9);
		} else if (nextLevel >= 100 && levelIndex < 100) {
			bonusId = 1;
			gameState = 16;
			updateSound(6);
		}
		levelIndex = nextLevel;

	}

	/**
	 * Returns the first row whose byte 0 matches the key, or null. loadLevel uses the result
	 * without a check, so the level and its record must exist.
	 */
	public static final byte[] findRecordRow(int keyid, byte recs[][], int numRecords)
	{
		for (int i = 0; i < numRecords; i++) {
			byte key;
			if ((key = recs[i][0]) == keyid)
				return recs[i];
		}
		return null;
	}

	public static final void loadLevel(int level)
	{
		// Row layout: byte 0 key, byte 1 record id, byte 2 next level, bytes 3-4 title string id,
		// and entries from offset 5.
		mapData = findRecordRow(level, levelTiles, 18);
		levelParams[4] = readShort(mapData, 3);
		int recordId;

		// a negative record id marks a mirrored layout
		if ((recordId = mapData[1]) < 0) {
			itemFlags[12] = true;
			recordId = -recordId;
		} else {
			itemFlags[12] = false;
		}
		tableData = findRecordRow(recordId, recordTable, 11);

		overlayCount = 0;
		groundCount = 0;
		previousSegment = -1;
		currentSegment = -1;

		for (int i = 0; i < 256; i++) {
			objectCodes[i] = 0;
			objectY[i] = 0;
		}

		objectCount = 0;
		enemyDirX = -1;
		enemyDirY = -1;
		enemyDirZ = -1;
		decorCount = 0;
		int pos = readRecords(1);
		int x = 230;
		// Counts are read unsigned, from 0 to 255.
		groundCount = tableData[pos++] & 0xff;
		int segment = 0;
		int length = 0;
		for (; segment < groundCount; segment++) {
			int tile = tableData[pos++] & 0xff;
			groundIds[segment] = (byte) tile;
			int tileStart = findTileAt(tile, (byte) 0);
			int tileEnd = findTileAt(tile, (byte) 1);

			// Segments are laid end to end from x = 230. Each one is shifted left by its tile
			// start, so its start lands on the running x.
			groundX[segment] = (short) (x - tileStart);
			x += tileEnd - tileStart;
			groundStart[segment] = (short) (length * 10);

			for (int j = 0; j < groundWidths[tile]; j++)
				groundPattern[length++] = (byte) segment;
		}
		// Positions are 8.8 fixed point with 10 units per pattern cell, so 2560 is one cell. 40
		// cells give 102400. The padding below must not find more than 600 cells already used.
		groundLength = length * 2560;
		// fill the rest of the pattern with the segment count
		while (length < 600) {
			groundPattern[length++] = (byte) segment;
		}

		overlayCount = tableData[pos++] & 0xff;
		int overlay = 0;
		int overlayLength = 0;
		for (; overlay < overlayCount; overlay++) {
			int tile = tableData[pos++] & 0xff;
			byte shift = tableData[pos++];
			overlayIds[overlay] = (byte) tile;
			// Overlays are placed from 230 by their height and shift, in 10-unit steps. Height 3
			// and shift 1 give 210.
			overlayX[overlay] = (short) (230 - overlayHeights[tile] * 10 + shift * 10);
			overlayStart[overlay] = (short) (overlayLength * 10);

			for (int j = 0; j < overlayWidths[tile]; j++)
				overlayPattern[overlayLength++] = (byte) overlay;
		}
		while (overlayLength < 600) {
			overlayPattern[overlayLength++] = (byte) overlay;
		}

		// Build one height profile per surface layer, two columns per pattern cell.
		int columns = groundLength / 2560 * 2;
		for (int layer = 0; layer < 6; layer++) {
			surfaceProfiles[layer] = new short[columns];
			byte wanted = surfaceLayers[layer];
			int cellX = 0;
			int column = 0;
			while (column < columns) {
				currentSegment = groundPattern[column >> 1] & 0xff;
				segmentTile = groundIds[currentSegment];
				int found = -1;
				short cell = 0;
				if (currentSegment != -1) {
					short start;
					int scanX = start = groundX[currentSegment];
					int end = start + groundSpans[segmentTile] * 10;
					int half = column & 1;
					// Steps to the next multiple of 5, so an unaligned start lands on the grid:
					// 12, then 15, then 20.
					for (; scanX <= end; scanX += 5 - scanX % 5) {
						cellValue = 0;
						byte block;
						if ((block = getCellValue(cellX, scanX, 4)) != -1) {
							// Each block has four cell entries, selected by column half and by
							// which 5-unit half of a 10-unit span scanX falls in. Block 3, half 1,
							// scanX 17 gives 12 + 1 + 2 = 15.
							int cellIndex = (block & 0xff) * 4 + (half + scanX % 10 / 5 * 2);
							cellValue = cellTable[cellIndex];
							// Bits 6 to 9 of a cell give its surface layer.
							if ((cellValue & 0x3c0) >> 6 == wanted) {
								cell = cellValue;
								found = scanX;
								break;
							}
						}
					}
					// Stored relative to the segment start.
					found -= start;
				}

				if (found < 0) {
					// no match
					surfaceProfiles[layer][column] = 0;
				} else {
					// High byte holds the offset, low byte holds cell bits 0 to 3 plus bits 10 to
					// 13 moved down to 4 to 7. Offset 12 with cell 0x0C05 gives 0x0C35.
					surfaceProfiles[layer][column] = (short) ((found & 0xff) << 8
							| (cell & 0xf | (cell & 0x3c00) >> 6) & 0xff);
				}
				column++;
				cellX += 5;
			}
		}
		nextLevel = mapData[2] & 0xff;

		// Each reader returns the offset just past its part, so this call order must match the
		// byte order of the row.
		readSlots(readHeader(readEntries(readBanks(5))));

		if (level >= 100) {
			backgroundMode = 2;
			backgroundColor = 35298;
		} else {
			backgroundMode = 1;
			backgroundColor = 7973101;
		}
		resolveOverlaps();

	}

	/**
	 * Little-endian signed: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
	 */
	public static final short readShort(byte[] b, int offset)
	{
		int low = b[offset++] & 0xff;
		int high;
		return (short) ((high = b[offset] & 0xff) << 8 | low);
	}

	// Reads the actor entries of the current level record.
	public static final int readEntries(int pos)
	{
		byte[] b = mapData;

		// All 24 slots are reset, even those past actorCount.
		for (int i = 0; i < 24; i++) {
			actorTarget[i] = -1;
			actorLink[i] = -1;
			actorState[i] = -1;
			actorDelay[i] = 0;
			actorFlags[i] = 0;
		}
		spawnCount = 0;
		despawnCount = 0;

		actorCount = b[pos++] & 0xff;
		for (int i = 0; i < actorCount; i++) {
			short x = readShort(b, pos);
			pos += 2;
			actorX[i] = x;
			int offsetY = b[pos++] & 0xff;
			// Bits 0 to 2 give the layer, bit 3 the base flags 34, bit 4 adds 64, and bits 5 to 7
			// the argument count. 0x6B gives layer 3, flags 34 and three arguments.
			int attrs = b[pos++] & 0xff;
			actorLayer[i] = (byte) (attrs & 7);
			short flags = 2;
			if ((attrs & 8) != 0) {
				flags = 34;
			}
			if ((attrs & 16) != 0) {
				flags |= 64;
			}

			int height;
			if ((height = computeHeight(x << 8, surfaceLayers[actorLayer[i]])) != -1) {
				actorOffsetY[i] = (short) ((height >> 8) - offsetY);
				actorGroundY[i] = (short) (height >> 8);
			}
			int argCount = (attrs & 0xe0) >> 5;
			actorArgs[i] = new byte[argCount + 1];
			actorArgs[i][0] = (byte) argCount;

			// Slot 0 holds the count, and the copied arguments follow in slots 1 to argCount.
			System.arraycopy(b, pos, actorArgs[i], 1, argCount);
			pos += argCount;

			int terrain = 0;
			for (int j = 1; j <= argCount; j++) {
				byte arg;
				if ((arg = actorArgs[i][j]) == 20 || arg == 19) {
					terrain = 1;
					break;
				}
				if ((arg >= 13 && arg <= 18)
						|| arg == -2) {
					terrain = 2;
					break;
				}
			}
			actorTerrain[i] = (byte) terrain;

			byte dir = b[pos++];

			if ((dir & 1) == 1)
				flags |= 8;
			// A link adds two bytes before the delay byte, so the flag must be tested before that
			// byte is read.
			if ((dir & 2) == 2) {
				// index of a linked actor
				short link = readShort(b, pos);
				pos += 2;
				actorLink[i] = link;
			}
			byte delay = b[pos++];
			// The stored delay is the byte value times 100, from 0 to 25500.
			actorDelay[i] = (short) ((delay & 0xff) * 100);

			if ((dir & 4) != 0)
				flags |= 1;
			if ((dir & 8) != 0)
				flags |= 128;
			actorFlags[i] = flags;
		}

		return pos;
	}

	public static final int readHeader(int pos)
	{
		byte[] b = mapData;
		levelParams[0] = readShort(b, pos);
		pos += 2;

		for (int i = 0; i < 3; i++) {
			headerValues[i] = readShort(b, pos);
			pos += 2;
		}
		levelMode = b[pos++];
		levelParams[1] = readShort(b, pos);
		pos += 2;
		levelParams[3] = readShort(b, pos);
		pos += 2;
		return pos;
	}

	public static final int readBanks(int pos)
	{
		byte[] b = mapData;
		bankCount = b[pos++] & 0xff;
		for (int i = 0; i < bankCount; i++) {

			for (int j = 0; j < 3; j++) {
				bankValues[i][j] = readShort(b, pos);
				pos += 2;
			}
		}
		return pos;
	}

	public static final int readRecords(int pos)
	{
		byte[] data = tableData;
		int num = data[pos++] & 0xff;
		for (int j = 0; j < num; j++) {

			short tileX = readShort(data, pos);
			pos += 2;
			short tileY = readShort(data, pos);
			pos += 2;
			byte tileType = data[pos++];
			decorTypes[decorCount] = tileType;
			decorX[decorCount] = tileX;
			decorY[decorCount] = tileY;
			decorSprite.setGroup(tileType);
			decorSprite.computeBounds();
			decorSize[decorCount][0] = (byte) decorSprite.maxX;
			decorSize[decorCount][1] = (byte) decorSprite.maxY;
			decorCount++;

		}
		return pos;
	}

	public static final int readSlots(int pos)
	{
		byte[] b = mapData;

		int num = b[pos++] & 0xff;
		for (int i = 0; i < num; i++) {
			short gobjX = readShort(b, pos);
			pos += 2;
			short gobjY = readShort(b, pos);
			pos += 2;
			int tileno = b[pos++] & 0xff;

			int best = 1000;
			int layer = -1;
			int ground = 0;

			// find the surface layer closest to the object
			for (int j = 1; j < 6; j++) {
				// Layer 0 is never a candidate, and an object with no surface below it falls back
				// to layer 1.
				int height;
				if ((height = computeHeight(gobjX << 8, surfaceLayers[j])) != -1) {
					int gy = height >> 8;
					int dist;
					if ((dist = gobjY + objectMetrics[tileno][3] - gy) < 0)
						dist = -dist;
					if (dist < best) {
						best = dist;
						layer = j;
						ground = gy;
					}
				}
			}
			if (snapsToGround(tileno) || (objectAttributes[tileno] & 1) == 1)
				objectY[i] = (short) (gobjY - ground);

			if (layer == -1 || layer == 0)
				layer = 1;

			// Object x must fit in the low 21 bits, the layer sits in bits 21 to 24 and the tile
			// number above. At most 256 objects are kept.
			if (gobjX < 2097151 && objectCount < 256) {
				objectY[objectCount] = (short) gobjY;
				// Tile 3, layer 2, x 500 give 104858100.
				objectCodes[objectCount++] = tileno << 25 | layer << 21 | gobjX;
			}

		}
		return pos;
	}

	public static final void clearActive()
	{
		for (int i = 0; i < activeCount; i++) {
			byte index = activeActors[i];
			actorFlags[index] &= ~4;
			actorTarget[index] = -1;
			// The attached actor is released only if it is the one stored. The count never drops
			// below zero.
			if ((actorFlags[index] & 8) != 0 && attachedActor == index) {
				if (attachedCount > 0) {
					attachedCount--;
				}
				attachedActor = -1;
			}
			activeActors[i] = -1;
			focusActor = -1;
		}
		activeCount = 0;
	}

}
