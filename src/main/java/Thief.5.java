import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
	static Random random = new Random();
	static ThiefMIDlet midlet;
	static int[] cameraState = new int[29];// Camera and physics state
	static boolean paused;
	static boolean hintShown;
	static boolean downHeld;
	static boolean downHeld2;
	static boolean dirty;
	static boolean actionHeld;
	static boolean dirty2;
	static boolean jumpHeld;
	static boolean fadeActive;
	static boolean altHeld;
	static boolean cancelHeld;
	static MenuItem activeMessage;// Currently Active Message
	static MenuItem[] title2;
	static short[] screenPixels = new short[44 * 44];
	static Image[][] images2;
	static byte[][] layerHeaders;
	static int[] counters;
	static byte[][] spriteData;
	static int[] inventory;
	static byte proteinState;
	static byte[][] frames2;
	static byte[][] frameSets;
	static byte[][] animSets;
	static byte[] hitSize = { 30, 4 };
	static byte[][] stageTablesD;
	static byte[] guardSize = { 26, 14 };
	static byte[] dirSteps = { 18, 14, 19, 12, 21, 8, 21, 0, 21, 0, 21, 0, 21,
			0, 21, 0 };
	static byte[] jumpSteps = { 14, 12, 14, 22, 14, 22 };
	static int[] tileFlags;
	static byte[] tileTypes;
	static int tileSize = 16;
	static byte[][][] animFrames2 = new byte[4][][];
	static byte[][] frameData2 = new byte[4][];
	static int[] flags;
	static int[] cellBounds;
	static int[] cellFlags;
	static int[] actors;
	static int[][] animFrames;
	static int[] doorData;
	static int[] armorStats;
	static int[] enemyData;
	static int[] exitData;
	static int[] activeSprite;
	static int[] colorTable = new int[12];// Projectile trail points
	static int cursor; // Upgrade menu cursor
	static byte[] itemCounts;
	static byte[] menuNext = { 2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6,
			3, 5, 1, 1, 4, 3, 2, 2, 6, 6, 3, 0 };
	static int[] stats;
	static byte[] lootValues;
	int scrollX;
	int scrollY;
	byte[] cellFlags2;
	static int actorCursor;
	static int pendingAction;
	static byte[] costs;
	static int cashAmount;
	static int coins;

	public void update() {
		paused |= ThiefMIDlet.keyPressed[14] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[2]];
		hintShown |= ThiefMIDlet.keyPressed[15] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[3]];
		downHeld |= ThiefMIDlet.keyPressed[12] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[0]];
		downHeld2 |= ThiefMIDlet.keyPressed[13] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[1]];
		actionHeld |= ThiefMIDlet.keyPressed[16] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[4]];
		dirty |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[5]];
		fadeActive |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[6]];
		jumpHeld |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[7]];
		cancelHeld |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[8]];
		altHeld |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[9]];
		// Diagonal keys also count as left / right
		paused |= fadeActive || cancelHeld;
		hintShown |= jumpHeld || altHeld;

		boolean nokeys = true;
		for (int c = 0; c < 19; c++) {
			if (ThiefMIDlet.keyPressed[c]) {
				nokeys = false;
			}
		}
		// No key among the first 19 slots is down, or a scripted sprite sequence is running: every
		// input flag is dropped so the player cannot act during the sequence. dirty2 records that
		// the keys were released.
		if (nokeys || activeSprite != null) {
			dirty2 = true;
			paused = false;
			hintShown = false;
			downHeld = false;
			downHeld2 = false;
			actionHeld = false;
			fadeActive = false;
			cancelHeld = false;
			jumpHeld = false;
			altHeld = false;
		}

		if ((ThiefMIDlet.progressFlags & 0x100) != 0) {
			if ((ThiefMIDlet.progressFlags & 0x80000000) != 0) {
				int tx = cameraState[9];
				int ty = cameraState[10];

				if (paused) {
					tx -= 256;
				}
				if (hintShown) {
					tx += 256;
				}
				if (downHeld) {
					ty -= 256;
				}
				if (downHeld2) {
					ty += 256;
				}

				// Clamp Center
				int fh = (cameraState[12] << 8) - 33024 / tileSize;
				if (ty > fh) {
					ty = fh;
				}
				if (ty < 0) {
					ty = 0;
				}
				// Same clamp horizontally: 45312 / 16 = 2832, about eleven tiles plus 16 units
				// short of the map's right edge.
				fh = (cameraState[11] << 8) - 45312 / tileSize;
				if (tx > fh) {
					tx = fh;
				}
				if (tx < 0) {
					tx = 0;
				}

				// Each frame the camera moves halfway to the target, e.g. 0 towards 512 goes 256,
				// 384, 448, which gives the free-look pan its ease-in.
				cameraState[9] = (cameraState[9] + tx) >> 1;
				cameraState[10] = (cameraState[10] + ty) >> 1;
				downHeld2 = false;
				downHeld = false;
				hintShown = false;
				paused = false;
			}

			// Key 18 toggles free-look mode through the top bit of progressFlags. The key is
			// cleared so holding it does not toggle again on the next frame.
			if (ThiefMIDlet.keyPressed[18]) {
				ThiefMIDlet.progressFlags ^= 0x80000000;
				ThiefMIDlet.keyPressed[18] = false;
			}
		}
		if ((ThiefMIDlet.progressFlags & 0x20) != 0 && ThiefMIDlet.keyPressed[10]) {
			midlet.consumeKeys();
			actorCursor += 18;
			// -10000 is used throughout as a "camera must resnap" marker; updateCamera sees it and
			// jumps rather than easing.
			cameraState[9] = -10000;
			if (actorCursor >= actors.length) {
				actorCursor = 0;
			}
		}
		if (activeMessage != null) {
			activeMessage.ticks++;
			// Progress runs 0..256 over the message's lifetime. For example, length 9 and speed 64
			// give a divisor of (10*64)>>6 = 10, so progress reaches 256 at tick 10. A divisor of
			// 0 throws ArithmeticException.
			activeMessage.progress = (activeMessage.ticks << 8) / ((activeMessage.length() + 1) * activeMessage.speed >> 6);
			if (activeMessage.progress >= 256
					|| (ThiefMIDlet.keyPressed[16] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[4]]) && activeMessage.ticks > 5) {
				actionHeld = false;
				activeMessage = null;
				resetState2();
			}
			// Mode 3 messages freeze the rest of the game update until they finish.
			if (activeMessage != null && activeMessage.mode == 3) {
				return;
			}
		}
		// Bit 0x8000000 of actors[0] marks the death sequence. It runs for 30 frames, then either
		// ends the game or respawns at the current exit.
		if ((actors[0] & 0x8000000) != 0) {
			flags[0] &= ~0x20;
			smoothValue(0);
			if (++actors[8] == 30) {
				actors[0] &= 0xf7ffffff;
				stats[4]++;
				// Bits 4..7 of actors[15] hold remaining lives. Zero or less goes to screen 36
				// instead of respawning.
				if (((actors[15] & 0xf0) >> 4) <= 0) {
					flags[0] |= 0x40;
					midlet.setScreen(36);
				} else {
					activeMessage = null;
					activeSprite = null;
					// exitData holds 5 ints per exit: x, y, animation state and frame follow the
					// first slot.
					int roar = (flags[10] & 0xff) * 5;
					actors[1] = exitData[roar + 1];
					actors[2] = exitData[roar + 2];
					cameraState[9] = -10000;
					updateCamera();
					// Shift binds looser than addition: (128 + 96) << 7 = 28672, and 28672 / 16 =
					// 1792, so the camera top sits seven tiles above the player. The x offset
					// below, 22528 / 16 = 1408, is 5.5 tiles.
					cameraState[10] = actors[2] - (128 + tileSize * 6 << 7) / tileSize;
					cameraState[9] = actors[1] - 22528 / tileSize;
					actors[4] = exitData[roar + 3];
					actors[5] = exitData[roar + 4];
					actors[0] |= 0x400;
					actors[0] &= ~8;
					// The low nibble of each tileFlags entry is the player-occupancy/facing mark
					// set further down. It is wiped so no stale mark survives the teleport.
					for (int c = 0; c < tileFlags.length; c++) {
						tileFlags[c] &= ~0xf;
					}
					// Actor records are 18 ints. The walk runs from the last record down to index
					// 18 and never touches record 0, which is the player.
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						if ((actors[scanID + 0] & 0x40) == 0
								&& (actors[scanID + 0] & 0x100) != 0) {
							if ((flags[0] & 0x200) == 0) {
								actors[scanID + 0] &= ~0x100;
							}
							actors[scanID + 7] = 5;
							actors[scanID + 16] = -1;
							actors[scanID + 17] = 1;
							actors[scanID + 8] = 0;
							if (actors[scanID + 3] == 1) {
								actors[scanID + 0] &= ~0x2000;
							}
						}
					}
				}
			}
			return;
		}
		// A non-zero flags[11] means a menu/overlay state owns the input this frame. Gameplay
		// below is skipped entirely, since every case ends in the return.
		if (flags[11] != 0) {
			switch (flags[11]) {
			case 1:
				if ((flags[0] & 1) != 0) {
					// Mark the cells as explored
					for (int c = 0; c < cellFlags2.length >> 1; c++) {
						cellFlags2[c] |= 0x80;
					}
					flags[0] &= ~1;
				}
				if (paused) {
					scrollX--;
				}
				if (hintShown) {
					scrollX++;
				}
				if (downHeld) {
					scrollY--;
				}
				if (downHeld2) {
					scrollY++;
				}
				clampScroll();
				if (actionHeld) {
					toggleView();
				}
				break;
			case 2:
				if (actionHeld) {
					resetState2();
					flags[11] = 0;
				}
				break;
			case 3:
				if (actionHeld) {
					midlet.playTrack(9);
					resetState2();
					flags[11] = 0;
				}
				break;
			case 4:// Prices Menu
				actorCursor = 0;
				if (actionHeld) {
					midlet.playTrack(9);
					resetState2();
					flags[11] = 5;
					buildInfoMenu();
				}
				break;
			case 5:
				if (actionHeld) {
					midlet.playTrack(9);
					if ((flags[0] & 0x100) != 0) {
						initMenu(true);
					} else {
						midlet.setScreen(16);
					}
					resetState2();
				}
				break;
			case 6:// Menu Cash Withdrawl
				// The first frame of this state builds the withdrawal text and credits the coins,
				// then returns. screens[5] being non-null prevents crediting twice.
				if (ThiefMIDlet.screens[5] == null && activeMessage == null) {
					coins += cashAmount;
					ThiefMIDlet.screens[5] = new MenuItem(midlet);
					if (cashAmount == 0) {
						ThiefMIDlet.screens[5].setup(135, 1, 15, 144);
					} else {
						ThiefMIDlet.screens[5].setup(ThiefMIDlet.replaceAll(midlet.readString(136), "%N",
								cashAmount + ""), 1, 15, 144);
					}
					cashAmount = 0;
					return;
				}
				if (actionHeld && activeMessage == null) {
					ThiefMIDlet.screens[5] = null;
					flags[11] = 7;
					resetState2();
				}
				updateAnimation();
				break;
			case 7:// Upgrades Menu
				if (actionHeld && activeMessage == null) {
					// itemCounts holds a pair per menu cell: stock at even indices, price at odd.
					// A stock of -1 marks the exit cell and 0 means sold out.
					byte price = itemCounts[(cursor << 1) + 1];
					byte i = itemCounts[cursor << 1];
					if (i == -1) {
						resetState2();
						midlet.setScreen(16);
					} else if (i == 0) {
						activeMessage = createMenuItem(137, null, 1, 2, 144);
					} else if (coins < price) {
						activeMessage = createMenuItem(138, null, 1, 2, 144);
					} else {
						midlet.playTrack(9);
						itemCounts[cursor << 1] -= 1;
						coins -= price;
						// costs is offset by one from the menu cursor, so cell 0 buys into
						// costs[1].
						costs[cursor + 1] += 1;
						updateMenuLabels();
						showMessage(0 | cursor + 1);
					}
					resetState2();
				}
				updateAnimation();
				if (paused || hintShown | downHeld | downHeld2) {
					midlet.playTrack(8);
					if (paused) {
						// menuNext is a 4-entry row per cursor cell: left, right, up, down target.
						// The cells number 0..6, so the table has 28 entries.
						cursor = menuNext[(cursor << 2) + 0];
					} else if (hintShown) {
						cursor = menuNext[(cursor << 2) + 1];
					} else if (downHeld) {
						cursor = menuNext[(cursor << 2) + 2];
					} else if (downHeld2) {
						cursor = menuNext[(cursor << 2) + 3];
					}
					// Keys are consumed after a move so one press moves the cursor one cell.
					midlet.consumeKeys();
					updateMenuLabels();
				}
				break;
			case 8:
				if (actionHeld) {
					midlet.playTrack(9);
					resetState2();
					flags[11] = 3;
					buildItemMenu(flags[5]);
				}
				break;
			default:
				break;
			}
			if (ThiefMIDlet.screens[0] != null) {
				if (downHeld2) {
					ThiefMIDlet.scrollPos += 12;
				}
				if (downHeld) {
					ThiefMIDlet.scrollPos -= 12;
				}
			}
			return;
		}
		if (ThiefMIDlet.keyPressed[11]) {
			activeSprite = null;
			activeMessage = null;
			midlet.showPauseMenu();
			return;
		}
		if ((ThiefMIDlet.progressFlags & 0x80) != 0 && ThiefMIDlet.keyPressed[17]) {
			flags[0] |= 2;
		}
		stats[0]++;
		updateSprites();

		boolean ret = false;

		// lastFrame is the final frame index of the player's current animation. Several states
		// below compare actors[5] to it to detect "animation finished".
		int lastFrame = frameCount(animFrames2[actors[3]], actors[4]);
		if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
			actors[0] |= 2;
		} else {
			actors[0] &= ~2;
		}
		// State 9 is the death animation. It advances every second tick, and when it reaches its
		// last frame the 30-frame death countdown above starts.
		if ((actors[4] & 0xff) == 9 && (flags[0] & 0x80) == 0) {
			if ((actors[0] & 0x8000000) == 0) {
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				if (actors[5] == lastFrame) {
					actors[0] |= 0x8000000;
					flags[0] |= 0x20;
					actors[8] = 0;
				}
			}
			ret = true;
		}
		int arrayPos2 = (actors[1] >> 8) + cameraState[11] * (actors[2] >> 8);// Player Tile Array Pos
		// Bit 8 of actors[4] is facing. (>>7 & 2) yields 0 or 2, so this gives 1 for right and -1
		// for left.
		int aimDirection3 = 1 - (actors[4] >> 7 & 2);// 1 = Right, -1 = Left
		int arrayPos3 = arrayPos2 + cameraState[11];
		int tileType;
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			tileType = tileTypes[arrayPos3] & 0xff;
		} else {
			tileType = 0;
		}
		boolean grabLedge = false;
		boolean savedRet = false;
		// flags[0] bit 0x80 switches to the alternate movement set. It has its own animation state
		// table, and its ret is kept in savedRet and restored after the shared ladder checks.
		if ((flags[0] & 0x80) != 0) {
			actors[0] &= ~8;
			cameraState[8] = 0;
			switch (actors[4] & 0xff) {
			case 0:
			case 6:
			case 7:
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				}
				break;
			case 1:
				cameraState[8] = 1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if (dirty2 && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 2:
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if ((actors[0] & 0x20000000) != 0 && (actors[5] & 0xf) == 2) {
					// Positions are 8.8 fixed point: the low byte is the offset inside a tile,
					// where 256 is one tile and 128 is its centre.
					actors[1] = (actors[1] & 0xffffff00) + 128;
					actors[0] &= 0xdfffffff;
				}
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[4] ^= 0x100;
					actors[5] = 0;
					aimDirection3 = 1 - (actors[4] >> 7 & 2);
				}
				ret = true;
				break;
			case 3:
				cameraState[8] = 3;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				break;
			case 4:
			case 5:
				cameraState[8] = 1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				break;
			case 10:
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				cameraState[8] = 2;
				// && binds before ||: tile 0 below always triggers the drop, otherwise only a
				// pending ledge flag with no wall (type 15) below does.
				if ((actors[0] & 0x40000000) != 0 && tileType != 15 || tileType == 0) {
					if ((actors[5] & 0xf) == 5) {
						actors[0] &= 0xbfffffff;
						actors[5] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						// Snaps to the far edge of the tile (240 of 256) on the side being left,
						// then starts the fall using the first jumpSteps pair.
						actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 < 0 ? 240 : 0);
						actors[2] = (actors[2] & 0xffffff00) + 240;
						cameraState[0] = aimDirection3 * jumpSteps[0];
						cameraState[1] = jumpSteps[1];
					}
				} else {
					if (actors[5] == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0;
						if ((actors[0] & 0x20000000) != 0) {
							actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 > 0 ? 128 : -128);
							actors[0] &= 0xdfffffff;
						}
					}
					if ((actors[5] & 0xf) > 5) {
						cameraState[8] = -1;
					}
				}
				ret = true;
				break;
			case 11:
				cameraState[8] = 4;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					if ((actors[0] & 0x40000000) != 0 && tileType != 15 || tileType == 0) {
						actors[0] &= 0xdfffffff;
						actors[0] &= 0xbfffffff;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 < 0 ? 240 : 0);
						actors[2] = (actors[2] & 0xffffff00) + 240;
						cameraState[0] = aimDirection3 * jumpSteps[0];
						cameraState[1] = jumpSteps[1];
					} else {
						cameraState[8] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 3;
					}
				}
				ret = true;
				break;
			case 12:
				cameraState[8] = -1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
				}
				ret = true;
				break;
			case 13:
				cameraState[8] = 2;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
				}
				ret = true;
				break;
			case 14:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
					// jumpSteps and dirSteps hold (x, y) step pairs indexed by the frame's low
					// nibble. For example, frame 1 reads jumpSteps[2], jumpSteps[3].
					cameraState[0] = aimDirection3 * jumpSteps[(actors[5] & 0xf) << 1];
					cameraState[1] = jumpSteps[((actors[5] & 0xf) << 1) + 1];
				} else {
					actors[5] = 0;
					actors[4] = (actors[4] & 0xffffff00) | 0xf;
					cameraState[0] = aimDirection3 * dirSteps[0];
					cameraState[1] = dirSteps[1];
				}
				ret = true;
				break;
			case 15:
				cameraState[8] = 1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				cameraState[0] = aimDirection3 * dirSteps[(actors[5] & 0xf) << 1];
				cameraState[1] = dirSteps[((actors[5] & 0xf) << 1) + 1];
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 > 0 ? 384 : -128);
					cameraState[8] = -1;
					cameraState[0] = cameraState[1] = 0;
				}
				ret = true;
				break;
			default:
				break;
			}
			// Precalculated right / left move amount
			int toMove = 128 * (cameraState[8] + 1) / 4 * (1 - (((actors[4] & 0x100) >> 8 & 1) << 1));
			switch (actors[4] & 0xff) {
			case 1:
			case 3:
			case 10:
			case 11:
			case 12:
			case 13:
				// A wall (type 15) directly in front cancels the move and returns to state 0.
				if (tileTypes[arrayPos2 + aimDirection3] == 15) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[5] = 0;
					ret = true;
					break;
				}
				actors[1] += toMove;
				break;
			case 4:
				actors[1] += toMove;
				actors[2] -= 64;
				break;
			case 5:
				actors[1] += toMove;
				actors[2] += 64;
				break;
			default:
				break;
			}
			cameraState[8] = 0;
			// Probes half a tile ahead: aimDirection*16 << 3 is ±128.
			int aheadTile = (actors[1] + (aimDirection3 * 16 << 3) >> 8) + cameraState[11] * (actors[2] >> 8);
			// Foot probe reach: 15*3 << 4 = 720 when in state 3, otherwise 15*2 << 4 = 480, about
			// 2.8 or 1.9 tiles, one row down.
			int footTile = (actors[1] + (aimDirection3 * 15 * ((actors[4] & 0xff) == 3 ? 3 : 2) << 4) >> 8)
					+ cameraState[11] * ((actors[2] >> 8) + 1);
			if ((actors[4] & 0xff) == 3 || (actors[4] & 0xff) == 0 || (actors[4] & 0xff) == 1) {
				actors[0] &= 0xdfffffff;
				if (tileTypes[footTile] == 15 || tileTypes[footTile + aimDirection3] == 15) {
					grabLedge = true;
				}
			}
			if (grabLedge && actionHeld) {
				if (tileTypes[footTile] == 15) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 3 ? 11 : 10);
					actors[5] = 0;
				} else if (tileTypes[footTile + aimDirection3] == 15) {
					actors[0] |= 0x40000000;
					actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 > 0 ? 256 : 0);
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 3 ? 11 : 10);
					actors[5] = 0;
				}
				// stats[1] is capped at flags[12]. The same value later scales the end-of-level
				// percentage.
				if ((actors[4] & 0xff) == 11 && tileTypes[aheadTile] == 48 && ++stats[1] > flags[12]) {
					stats[1] = flags[12];
				}
				ret = true;
			}
			if (ret == false && tileTypes[aheadTile] == 49 && (actors[4] & 0xff) == 3) {
				stats[2]++;
				actors[4] = (actors[4] & 0xffffff00) | 0xd;
				actors[5] = 0;
				ret = true;
			}
			if (tileTypes[aheadTile] == 48) {
				if ((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 3) {
					actors[4] = (actors[4] & 0xffffff00) | 0xc;
					actors[5] = 0;
					ret = true;
					// Shift binds looser than addition: facing right places at 16*8 + 16 = 144 in
					// the tile, facing left at 32.
					actors[1] = (actors[1] & 0xffffff00) + (aimDirection3 > 0 ? (tileSize << 3) + tileSize : tileSize << 1);
				}
				if (aimDirection3 > 0) {
					if (hintShown) {
						hintShown = false;
					} else if (paused) {
						actors[0] |= 0x20000000;
					}
				}
				if (aimDirection3 < 0) {
					if (paused) {
						paused = false;
					} else if (hintShown) {
						actors[0] |= 0x20000000;
					}
				}
			}
			// savedRet holds this branch's result. ret is zeroed so the ladder checks below may
			// run, and it is restored afterwards.
			savedRet = ret;
			ret = false;
		} else {
			switch (actors[4] & 0xff) {
			case 0:
			case 6:
			case 7:
			case 10:
			case 23:
			case 32:
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				}
				break;
			case 1:
				cameraState[8] = 1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				actors[0] &= ~0x406;
				if (dirty2 && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 2:
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[4] ^= 0x100;
					actors[5] = 0;
				}
				ret = true;
				break;
			case 3:
				cameraState[8] = 3;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				break;
			case 4:
			case 5:
				cameraState[8] = 1;
				actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
				break;
			case 8:
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
				}
				ret = true;
				break;
			case 11:
				cameraState[8] = 1;
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				if (dirty2 && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 12:// Knife
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0xa;
					break;
				}
				ret = true;
				// The hit test runs once, on the frame before the last, so one knife swing damages
				// at most once per target.
				if ((actors[5] & 0xf) == (lastFrame & 0xf) - 1) {
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						if (actors[2] >> 8 == actors[scanID + 2] >> 8 && (actors[scanID + 3] & 3) != 0
								&& (actors[scanID + 0] & 0x8000) != 0) {
							midlet.playTrack(1);
							// A negative actors[8] is a hit cooldown. It counts back to 0 at the
							// end of update, and the collision test needs actors[8] >= 0.
							actors[8] = -(2 + randomInt(4));
							if (moveObject(scanID, (ThiefMIDlet.progressFlags & 1) != 0 ? 0 : 2)) {
								stats[6]++;
								stats[11]++;
								if (actors[scanID + 3] == 2) {
									stats[12]++;
								}
							}
						}
					}
				}
				break;
			case 13:
				if ((actors[0] & 0x80400) != 0) {
					if (actors[5] != lastFrame) {
						actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
						if (actors[5] == lastFrame) {
							actors[0] &= ~0x400;
						}
						ret = true;
						break;
					}
					if ((actors[0] & 0x80000) != 0) {
						actors[0] &= ~0x80400;
						actors[0] |= 4;
					}
					break;
				}
				if ((actors[0] & 4) != 0) {
					if (actors[5] != 0) {
						actors[5] = stepFrameBack(animFrames2[actors[3]], actors[4], actors[5]);
						if (actors[5] == 0) {
							if ((actors[0] & 0x80) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x12;
							} else if ((actors[0] & 0x100) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x13;
								actors[5] = 0;
								cameraState[14] = actors[1] + 192;
								cameraState[15] = actors[2] - 352;
							} else if ((actors[0] & 0x200) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x13;
								actors[5] = 0;
								cameraState[14] = actors[1] + 192;
								cameraState[15] = actors[2] - 352;
							} else if ((actors[0] & 0x100000) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x1b;
							} else {
								actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
							}
							// Clears all the pending-action bits of the roll/leap state at once,
							// once the backward animation reaches frame 0.
							actors[0] &= ~0x807d6;
						}
					}
					ret = true;
					break;
				}
				if ((actors[0] & 0x10) != 0) {
					if ((actors[5] & 0xf) < 1) {
						actors[5] = stepFrame(animFrames2[actors[3]], actors[4], actors[5]);
					} else {
						actors[0] &= ~0x10;
						actors[0] |= 0x20;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						actors[5] = 0;
					}
					ret = true;
				}
				break;
			case 14:
				if ((actors[0] & 0x20) != 0) {
					if (actors[5] != lastFrame) {
						actors[5] = stepFrame(frameSets, actors[4], actors[5]);
						ret = true;
						break;
					}
					actors[4] = (actors[4] & 0xffffff00) | 0xf;
					actors[5] = 0;
					actors[0] |= 0x20;
					break;
				}
				if ((actors[0] & 0x40) != 0) {
					if (actors[5] == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0xd;
						actors[0] |= 4;
						// Restarts state 13 at frame 17 with reverse stepping (bit 4), playing the
						// roll back to frame 0.
						actors[5] = 17;
						cameraState[13] = -1;
					} else {
						actors[5] = stepFrameBack(frameSets, actors[4], actors[5]);
					}
					ret = true;
				}
				break;
			case 15:
			case 16:
			case 17:
				if ((actors[0] & 0x1000) != 0 && actors[5] != lastFrame) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
					ret = true;
				}
				break;
			case 18:
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				ret = true;
				break;
			case 19:
			case 21:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
					if ((actors[0] & 0x4000) == 0) {
						actors[0] |= 0x4000;
					}
					ret = true;
				}
				break;
			case 20:
			case 22:
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				ret = true;
				break;
			case 24:
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0x19;
					actors[5] = 0;
				}
				break;
			case 25:
			case 28:
				if ((ThiefMIDlet.smoothTimer & 3) == 0) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				break;
			case 27:
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0x1c;
					actors[5] = 0;
					proteinState = -80;
				}
				break;
			case 29:
				if ((ThiefMIDlet.smoothTimer & 1) == 0) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				if (actors[5] == 0) {
					actors[0] |= 0x400;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					actors[0] &= ~0x100000;
					proteinState = 0;
					int ds = actors[6] & 0xff;
					if (actors[ds + 6] != -1) {
						int cr = (actors[ds + 6] & 0xff) * 4;
						doorData[cr + 1] += actors[ds + 1];
						doorData[cr + 2] += actors[ds + 2];
						doorData[cr + 0] |= 1;
						actors[ds + 6] = -1;
						recordEvent(doorData[cr + 3]);
						showMessage(doorData[cr + 3]);
						midlet.playTrack(3);
						stats[5]++;
					}
					ret = true;
				}
				break;
			case 30:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				}
				if (actors[5] == lastFrame && (actors[0] & 0x200000) == 0) {
					actors[0] |= 0x200000;
					flags[0] |= 0x4000;
					cameraState[9] = -10000;
				}
				ret = true;
				break;
			case 31:
				actors[5] = stepFrame(frameSets, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				ret = true;
				break;
			default:
				break;
			}
			// Precalculated right / left move amount
			int toMove = 128 * (cameraState[8] + 1) / ((actors[4] & 0xff) == 11 ? 10 : 4)
					* (1 - (((actors[4] & 0x100) >> 8 & 1) << 1));
			switch (actors[4] & 0xff) {
			case 1:
			case 3:
			case 11:
			case 23:
				if (tileTypes[arrayPos2 + aimDirection3] == 15) {
					// Hitting a wall while carrying a body (0x4000000) returns to the carry idle,
					// state 32, instead of state 0.
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 0x4000000) != 0 ? 32 : 0);
					actors[5] = 0;
					ret = true;
					break;
				}
				actors[1] += toMove;
				break;
			case 4:
				actors[1] += toMove;
				actors[2] -= 64;
				break;
			case 5:
				actors[1] += toMove;
				actors[2] += 64;
				break;
			default:
				break;
			}
			cameraState[8] = 0;
		}
		arrayPos2 = (actors[1] >> 8) + cameraState[11] * (actors[2] >> 8);// Player Tile Array Pos
		aimDirection3 = 1 - (actors[4] >> 7 & 2);
		arrayPos3 = arrayPos2 + cameraState[11];
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			// tileBelow and tileAbove are read and discarded. Only the four diagonal neighbours
			// below feed the ladder tests.
			int tileBelow = tileTypes[arrayPos3] & 0xff;
		}
		arrayPos3 = arrayPos2 - cameraState[11];
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			int tileAbove = tileTypes[arrayPos3] & 0xff;
		}
		arrayPos3 = arrayPos2 + aimDirection3 - cameraState[11];
		int tileAboveFront;
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			tileAboveFront = tileTypes[arrayPos3] & 0xff;
		} else {
			tileAboveFront = 0;
		}
		arrayPos3 = arrayPos2 + aimDirection3 + cameraState[11];
		int tileBelowFront;
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			tileBelowFront = tileTypes[arrayPos3] & 0xff;
		} else {
			tileBelowFront = 0;
		}
		arrayPos3 = arrayPos2 - aimDirection3 - cameraState[11];
		int tileAboveBack;
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			tileAboveBack = tileTypes[arrayPos3] & 0xff;
		} else {
			tileAboveBack = 0;
		}
		arrayPos3 = arrayPos2 - aimDirection3 + cameraState[11];
		int tileBelowBack;
		if (arrayPos3 >= 0 && arrayPos3 < tileTypes.length) {
			tileBelowBack = tileTypes[arrayPos3] & 0xff;
		} else {
			tileBelowBack = 0;
		}

		// Tile types 16..20 are ladder/rope tiles. 17/19 and 18/20 are the two end kinds used by
		// ladderLeft and ladderRight.
		boolean ladder = tileTypes[arrayPos2] == 16 || tileTypes[arrayPos2] == 18
				|| tileTypes[arrayPos2] == 17 || tileTypes[arrayPos2] == 20 || tileTypes[arrayPos2] == 19;
		boolean aboveLadder = (actors[0] & 1) != 0 && ladder
				&& (tileAboveFront == 16 || tileAboveFront == 18 || tileAboveFront == 20
						|| tileBelowBack == 16 || tileBelowBack == 17 || tileBelowBack == 19);
		boolean belowLadder = (actors[0] & 1) != 0 && ladder
				&& (tileBelowFront == 16 || tileBelowFront == 17 || tileBelowFront == 19
						|| tileAboveBack == 16 || tileAboveBack == 18 || tileAboveBack == 20);

		boolean ladderRight = tileTypes[arrayPos2] == 18 || tileTypes[arrayPos2] == 20;
		boolean ladderLeft = tileTypes[arrayPos2] == 17 || tileTypes[arrayPos2] == 19;

		// (tileSize << 3) is 128, so the stop happens from the middle of the tile down.
		if (belowLadder && (tileTypes[arrayPos2] == 17 || tileTypes[arrayPos2] == 19)
				&& actors[2] >= (actors[2] & 0xffffff00) + (tileSize << 3)) {// Stop At Top Of Ladder
			actors[5] = 0;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 3;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 1;
			}
			actors[0] &= ~1;
			ret = true;
			aboveLadder = false;
			belowLadder = false;
		}

		if (ret == false && (actors[0] & 1) == 0 && tileTypes[arrayPos2] == 20
				&& tileBelowFront == 16 && actors[1] >= (actors[1] & 0xffffff00) + 120) {// Begin riding down
			actors[0] |= 1;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 5;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 7;
			}
			actors[5] = 0;
			cameraState[5] = -1;
			// Facing right puts the player at 240 within the tile, facing left at 0, so the climb
			// starts on the rope's edge.
			actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
			actors[2] = (actors[2] & 0xffffff00) + 240;
			ret = true;
			belowLadder = true;
			// Low nibble of tileFlags: 1/2 standing facing right/left, 4 climbing down-type, 8
			// climbing up-type. It is always cleared before setting so only one mark exists.
			tileFlags[arrayPos2] &= ~0xf;
			tileFlags[arrayPos2] |= 4;
		}

		if (ret == false && (actors[0] & 1) == 0 && tileTypes[arrayPos2] == 19
				&& tileAboveFront == 16) {// Begin riding up
			actors[0] |= 1;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 4;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 6;
			}
			actors[5] = 0;
			cameraState[5] = -1;
			actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
			actors[2] = (actors[2] & 0xffffff00) + 240;
			ret = true;
			aboveLadder = true;
			tileFlags[arrayPos2] &= ~0xf;
			tileFlags[arrayPos2] |= 8;
		}

		if (ret == false && (actors[0] & 1) != 0 && (tileTypes[arrayPos2] == 18 || tileTypes[arrayPos2] == 20)
				&& ((actors[4] & 0xff) == 4 || (actors[4] & 0xff) == 6)) {// Dismount On Tile
			actors[5] = 0;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 3;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 0;
			}
			actors[0] &= ~1;
			ret = true;
			aboveLadder = false;
			belowLadder = false;
			actors[1] = (actors[1] & 0xffffff00) + 120;
			actors[2] = (actors[2] & 0xffffff00) + 240;
		}

		// The neighbour index uses the facing direction recomputed inline. No bounds check is
		// done, so arrayPos2 must leave a row either side inside tileTypes.
		boolean ladderTransitionLeft = tileTypes[arrayPos2] == 17 && (actors[4] & 0xff) != 4 && (actors[0] & 1) == 0
				&& tileTypes[arrayPos2 + (1 - (actors[4] >> 7 & 2)) - cameraState[11]] == 16;// Climb Up Left
		boolean ladderTransitionRight = tileTypes[arrayPos2] == 18 && (actors[4] & 0xff) != 5 && (actors[0] & 1) == 0
				&& tileTypes[arrayPos2 + (1 - (actors[4] >> 7 & 2)) + cameraState[11]] == 16;// Climb Up Right
		if ((flags[0] & 0x80) != 0) {
			if ((actors[4] & 0xff) == 0) {
				if (aboveLadder) {
					actors[4] = (actors[4] & 0xffffff00) | 6;
					actors[5] = 0;
				} else if (belowLadder) {
					actors[4] = (actors[4] & 0xffffff00) | 7;
					actors[5] = 0;
				}
			}
			ret = savedRet;
		} else if ((actors[4] & 0xff) == 0) {
			if (aboveLadder) {
				actors[4] = (actors[4] & 0xffffff00) | 6;
				actors[5] = 0;
			} else if (belowLadder) {
				actors[4] = (actors[4] & 0xffffff00) | 7;
				actors[5] = 0;
			}
		}

		if ((actors[0] & 1) == 0) {// If Not In Ladder Cell
			tileFlags[arrayPos2] &= ~0xf;
			if ((actors[4] & 0x100) == 0x100) {
				tileFlags[arrayPos2] |= 2;
			} else {
				tileFlags[arrayPos2] |= 1;
			}
		} else {
			tileFlags[arrayPos2] &= ~0xf;
			if ((actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 6) {
				tileFlags[arrayPos2] |= 4;
			} else {
				tileFlags[arrayPos2] |= 8;
			}
		}

		// Bits 5..6 of cameraState[2] run a selection-turn animation: 0x60 becomes 0x40, then
		// 0x20, then 0, over three frames. Rotation is refused until it reaches 0.
		if ((cameraState[2] & 0x60) != 0) {// Turning
			cameraState[2] -= 32;
		}

		// Idle Animations
		int animFrame = proteinState & 0xf;
		int animSeq = (proteinState >> 4) & 0xf;
		int animLen = frames2[animSeq].length - 1;
		boolean animHold = false;

		if (animSeq == 0) {// Idle
			if (randomInt(32) == 0) {
				animSeq = 1;
				// The frame is set to -1 so the increment below always runs and starts the new
				// sequence at frame 0.
				animFrame = -1;
			}
		} else if (animSeq == 1 || animSeq == 8) {
			if (animFrame == animLen - 1) {
				animSeq = 0;
				animFrame = -1;
			}
		} else if (animSeq == 3) {
			if (randomInt(32) == 0) {
				animSeq = 4;
				animFrame = -1;
			}
			if ((actors[14] & 0xff00) != 49152) {
				animSeq = 5;
				animFrame = -1;
			}
		} else if (animSeq == 4 || animSeq == 2) {
			if (animFrame == animLen - 1) {
				animSeq = 3;
				animFrame = -1;
			}
		} else if (animSeq == 5) {
			if (animFrame == animLen - 1) {
				animSeq = 0;
				animFrame = -1;
			}
		} else if (animSeq == 7 || animSeq == 6) {
			if (animFrame == animLen - 1) {
				if ((ThiefMIDlet.smoothTimer & 31) == 0) {
					animSeq = 3;
					animFrame = -1;
				} else {
					animHold = true;// Hold At End Of Action
				}
			}
		}

		// Frames advance every second tick unless held. A pending restart (-1) always advances.
		if (((ThiefMIDlet.smoothTimer & 1) == 0 && !animHold) || animFrame == -1) {
			animFrame++;
			if (animFrame == animLen) {
				animFrame = 0;
			}
		}

		proteinState = (byte) (((animSeq << 4) & 0xf0) | (animFrame & 0xf));
		if ((actors[0] & 0x20000) != 0) {// Entering a lock combination
			// The top byte of cameraState[25] is a countdown after success or reset. It ticks down
			// to 1, then the lock mode ends.
			if ((cameraState[25] >> 24) > 1) {
				cameraState[25] -= 0x1000000;
			} else if ((cameraState[25] >> 24) == 1) {
				actors[0] &= ~0x60000;
				actors[4] = (actors[4] & 0xffffff00) | 0;
				actors[5] = 0;
				cameraState[25] = 0;
				proteinState = 0;
			} else if (!dirty2) {
				if (actionHeld) {// Reset To Try Again
					actors[0] &= ~0x40000;
					cameraState[25] |= 0xa000000;
				} else {
					int cd = (cameraState[25] >> 16) & 0xff;
					int dir = 0;
					if (downHeld) {
						dir = 0;
					} else if (hintShown) {
						dir = 1;
					} else if (downHeld2) {
						dir = 2;
					} else if (paused) {
						dir = 3;
					}
					// The combination is entered 2 bits per press: the direction (0..3) goes at
					// bit position count*2, and the count lives in bits 16..23. For example, the
					// third press goes into bits 4..5.
					cameraState[25] |= dir << (cd << 1);
					cd++;
					cameraState[25] = cd << 16 | cameraState[25] & ~0xff0000;
					// The mask covers only the entered presses: count 3 gives (1<<6)-1 = 63. A
					// wrong prefix resets at once, and a right prefix waits for more.
					int toDir = (1 << (cd << 1)) - 1;
					int good = 0;
					if ((cameraState[26] >> 16) == 4) {
						good = armorStats[(cameraState[26] & 0xffff) + 4];
					} else if ((cameraState[26] >> 16) == 6) {
						good = enemyData[(cameraState[26] & 0xffff) + 4];
					}
					if ((good & toDir) == (cameraState[25] & toDir)) {
						// The lock opens only when the press count in bits 16..23 also matches the
						// stored combination's count.
						if ((good & 0xff0000) == (cameraState[25] & 0xff0000)) {
							if ((cameraState[26] >> 16) == 4) {// Open Door
								armorStats[(cameraState[26] & 0xffff) + 0] &= ~1;
								int doorPtr = armorStats[(cameraState[26] & 0xffff) + 3] & 0xff;
								if (doorPtr != 255) {
									doorData[doorPtr * 4 + 0] |= 1;
									recordEvent(doorData[doorPtr * 4 + 3]);
									showMessage(doorData[doorPtr * 4 + 3]);
									midlet.playTrack(3);
								} else {
									activeMessage = new MenuItem(midlet);
									activeMessage.setup(64, 1, 2, 144);
								}
							} else {
								enemyData[(cameraState[26] & 0xffff) + 0] &= ~1;
							}
							cameraState[25] |= 0xa000000;
							proteinState = 0;
							stats[2]++;
							midlet.playTrack(3);
						} else {
							actors[0] |= 0x40000;
						}
					} else {
						// One wrong press clears both the entered sequence and the count.
						cameraState[25] = 0;
					}
					resetState2();
				}
			}
			ret = true;
		}
		if ((actors[0] & 0x100000) != 0) {
			cameraState[25]++;
			// This counter reuses cameraState[25], so it only runs while the lock mode is not also
			// using it.
			if (cameraState[25] == 20) {
				actors[4] = (actors[4] & 0xffffff00) | 0x1d;
				actors[5] = 0;
				proteinState = -64;
			} else {
				int ds = actors[6] & 0xff;
				if ((actors[ds + 4] & 0xff) != 0) {
					actors[0] |= 0x400;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					actors[0] &= ~0x100000;
					proteinState = 0;
				}
			}
			ret = true;
		}
		if ((actors[0] & 0x200000) != 0) {// Holding Item Above Head
			if ((enemyData[(cameraState[26] & 0xffff) + 0] & 8) == 0) {
				markTiles(enemyData[(cameraState[26] & 0xffff) + 8]);
			}
			enemyData[(cameraState[26] & 0xffff) + 0] |= 8;
			if (activeSprite == null && (flags[0] & 0x4000) == 0) {
				if (!dirty2 && !actionHeld) {
					actors[0] &= ~0x200000;
					cameraState[9] = -10000;
					actors[4] = (actors[4] & 0xffffff00) | 0x1f;
					actors[5] = 0;
					enemyData[(cameraState[26] & 0xffff) + 0] &= ~8;
				} else if (actionHeld) {// Drop At Marked Position
					// Records in enemyData are 9 ints. Slot 3 names a partner record, and its
					// slots 5/6 are the drop position. 255 means there is none.
					int m = enemyData[(cameraState[26] & 0xffff) + 3] & 0xff;
					for (int c = 0; c < tileFlags.length; c++) {
						tileFlags[c] &= ~0xf;
					}
					if (m != 255) {
						actors[1] = enemyData[m * 9 + 5];
						actors[2] = enemyData[m * 9 + 6];
						actors[0] &= ~0x200000;
						actors[4] = (actors[4] & 0xffffff00) | 0x1f;
						actors[5] = 0;
						resetState2();
						enemyData[(cameraState[26] & 0xffff) + 0] &= ~8;
						enemyData[(cameraState[26] & 0xffff) + 0] |= 0x20;
						arrayPos2 = (actors[1] >> 8) + (actors[2] >> 8) * cameraState[11];
					}
				}
			}
			ret = true;
		}
		if ((actors[0] & 0x800) != 0) {
			if (actors[8] > 0) {
				if (--actors[8] == 0) {
					actors[0] &= ~0x800;
					ret = true;
					resetState2();
				}
			} else if (!dirty2 && ((!paused) & (!hintShown)) && actors[8] == 0) {
				cameraState[14] = actors[1];
				cameraState[15] = actors[2] - 384;
				ret = true;
				resetState2();
				actors[8] = 1;
			}
		}
		if (ret == false && (actors[0] & 0x4000000) != 0) {// Carrying A Body
			int tr = actors[6] & 0xffff;
			actors[tr + 1] = actors[1];
			actors[tr + 2] = actors[2];
			boolean door = false;
			if (paused && (actors[4] & 0x100) == 0) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
				door = true;
			} else if (hintShown && (actors[4] & 0x100) == 0x100) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
				door = true;
			} else {
				if ((actors[4] & 0xff) != 0x20 && (actors[4] & 0xff) != 0x17 && (actors[4] & 0xff) != 2) {
					actors[4] = (actors[4] & 0xffffff00) | 0x20;
					actors[5] = 0;
				}
				if ((paused || hintShown) && (actors[4] & 0xff) != 0x17) {
					actors[4] = (actors[4] & 0xffffff00) | 0x17;
					actors[5] = 0;
				}
				if (dirty2 && (actors[4] & 0xff) == 0x17 && (actors[5] & 3) == 3) {
					actors[4] = (actors[4] & 0xffffff00) | 0x20;
					actors[5] = 0;
				}
			}
			if (tileTypes[arrayPos2 + aimDirection3] == 15 || tileTypes[arrayPos2] == 20 || tileTypes[arrayPos2] == 19
					|| actionHeld) {
				door = true;
				actors[4] = (actors[4] & 0xffffff00) | 0;
				actors[5] = 0;
			}
			if (door) {
				actors[0] &= 0xfbffffff;
				actors[tr + 0] &= 0xefffffff;
			}
			ret = true;
		}
		int camEvent = cameraState[2] & 0xffff0000;// Context action
		int camEvent2 = cameraState[2] & 0xff7f;// Selected item
		if ((flags[0] & 0x80) == 0 && ret == false && (actors[0] & 0x9f000) == 0) {
			if ((downHeld || downHeld2) && (cameraState[2] & 0x60) == 0) {// Rotate item selection
				int dirNext = cameraState[2] & 0x1f;
				dirNext = downHeld ? dirNext + 1 : dirNext - 1;
				// The selection wraps 0..8. Slot 8 is the context action, and 0..7 are items.
				if (dirNext == 9) {
					dirNext = 0;
				}
				if (dirNext == -1) {
					dirNext = 8;
				}
				cameraState[4] = cameraState[2];
				// Bit 7 records the rotation direction for the turn animation, and 0x60 starts it.
				cameraState[2] = (cameraState[2] & 0xffffff00) | (downHeld ? 128 : 0) | 0x60 | dirNext;
				cameraState[3] = dirNext;
				ret = true;
				actors[0] &= ~8;
				if ((actors[4] & 0xff) == 10 || (actors[4] & 0xff) == 11) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[5] = 0;
				}
			}

			if (camEvent == 0x80000 && (actors[0] & 0x80000) == 0) {
				actors[0] |= 0x80000;
				actors[4] = (actors[4] & 0xffffff00) | 0xd;
				actors[5] = 0;
				ret = true;
			}
			if ((flags[0] & 0x2000) != 0) {
				ret = true;
				if ((actors[4] & 0xff) != 2) {
					flags[0] &= ~0x2000;
					if (ladderTransitionRight) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 7;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[arrayPos2] &= ~0xf;
						tileFlags[arrayPos2] |= 4;
					} else if (ladderTransitionLeft) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 6;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[arrayPos2] &= ~0xf;
						tileFlags[arrayPos2] |= 8;
					}
				}
			}

			if (ret == false && camEvent == 0x20000) {
				if ((cancelHeld || altHeld) && ladderTransitionRight) {
					actors[0] |= 1;
					actors[4] = (actors[4] & 0xffffff00) | 7;
					actors[5] = 0;
					cameraState[5] = -1;
					actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
					actors[2] = (actors[2] & 0xffffff00) + 240;
					tileFlags[arrayPos2] &= ~0xf;
					tileFlags[arrayPos2] |= 4;
					ret = true;
				}
				if ((jumpHeld || fadeActive) && ladderTransitionLeft) {
					actors[0] |= 1;
					actors[4] = (actors[4] & 0xffffff00) | 6;
					actors[5] = 0;
					cameraState[5] = -1;
					actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
					actors[2] = (actors[2] & 0xffffff00) + 240;
					tileFlags[arrayPos2] &= ~0xf;
					tileFlags[arrayPos2] |= 8;
					ret = true;
				}
			}

			if (ret == false && actionHeld && (cameraState[2] & 0x60) == 0) {// Do Action For Current Watch Position
				ret = true;
				if (camEvent2 == 8) {
					if (camEvent == 0x20000 && ladderTransitionLeft) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 6;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[arrayPos2] &= ~0xf;
						tileFlags[arrayPos2] |= 8;
					} else if (camEvent == 0x20000 && ladderTransitionRight) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 7;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[arrayPos2] &= ~0xf;
						tileFlags[arrayPos2] |= 4;
					} else if (camEvent == 0x20000 && ladderRight && !ladderTransitionRight
							|| camEvent == 0x20000 && ladderLeft && !ladderTransitionLeft) {
						flags[0] |= 0x2000;
						actors[4] = (actors[4] & 0xffffff00) | 2;
						actors[5] = 0;
					} else if (camEvent == 0x60000) {// Show Text
						activeMessage = new MenuItem(midlet);
						byte[] toParse;
						// Values above 65536 carry a second string id in the high half, which is
						// substituted into the string given by the low half. Otherwise only the
						// low half is used.
						if (pendingAction > 65536) {
							int pend = pendingAction >> 16;
							byte[] argument = new byte[ThiefMIDlet.stringOffsets[pend + 1] - ThiefMIDlet.stringOffsets[pend]];
							System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[pend], argument, 0, argument.length);
							toParse = midlet.substitutePlaceholder(ThiefMIDlet.stringData,
									ThiefMIDlet.stringOffsets[pendingAction & 0xffff],
									ThiefMIDlet.stringOffsets[(pendingAction & 0xffff) + 1], argument);
						} else {
							int pend = pendingAction & 0xffff;
							toParse = new byte[ThiefMIDlet.stringOffsets[pend + 1] - ThiefMIDlet.stringOffsets[pend]];
							System.arraycopy(ThiefMIDlet.stringData, ThiefMIDlet.stringOffsets[pend], toParse, 0, toParse.length);
						}
						activeMessage.setup(new String(toParse, 0, toParse.length), 1, 2, 144);
					} else if (camEvent == 0x70000 || camEvent == 0x40000) {// Pick Lock
						actors[0] |= 0x20000;
						cameraState[25] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 0x18;
						actors[5] = 0;
						proteinState = -112;
					} else if (camEvent == 0x90000 || camEvent == 0xa0000) {// Open With Item
						int[] good = armorStats;
						if ((cameraState[26] >> 16) == 6) {
							good = enemyData;
						}
						good[(cameraState[26] & 0xffff) + 0] &= ~1;
						if ((cameraState[26] >> 16) == 4) {
							int doorPtr = armorStats[(cameraState[26] & 0xffff) + 3] & 0xff;
							doorData[doorPtr * 4 + 0] |= 1;
							recordEvent(doorData[doorPtr * 4 + 3]);
							showMessage(doorData[doorPtr * 4 + 3]);
							midlet.playTrack(3);
						}
						int doorPtr = good[(cameraState[26] & 0xffff) + 3] >> 16 & 0xff;
						int npc = doorData[doorPtr * 4 + 3];
						// Uses the key item matching the door. (npc >> 8) - 2 + 9 picks from
						// costs[9] on.
						costs[(npc >> 8) - 2 + 9]--;
					} else if (camEvent == 0x50000) {
						actors[0] |= 4;
						actors[0] |= 0x100000;
						cameraState[25] = 0;
						proteinState = -96;
					} else if (camEvent == 0x10000) {
						if ((actors[0] & 0x200000) == 0 && (actors[4] & 0xff) != 30) {
							actors[4] = (actors[4] & 0xffffff00) | 0x1e;
							actors[5] = 0;
						}
					} else if (camEvent == 0) {
						actors[0] &= ~0x4028;
						if ((actors[0] & 2) != 0) {
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0;
							actors[5] = 0;
						}
					} else if (camEvent == 0xb0000) {// Pick Up Body
						int ds = actors[6] & 0xffff;
						if ((actors[0] & 0x4000000) == 0) {
							actors[0] |= 0x4000000;
							actors[4] = (actors[4] & 0xffffff00) | 0x20;
							actors[5] = 0;
							actors[ds + 0] |= 0x10000000;
						}
					}
				} else if (costs[camEvent2 & 0xff] > 0) {
					if (camEvent2 == 0) {// Knife
						if ((actors[0] & 8) == 0) {
							actors[0] |= 8;
							if ((actors[0] & 2) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0xc;
								actors[5] = 0;
							} else {
								actors[4] = (actors[4] & 0xffffff00) | 0xa;
								actors[5] = 0;
							}
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0xc;
							actors[5] = 0;
						}
					} else if (camEvent2 == 1 || camEvent2 == 2 || camEvent2 == 3) {// Aimed Shots
						if ((actors[0] & 0x20) == 0 && (actors[0] & 0x10) == 0) {
							cameraState[13] = -1;
							cameraState[16] = cameraState[17] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
							if (camEvent2 == 1) {// One At A Time
								actors[0] |= 0x400000;
							} else if (camEvent2 == 2) {// Machine Gun
								actors[0] |= 0x800000;
								cameraState[20] = cameraState[14];
								cameraState[21] = cameraState[15];
							} else {// Rain Shot
								actors[0] |= 0x1000000;
							}
							if ((actors[0] & 2) != 0) {
								actors[0] |= 0x20;
								actors[4] = (actors[4] & 0xffffff00) | 0xe;
								actors[5] = 0;
							} else {
								actors[0] &= ~0x60;
								actors[0] |= 0x10;
								actors[4] = (actors[4] & 0xffffff00) | 0xd;
								actors[5] = 0;
							}
						} else {
							ret = false;
						}
					} else if (camEvent2 == 4) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x80;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0x12;
							actors[5] = 0;
						}
						if ((ThiefMIDlet.progressFlags & 0x40) == 0) {
							costs[4]--;
						}
						actors[15] = actors[15] & 0xf0 | 0xf;
					} else if (camEvent2 == 5) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x200;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else if ((actors[0] & 0x4000) == 0) {
							actors[4] = (actors[4] & 0xffffff00) | 0x15;
							actors[5] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
						} else {
							ret = false;
						}
					} else if (camEvent2 == 6) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x100;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else if ((actors[0] & 0x4000) == 0) {
							actors[4] = (actors[4] & 0xffffff00) | 0x13;
							actors[5] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
						} else {
							ret = false;
						}
					} else if (camEvent2 == 7) {
						if ((actors[0] & 0x800) == 0) {
							if ((actors[4] & 0xff) == 13 || (actors[4] & 0xff) == 0 || (actors[4] & 0xff) == 10
									|| (actors[4] & 0xff) == 6 || (actors[4] & 0xff) == 7) {
								actors[0] |= 0x800;
								cameraState[14] = cameraState[9] + (176 + tileSize << 7) / tileSize;
								cameraState[15] = actors[2] - 384;
								cameraState[28] = actors[14];
							}
						} else {
							actors[0] &= ~0x800;
						}
					}
				}
				if (ret) {
					resetState2();
				}
			}
		}

		// The old context is kept so a change of context can be detected. On change the low byte
		// is set to 8, selecting the action slot.
		int camEvent4 = cameraState[2];// Action state before it is cleared
		cameraState[2] &= 0xffff;
		if ((flags[0] & 0x80) != 0) {
			cameraState[2] = (cameraState[2] & 0xffff) | 0x30000;
			if ((camEvent4 & 0xffff0000) != 0x30000) {// If Last Not Same Event (Reset Animation)
				cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
			}
		} else {
			if ((actors[0] & 0x4000000) != 0) {// Carry Body
				cameraState[2] = (cameraState[2] & 0xffff) | 0xb0000;
				if ((camEvent4 & 0xffff0000) != 0xb0000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			} else if ((ladderTransitionRight || ladderTransitionLeft) && (actors[0] & 1) == 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x20000;// Grab Rope
				if ((camEvent4 & 0xffff0000) != 0x20000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			}
			if ((actors[0] & 1) == 0 && (ladderRight || ladderLeft)) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x20000;
				if ((camEvent4 & 0xffff0000) != 0x20000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			}
		}
		if (ret == false && (actors[0] & 0x4000) != 0) {// Projectiles
			if ((actors[0] & 0x8000) != 0) {
				cameraState[16] += cameraState[18];
				cameraState[17] += cameraState[19];
				cameraState[14] += cameraState[16];
				cameraState[15] += cameraState[17];
				// Trail
				for (int c = 0; c < 4; c++) {
					if (colorTable[(c * 3) + 0] != 0) {
						colorTable[(c * 3) + 0]--;
					}
				}
				for (int c = 0; c < 4; c++) {
					if (colorTable[(c * 3) + 0] == 0) {
						colorTable[(c * 3) + 0] = 4;
						colorTable[(c * 3) + 1] = cameraState[14];
						colorTable[(c * 3) + 2] = cameraState[15];
						break;
					}
				}
				// The projectile lands once it falls below the y recorded at launch,
				// cameraState[24].
				if (cameraState[15] > cameraState[24]) {
					actors[0] &= ~0x8000;
					actors[0] |= 0x10000;
					cameraState[13] = 0;
					midlet.playTrack(0);
				}
			} else if ((actors[0] & 0x10000) != 0) {// Burst
				for (int c = 0; c < 4; c++) {
					if (colorTable[(c * 3) + 0] != 0) {
						colorTable[(c * 3) + 0]--;
					}
				}
				for (int c = 0; c < 4; c++) {
					if (colorTable[(c * 3) + 0] == 0) {
						colorTable[(c * 3) + 0] = 4;
						colorTable[(c * 3) + 1] = cameraState[14] + (randomInt(tileSize << 6) - (tileSize << 5));
						colorTable[(c * 3) + 2] = cameraState[15] + (randomInt(tileSize << 5) - (tileSize << 4));
						break;
					}
				}
				cameraState[13] += 65536;

				// The burst timer is in the high half of cameraState[13]. Damage applies once, at
				// step 10, and the burst ends after step 20.
				if (cameraState[13] >> 16 == 10) {
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						int ssx = actors[scanID + 1] >> 8;
						int ssy = actors[scanID + 2] >> 8;
						// The burst area is ±4 tiles horizontally and ±2 rows vertically.
						if (ssx >= (cameraState[14] >> 8) - 4 && ssx <= (cameraState[14] >> 8) + 4
								&& ssy >= (cameraState[15] >> 8) - 2 && ssy <= (cameraState[15] >> 8) + 2) {
							if (camEvent2 == 6) {
								if ((ThiefMIDlet.progressFlags & 4) == 0) {
									actors[scanID + 0] |= 0x40;
									actors[scanID + 5] = 0;
									actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 9;
									if (actors[scanID + 3] == 1 && (actors[scanID + 0] & 0x2000) != 0) {
										actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 0x11;
									}
									stats[7]++;
									stats[11]++;
									if (actors[scanID + 3] == 2) {
										stats[12]++;
									}
								}
							} else {
								actors[scanID + 0] |= 0x80;
								stats[9]++;
							}
						}
					}
				} else if (cameraState[13] >> 16 > 20) {
					actors[0] &= ~0x14000;
					cameraState[13] = -1;
				}
			} else {// Aiming Line
				// The aim marker walks 160 units per frame. It stops 2816 units (11 tiles) from
				// the player or at a wall.
				cameraState[14] += (actors[4] & 0x100) == 0x100 ? -160 : 160;
				arrayPos3 = (cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8);
				if (arrayPos3 >= tileTypes.length) {
					arrayPos3 = tileTypes.length - 1;
				}
				if ((actors[4] & 0x100) == 0x100 && cameraState[14] < actors[1] - 2816
						|| (actors[4] & 0x100) == 0 && cameraState[14] > actors[1] + 2816
						|| (tileTypes[arrayPos3] & 0xff) == 15) {
					actors[0] &= ~0xc000;
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				} else if (actionHeld) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 19 ? 20 : 22);
					actors[5] = 0;
					actors[0] |= 0x8000;
					if ((ThiefMIDlet.progressFlags & 0x40) == 0) {
						costs[((actors[4] & 0xff) == 20 ? 6 : 5) & 0xff]--;
					}
					// The launch point is 192 right and 576 up from the player. Horizontal speed
					// is a 16th of the distance, and gravity is 16 per frame.
					int tx = actors[1] - 192;
					int ty = actors[2] - 576;
					cameraState[23] = cameraState[14];
					cameraState[24] = cameraState[15];
					cameraState[16] = (cameraState[14] - tx) >> 4;
					cameraState[18] = 0;
					cameraState[19] = 16;
					cameraState[17] = ((cameraState[14] - tx) < 0 ? -(cameraState[14] - tx) : (cameraState[14] - tx))
							* cameraState[19] / (cameraState[16] << 1);
					cameraState[17] = cameraState[17] < 0 ? cameraState[17] : -cameraState[17];
					cameraState[14] = tx;
					cameraState[15] = ty;
					for (int c = 0; c < colorTable.length; c++) {
						colorTable[c] = 0;
					}
				}
			}
			ret = true;
		}
		if (ret == false && (actors[0] & 0x20) != 0) {// Aiming
			int mcx = cameraState[10] >> 8;
			// Targets are only considered within one screen width (176 / 16 = 11 tiles) ahead of
			// the player and one screen height from the camera top.
			int px = (actors[1] >> 8) - ((actors[4] & 0x100) == 0x100 ? 176 / tileSize - 1 : -2);
			int ex = px + 176 / tileSize - ((actors[4] & 0x100) == 0x100 ? 1 : 0);
			int mcy = mcx + 128 / tileSize;
			boolean ignore = false;
			if ((actors[0] & 0x3000) == 0) {
				if ((actors[0] & 0x400000) != 0) {
					for (int c = 0; c < animFrames.length; c++) {
						animFrames[c][0] &= ~2;
						if ((animFrames[c][0] & 1) != 0 && animFrames[c][1] >> 8 >= px && animFrames[c][1] >> 8 <= ex
								&& animFrames[c][2] >> 8 >= mcx && animFrames[c][2] >> 8 <= mcy) {
							int dp1X = animFrames[c][1] - cameraState[14];
							int dp1Y = animFrames[c][2] - cameraState[15];
							int targetAngle = isqrt(dp1X * dp1X + dp1Y * dp1Y);
							if (targetAngle != 0) {
								// Unit direction scaled to 256 (one tile) per step, so the trace
								// tests every tile along the line until it reaches the target
								// distance.
								int saX = dp1X * 16 / targetAngle << 4;
								int saY = dp1Y * 16 / targetAngle << 4;
								int beamX = cameraState[14];
								int beamY = cameraState[15];
								int distanceT = isqrt((actors[1] - animFrames[c][1]) * (actors[1] - animFrames[c][1])
										+ (actors[2] - animFrames[c][2]) * (actors[2] - animFrames[c][2]));
								// Trace the line of fire until a wall or the target
								boolean drawBeam = true;
								boolean stoppedBeam = false;
								while (drawBeam && !stoppedBeam) {
									beamX += saX;
									beamY += saY;
									int distance2 = isqrt((actors[1] - beamX) * (actors[1] - beamX) + (actors[2] - beamY) * (actors[2] - beamY));
									if (tileTypes[(beamX >> 8) + cameraState[11] * (beamY >> 8)] == 15) {
										stoppedBeam = true;
										drawBeam = false;
									}
									if (distance2 >= distanceT) {
										stoppedBeam = true;
									}
								}
								if (drawBeam) {
									animFrames[c][0] |= 2;
								}
							}
						}
					}
					// cameraState[13]: the low half is the target index and the high half is a
					// timer. -1 means no target.
					if (cameraState[13] == -1) {// Automatically Highlight One Target
						for (int c = 0; c < animFrames.length; c++) {
							if ((animFrames[c][0] & 2) != 0 && (animFrames[c][0] & 4) == 0) {
								animFrames[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
					}
					if (hintShown && cameraState[13] != -1) {// Cycle Through Targets
						animFrames[cameraState[13] & 0xffff][0] &= ~4;
						for (int c = (cameraState[13] & 0xffff) + 1; c < animFrames.length; c++) {
							if ((animFrames[c][0] & 2) != 0) {
								animFrames[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
						resetState2();
					} else if (paused && cameraState[13] != -1) {
						animFrames[cameraState[13] & 0xffff][0] &= ~4;
						for (int c = (cameraState[13] & 0xffff) - 1; c >= 0; c--) {
							if ((animFrames[c][0] & 2) != 0) {
								animFrames[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
						resetState2();
					} else if (actionHeld && cameraState[13] != -1 && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.progressFlags & 0x40) == 0) {
							costs[1]--;
						}
						resetState2();
						midlet.playTrack(2);
					}

					if (cameraState[13] != -1) {// Track A Specific Target
						cameraState[20] = animFrames[cameraState[13] & 0xffff][1];
						cameraState[21] = animFrames[cameraState[13] & 0xffff][2];
						// Accuracy falls with aim time: after 20 steps a random wobble of ±64 may
						// apply, after 50 always ±128.
						if (cameraState[13] >> 16 > 50) {
							cameraState[20] += randomInt(256) - 128;
							cameraState[21] += randomInt(256) - 128;
						} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
							cameraState[20] += randomInt(128) - 64;
							cameraState[21] += randomInt(128) - 64;
						}
					}
				} else if ((actors[0] & 0x1000000) != 0) {// Rain Shot
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						actors[scanID + 0] &= ~0x10;
						if ((actors[scanID + 0] & 0x40) == 0
								&& actors[scanID + 1] >> 8 >= px && actors[scanID + 1] >> 8 <= ex
								&& actors[scanID + 2] >> 8 >= mcx && actors[scanID + 2] >> 8 <= mcy) {
							actors[scanID + 0] |= 0x10;
						}
					}
					if (cameraState[13] != -1 && (actors[(cameraState[13] & 0xffff) + 0] & 0x10) == 0) {
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						cameraState[20] = cameraState[21] = 0;
						cameraState[13] = -1;
					}
					if (cameraState[13] == -1) {
						for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
							if ((actors[scanID + 0] & 0x10) != 0 && (actors[scanID + 0] & 0x20) == 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
					}
					if (hintShown && cameraState[13] != -1) {// Cycle Through Targets
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						// Rain-shot targets are actor record offsets, so cycling steps by 18 and
						// never reaches the player's record 0.
						for (int scanID = (cameraState[13] & 0xffff) - 18; scanID != 0; scanID -= 18) {
							if ((actors[scanID + 0] & 0x10) != 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
						resetState2();
					} else if (paused && cameraState[13] != -1) {
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						for (int scanID = (cameraState[13] & 0xffff) + 18; scanID != actors.length; scanID += 18) {
							if ((actors[scanID + 0] & 0x10) != 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
						resetState2();
					} else if (actionHeld && cameraState[13] != -1 && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.progressFlags & 0x40) == 0) {
							costs[3]--;
						}
						resetState2();
						midlet.playTrack(2);
					}

					if (cameraState[13] != -1) {
						cameraState[20] = actors[(cameraState[13] & 0xffff) + 1] + 0;
						cameraState[21] = actors[(cameraState[13] & 0xffff) + 2] - 320;
						if (cameraState[13] >> 16 > 50) {
							cameraState[20] += randomInt(256) - 128;
							cameraState[21] += randomInt(256) - 128;
						} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
							cameraState[20] += randomInt(128) - 64;
							cameraState[21] += randomInt(128) - 64;
						}
					}
				} else if ((actors[0] & 0x800000) != 0) {// Machine Gun
					cameraState[20] += (actors[4] & 0x100) == 0x100 ? -160 : 160;
					cameraState[13] = 0;// Force Target
					if ((actors[4] & 0x100) == 0x100 && cameraState[20] < actors[1] - 2816
							|| (actors[4] & 0x100) == 0 && cameraState[20] > actors[1] + 2816
							|| tileTypes[(cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8)] == 15) {
						ignore = true;
					} else if (actionHeld && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.progressFlags & 0x40) == 0) {
							costs[2]--;
						}
						midlet.playTrack(2);
					}
				}
				if ((actors[0] & 0x1000) != 0) {// Shot fired: distance to the target
					cameraState[22] = isqrt((actors[1] - cameraState[20]) * (actors[1] - cameraState[20])
							+ (actors[2] - cameraState[21]) * (actors[2] - cameraState[21]));
				}
			}

			if ((actors[0] & 0x3000) != 0) {
				cameraState[14] += cameraState[16];
				cameraState[15] += cameraState[17];
				int distanceT = isqrt((actors[1] - cameraState[14]) * (actors[1] - cameraState[14])
						+ (actors[2] - cameraState[15]) * (actors[2] - cameraState[15]));
				if ((actors[0] & 0x2000) == 0) {// Not At Apex
					boolean reached = false;
					boolean hit = true;
					if (tileTypes[(cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8)] == 15) {
						reached = true;
						hit = false;
					}
					// The shot stops when its distance from the player reaches the distance to the
					// target measured at firing.
					if (distanceT >= cameraState[22]) {
						reached = true;
					}
					if (reached) {
						cameraState[16] = cameraState[17] = 0;
						actors[0] &= ~0x1000;
						actors[0] |= 0x2000;
						if (hit) {
							if (cameraState[13] >> 16 > 50) {
								hit = false;
							} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
								hit = false;
							}
						}
						if (hit) {
							if ((actors[0] & 0x400000) != 0) {
								cameraState[14] = cameraState[20];
								cameraState[15] = cameraState[21];
								animFrames[cameraState[13] & 0xffff][0] &= ~1;
								actors[0] |= 0x2000000;
								actors[10] = cameraState[14];
								actors[11] = cameraState[15];
								stats[3]++;
							} else if ((actors[0] & 0x1000000) != 0
									&& actors[(cameraState[13] & 0xffff) + 1] + 0 >> 8 == cameraState[20] >> 8
									&& actors[(cameraState[13] & 0xffff) + 2] - 320 >> 8 == cameraState[21] >> 8
									&& moveObject(cameraState[13] & 0xffff, (ThiefMIDlet.progressFlags & 2) != 0 ? 0 : 6)) {
								stats[8]++;
								stats[11]++;
								if (actors[(cameraState[13] & 0xffff) + 3] == 2) {
									stats[12]++;
								}
							}
						}
						if ((actors[0] & 0x800000) != 0) {
							actors[0] |= 0x2000000;
							actors[10] = cameraState[14];
							actors[11] = cameraState[15];
						}
						cameraState[13] &= 0xffff;
					}
				} else if ((actors[0] & 0x2000) != 0) {
					cameraState[13] += 65536;// Apex Pause Timer
					if (cameraState[13] >> 16 > 10) {
						ignore = true;
					}
				}
			} else if (cameraState[13] != -1) {
				cameraState[16] = cameraState[20] - cameraState[14];
				cameraState[17] = cameraState[21] - cameraState[15];
				int compX2 = cameraState[16] < 0 ? -cameraState[16] : cameraState[16];
				int gravity = isqrt(cameraState[16] * cameraState[16] + cameraState[17] * cameraState[17]);
				if (gravity != 0) {
					cameraState[18] = cameraState[16] * 16 / gravity;
					cameraState[19] = cameraState[17] * 16 / gravity;
					if (compX2 == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0xf;
					} else if ((cameraState[17] << 8) / compX2 > 106) {
						actors[4] = (actors[4] & 0xffffff00) | 0x11;
					} else if ((cameraState[17] << 8) / compX2 < -106) {
						actors[4] = (actors[4] & 0xffffff00) | 0x10;
					} else {
						actors[4] = (actors[4] & 0xffffff00) | 0xf;
					}

					cameraState[16] = cameraState[18] << 4;
					cameraState[17] = cameraState[19] << 4;
					cameraState[13] += 65536;
					if (cameraState[13] >> 16 > 80) {
						ignore = true;
					}
				} else {
					ignore = true;
				}
			}
			int camEvent3 = cameraState[2] & 0xff7f;
			if (ignore || camEvent3 != 1 && camEvent3 != 2 && camEvent3 != 3) {// Finish Aiming
				actors[4] = (actors[4] & 0xffffff00) | 0xe;
				actors[0] |= 0x40;
				for (int c = 0; c < animFrames.length; c++) {
					animFrames[c][0] &= ~2;
					animFrames[c][0] &= ~4;
				}
				for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
					actors[scanID + 0] &= ~0x10;
					actors[scanID + 0] &= ~0x20;
				}
				cameraState[13] = -1;
				cameraState[20] = cameraState[21] = 0;
				// Clears the aiming bits together: 0x20, 0x1000, 0x2000 and the three shot-type
				// bits.
				actors[0] &= 0xfe3fcfdf;
			}

			ret = true;
		}
		if ((actors[0] & 2) != 0 && (actors[0] & 0x800) == 0) {
			if (paused || hintShown | dirty) {
				actors[0] |= 4;
			}
			ret = true;
			cameraState[5] = -1;
		}

		if (ret == false && (actors[0] & 0x800) != 0) {// Move The Spin Shot
			int arrayPos4 = (cameraState[14] >> 8) + (cameraState[15] >> 8) * cameraState[11];
			if (tileTypes[arrayPos4 + (hintShown ? 1 : paused ? -1 : 0)] != 15) {
				if (hintShown) {
					cameraState[14] += 128;
				}
				if (paused) {
					cameraState[14] -= 128;
				}
			}
			ret = true;
		}
		if (ret == false && dirty && (actors[0] & 0x406) == 0) {
			actors[0] |= 0x400;// Roll
			actors[4] = (actors[4] & 0xffffff00) | 0xd;
			actors[5] = 0;
			ret = true;
		}
		if (ret == false && (paused || hintShown)) {
			if (paused && (actors[4] & 0x100) == 0) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
			} else if (hintShown && (actors[4] & 0x100) == 0x100) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
			} else {
				if (!aboveLadder && !belowLadder) {
					if ((flags[0] & 0x80) != 0) {
						if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 4
								&& (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7
								&& tileTypes[arrayPos2 + aimDirection3] != 15) {
							actors[4] = (actors[4] & 0xffffff00) | 3;
							actors[5] = 0;
							actors[0] &= ~1;
						}
					} else if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 11
							&& (actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6
							&& (actors[4] & 0xff) != 7 && tileTypes[arrayPos2 + aimDirection3] != 15) {
						actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 11 : 1);
						actors[5] = 0;
						actors[0] &= ~1;
					}
				} else if (aboveLadder && (actors[4] & 0xff) != 4) {
					actors[4] = (actors[4] & 0xffffff00) | 4;
					actors[5] = 0;
				} else if (belowLadder && (actors[4] & 0xff) != 5) {
					actors[4] = (actors[4] & 0xffffff00) | 5;
					actors[5] = 0;
				}
				if (((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 11) && cameraState[5] != -1
						&& (actors[5] & 0xf) - (cameraState[5] & 0xf) < 4 && tileTypes[arrayPos2 + aimDirection3] != 15) {
					if ((actors[4] & 0xff) != 3) {
						actors[5] = 0;
					}
					actors[4] = (actors[4] & 0xffffff00) | 3;
					actors[0] &= ~8;
				}
			}
			cameraState[5] = -1;
			ret = true;
		}

		// Height of the ground under the player
		int groundY = actors[2];
		if (tileTypes[arrayPos2] <= 15) {
			// Tile types 0..15 carry a floor height: type 0 gives 224 within the tile, and each
			// step up raises it by 16.
			groundY = (actors[2] & 0xffffff00) + (14 - tileTypes[arrayPos2] << 4);
		} else if ((actors[4] & 0xff) == 1 && (tileTypes[arrayPos2] == 18 || tileTypes[arrayPos2] == 20)) {
			groundY = (actors[2] & 0xffffff00) + 224;
		}

		// cellBounds holds triples: flags, period, countdown. A period with a non-zero high half
		// means a random reload between its low and high halves.
		for (int camEvent7 = cellBounds.length - 3; camEvent7 != -3; camEvent7 -= 3) {
			if ((cellBounds[camEvent7 + 0] & 1) != 0) {
				cellBounds[camEvent7 + 0] &= ~4;
				cellBounds[camEvent7 + 2]--;

				if (cellBounds[camEvent7 + 2] <= 0) {
					cellBounds[camEvent7 + 0] |= 4;
					if ((cellBounds[camEvent7 + 0] & 2) == 0) {
						cellBounds[camEvent7 + 0] &= ~1;
					}
					if (cellBounds[camEvent7 + 1] >> 16 == 0) {
						cellBounds[camEvent7 + 2] = cellBounds[camEvent7 + 1];
					} else {
						cellBounds[camEvent7 + 2] = (cellBounds[camEvent7 + 1] & 0xffff)
								+ randomInt((cellBounds[camEvent7 + 1] >> 16) - (cellBounds[camEvent7 + 1] & 0xffff));
					}
				}
			}
		}

		if ((flags[0] & 0x80) == 0) {// Percentage of treasure taken
			int currentTreasure = 0;
			int tresureLeft = 0;
			for (int camEvent6 = doorData.length - 4; camEvent6 != -4; camEvent6 -= 4) {
				if ((doorData[camEvent6 + 0] & 0x10) != 0) {
					currentTreasure++;
					if ((doorData[camEvent6 + 0] & 1) != 0) {
						tresureLeft++;
					}
				}
			}
			if (currentTreasure == 0) {
				stats[1] = 100;
			} else {
				// Scaling by 256 keeps precision: 3 of 4 left gives (768*100/4) >> 8 = 75.
				stats[1] = (tresureLeft << 8) * 100 / currentTreasure >> 8;
			}
		}

		// Doors under the player
		boolean ret2 = false;
		// Stops at the first door on the player's tile, since ret2 ends the loop.
		for (int camEvent9 = armorStats.length - 5; camEvent9 != -5 && ret2 == false; camEvent9 -= 5) {
			if (armorStats[camEvent9 + 1] >> 8 == actors[1] >> 8 && armorStats[camEvent9 + 2] >> 8 == actors[2] >> 8) {
				if ((armorStats[camEvent9 + 0] & 1) != 0) {
					if ((armorStats[camEvent9 + 0] & 4) != 0) {
						int doorPtr = armorStats[camEvent9 + 3] >> 16 & 0xff;
						int npc = doorData[doorPtr * 4 + 3] >> 8;
						if ((doorData[doorPtr * 4 + 0] & 1) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x90000;
							if ((camEvent4 & 0xffff0000) != 0x90000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							inventory[9] = npc << 8 | 0;
							cameraState[26] = 0x40000 | camEvent9;
						} else if ((armorStats[camEvent9 + 0] & 2) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x70000;// Pick Lock
							if ((camEvent4 & 0xffff0000) != 0x70000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							cameraState[26] = 0x40000 | camEvent9;
						} else {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
							if ((camEvent4 & 0xffff0000) != 0x60000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							// Shift binds looser than addition, so this is (70 + npc) << 16 |
							// 0x41, a string id plus an argument id as decoded at the Show Text
							// action.
							pendingAction = 72 + (npc - 2) << 16 | 0x41;
						}
					} else if ((armorStats[camEvent9 + 0] & 2) != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x70000;// Pick Lock
						if ((camEvent4 & 0xffff0000) != 0x70000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						cameraState[26] = 0x40000 | camEvent9;
					}
				} else if ((armorStats[camEvent9 + 0] & 8) == 0) {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
					if ((camEvent4 & 0xffff0000) != 0x60000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
					pendingAction = 64;
				}
				ret2 = true;// Only Process One
			}
		}
		boolean arrayPos5return = false;
		for (int arrayPos5 = enemyData.length - 9; arrayPos5 != -9; arrayPos5 -= 9) {
			if ((enemyData[arrayPos5 + 0] & 0x20) != 0) {
				enemyData[arrayPos5 + 0] &= ~0x20;
				enemyData[arrayPos5 + 0] |= 0x40;
			} else if ((enemyData[arrayPos5 + 0] & 0x40) != 0) {
				enemyData[arrayPos5 + 0] &= ~0x40;
				enemyData[arrayPos5 + 0] |= 0x10;
			} else if ((enemyData[arrayPos5 + 0] & 0x10) != 0) {
				enemyData[arrayPos5 + 0] &= ~0x10;
			}

			// && binds before ||, so the second position pair is tested even after a match.
			if (arrayPos5return == false && enemyData[arrayPos5 + 1] >> 8 == actors[1] >> 8
					&& enemyData[arrayPos5 + 2] >> 8 == actors[2] >> 8
					|| enemyData[arrayPos5 + 5] >> 8 == actors[1] >> 8 && enemyData[arrayPos5 + 6] >> 8 == actors[2] >> 8) {
				if ((enemyData[arrayPos5 + 0] & 1) != 0) {
					if ((enemyData[arrayPos5 + 0] & 4) != 0) {
						int doorPtr = enemyData[arrayPos5 + 3] >> 16 & 0xff;
						int npc = doorData[doorPtr * 4 + 3] >> 8;
						if ((doorData[doorPtr * 4 + 0] & 1) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0xa0000;
							if ((camEvent4 & 0xffff0000) != 0xa0000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							inventory[10] = npc << 8 | 0;
							cameraState[26] = 0x60000 | arrayPos5;
						} else if ((enemyData[arrayPos5 + 0] & 2) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x40000;
							if ((camEvent4 & 0xffff0000) != 0x40000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							cameraState[26] = 0x60000 | arrayPos5;
						} else {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
							if ((camEvent4 & 0xffff0000) != 0x60000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							pendingAction = 72 + (npc - 2) << 16 | 0x41;
						}
					} else if ((enemyData[arrayPos5 + 0] & 2) != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x40000;
						if ((camEvent4 & 0xffff0000) != 0x40000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						cameraState[26] = 0x60000 | arrayPos5;
					} else if (enemyData[arrayPos5 + 7] != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
						if ((camEvent4 & 0xffff0000) != 0x60000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						pendingAction = enemyData[arrayPos5 + 7];
					}
				} else {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x10000;
					if ((camEvent4 & 0xffff0000) != 0x10000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
					cameraState[26] = 0x60000 | arrayPos5;
				}
				arrayPos5return = true;
			}
		}

		for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
			int m = (animFrames2[actors[scanID + 3]][(actors[scanID + 4] & 0xff) << 1][actors[scanID + 5] >> 4 & 0xf] & 0x7f) - 1;
			if ((actors[0] & 2) != 0 && (actors[scanID + 0] & 0x10000000) == 0 && (actors[scanID + 0] & 0x40) == 0
					&& (actors[scanID + 4] & 0xff) == 0 && (actors[scanID + 4] & 0x100) == (actors[4] & 0x100)
					&& (actors[scanID + 0] & 0x8000) != 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x50000;
				if ((camEvent4 & 0xffff0000) != 0x50000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
				cameraState[26] = 0x20000 | scanID;
				actors[6] = cameraState[26];
			} else if (actors[scanID + 6] != -1 && (actors[scanID + 0] & 0x40) != 0) {
				int cr = (actors[scanID + 6] & 0xff) * 4;
				doorData[cr + 1] += actors[scanID + 1];
				doorData[cr + 2] += actors[scanID + 2];
				doorData[cr + 0] &= ~2;
				doorData[cr + 0] &= ~1;
				actors[scanID + 6] = -1;
			} else if ((actors[0] & 0x2000000) != 0) {// Scouting shot landed
				int dm = actors[scanID + 1] - actors[10];
				int dm2 = actors[scanID + 2] - actors[11];
				// A landed scouting shot alerts actors within 2816 units (11 tiles) and within ±3
				// rows.
				if (isqrt(dm * dm + dm2 * dm2) < 2816 && (actors[scanID + 7] == 0 || actors[scanID + 7] == 5)
						&& actors[scanID + 2] >> 8 >= (actors[11] >> 8) - 3 && actors[scanID + 2] >> 8 <= (actors[11] >> 8) + 3) {
					actors[scanID + 0] |= 0x1000;
				}
			} else if ((actors[0] & 0x4000000) == 0 && actors[scanID + 1] >> 8 == actors[1] >> 8
					&& actors[scanID + 2] >> 8 == actors[2] >> 8
					&& (actors[scanID + 0] & 0x10000000) == 0 && (actors[scanID + 0] & 0x40) != 0
					&& (actors[scanID + 0] & 0x200000) == 0 && (actors[scanID + 0] & 0x400000) == 0
					&& (actors[scanID + 0] & 1) == 0 && (actors[scanID + 14] & 0xff) != 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0xb0000;// Body Carry
				if ((camEvent4 & 0xffff0000) != 0xb0000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
				cameraState[26] = 0x20000 | scanID;
				actors[6] = cameraState[26];
			} else if ((actors[scanID + 0] & 0x40) != 0 && (actors[scanID + 0] & 0x400000) == 0
					&& (actors[scanID + 0] & 0x10000000) == 0
					&& ((actors[scanID + 14] & 0xff) == 0 || (actors[scanID + 0] & 1) != 0)) {
				actors[scanID + 0] |= 0x400000;
				actors[scanID + 8] = 0;
			} else if ((actors[scanID + 0] & 0x800000) != 0) {
				actors[scanID + 0] &= 0xef1fffbf;
				actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 0;
				actors[scanID + 5] = 0;
			}
			if ((actors[scanID + 0] & 0x400000) != 0 && (actors[scanID + 0] & 0x200000) == 0 && actors[scanID + 8] > 40) {
				actors[scanID + 0] |= 0x200000;
				actors[scanID + 0] |= 0x10000000;
				stats[10]++;
			}
			actors[scanID + 0] &= 0xfeffffff;
			int df = actors[scanID + 1] - actors[1];
			int distX = df < 0 ? -df : df;
			if (actors[2] >> 8 >= (actors[scanID + 2] >> 8) - 2 && actors[2] >> 8 <= (actors[scanID + 2] >> 8) + 2
					&& distX < (tileSize << 4) * 4) {
				actors[scanID + 0] |= 0x1000000;
			}

			actors[scanID + 0] &= ~0x4000;
			if (activeSprite == null && (actors[scanID + 0] & 0x80) == 0) {// Can this actor see the player?
				// The view box is 6 tiles wide (1536) and 3 tall, ahead of the facing. scout2 is
				// its nearer half.
				int dm = (actors[scanID + 4] & 0x100) != 0x100 ? 0 : -(6 * tileSize << 4);
				boolean reversed = actors[scanID + 3] == 1 && (actors[scanID + 4] & 0xff) == 10 && actors[scanID + 5] == 4;
				if (dm == 0 && reversed) {
					dm = -(6 * tileSize << 4);
				} else if (dm != 0 && reversed) {
					dm = 0;
				}
				int dm2 = actors[scanID + 1] + dm;
				int dm4 = actors[scanID + 2] - (3 * tileSize << 4);
				int dm5 = 6 * tileSize << 4;
				int dm6 = 3 * tileSize << 4;
				boolean scout = actors[1] >= dm2 && actors[1] <= dm2 + dm5 && actors[2] >= dm4 && actors[2] <= dm4 + dm6;

				int dm7 = actors[scanID + 1] + (dm >> 1);
				boolean scout2 = actors[1] >= dm7 && actors[1] <= dm7 + (dm5 >> 1) && actors[2] >= dm4 && actors[2] <= dm4 + dm6;

				boolean jumping = (actors[0] & 2) != 0;
				boolean yes = false;
				// The high byte of actors[14] is the player's visibility level: 0x4000 near only,
				// 0x8000 full box unless jumping, 0xC000 either box.
				switch (actors[14] & 0xff00) {
				case 0x4000:
					if (!jumping && scout2) {
						yes = true;
					}
					break;
				case 0x8000:
					if (!jumping && scout || jumping && scout2) {
						yes = true;
					}
					break;
				case 0xc000:
					if (!scout && !scout2) {
						break;
					}
					yes = true;
					break;
				default:
					break;
				}
				if (scout && (actors[scanID + 0] & 0x100) != 0 && ((actors[0] & 2) == 0 || (actors[14] & 0xff00) != 0)) {
					yes = true;
				}
				if (yes) {
					actors[scanID + 0] |= 0x4000;
				} else {
					actors[scanID + 0] &= ~0x10000;
				}
			}
			int dm8 = frameData2[actors[scanID + 3]][m << 1] << 4;// Frame hit x
			int dm9 = frameData2[actors[scanID + 3]][(m << 1) + 1] << 4;// Frame hit width

			actors[scanID + 0] &= ~0x8000;
			if ((actors[scanID + 4] & 0xff) != 8 && (actors[scanID + 4] & 0xff) != 16 && (actors[scanID + 4] & 0xff) != 11
					&& actors[8] >= 0 && dm8 != 0) {
				int playerWidth = layerHeaders[0][0] << 4;
				int hitX = hitSize[0] << 4;
				int hitW = hitSize[1] << 4;
				int playerLeft;
				if ((actors[4] & 0x100) == 0) {
					playerLeft = actors[1] - (playerWidth >> 1) + hitX;
				} else {
					playerLeft = actors[1] + (playerWidth >> 1) - (hitX + hitW);
				}
				int otherWidth = layerHeaders[actors[scanID + 3] << 1][0] << 4;
				int otherLeft;
				if ((actors[scanID + 4] & 0x100) == 0) {
					otherLeft = actors[scanID + 1] - (otherWidth >> 1) + dm8;
				} else {
					otherLeft = actors[scanID + 1] + (otherWidth >> 1) - (dm8 + dm9);
				}
				// Overlap in x of the two hit boxes, with 280 units (just over a tile) of vertical
				// tolerance.
				if (playerLeft <= otherLeft + dm9 && playerLeft + hitW >= otherLeft
						&& actors[2] < actors[scanID + 2] + 280 && actors[2] > actors[scanID + 2] - 280) {
					actors[scanID + 0] |= 0x8000;
				}
			}
			// Handle Guards
			if (actors[scanID + 3] == 1) {
				actors[scanID + 0] &= ~0x80000;
				if ((actors[4] & 0xff) != 9 && (actors[4] & 0xff) != 30) {
					int car = frameData2[0][0] << 4;
					int gunner = frameData2[0][1] << 4;
					int thief = layerHeaders[2][0] << 4;
					int gunWidth = guardSize[0] << 4;
					int gunHeight = guardSize[1] << 4;
					int guardLeft;
					if ((actors[scanID + 4] & 0x100) == 0) {
						guardLeft = actors[scanID + 1] - (thief >> 1) + gunWidth;
					} else {
						guardLeft = actors[scanID + 1] + (thief >> 1) - (gunWidth + gunHeight);
					}
					int ds2 = layerHeaders[0][0] << 4;
					int playerLeft;
					if ((actors[4] & 0x100) == 0) {
						playerLeft = actors[1] - (ds2 >> 1) + car;
					} else {
						playerLeft = actors[1] + (ds2 >> 1) - (car + gunner);
					}
					if (guardLeft <= playerLeft + gunner && guardLeft + gunHeight >= playerLeft
							&& actors[2] < actors[scanID + 2] + 280 && actors[2] > actors[scanID + 2] - 280) {
						actors[scanID + 0] |= 0x80000;
					}
				}
			}
			smoothValue(scanID);
		}

		boolean doorFound = false;
		for (int scanID10 = doorData.length - 4; scanID10 != -4 && doorFound == false; scanID10 -= 4) {
			if ((doorData[scanID10 + 0] & 7) == 0 && doorData[scanID10 + 1] >> 8 == actors[1] >> 8
					&& doorData[scanID10 + 2] >> 8 == actors[2] >> 8) {
				if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
					doorData[scanID10 + 0] |= 1;
					actors[0] &= ~0x80000;
					actors[0] |= 4;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					recordEvent(doorData[scanID10 + 3]);
					showMessage(doorData[scanID10 + 3]);
					midlet.playTrack(3);
				} else {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x80000;
					if ((camEvent4 & 0xffff0000) != 0x80000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
				}
				doorFound = true;
				doorData[scanID10 + 0] = doorData[scanID10 + 0];
			}
		}
		actors[0] &= 0xfdffffff;
		for (int scanID12 = cellFlags.length - 7; scanID12 != -7; scanID12 -= 7) {
			boolean ret3 = false;
			if ((cellFlags[scanID12 + 0] & 4) != 0 && (cellFlags[scanID12 + 3] & 0xff) < (cellFlags[scanID12 + 3] >> 8 & 0xff) - 1) {
				ret3 = true;
			} else if ((cellFlags[scanID12 + 0] & 2) != 0 && (cellFlags[scanID12 + 3] & 0xff) != 0) {
				ret3 = true;
			} else if ((cellFlags[scanID12 + 0] & 6) == 0) {
				ret3 = true;
			}
			if (ret3) {// Frame Timer
				cellFlags[scanID12 + 3]++;
				if ((cellFlags[scanID12 + 3] & 0xff) > (cellFlags[scanID12 + 3] >> 8 & 0xff)) {// Restart
					cellFlags[scanID12 + 3] &= ~0xff;
				}
			}
		}
		for (int arrayPos467 = 0; arrayPos467 < animFrames.length; arrayPos467++) {
			applyShadows(arrayPos467);
		}

		int arrayPos56 = actors[14] & 0xff00;
		smoothValue(0);

		// Entering visibility level 0xC000 sets sequence 2 and plays track 5 once. The top bit of
		// actors[0] latches it until the low byte of actors[14] drops to 0.
		if ((actors[14] & 0xff00) == 0xc000 && (arrayPos56 != 0xc000 || ((proteinState >> 4) & 0xf) == 0)) {
			proteinState = 32;
			if ((actors[0] & 0x80000000) == 0) {
				actors[0] |= 0x80000000;
				midlet.playTrack(5);
			}
		} else if ((actors[14] & 0xff) == 0) {
			actors[0] &= 0x7fffffff;
		}

		if (ret == false && (flags[0] & 0x80) == 0) {// Back To Idle When Animations End
			if ((actors[0] & 1) != 0) {
				if ((actors[4] & 0xff) == 4) {
					if ((actors[5] & 3) == 3 && !ladderRight) {
						actors[5] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 6;
					}
				} else if ((actors[4] & 0xff) == 5 && (actors[5] & 3) == 3 && !ladderLeft) {
					actors[5] = 0;
					actors[4] = (actors[4] & 0xffffff00) | 7;
				}
			} else if ((actors[4] & 0xff) != 0 && (actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 10 && (actors[4] & 0xff) != 11
					|| ((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 3 || (actors[4] & 0xff) == 11) && (actors[5] & 3) == 3) {
				actors[5] = 0;
				actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
				cameraState[5] = -1;
			}
		}
		if (tileTypes[arrayPos2] <= 15 || tileTypes[arrayPos2] == 18 || tileTypes[arrayPos2] == 20) {
			actors[2] = groundY;
		}

		if ((cameraState[2] & 0xffff0000) == 0) {
			cameraState[2] = (cameraState[2] & 0xfff0) | cameraState[3];
		}

		runScript();

		if (activeSprite != null) {
			flags[0] |= 8;
			if ((activeSprite[0] & 0x8000000) != 0) {
				if ((activeSprite[0] & 0x4000000) != 0) {
					cameraState[9] = -10000;// Refresh Camera For Target
				}
				if (++activeSprite[1] > 0) {
					activeSprite = null;
					flags[0] &= ~8;
				}
			} else if ((activeSprite[0] & 0x10000000) == 0) {
				if (activeMessage == null) {
					if (6 + ((activeSprite[0] & 0xffff) << 1) < activeSprite.length) {
						int textId = activeSprite[6 + ((activeSprite[0] & 0xffff) << 1)];
						int mycolor = activeSprite[7 + ((activeSprite[0] & 0xffff) << 1)];
						if ((textId >> 16 & 0xffff) != 0) {// Random text from a range
							textId = (textId >> 16 & 0xffff) + randomInt((textId & 0xffff) - (textId >> 16 & 0xffff));
						}
						activeMessage = createMenuItem(textId, null, 1, (activeSprite[0] & 0x40000000) != 0 ? 3 : 2, 144);
						// 12 bit colour expanded to ARGB
						activeMessage.textColor = 0xff000000
								+ (((mycolor >> 8 & 0xf) * 17) << 16)
								+ (((mycolor >> 4 & 0xf) * 17) << 8)
								+ (mycolor & 0xf) * 17;
						activeSprite[0]++;
					}
					if (activeMessage == null) {
						activeSprite[0] |= 0x10000000;// Waiting
						activeSprite[1] = 0;
					}
				}
			} else if (++activeSprite[1] > ((activeSprite[0] & 0xff0000) >> 16) * 10 || midlet.consumeKeys() != -1) {
				resetState2();
				activeSprite[0] |= 0x8000000;
				activeSprite[1] = 0;
			}
		}

		if ((flags[0] & 0x4000) != 0) {
			flags[0] &= ~0x4000;
		}
		if (actors[8] < 0) {
			actors[8]++;
		}

		// The input flags are only ever ORed in at the top of update, so clearing them here makes
		// each press act for exactly one frame.
		fadeActive = false;
		cancelHeld = false;
		jumpHeld = false;
		altHeld = false;
		paused = false;
		hintShown = false;
		downHeld = false;
		downHeld2 = false;
		dirty = false;
		actionHeld = false;
		dirty2 = false;

		if ((flags[0] & 2) != 0 && flags[11] != 4) {// Level Finished
			ThiefMIDlet.progressFlags &= 0x7fffffff;
			activeMessage = null;
			activeSprite = null;
			if ((flags[0] & 0x80) != 0) {
				// Score as a percentage of flags[12]: 3 of 4 gives 75.
				stats[1] = (stats[1] << 8) * 100 / flags[12] >> 8;
				int currentLevel;
				// Picks the first of up to 4 time tiers whose limit (high half, in tens of ticks)
				// is not exceeded. currentLevel is 4 if all are exceeded.
				for (currentLevel = 0; currentLevel < 4 && stats[0] / 10 > flags[13 + currentLevel] >> 16; currentLevel++) {
				}
				stats[3] = currentLevel;
				// The bonus uses the tier's percentage in the low half. For example, 200 at 150
				// gives 100. The minimum bonus is 10.
				int excess = cashAmount * (flags[13 + currentLevel] & 0xffff) / 100 - cashAmount;
				cashAmount += excess <= 10 ? 10 : excess;
				flags[11] = 5;
				buildInfoMenu();
			} else {
				cashAmount = 0;
				for (int fc = doorData.length - 4; fc != -4; fc -= 4) {
					int level = doorData[fc + 3];
					if (level >> 8 >= 2 && level >> 8 <= 7 && (doorData[fc + 0] & 1) != 0) {// Loot
						// lootValues has 6 entries per treasure kind. The kind is level >> 8 in
						// 2..7 and the entry is the low byte.
						cashAmount += lootValues[((level >> 8) - 2) * 6 + (level & 0xff)];
					}
				}
				flags[11] = 4;
				buildItemMenu(flags[6]);
			}
			return;
		}
		if ((flags[0] & 4) != 0 && activeSprite == null) {// Restart Level
			flags[0] &= ~4;
			// Restart reloads the stage data before initLevel resets the actors.
			loadStage(ThiefMIDlet.stage);
			initLevel();
			flags[11] = 0;
			return;
		}

		if ((ThiefMIDlet.progressFlags & 0x80000000) == 0) {
			updateCamera();
		}
	}
}
