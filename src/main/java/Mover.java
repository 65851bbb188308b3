/**
 * Moves a sprite sized by GameCanvas.bossImage back and forth in fixed point with 8 fraction bits,
 * on a path chosen by GameCanvas.stage: stages 1 and 4 move vertically, stages 3, 5 and 6
 * horizontally, and stage 2 on both axes. Once released is set the sprite moves off (right or up)
 * and clears the shared static onScreen. Each update recomputes screenX or screenY as the image's
 * top-left through GameCanvas.toScreenX or toScreenY. The constructor and reset place it at the
 * stage's start and load hitsLeft from stageHits; the direction flags and steps are static, so
 * every instance shares them.
 */
public final class Mover {
	// positions are fixed point with 8 fraction bits
	int posX;

	int posY;

	int screenX;

	int screenY;

	boolean released;

	static boolean onScreen;

	int hitsLeft;

	private static int stepX = 256;
	private static int stepY = 256;

	private static boolean forward = true; 
	private static boolean downward = true; 

	public boolean hitFlash;

	// indexed by stage - 1
	static final int[] stageHits = new int[] { 70, 90, 110, 130, 150, 170 };

	public Mover() {
		placeAtStart();
		resetHits();
	}

	private void placeAtStart() {
		switch (GameCanvas.stage) {
		case 1:
		case 4:
			posX = 120 << 8;
			// Starts one image height above y 0, so it enters from the top.
			posY = -GameCanvas.bossImage.getHeight() << 8;
			screenX = GameCanvas.toScreenX(posX >> 8)
					- (GameCanvas.bossImage.getWidth() >> 1);
			screenY = GameCanvas.toScreenY(posY >> 8)
					- (GameCanvas.bossImage.getHeight() >> 1);
			return;

		case 2:
		case 3:
		case 5:
		case 6:
			// Starts one image width left of x 0, so it enters from the left.
			posX = -GameCanvas.bossImage.getWidth() << 8;
			posY = 40 << 8;
			screenX = GameCanvas.toScreenX(posX >> 8)
					- (GameCanvas.bossImage.getWidth() >> 1);
			screenY = GameCanvas.toScreenY(posY >> 8)
					- (GameCanvas.bossImage.getHeight() >> 1);
			break;

		default:
			break;
		}
	}

	private void resetHits() {
		// GameCanvas.stage must be 1 to 6 or the lookup fails.
		hitsLeft = stageHits[GameCanvas.stage - 1];
	}

	final void reset() {
		onScreen = true;
		placeAtStart();
		resetHits();
		released = false;
	}

	final void update() {
		switch (GameCanvas.stage) {
		case 1:
		case 4:
			updateVertical();
			return;

		// Falls through, so stage 2 moves on both axes each update.
		case 2:
			updateVertical();
		case 3:
		case 5:
		case 6:
			updateHorizontal();
			break;

		default:
			break;
		}
	}

	private void updateHorizontal() {
		if (released) {
			posX += stepX;

		} else if (forward && !released) {
			posX += stepX;
			if (posX >= (240 << 8)) { 
				forward = false; 
			}
		} else if (!forward && !released) {
			posX -= stepX;
			if (posX <= 0) { 
				forward = true; 
			}
		}

		if (posX > (240 << 8)) { 
			onScreen = false; 
		}
		screenX = GameCanvas.toScreenX(posX >> 8)
				- (GameCanvas.bossImage.getWidth() >> 1);
	}

	private void updateVertical() {
		if (released) { 
			posY -= stepY; 
		}
		else if (downward && !released) {
			posY += stepY;
			// Reduces to 1.5 × posY >= 320 << 8; with 256-unit steps it turns back at y 214.
			if (posY >= (320 << 8) - posY + (posY >> 1)) {
				downward = false;
			}
		}
		else if (!downward && !released) {
			posY -= stepY;
			if (posY <= 0) {
				downward = true;
			}
		}
		if (released) {
			// Leaves only once posY is a full image height above 0.
			if (posY <= -Mover.getImageHeightFixed()) {
				onScreen = false;
			}
		}
		screenY = GameCanvas.toScreenY(posY >> 8)
				- (GameCanvas.bossImage.getHeight() >> 1);
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public final int getScreenY() {
		return screenY;
	}

	public static int getImageWidthFixed() {
		return GameCanvas.bossImage.getWidth() << 8;
	}

	public static int getImageHeightFixed() {
		return GameCanvas.bossImage.getHeight() << 8;
	}
}
