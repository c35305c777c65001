import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, and helpers such as decodeUnit pass results through fields like
 * currentEntity and facing. A second decode overwrites the first, so callers must finish with one
 * unit before decoding another.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public static boolean[] flags = new boolean[56];
	public static Graphics graphics;
	public static int frameCount = 0;
	public static long frameCounter;
	public static int currentState = -1;
	public static Random random;
	/**
	 * cameraX and cameraY are 8.8 fixed point, and >> 8 gives pixels.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int screenWidth;
	public static int hudY;
	public static SpriteBank fontAlt;
	public static int textMode = 0;
	public static Image background;
	public static Image overlayImage;
	public static int selectedIndex = -1;
	public static boolean[] achievementUnlocked = new boolean[19];
	public static int lastCommand = -1;
	public static byte[][] recordTable;
	public static int gameState = 0;
	public static String menuText;
	public static Image iconB;
	public static byte[] resourceData;
	public static int cachedRow2 = -1;
	public static int cachedCol = -1;
	public static Image[] frameImages;
	public static byte[] frameLengths;
	public static byte[] gridHeights;
	public static byte[][] gridPixels;
	public static byte[][] gridMasks;
	public static byte[] blockWidths;
	public static byte[] blockHeights;
	public static byte[][] blockPixels;
	public static byte[][] blockMasks;
	public static byte[][] bitTable;
	public static short[] offsetTable;
	public static int cameraLean;
	public static SpriteBank bigSprite;
	public static byte[] actionKinds;
	public static byte[][] bigBitmapRows;
	public static byte[][] frameOffsets;
	public static int[] bumps;
	public static int nextOutSlot = 0;
	/**
	 * Slots are packed as decodeUnit reads them. The early exits in updateCameraView and the chain
	 * scan in resolveOverlaps rely on slots being sorted by x.
	 */
	public static int[] packedSlots;
	public static short[] columnOffsets;
	public static byte entityCount = 0;
	public static short[] elevations;
	public static byte facing;
	public static int mapOriginY;
	public static byte collisionMode;
	public static byte currentEntity;
	public static SpriteBank bonusSprite;
	public static int objectCount;
	public static byte[] menuData;
	public static short[] objectX;
	public static short[] objectY;
	public static byte[][] objectSizes;
	public static int[] visibleObjects;
	public static int visibleObjectCount;
	public static SpriteBank hudLayer;
	public static int entryCount;
	public static short[] entryIds;
	public static short[] entryDeltaY;
	public static byte[] entryLayer;
	public static short[] entryFlags;
	public static byte[] spriteScreenX;
	public static byte[] spriteScreenY;
	/**
	 * Holds -1 until the entry is collected, then the frameCount at which it was collected.
	 */
	public static int[] columnHeights;
	public static byte[] entryKind;
	public static byte[][] entryData;
	public static int[] entryTarget;
	public static short[] entryCursor;
	public static byte[] spriteFrames;
	public static short[] entryValue;
	public static byte[] actionQueue;
	public static byte activeCount;
	public static byte comboCount;
	public static byte blockedFlag;
	public static short[] visibleSprites;
	public static byte visibleSpriteCount;
	public static int cursorX;
	public static int cachedRow;
	public static int cachedCol2;
	public static SpriteBank aircraft;
	public static SpriteBank iconLayer;
	public static int playerX;
	public static int playerY;
	public static int targetY;
	public static int aimAngle;
	public static int inputPressed;
	public static int mapOffset;
	public static final byte[] actionTable;
	public static final byte[] slotOrder;
	public static int displayMode;
	public static byte[] actionQueue2;
	public static int score;
	public static int pathCost;
	public static int attackCooldown;
	public static byte attackState;
	public static byte[][] animFrames;
	public static boolean fastMode;

	public static final void updateSpriteSelection() {
		if (displayMode == 1) {
			return;
		}

		int hk = (cameraX >> 8);
		int hh = hk + 128;
		int sj = (cameraY >> 8);
		int sh = sj + 104;

		for (int i = 0; i < entryCount; i++) {
			short ek = entryIds[i];
			short el = entryDeltaY[i];
			byte et = entryLayer[i];
			int jk = 0;
			if ((0x8 & entryFlags[i]) != 0) {
				jk = 1;
			}
			// Only entries not yet collected and not hidden by 0x4 can be picked up.
			if (columnHeights[i] == -1
					&& (0x4 & entryFlags[i]) == 0) {
				if (actionTable[et] == aimAngle || (et == 2 && inputPressed != 0)) {
					if (ek >= hk && ek < hh
							&& el >= sj && el < sh) {
						int hl = ek - hk;
						int js = el - sj;
						byte[] hj = hudLayer.findRecord(jk, 0, 240, 0);
						byte[] box = new byte[4];
						aircraft.computeBounds();
						box[0] = (byte) aircraft.minX;
						box[1] = (byte) aircraft.minY;
						box[2] = (byte) aircraft.maxX;
						box[3] = (byte) aircraft.maxY;
						if (!boxesOverlap(hj,
								hl, js,
								box,
								(playerX >> 8) - hk,
								(playerY >> 8) - sj)) {
							continue;
						}

						if (matchesRules(i)) {
							queueAction(i);
						}
					}
				}
			}
		}
	}

	public static final boolean matchesRules(int idx) {
		// entryData[idx] is a count n followed by n rule bytes. With flag 0x80, each rule byte i
		// must first occur at queue position i-1. Without it, any single match passes. When n is
		// 0, only the score check remains.
		byte n = entryData[idx][0];
		boolean minLen = (0x80 & entryFlags[idx]) != 0;
		boolean other = n == 0 || minLen;

		for (int i = 1; i <= n; ++i) {
			byte b = (byte) (entryData[idx][i] & 0xFF);
			boolean bl = false;
			// A -1 rule byte ends the check, and the result becomes fastMode alone, discarding
			// earlier matches.
			if (b == -1) {
				other = fastMode;
				break;
			}
			int j;
			int t;
			for (j = 0; j < 32 && (t = actionQueue2[j] & 0xFF) != -1; j++) {
				// -2 matches any queued value from 13 to 18, but only in display modes 64 and 128.
				if (b == -2) {
					if (t >= 13 && t <= 18 && (displayMode == 128 || displayMode == 64)) {
						bl = true;
						break;
					}
				} else if (b == t) {
					bl = true;
					break;
				}
			}
			if (minLen) {
				// j is the first matching position, because the scan breaks on a match.
				other &= bl & (j == (i - 1));
			} else {
				other |= bl;
			}
		}

		if (other && score >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final void queueAction(int idx) {
		actionQueue[activeCount++] = (byte) idx;

		if ((entryFlags[idx] & 0x8) != 0) {
			attackCooldown = 0;
			attackState = 2;
		} else {
			pathCost += entryValue[idx];
		}

		if ((entryFlags[idx] & 0x1) == 0) {
			playBackground(4);
		}

		if ((entryFlags[idx] & 0x20) != 0) {
			comboCount++;
		} else if ((entryFlags[idx] & 0x40) != 0) {
			blockedFlag--;
		}

		// Marks the entry collected: updateSpriteSelection skips it from now on, and
		// updateSpritesOfType uses this frame as the fly-off start.
		columnHeights[idx] = frameCount;
	}

	public static final void loadUnitTables() {
		int i;
		packedSlots = new int[256];
		columnOffsets = new short[256];
		for (i = 0; i < nextOutSlot; i++) {
			columnOffsets[i] = 0;
		}

		actionKinds = animFrames[5];
		bigBitmapRows = new byte[72][4];
		frameOffsets = new byte[72][];
		bumps = new int[72];

		for (i = 0; i < 72; i++) {
			int mh = 0;
			if ((actionKinds[i] & 0x4) != 0) {
				bumps[i] = -252;
			}

			bigSprite.setGroup(i);
			bigSprite.computeBounds();
			// minX is clamped to at most 0 so the stored box always contains the sprite origin.
			if (bigSprite.minX > 0) {
				bigSprite.minX = 0;
			}

			// Bounds are narrowed to bytes, so each must lie within -128..127.
			bigBitmapRows[i] = new byte[4];
			bigBitmapRows[i][0] = (byte) bigSprite.minX;
			bigBitmapRows[i][1] = (byte) bigSprite.minY;
			bigBitmapRows[i][2] = (byte) bigSprite.maxX;
			bigBitmapRows[i][3] = (byte) bigSprite.maxY;
			// Types with flag 0x2 or 0x4 get a per-column height table as wide as the box, where
			// -1 marks a column with no surface.
			if ((actionKinds[i] & 0x6) != 0) {
				mh = bigBitmapRows[i][2] - bigBitmapRows[i][0];
				frameOffsets[i] = new byte[mh];
				int k = 0;
				byte[] pts;
				if ((pts = bigSprite.findRecord(i, 0, 4080, -1)) != null) {

					if (i == 3) {
						pts[0] -= bigSprite.minX;
						pts[2] -= bigSprite.minX;
						pts[1] -= bigSprite.minY;
						pts[3] -= bigSprite.minY;
					} else {
						// For other types, y is negated so that heights grow upward, and k tracks
						// the current height in 8.8.
						pts[1] *= -1;
						pts[3] *= -1;
						k = pts[1] << 8;
					}

					// slope of the surface line in 8.8 fixed point
					int m = (pts[3] - pts[1] << 8) / (pts[2] - pts[0]);
					// Type 3 keeps box-relative y and flips the slope sign instead.
					if (i == 3) {
						m = -m;
					}

					int t;
					for (t = pts[0]; t < mh; ++t) {
						frameOffsets[i][t] = -1;
					}

					// k steps by m per column. Endpoints (0, 4) and (16, 12) give m = (8 << 8) /
					// 16 = 128, so the height rises half a pixel per column from 4.
					for (t = pts[0]; t < pts[2]; ++t) {
						int v;
						if (t >= 0 && t < mh && t >= pts[0] && t < pts[2]
							&& (v = k >> 8) != 0) {
							frameOffsets[i][t] = (byte) v;
						}

						k += m;
					}

				}
			}
		}

		// These are set after the loop so they override the values computed for types 5 and 6.
		bumps[5] = 2142;
		bumps[6] = -2688;
	}

	// Packed slot: bits 25+ entity, bits 21-24 layer, bits 0-20 x position
	public static final void decodeUnit(int idx) {
		// currentEntity can reach 127 here but must index the 72-entry unit tables.
		int d;
		currentEntity = (byte) (((d = packedSlots[idx]) >>> 25) & 0xFF);
		facing = (byte) ((d & 0x1E00000) >>> 21);
		mapOriginY = d & 0x1FFFFF;
		collisionMode = actionKinds[currentEntity];
	}

	public static final boolean isVehicleType(int dkey) {
		return (dkey >= 4 && dkey <= 6 || dkey == 26);
	}

	// Gives consecutive adjoining vehicle pieces the layer of the first piece
	public static final void resolveOverlaps() {
		int n;
		int i;
		boolean[] done = new boolean[nextOutSlot];

		for (i = 0; i < nextOutSlot; i++) {
			done[i] = false;
		}

		for (i = 0; i < nextOutSlot; i++) {
			decodeUnit(i);
			if (done[i] || !isVehicleType(currentEntity)) {
				continue;
			}

			done[i] = true;
			// Saved here because decodeUnit(j) below overwrites facing.
			byte tmp = facing;
			n = bigBitmapRows[currentEntity][2] - bigBitmapRows[currentEntity][0];
			n += mapOriginY;
			for (int j = 0; j < nextOutSlot; ++j) {
				decodeUnit(j);
				// A piece joins the chain only if it is an unprocessed vehicle starting exactly
				// where the chain ends. The scan runs forward once, so a chain is followed fully
				// only when its pieces are in x order.
				if (!(done[j] || !isVehicleType(currentEntity) || mapOriginY != n)) {
					done[j] = true;
					// Clears bits 21-24 before writing the first piece's layer.
					packedSlots[j] &= 0xFE1FFFFF;
					packedSlots[j] |= tmp << 21;
					n += bigBitmapRows[currentEntity][2] - bigBitmapRows[currentEntity][0];
				}
			}
		}
	}

	public static final void drawObjectsInRect(int bx1, int by1, int bx2, int by2) {
		int ii = visibleObjectCount - 1;

		for (; ii >= 0; ii--) {
			int n = visibleObjects[ii];
			int t = menuData[n] & 0xFF;
			if (gameState != 6 || t != 17) {

				short ox = objectX[n];
				short oy = objectY[n];
				int ex = ox + objectSizes[n][0];
				int ey = oy + objectSizes[n][1];
				if (ox < bx2 && oy < by2 && ex >= bx1 && ey >= by1) {
					drawWrappedTile(bonusSprite, t, ox, oy, bx1, by1, bx2, by2);
					if ((gameState == 9 && menuText != null && menuText != "")
							|| gameState == 6) {
						if (t >= 24 && t <= 29) {
							drawWrappedTile(bonusSprite, t + 1, ox, oy, bx1, by1, bx2, by2);
							cachedCol = -1;
							cachedRow2 = -1;
						}
					}
				}
			}
		}

	}

	// Draws into a 140x120 wrapping buffer, splitting the tile at the wrap edges
	public static final void drawWrappedTile(SpriteBank s, int part, int lx, int ly, int bx1, int by1, int bx2, int by2) {

		// xx3 is the tile position in buffer coordinates; for example, bx1 = 150 and lx = 160 give
		// 10 + 10 = 20. Coordinates must be non-negative for % to wrap.
		int xx3 = (lx - bx1) + (bx1 % 140);
		int xx1 = bx1 % 140;
		int xx2 = bx2 % 140;
		int xxi1 = bx1 / 140;
		int xxi2 = bx2 / 140;
		int w = bx2 - bx1;

		int yy3 = (ly - by1) + (by1 % 120);
		int yy1 = by1 % 120;
		int yy2 = by2 % 120;
		int yyi1 = by1 / 120;
		int yyi2 = by2 / 120;
		int h = by2 - by1;

		s.drawAt(part, 0, xx3, yy3, xx1, yy1, w, h, false);
		// When the rect crosses a multiple of 140 (say bx1 = 130 and bx2 = 150), the part past the
		// edge is drawn again 140 to the left, clipped to xx2 = 10 columns.
		if (xxi1 != xxi2) {
			s.drawAt(part, 0, xx3 - 140, yy3, 0, yy1, xx2, h, false);
		}
		if (yyi1 != yyi2) {
			s.drawAt(part, 0, xx3, yy3 - 120, xx1, 0, w, yy2, false);
		}
		// The corner copy is needed only when both axes wrap.
		if (xxi1 != xxi2 && yyi1 != yyi2) {
			s.drawAt(part, 0, xx3 - 140, yy3 - 120, 0, 0, xx2, yy2, false);
		}
	}

	public static final void drawObjectIcons() {
		SpriteBank.graphics = graphics;
		for (int i = 0; i < visibleObjectCount; i++) {
			int n = visibleObjects[i];
			int t;
			boolean b = ((t = menuData[n] & 0xFF) == 17 && attackState == 2 &&
					attackCooldown != -1);
			if (t >= 24 && t <= 29 || b) {
				int ox = objectX[n] - (cameraX >> 8);
				int oy = objectY[n] - (cameraY >> 8);
				int t2 = t + 1;
				boolean s = false;
				if (b) {
					t2 = 30;
					ox += 11;
					oy += 8;
				}
				if (flags[2] && !b) {
					s = true;
				}

				bonusSprite.drawGroup(t2, s ? 1 : 0, ox, oy);
			}
		}

	}

	public static final void drawUnitsInRect(int bx1, int by1, int bx2, int by2) {
		// Layers 1 to 5 are drawn in order, so higher layers cover lower ones; layer 0 is never
		// drawn here.
		for (int j = 1; j < 6; j++) {
			for (int ii = 0; ii < entityCount; ii++) {

				short i;
				decodeUnit(i = elevations[ii]);
				if (facing == j) {
					int sx = mapOriginY;
					short sy = columnOffsets[i];
					int x1 = sx + bigBitmapRows[currentEntity][0];
					int y1 = sy + bigBitmapRows[currentEntity][1];
					int x2 = sx + bigBitmapRows[currentEntity][2];
					int y2 = sy + bigBitmapRows[currentEntity][3];
					if (x1 < bx2 && y1 < by2 && x2 >= bx1 && y2 >= by1) {
						drawWrappedTile(bigSprite, currentEntity, sx, sy, bx1, by1, bx2, by2);
					}
				}
			}
		}

	}

	public static final void drawUnitBars() {
		SpriteBank s1 = aircraft;
		SpriteBank s2 = iconLayer;
		byte[] iconBox = new byte[4];
		s2.computeBounds();
		iconBox[0] = (byte) s2.minX;
		iconBox[1] = (byte) s2.minY;
		iconBox[2] = (byte) s2.maxX;
		iconBox[3] = (byte) s2.maxY;
		byte[] planeBox = new byte[4];
		s1.computeBounds();
		planeBox[0] = (byte) s1.minX;
		planeBox[1] = (byte) (s1.minY + 0);
		planeBox[2] = (byte) s1.maxX;
		planeBox[3] = (byte) (s1.maxY + 0);
		int px = (playerX - cameraX) >> 8;
		int py = (playerY - cameraY) >> 8;
		int tx = (playerX - cameraX) >> 8;
		int ty = (targetY - cameraY) >> 8;
		byte l0 = slotOrder[aimAngle];
		int dx1 = cameraX >> 8;
		int dy1 = cameraY >> 8;
		// Units on layers above slotOrder[aimAngle] are redrawn clipped to the aircraft and icon
		// boxes, so they appear over both.
		for (int k = l0 + 1; k < 6; k++) {
			for (int j = 0; j < entityCount; j++) {
				short i;
				decodeUnit(i = elevations[j]);
				int fc = facing;
				if (fc == k) {
					// Units with bit 0x1 drop one layer in these modes and are skipped if that
					// puts them at or below the player's layer.
					if ((collisionMode & 1) != 0 && (fastMode
							|| displayMode == 1 || displayMode == 128)
							&& fc > 1) {
						fc--;
					}

					if (fc > l0) {
						int dx0 = mapOriginY - dx1;
						int dy0 = columnOffsets[i] - dy1;
						drawSpriteBitmap(planeBox, px, py,
								bigBitmapRows[currentEntity],
								dx0,
								dy0,
								bigSprite,
								currentEntity);
						drawSpriteBitmap(iconBox, tx, ty,
								bigBitmapRows[currentEntity],
								dx0,
								dy0,
								bigSprite,
								currentEntity);
					}
				}
			}
		}

	}

	public static final void updateSpritesOfType(int t1) {
		int hk = (cameraX >> 8);
		int hh = hk + 128;
		int sj = (cameraY >> 8);
		int sh = sj + 104;
		visibleSpriteCount = 0;
		// This is true on three frames out of four, which makes the move text blink.
		boolean t = (int) frameCounter % 4 != 0;
		for (int i = 0; i < entryCount; i++) {
			short ek = entryIds[i];
			short el = entryDeltaY[i];
			byte et = entryLayer[i];
			int jk = 0;
			if ((0x8 & entryFlags[i]) != 0) {
				jk = 1;
			}
			if (actionTable[et] == t1 && (0x4 & entryFlags[i]) == 0) {
				if (columnHeights[i] != -1) {
					int k;
					// k is fly-off progress in 1/256 steps over 127 frames; after 50 frames k =
					// 12800 / 127 = 100. At 127 frames it reaches 256, and flag 0x4 then hides the
					// entry for good.
					if ((k = (((frameCount - columnHeights[i]) << 8) / 127)) > 255) {
						entryFlags[i] |= 0x4;
					} else {
						// The entry flies from its stored screen position to pixel (123, 12),
						// since 31488 = 123 << 8 and 3072 = 12 << 8.
						int nx = lerp((spriteScreenX[i] & 0xFF) << 8,
							31488,
							k);
						int ny = lerp((spriteScreenY[i] & 0xFF) << 8,
							3072,
							k);
						if ((0x1 & entryFlags[i]) == 0) {
							hudLayer.drawFrame(jk, 0, nx >> 8, ny
								>> 8, true);
						}
					}
				} else {
					if (ek >= hk && ek < hh
						&& el >= sj && el < sh) {
						int hl = ek - hk;
						int js = el - sj;
						if ((0x1 & entryFlags[i]) == 0) {
							hudLayer.drawGroup(jk, 0, hl,
									(int) (js + frameCounter % 2));
						}
						// hl is 0..127 and js is 0..103 here, so both fit a byte that is read back
						// with & 0xFF as the fly-off start.
						spriteScreenX[i] = (byte) hl;
						spriteScreenY[i] = (byte) js;
						if ((0x8 & entryFlags[i]) != 0
							&& (0x1 & entryFlags[i]) == 0) {
							String s = getUnitMoveText(i);
							GameCanvas.textMode = 0;
							int tl = hl - (drawText(0, 0, s, true,
									false,
									false) + 8 + 2)
									+ GameCanvas.screenWidth / 2;
							int js2 = js + GameCanvas.hudY - 8;
							if (t) {
								drawText(tl, js2, s, false, true,
										false);
							}
						}
					}
				}
			}

			// The entry is kept for assignSpriteTargets while its target x lies inside the view or
			// up to 48 pixels left of it.
			if (entryTarget[i] != -1 && entryTarget[i] + 48 >= hk
					&& entryTarget[i] < hh) {
				visibleSprites[visibleSpriteCount++] = (short) i;
			}
		}

	}

	public static final void assignSpriteTargets() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < visibleSpriteCount; j++) {
				short n1 = visibleSprites[j];
				byte t;
				if ((t = entryLayer[n1]) == i) {
					// -1 means the y has not been computed yet; once computed, it is stored and
					// reused.
					if (entryCursor[n1] == -1) {
						int aimLayer = aimAngle;
						if (aimLayer == 5) {
							aimLayer = 8;
						}
						int ko = computeHeight(
								entryTarget[n1] << 8, aimLayer);
						// A failed height lookup ends the whole pass, so later layers are left
						// undrawn this frame.
						if (ko == -1) {
							return;
						}
						if (readBits(3) == 4) {
							return;
						}
						entryCursor[n1] = (short) (ko >> 8);
						if (aimLayer != actionTable[t]) {
							int k1 = -1;
							for (int i1 = 0; i1 < 6; i1++) {
								if (actionTable[i1] == aimLayer) {
									k1 = i1;
									break;
								}
							}
							// If no layer maps to aimLayer, k1 stays -1 and frame 9 is chosen.
							spriteFrames[n1] = (k1 < t) ? (byte) 9
									: (byte) 6;
						} else {
							spriteFrames[n1] = 3;
						}
						spriteFrames[n1] += entryKind[n1];
					}
					int l = entryTarget[n1] - (cameraX >> 8);
					int l1 = entryCursor[n1]
							- (cameraY >> 8);
					if (flags[2]) {
						hudLayer.drawGroup(spriteFrames[n1], 0, l, l1);
					}
				}
			}
		}
	}

	public static final void updateCameraView() {
		int bx1 = (cameraX >> 8);
		int by1 = (cameraY >> 8);
		int bx2 = bx1 + 140;
		int by2 = by1 + 120;
		// The visible lists are rebuilt only when the camera's pixel x changes; a change in y
		// alone keeps the old lists.
		if (cursorX != bx1) {
			int ii;
			// Scrolling right can resume at the first slot visible last time, since earlier slots
			// lie further left. Scrolling left restarts at 0.
			if (bx1 > cursorX && cachedRow != -1) {
				ii = cachedRow;
			} else {
				ii = 0;
				cachedRow = -1;
			}
			entityCount = 0;
			int js = -1;
			for (; ii < nextOutSlot; ii++) {
				decodeUnit(ii);
				int sh = bigBitmapRows[currentEntity][2]
						- bigBitmapRows[currentEntity][0];
				// A unit counts as visible while its width reaches past bx1. For example, a
				// 20-wide unit at x 95 still shows when bx1 is 110.
				if (mapOriginY >= bx1 - sh
						&& mapOriginY < bx2) {
					elevations[entityCount++] = (short) ii;
					if (js == -1) {
						js = ii;
					}
				} else if (mapOriginY > bx2) {
					break;
				}
			}
			if (js != -1) {
				cachedRow = js;
			}
			int ij;
			if (bx1 > cursorX && cachedCol2 != -1) {
				ij = cachedCol2;
			} else {
				ij = 0;
				cachedCol2 = -1;
			}
			visibleObjectCount = 0;
			int first = -1;
			for (; ij < objectCount; ij++) {
				short i2 = objectX[ij];
				if (rectOverlaps(i2, objectY[ij],
						objectSizes[ij][0], objectSizes[ij][1], bx1,
						by1, bx2, by2)) {
					visibleObjects[visibleObjectCount++] = (short) ij;
					if (first == -1) {
						first = ij;
					}
				} else if (i2 > bx2) {
					break;
				}
			}
			if (first != -1) {
				cachedCol2 = first;
			}
			cursorX = bx1;
			return;
		}
	}

	public static final void drawSpriteBitmap(byte[] i,
			int j, int k, byte[] l, int i1, int j1, SpriteBank s,
			int k1) {
		// Sprite k1 is drawn only inside box i placed at (j, k), and only when that box overlaps
		// box l at (i1, j1). hudY shifts both positions equally.
		if (boxesOverlap(i, j, k, l, i1, j1)) {
			int k2 = j + i[0];
			int l2 = k + i[1];
			int i3 = i[2] - i[0];
			int j3 = i[3] - i[1];
			int aD1 = hudY;
			s.drawAt(k1, 0, i1, j1 + aD1,
				k2, l2 + aD1, i3, j3, true);
		}
	}

	private static final void loadGraphicsData() {
		int pos = 0;
		frameLengths = new byte[79];
		gridHeights = new byte[79];
		gridPixels = new byte[79][];
		gridMasks = new byte[79][];
		blockWidths = new byte[85];
		blockHeights = new byte[85];
		blockPixels = new byte[85][];
		blockMasks = new byte[85][];

		for (int i = 0; i < frameLengths.length; i++) {
			frameLengths[i] = resourceData[pos++];
			gridHeights[i] = resourceData[pos++];

			// Width and height are signed bytes and must stay at most 127. Each frame is stored as
			// width, height, width*height pixels, then a mask of the same size.
			int size = frameLengths[i] * gridHeights[i];
			gridPixels[i] = new byte[size];
			System.arraycopy(resourceData, pos, gridPixels[i], 0, size);
			pos += size;

			gridMasks[i] = new byte[size];
			System.arraycopy(resourceData, pos, gridMasks[i], 0, size);
			pos += size;
		}

		for (int i = 0; i < blockWidths.length; i++) {
			blockWidths[i] = resourceData[pos++];
			blockHeights[i] = resourceData[pos++];

			int size = blockWidths[i] * blockHeights[i];
			blockPixels[i] = new byte[size];
			System.arraycopy(resourceData, pos, blockPixels[i], 0, size);
			pos += size;

			// 2 bits per pixel
			int maskSize = 1 + ((size - 1) >> 2);
			blockMasks[i] = new byte[maskSize];
			System.arraycopy(resourceData, pos, blockMasks[i], 0, maskSize);
			pos += maskSize;
		}

		byte[] masks = new byte[18];
		System.arraycopy(resourceData, 14445, masks, 0, 18);

		int maskPos = 0;
		bitTable = new byte[9][4];
		for (int i = 0; i < bitTable.length; i++) {
			for (int j = 3; j >= 0; j--) {
				bitTable[i][j] = -1;
			}

			// Each mask is a big-endian 16-bit 4x4 grid, where bit 0 is row 3, column 3 and bit 15
			// is row 0, column 0. Rows run from 3 down to 0, so each column ends up holding its
			// smallest row with a set bit, or -1 if it has none. Only 16 bits are tested, so sign
			// extension from the short shift never reaches a tested bit.
			short mask = (short) (((masks[maskPos++] & 0xFF) << 8) | (masks[maskPos++] & 0xFF));
			for (int row = 3; row >= 0; row--) {
				for (int col = 3; col >= 0; col--) {
					if ((mask & 1) != 0) {
						bitTable[i][col] = (byte) row;
					}
					mask >>>= 1;
				}
			}
		}

		offsetTable = new short[468];
		int pos0 = 13509;
		for (int i = 0; i < offsetTable.length; i++) {
			// These are little-endian unsigned 16-bit values, so anything above 32767 reads back
			// negative in the short. The 468 entries take 936 bytes and end at 14445, where the
			// mask bytes begin.
			offsetTable[i] = (short) ((resourceData[pos0++] & 0xFF) | ((resourceData[pos0++] & 0xFF) << 8));
		}
	}
}
