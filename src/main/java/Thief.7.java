import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {

	/**
	 * Splits the count into whole sixties and remainder, so 125 gives "02:05". A negative count
	 * shows as "00".
	 */
	public static final String formatTime(int elapsedSeconds) {
		int displayHours = elapsedSeconds / 60;
		int displayMinutes = elapsedSeconds - displayHours * 60;
		String result = twoDigits(displayHours) + ':' + twoDigits(displayMinutes);
		return result;
	}

	public static final String twoDigits(int value) {
		// Pads to two digits. Any negative value becomes "00", and values of 100 or more keep all
		// their digits.
		return value < 10 ? (value < 0 ? "00" : "0" + value) : ("" + value);
	}

	// Steps the low byte of the value 16 units towards its high-byte target, chosen by terrain type.
	public void smoothValue(int index) {
		// The packed value keeps the current level in the low byte and the goal in the high byte.
		int targetValue = moveTowards[index + 14];
		if (index == 0 && (moveTowards[0] & 2048) != 0) {
			targetValue = cameraState[28];
		}

		int tileIndex = moveTowards[index + 1] >> 8;
		tileIndex += cameraState[11] * (moveTowards[index + 2] >> 8);
		int terrainType = terrain[tileIndex - cameraState[11]] & 255;
		if (index == 0 && (moveTowards[0] & 2048) != 0) {
			terrainType = terrain[(cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8)] & 255;
		}

		if ((moveTowards[0] & 134217728) != 0) {
			targetValue &= 255;
		} else if (terrainType == 0) {
			targetValue &= 255;
		} else if (terrainType == 240) {
			// Terrain types 240 to 242 overwrite the goal byte, while the current level is kept.
			targetValue &= 255;
			targetValue |= 49152;
		} else if (terrainType == 241) {
			targetValue &= 255;
			targetValue |= '耀';
		} else if (terrainType == 242) {
			targetValue &= 255;
			targetValue |= '倀';
		}

		// Moves 16 units per call. Masking with 255 keeps the result in the low byte.
		if ((targetValue & 255) < (targetValue >> 8 & 255)) {
			targetValue = targetValue & '\uff00' | targetValue + 16 & 255;
		} else if ((targetValue & 255) > (targetValue >> 8 & 255)) {
			targetValue = targetValue & '\uff00' | targetValue - 16 & 255;
		}

		if (index == 0 && (moveTowards[0] & 2048) != 0) {
			cameraState[28] = targetValue;
		} else {
			moveTowards[index + 14] = targetValue;
		}

	}

	// Integer square root by Newton's method.
	static int isqrt(int n) {
		int oldGuess;
		// For n of zero or less, n is returned unchanged.
		int guess = n;
		if (n > 0) {
			do {
				oldGuess = guess;
				guess += n / guess;
				guess >>= 1;
			} while (guess < oldGuess && guess > 0);

		}
		return guess;
	}

	static int randomInt(int maxExclusive) {
		// The mask keeps 24 non-negative bits, so the result lies in 0 to maxExclusive-1.
		// maxExclusive must be positive.
		return (random.nextInt() & 16777215) % maxExclusive;
	}

	public void paint(Graphics g) {
		midlet.paint(g);
	}

	public boolean moveObject(int index, int amount) {
		boolean sameOrientation = (moveTowards[4] & 256) == (moveTowards[index + 4] & 256);
		boolean defeated = false;
		// Quadruples the hit when both share orientation bit 256. Type 2 always does, and type 1
		// does with a 44 in 64 chance.
		if (sameOrientation && (moveTowards[index + 3] == 2 || moveTowards[index + 3] == 1 && randomInt(64) < 44)) {
			amount <<= 2;
		}

		// Flag 64 marks a finished object, which ignores any further hits.
		if ((moveTowards[index + 0] & 64) != 0) {
			return false;
		} else {
			// The remaining amount is held in the upper 16 bits of slot 15, and the lower 16 bits
			// are kept at the store.
			int remaining = (moveTowards[index + 15] >> 16) - amount;
			// Clamps the amount at zero. Only the hit that reaches zero returns true.
			if (remaining <= 0) {
				if (moveTowards[index + 3] == 1 && (moveTowards[index + 0] & 8192) != 0) {
					// Only the low byte of slot 4 is replaced with the new state code.
					moveTowards[index + 4] &= -256;
					moveTowards[index + 4] |= 17;
				} else {
					moveTowards[index + 4] &= -256;
					moveTowards[index + 4] |= 9;
				}

				remaining = 0;
				moveTowards[index + 0] |= 64;
				defeated = true;
			} else {
				if (moveTowards[index + 3] == 1 && (moveTowards[index + 0] & 8192) != 0) {
					moveTowards[index + 4] &= -256;
					moveTowards[index + 4] |= 16;
				} else {
					moveTowards[index + 4] &= -256;
					moveTowards[index + 4] |= 8;
				}

				moveTowards[index + 0] &= -65537;
				moveTowards[index + 0] |= 256;
				if (moveTowards[index + 3] == 2) {
					moveTowards[index + 0] |= 131072;
				} else {
					moveTowards[index + 7] = 2;
					if (sameOrientation) {
						moveTowards[index + 16] = -1;
						moveTowards[index + 17] = 2;
					} else {
						moveTowards[index + 16] = 0;
					}
				}
			}

			moveTowards[index + 15] = (remaining << 16) + (moveTowards[index + 15] & '\uffff');
			moveTowards[index + 5] = 0;
			return defeated;
		}
	}

	public boolean[] keyDown;
	public boolean[] keyPressedFlags;

	public void processKeys() {
		for (int loop = 0; loop < 19; ++loop) {
			// A press counts as pressed for exactly one pass, then the flag clears.
			if (keyPressedFlags[loop]) {
				keyPressedFlags[loop] = false;
				ThiefMIDlet.keyPressed[loop] = true;
			} else if (keyDown[loop]) {
				ThiefMIDlet.keyPressed[loop] = false;
			}
		}

		repaint();
	}

	public void resetState2() {
		for (int loop = 0; loop < 19; ++loop) {
			keyPressedFlags[loop] = false;
			this.keyDown[loop] = false;
			ThiefMIDlet.keyPressed[loop] = false;
		}

		paused = false;
		hintShown = false;
		downHeld = false;
		downHeld2 = false;
		dirty = false;
		actionHeld = false;
		dirty2 = true;
	}

	void handleKey(int keyCode, boolean pressed) {
		int action = -1;
		if (keyCode >= 48 && keyCode <= 57) {
			action = keyCode - 48;
		} else if (keyCode == 42) {
			action = 11;
		} else if (keyCode == 35) {
			action = 10;
		} else if (keyCode == -7) {
			action = 18;
		} else if (keyCode == -6) {
			action = 17;
		} else {
			try {
				// Unmapped codes may throw here, and the code is then left as it was.
				keyCode = getGameAction(keyCode);
			} catch (Exception ignored) {
			}

			if (keyCode == 1) {
				action = 12;
			} else if (keyCode == 2) {
				action = 14;
			} else if (keyCode == 5) {
				action = 15;
			} else if (keyCode == 6) {
				action = 13;
			} else if (keyCode == 8) {
				action = 16;
			}
		}

		if (action != -1) {
			// keyDown holds the inverse of pressed, so it is true after a release.
			this.keyDown[action] = !pressed;
			if (pressed) {
				this.keyPressedFlags[action] = true;
			}

			if (this.keyDown[action]) {
				// Stores released actions in a circular history that wraps at its length.
				midlet.keyHead = (midlet.keyHead + 1) % midlet.keyHistory.length;
				midlet.keyHistory[midlet.keyHead] = action;
			}
		}

	}

	protected void keyPressed(int keyCode) {
		this.handleKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		this.handleKey(keyCode, false);
	}

	static Random random = new Random();
	static ThiefMIDlet midlet;
	static int[] cameraState = new int[29];
	static boolean paused;
	static boolean hintShown;
	static boolean downHeld;
	static boolean downHeld2;
	static boolean dirty;
	static boolean actionHeld;
	static boolean dirty2;
	static boolean enabled;
	static boolean active;
	static Image[] images;
	static byte[][] frameData;
	static int[] sprites;
	static byte[] terrain;
	static int[] moveTowards;

}
