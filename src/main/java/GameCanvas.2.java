import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
	public static boolean[] flags = new boolean[56];
	public static Graphics graphics;
	public static int idleFrames = 0;
	public static int frameCount = 0;
	public static long frameCounter;
	public static int tickCount;
	public static Random random;
	public static int cameraX;
	public static int cameraY;
	public static boolean activeFlag;
	public static int screenWidth;
	public static int hudY;
	public static SpriteBank mapSprites;
	public static int textMode = 0;
	public static Image background;
	public static Image overlayImage;
	public static Image[] arrowImages = new Image[3];
	public static Image logo;
	public static byte levelIndex = 0;
	public static byte hoverIndex = -1;
	public static byte[] achievementProgress = new byte[19];
	public static boolean[] achievementUnlocked = new boolean[19];
	public static String message;
	public static int messageLines;
	public static String[] labels = new String[16];
	public static byte[] saveData = null;
	public static int[] scratch = null;
	public static int lastCommand = -1;
	public static byte levelCount = 0;
	public static short[] levelData;
	public static byte[][] levelTiles;
	public static byte[] grid;
	public static int currentLevel = -1;
	public static RecordStore recordStore = null;
	public static int gameState = 0;
	public static byte[] buffer = new byte[36];
	public static boolean paused;
	public static String messageSubtitle;
	public static SpriteBank portraitSprites;
	public static int portraitFrame;
	public static int resultValue;
	public static byte[] resourceData;
	public static Graphics bufferGraphics;
	public static int cachedRow2 = -1;
	public static int cachedCol = -1;
	public static int cachedRow = -1;
	public static int entryCount;
	public static short[] entryFlags;
	public static byte[][] entryData;
	public static short[] colorTable = new short[3];
	public static short[] headerValues;
	public static int lastTileX;
	public static int lastTileY;
	public static int cachedCol2;
	public static SpriteBank aircraft;
	public static Motion carTrack;
	public static int playerX;
	public static int playerY;
	public static int displayMode;
	public static byte[] levelMap;
	public static int countdown;
	public static int stepTimer;
	public static int[] stats;
	public static int cooldown;
	public static boolean crashed;
	public static int loadedIndex;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int keys;
	public static int queuedReleases;
	public static String lastText;
	public static int lastLineCount;
	public static StringBuffer textBuffer;
	public static byte[] soundData;
	public static Player[] players;
	public static int[] soundOffsets;
	public static boolean[] soundIsMidi;
	public static int currentSound;
	private static CommandQueue eventPump;
	public static long lastSoundTime;
	public static int[] soundLengths;
	public static byte[] config;
	public static int pendingAction;
	public static int pendingValue;
	public static byte successFlag;

	static final int ASCII_STAR = 42;

	static final int SCAN_DEC = 131072;
	static final int SCAN_INC = 262144;

	// Draws the current message box; a leading digit in the message selects the portrait.
	public static final void drawMessage() {
		if (lastCommand == -1) {
			return;
		}
		if (flags[17]) {
			refreshDisplay(true, true);
			flags[17] = false;
		}
		resetClip();
		if (message == null) {
			if (lastCommand == -2) {
				int titleId = 178;
				if (successFlag != 0) {
					titleId = 177;
				}
				message = getString(titleId);
				for (int i = 179; i < 186; i++) {
					message = message + getString(i);
				}
				if (frameCounter == 0L) {
					stats[7] = 0;
					stats[8] = 0;
					// stats[2] is kept in 8.8 fixed point and is turned into a whole number once,
					// on the first frame.
					stats[2] >>= 8;
				}
			} else if (lastCommand != -6 && lastCommand != -7 && lastCommand != -8) {
				if (lastCommand == -3) {
					int score;
					if ((score = getLevelScore(currentLevel)) == 0) {
						message = getString(190);
					} else {
						message = getString(186) + " " + score + getString(187);
					}
				} else if (lastCommand == -4) {
					message = getString(188);
					if (resultValue != 0) {
						message = message + " : " + resultValue;
					}
				} else if (lastCommand == -5) {
					message = getString(189);
				} else {
					message = getString(lastCommand);
				}
			} else {
				if (lastCommand == -8) {
					message = getString(387 + config[2]);
				} else if (lastCommand == -7) {
					message = "";
					int lineCount;
					String line;
					for (lineCount = 0; lineCount < 6 && (line = getString(headerValues[0] + 1 + lineCount)) != null; lineCount++) {
						if (lineCount == 0) {
							// The first line starts with the portrait digit. It is stripped here
							// and put back in front of the whole message below.
							line = line.substring(1, line.length());
						}
						if (line.length() <= 0) {
							break;
						}
						message = message + "\n" + line;
					}
					String firstLine = getString(headerValues[0] + 1);
					// Drops the leading "\n" added before the first line.
					if (lineCount > 2) {
						message = message.substring(1, message.length());
					}
					if (lineCount >= 6) {
						message = firstLine.substring(0, 1) + message;
					} else {
						message = firstLine.substring(0, 1) + getString(390) + message;
					}
					byte colorIndex = config[2];
					message = replaceChar(message, '#', colorTable[colorIndex]);
				} else {
					message = getString(headerValues[0]);
				}
				playSoundEffect(7);
			}
		}
		if (message.length() == 0) {
			return;
		}
		int portrait = 0;
		int textStart = 0;
		char first = message.charAt(0);
		if ('0' <= first && first <= '9') {
			portrait = (first - 48) % 10;
			textStart = 1;
		}
		String text = message.substring(textStart);
		messageLines = wrapText(text, 108);
		// For example, 3 lines give a height of 55. With hudY at 12, the box top is (140 - 55) >>
		// 1 = 42, which centres the box.
		int boxHeight = (messageLines + 1) * 10 + 14 + 1;
		int boxY = (128 + hudY - boxHeight) >> 1;
		// The box and its text are drawn only on the first frame. Later frames redraw just the
		// portrait or the tally.
		if (frameCounter <= 0L) {
			resetClip();
			graphics.setColor(16777215);
			graphics.fillRect(2, boxY, 124, boxHeight);
			graphics.setColor(1127287);
			graphics.drawRect(3, boxY + 1, 121, boxHeight - 3);
			graphics.drawRect(4, boxY + 2, 119, boxHeight - 5);
			if (frameCounter <= 0L) {
				portraitFrame = 0;
			}
			textMode = 0;
			drawWrappedText(text, 10, boxY + 14 + 2, 0, 0);
			return;
		}
		if (lastCommand != -2) {
			portraitSprites.setGroup(portrait & 0xff);
			int frame;
			if ((frame = portraitSprites.frameAt(portraitFrame)) == -1) {
				portraitFrame = 0;
				frame = 0;
			} else {
				portraitFrame++;
			}
			portraitSprites.drawFrame(portrait & 0xff, frame, 112, boxY + 14, false);
		} else {
			// Result tally: stats[7] is the row being counted up, stats[8] its animated value
			int rowY = boxY + 14 + 2;
			rowY += 10;
			for (int row = 0; row < 7; row++) {
				int color = 16777215;
				int shown;
				if (stats[7] == row) {
					// stats[8] holds the shown value in 8.8 fixed point and climbs by a tenth of
					// the target each frame. For example, a target of 50 gives a step of 1280, so
					// the value shown rises 5, 10, 15 and so on.
					int step = (stats[row] << 8) / 10;
					color = 16711680;
					shown = stats[8] >> 8;
					// A negative stats[8] is a pause before the next row. It counts down to -8, so
					// a zero row (starting at -1) waits seven frames and a counted row (starting
					// at -7) waits one.
					if (stats[8] < 0) {
						stats[8]--;
						if (stats[8] < -7) {
							stats[7]++;
							stats[8] = 0;
						}
						shown = stats[row];
					} else if (shown < stats[row] && stats[row] >= 2) {
						stats[8] += step;
					} else {
						if (stats[row] == 0) {
							stats[8] = -1;
						} else {
							stats[8] = -7;
						}
						shown = stats[row];
					}
				} else if (stats[7] >= row) {
					shown = stats[row];
				} else {
					shown = 0;
				}
				String label = "" + shown;
				if (row == 6) {
					label = label + "/10";
				}
				int width = measureText(0, 0, label, true, false, true);
				graphics.setColor(16777215);
				graphics.setClip(118 - width, rowY + row * 10, width, 10);
				graphics.fillRect(118 - width, rowY + row * 10, width, 10);
				drawText(color, label, 118 - width, rowY + row * 10, 0);
			}
		}
		if (frameCounter > 100) {
			if (flags[2]) {
				drawText(16711680, getString(174), 64, 12, 1);
				return;
			}
			clearRegion(0, 12, 98, 10);
		}
	}

	public static final void setupLevel(int x, int y, int weapon) {
		lastTileX = -1;
		lastTileY = -1;
		cachedCol2 = -1;
		// Positions are stored in 8.8 fixed point.
		playerX = x << 8;
		playerY = y << 8;
		hudY = 12;
		selectWeapon(weapon);
		updateCamera(true, true);
		updateCameraView();

		SpriteBank.graphics = bufferGraphics;

		// Setting these caches to -1 forces the viewport to be redrawn in full.
		cachedCol = -1;
		cachedRow2 = -1;
		updateViewport(cameraX, cameraY);
	}

	/**
	 * Results are cached by text alone, so a repeat call with the same text returns the earlier
	 * line count even if maxWidth differs. Lines go into labels, which holds 16 entries, so a text
	 * must wrap to at most 16 lines.
	 */
	public static final int wrapText(String text, int maxWidth) {
		if (text.equals(lastText) && lastLineCount > 0) {
			return lastLineCount;
		}
		lastText = text;
		int textLen = text.length();
		int startIdx = 0;
		int charCount = 0;
		int lineCount = 0;
		int lastSpaceIdx = 0;
		int measuredWidth = 0;
		while (startIdx < textLen) {
			char currentChar = '\0';
			boolean atEndOfText = startIdx + charCount >= textLen;
			if (!atEndOfText) {
				currentChar = text.charAt(startIdx + charCount);
			}
			int savedIdx = startIdx + charCount;
			if (atEndOfText || currentChar == '\n' || measureText(0, 0, text.substring(startIdx, startIdx + charCount), true, false, true) > maxWidth) {
				String head = text.substring(startIdx, startIdx + charCount);
				String tail = text.substring(lastSpaceIdx, text.length());
				// The line began just after the last space seen, so no space is left to break at
				// and the word alone is too wide. It is cut one character short and "-" is
				// appended, and the next line starts with that character.
				if (!atEndOfText && currentChar != '\n' && startIdx == lastSpaceIdx + 1) {
					labels[lineCount++] = String.valueOf(String.valueOf(text.substring(startIdx, startIdx + charCount - 1))).concat("-");
					startIdx += charCount - 1;
					charCount = 0;
				} else {
					int breakIdx = startIdx + charCount;
					if (lastSpaceIdx > startIdx && !atEndOfText && currentChar != '\n') {
						breakIdx = lastSpaceIdx;
					}
					if (atEndOfText) {
						labels[lineCount++] = text.substring(startIdx, text.length());
					} else {
						labels[lineCount++] = text.substring(startIdx, breakIdx);
					}
					// Steps one past the break so the space or newline is dropped. At the end of
					// the text this moves startIdx past textLen, which ends the loop.
					startIdx += breakIdx - startIdx + 1;
					charCount = 0;
				}
			} else {
				charCount++;
			}
			if (currentChar == ' ') {
				lastSpaceIdx = savedIdx;
			}
		}
		lastLineCount = lineCount;
		return lineCount;
	}

	public final void keyPressed(int keyCode) {
		keys |= keyToFlag(keyCode);
		idleFrames = 0;
		crashed = true;
	}

	public final void keyRepeated(int keyCode) {
		keys |= keyToFlag(keyCode);
		idleFrames = 0;
		crashed = true;
	}

	/**
	 * A key the last snapshot never saw down has its release queued rather than applied. This
	 * keeps a press and release within one frame visible until advanceKeyState runs.
	 */
	public final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);
		if ((loadedIndex & flag) != 0) {
			keys &= ~flag;
		} else {
			queuedReleases |= flag;
		}
		idleFrames = 0;
		crashed = true;
	}

	// Maps a key code to its bit in the key mask.
	private final int keyToFlag(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case ASCII_STAR:
			return 1024;
		case '#':
			return 2048;
		case -1:
			return 4096;
		case -2:
			return 32768;
		case -3:
			return 8192;
		case -4:
			return 16384;
		case -5:
			return 65536;
		case -6:
			return 262144;
		case -7:
			return 131072;
		default:
			return 0;
		}
	}

	public final void clearKeyState() {
		countdown = 0;
		countdown = 0;
		for (int i = 0; i < 19; i++) {
			achievementUnlocked[i] = false;
			achievementProgress[i] = 0;
		}
	}

	/**
	 * Builds per-frame edges from the key mask: pressedKeys are bits that went down and
	 * releasedKeys are bits that went up since the last call. Bits 0 to 18 cover every flag that
	 * keyToFlag returns.
	 */
	private final void updateKeys() {
		if (gameState == 2) {
			return;
		}
		pressedKeys = keys & (~loadedIndex);
		releasedKeys = loadedIndex & (~keys);
		loadedIndex = keys;
		if (cooldown > 0) {
			clearKeyState();
			cooldown--;
		}
		for (int i = 0; i < 19; i++) {
			boolean reset = false;
			int bit = 1 << i;
			if ((pressedKeys & bit) != 0) {
				achievementProgress[i] = 1;
				reset = true;
			} else if ((releasedKeys & bit) != 0) {
				if (achievementProgress[i] == 0) {
					achievementUnlocked[i] = true;
					achievementProgress[i] = 1;
					reset = true;
				} else {
					achievementProgress[i] = 3;
				}
			}
			if (reset) {
				countdown = 0;
			}
		}
		if (gameState == 3 && displayMode != 1 && carTrack.currentSpeed == 0) {
			idleFrames++;
		} else if (idleFrames != 0) {
			idleFrames = -1;
		}
	}

	private final void advanceKeyState() {
		keys &= ~queuedReleases;
		// The two soft-key bits are cleared every frame, so they act only once per press even
		// while held.
		keys &= ~SCAN_DEC;
		keys &= ~SCAN_INC;
		queuedReleases = 0;

		// Per-key states are 1 = just pressed, 2 = held and 3 = released. State 3 returns to 0 on
		// the following frame.
		for (int i = 0; i < 19; i++) {
			if (achievementProgress[i] == 1) {
				if (achievementUnlocked[i]) {
					achievementProgress[i] = 3;
				} else {
					achievementProgress[i] = 2;
				}
			} else if (achievementProgress[i] == 3) {
				achievementProgress[i] = 0;
			}
			achievementUnlocked[i] = false;
		}
	}

	public static final int drawWrappedText(String text, int x, int y, int maxWidth, int align) {
		int lines = wrapText(text, maxWidth);
		int i;
		for (i = 0; i < lines; i++) {
			drawText(-1, labels[i], x, y + i * 10, align);
		}
		// Returns the height used, at 10 pixels per line.
		return i * 10;
	}

	public static final String getString(int index) {
		// textBuffer is shared by every call. Each result is copied out by toString before the
		// buffer is cleared again.
		textBuffer.delete(0, 256);
		// A string occupies saveData from scratch[index] up to scratch[index + 1]. Each byte is
		// turned into one char.
		for (int j = scratch[index]; j < scratch[index + 1]; j++) {
			textBuffer.append((char) saveData[j]);
		}
		return textBuffer.toString();
	}

	public static final void loadSounds() {
		try {
			System.gc();
			players = new Player[14];
			soundIsMidi = new boolean[14];
			soundOffsets = new int[15];
			int j = 0;
			soundOffsets[0] = 0;
			// soundOffsets holds running totals. For example, lengths 100 and 200 give offsets 0,
			// 100 and 300.
			for (int i = 0; i < 12; i++) {
				soundIsMidi[i] = true;
				j += soundLengths[i];
				soundOffsets[i + 1] = j;
			}
			soundData = new byte[j];
			System.arraycopy(resourceData, 9050, soundData, 0, soundOffsets[12]);
		} catch (Exception ex) {
		}
		eventPump.start2();
	}

	// Skipped when config[0] is 1; ignored within 150 ms of the last played sound.
	public static final void playSoundEffect(int id) {
		if (config[0] == 1) {
			return;
		}
		if (System.currentTimeMillis() - lastSoundTime >= 150) {
			eventPump.push(id);
		}
	}

	public final boolean playSound(int sound) {
		stopSound();
		long now = System.currentTimeMillis();
		boolean sameSound = false;
		try {
			try {
				// Only ids 0 to 11 have sound data. A new request within 40 ms of the previous
				// sound is refused and returns false.
				if (currentSound != -1 && currentSound < 12) {
					if (now - lastSoundTime < 40) {
						return false;
					}
					if (currentSound == sound) {
						sameSound = true;
					}
					if (sound < 12 && sound >= 0) {
						synchronized (players) {
							if (!sameSound) {
								// Player state 0 is CLOSED, so only a player that is still open is
								// closed here.
								if (players[currentSound] != null && players[currentSound].getState() != 0) {
									players[currentSound].close();
								}
								players[currentSound] = null;
							}
						}
						currentSound = -1;
					}
				}
				if (sound < 12 && sound >= 0) {
					ByteArrayInputStream stream = new ByteArrayInputStream(soundData, soundOffsets[sound], soundLengths[sound]);
					stream.reset();
					synchronized (players) {
						if (!sameSound) {
							if (soundIsMidi[sound]) {
								players[sound] = Manager.createPlayer(stream, "audio/midi");
							} else {
								players[sound] = Manager.createPlayer(stream, "audio/amr");
							}
							players[sound].addPlayerListener(cMIDlet.instance);
							if (players[sound].getState() != 0) {
								try {
									players[sound].realize();
								} catch (MediaException ex) {
								}
							}
							// State 100 is UNREALIZED, meaning realize failed, so start is
							// skipped.
							if (players[sound].getState() != 100) {
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
						} else if (players[sound] != null) {
							// When the same sound is asked for again, the player is reused. If it
							// is STARTED (400) it is stopped and restarted, and if it is
							// PREFETCHED (300) it is started.
							if (players[sound].getState() == 400) {
								try {
									players[sound].stop();
								} catch (MediaException ex) {
								}
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
							if (players[sound].getState() == 300) {
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// On failure the player slot is emptied and currentSound is left unset. The call
				// still reports true.
				synchronized (players) {
					if (players[sound] != null) {
						players[sound] = null;
					}
				}
				return true;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		currentSound = sound;
		lastSoundTime = now;
		return true;
	}

	public static final void stopSound() {
		try {
			if (currentSound != -1 && currentSound < 12) {
				synchronized (players) {
					if (players[currentSound] != null) {
						players[currentSound].close();
					}
					players[currentSound] = null;
				}
			}
			currentSound = -1;
			// This puts lastSoundTime far in the past so the next sound is not held back by either
			// time check.
			lastSoundTime = -1000000L;
		} catch (Exception ex) {
		}
	}

	public static final void saveRecords(boolean flag)
	{
		try {
			recordStore = RecordStore.openRecordStore("gss2", true);
			// With true, records 1 to 3 are overwritten. With false, they are appended, which
			// fills ids 1, 2 and 3 in an empty store. Record sizes are fixed at 54, 36 and 4
			// bytes.
			if (flag) {
				recordStore.setRecord(1, grid, 0, 54);
				recordStore.setRecord(2, buffer, 0, 36);
				recordStore.setRecord(3, config, 0, 4);
			} else {
				recordStore.addRecord(grid, 0, 54);
				recordStore.addRecord(buffer, 0, 36);
				recordStore.addRecord(config, 0, 4);
			}
		} catch (Exception _ex) {
		}
		// Closing is tried separately so it still runs when a write throws.
		try {
			recordStore.closeRecordStore();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Only the first occurrence is replaced, and the replacement is written as a decimal number.
	 * For example, "a#b" with 5 gives "a5b".
	 */
	public static final String replaceChar(String text, char target, int replacement) {
		String result = text;
		int idx = text.indexOf(target);
		if (idx != -1) {
			result = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(result.substring(0, idx)))).append(replacement).append(result.substring(idx + 1, text.length()))));
		}
		return result;
	}

	public static final String getMoveName(int id) {
		if (id == 255) {
			return "AllAir";
		}
		if (id == 254) {
			return "AllSlide";
		}
		return getString(366 + id);
	}

	public static final String getUnitMoveText(int unitType) {
		String result = new String("");
		if (unitType >= entryCount) {
			return result;
		}
		// With bit 0x80 set, entryData[unitType][0] is a count of move ids that follow. Otherwise
		// only entry 1 is used. Every name ends with a space.
		boolean multiEntry = (entryFlags[unitType] & 0x80) != 0;
		if (multiEntry) {
			for (int i = 1; i <= entryData[unitType][0]; i++) {
				result = String.valueOf(String.valueOf(result)).concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(getMoveName(entryData[unitType][i] & 0xff))).concat(" "))));
			}
		} else {
			result = String.valueOf(String.valueOf(result)).concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(getMoveName(entryData[unitType][1] & 0xff))).concat(" "))));
		}
		return result;
	}

	public static final int findUnitIndex(int unitType) {
		for (int i = 0; i < 18; i++) {
			if (levelTiles[i][0] == unitType) {
				return i;
			}
		}
		// When no row's first byte matches, row 1 is returned.
		return 1;
	}

	public static final int randomRange(int min, int max) {
		if (max - min == 0) {
			return min;
		}
		int i = random.nextInt();
		if (i < 0) {
			i = -i;
		}
		// When max is greater than min, the result lies from min to max - 1.
		return i % (max - min) + min;
	}

    public static final int clamp(int val, int min, int max) {
        if (val < min) val = min;
        if (val > max) val = max;
        return val;
    }

    /**
     * amount is a fraction of 256. For example, lerp(0, 100, 128) is 50.
     */
    public static final int lerp(int from, int to, int amount) {
        if (amount < 0) amount = 0;
        if (amount > 256) amount = 256;
        return from + (((to - from) * amount) >> 8);
    }

	public static final void drawLevelSelect() {
		// levelData holds 5 shorts per level: sprite group, weapon, x, y and unit type.
		int j = levelIndex * 5;
		if (levelIndex != hoverIndex) {
			hoverIndex = levelIndex;
			setupLevel(levelData[j + 2], levelData[j + 3], levelData[j + 1]);
			frameCounter = 0L;
			fillScreen(0);
			SpriteBank.graphics = bufferGraphics;
			int j2 = levelData[j + 2];
			int k2 = levelData[j + 3];
			aircraft.setGroup(levelData[j + 0]);
			aircraft.computeBounds();
			// Extra copies are shifted by 140 and 120 so a sprite crossing the edge of the 140 by
			// 120 tile also shows on the opposite side.
			aircraft.drawAt(j2 % 140, k2 % 120, false);
			aircraft.drawAt(j2 % 140 - 140, k2 % 120, false);
			aircraft.drawAt(j2 % 140, k2 % 120 - 120, false);
			aircraft.drawAt(j2 % 140 - 140, k2 % 120 - 120, false);
			aircraft.drawAt(j2 % 140 + 140, k2 % 120, false);
			aircraft.drawAt(j2 % 140, k2 % 120 + 120, false);
			aircraft.drawAt(j2 % 140 + 140, k2 % 120 + 120, false);
			screenWidth = 20;
			hudY = 12;
			drawScrollBackground();
			return;
		}
		if (frameCounter == 1L) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 116, 128, 12);
			graphics.fillRect(118, 0, 10, 128);
			graphics.fillRect(0, 0, 10, 128);
			graphics.setClip(0, 0, 128, 116);
			// This draws 11 dots down each side, at y = 16, 26, up to 116.
			for (int l1 = 0; l1 < 21; l1 += 2) {
				for (int j2 = 0; j2 < 2; j2++) {
					int i3 = 4;
					if (j2 == 1) {
						i3 = 119;
					}
					graphics.setColor(16777215);
					graphics.fillRect(i3, l1 * 5 + 12 + 4, 5, 5);
				}
			}
			drawText(16777215, getUnitMoveText(levelData[levelIndex * 5 + 4]), 64, 1, 1);
		}
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(22, 2, 7, 7);
		graphics.fillRect(106, 2, 7, 7);
		graphics.fillRect(0, 116, 128, 12);
		if (flags[2]) {
			drawText(16777215, getString(174), 64, 116, 1);
			resetClip();
			// Arrows appear only when there is a level further in that direction.
			if (levelIndex != 0) {
				graphics.drawImage(arrowImages[1], 22, 2, 20);
			}
			if (levelIndex != levelCount - 1) {
				graphics.drawImage(arrowImages[0], 106, 2, 20);
			}
		}
	}

    public static final byte[][] readByteArrays(int offset, int length) {
        byte result[][] = new byte[length][];
        for (int i = 0; i < length; i++) {
            // Each entry begins with a 2-byte little-endian length that counts the two length
            // bytes as well. For example, 05 00 means 3 payload bytes follow.
            int len = resourceData[offset++] & 0xff | (resourceData[offset++] & 0xff) << 8;
            len -= 2;
            result[i] = new byte[len];
            System.arraycopy(resourceData, offset, result[i], 0, len);
            offset += len;
        }

        return result;
    }
}
