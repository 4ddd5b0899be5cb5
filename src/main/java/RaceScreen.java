/*
 * Runs every screen of a 128x128 racing game as one state machine keyed by the static screenState:
 * update() reads keys and picks the next state, and render(g, i) paints the current one, mostly
 * through drawState, whose case 0 paints the shared menu backdrop that the other menu cases call
 * first. State passes between the two calls through static fields, such as the menu cursors,
 * carousel positions, pageDrawn and the stamps stateStartTime and lastTickTime, from which render
 * derives elapsedSeconds and remainingTime for update to use. Menu art and race art are loaded and
 * freed around each race, so a state's images must be loaded before that state is painted. In a
 * race it draws the countdown and HUD over roadRenderer, keeps lap times, merges lap and race
 * times into gameData's record tables and shows the results for each mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen {

	/**
	 * Intro logo, drawn whole in state 2 and cut into falling 16x16 tiles in state 3; set to null
	 * once the tiles have fallen.
	 */
	private static Image logoImage;

	/**
	 * Menu backdrop; when null, drawState case 0 paints a blue strip at y 116 instead.
	 * unloadSprites frees it while a race is loaded.
	 */
	private static Image backImage;

	/**
	 * Drawn over backImage during the tile animation; drawStripeLoading paints nothing at all
	 * while this is null.
	 */
	private static Image overlayImage;

	/**
	 * Set only by loadSprites, so update's state 3 reads null as "menu sprites not loaded yet" and
	 * loads them once.
	 */
	private static Image lockImage;

	/**
	 * Index 0 is drawn right-aligned at the left edge of the highlighted text, index 1
	 * left-aligned at its right edge.
	 */
	private static Image[] arrowImages = new Image[2];

	/**
	 * Width of the wider line of the highlighted menu option, used to place the arrows; drawState
	 * cases 6 and 21 then reuse it as the left x of the title underline.
	 */
	private static int textWidth;

	/**
	 * Shared y of both arrows: the highlighted row plus bounceOffset.
	 */
	private static int cursorY;

	/**
	 * Top y of menu content, 43 from the constructor; most menu rows are offsets from it.
	 */
	private static int menuY;

	private static Graphics screenGraphics;

	private static int screenWidth;

	private static int screenHeight;

	private static int centerX;

	/**
	 * Six main menu carousel sprites, one per menuMode value; all null while a race is loaded.
	 */
	private static Sprite[] carSprites = new Sprite[6];

	/**
	 * Six track sprites indexed by track number minus one, used by the track carousel and the
	 * pre-race page.
	 */
	private static Sprite[] bgSprites = new Sprite[6];

	public static FontRenderer textRenderer;

	/**
	 * Main carousel angle in steps 0..35 with six steps between neighbouring items; the track
	 * carousel keeps its own angle the same way.
	 */
	private static short carouselPos;

	// track select
	private static short listCarouselPos;

	/**
	 * Main carousel motion per frame: +1, -1 or 0; cleared when the angle lands on a multiple of
	 * six.
	 */
	private static byte spinDir;

	private static byte listSpinDir;

	/**
	 * Bob offset of the highlighted item. bounceDir flips once its magnitude passes 2, so from 0
	 * it runs 1, 2, 3, 2, ... -3, -2 and stays within -3..3.
	 */
	private static byte bounceOffset;

	/**
	 * Track index 0..5, shared by the track carousel and the records screen, so moving between
	 * them keeps the track.
	 */
	private static byte selectedIndex;

	/**
	 * Records page, 0 or 1, picking the first or second block of 30 entries in recordTimes and
	 * recordNames.
	 */
	private static byte selectedPage;

	private static byte bounceDir = 1;

	/**
	 * Options cursor 0..2; subMenuIndex below runs 0..1 and pauseIndex 0..2, each wrapping both
	 * ways.
	 */
	private static byte optionIndex;

	private static byte subMenuIndex;

	private static byte pauseIndex;

	/**
	 * 0 or 1 on the confirm screen; selecting with 0 resets the records. Starts at 1 and is put
	 * back to 1 after each answer.
	 */
	private static byte answerIndex = 1;

	/**
	 * Results step 0, 1 or 2; keys leave the results only at phase 2, and before that each key
	 * press moves to the next step.
	 */
	private static byte phase;

	/**
	 * Main menu entry at the carousel front, 0..5, recomputed on every paint of state 5; later
	 * states read it to tell the championship (0) from the single race (1).
	 */
	private static int menuMode;

	/**
	 * Scroll counter for the bottom hint, +2 per backdrop paint; menu transitions set it to 0 so
	 * the hint starts again from the right edge.
	 */
	private static int idleTicks;

	private static int spriteY;

	/**
	 * Scratch values for the carousel draw loops, overwritten for each item.
	 */
	private static int spriteDepth;

	private static int spriteX;

	/**
	 * Per item k: slot 2k holds the first draw argument (32 + depth) >> 2, slot 2k + 1 the
	 * horizontal position.
	 */
	private static int[] carouselCoords = new int[12];

	/**
	 * Text line ids for the six carousel labels, replaced on each paint that uses them.
	 */
	private static byte[] carLabelIds;

	/**
	 * Current screen; both render and update switch on it, starting from 1.
	 */
	public static byte screenState = 1;

	/**
	 * Start stamp of the current timed phase: logo, post-tile wait, countdown or pause.
	 */
	private static long stateStartTime;

	/**
	 * Stamp refreshed by render in states 2, 3 and 17; elapsedSeconds counts from stateStartTime
	 * up to it.
	 */
	private static long lastTickTime;

	private static int elapsedSeconds;

	/**
	 * lastTickTime minus now, taken before render refreshes the stamp, so zero or negative: 170 ms
	 * since the last stamp gives -170, and update then passes frameDelay - remainingTime, 166 +
	 * 170 = 336, to advance.
	 */
	private static int remainingTime;

	/**
	 * elapsedSeconds of the previous countdown frame, so each beep plays once per change of count.
	 */
	private static int lastCount;

	/**
	 * Road resources to load for the current race; 0 until the first race.
	 */
	private int loadTotal = 0;

	private int loadCount = 0;

	/**
	 * 14592 / loadTotal, so loadCount * loadBarScale >> 7 ends near 114 px: with 9 resources the
	 * scale is 1621 and 9 * 1621 >> 7 = 113.
	 */
	private int loadBarScale;

	public static RaceEngine gameData = new RaceEngine();

	private static RoadRenderer roadRenderer;

	private static Image lightsImage;

	private static Image lampImage;

	/**
	 * How far the countdown lights are pushed up off screen: 1 after prepareTrack, doubled each
	 * frame after second 7; the HUD replaces the lights once it reaches the lights image height.
	 */
	private static int slideOffset = 1;

	/**
	 * Lap number seen on the previous HUD frame; a different currentLap marks a lap change.
	 */
	private static int previousLap = 1;

	private static int currentLap;

	/**
	 * Frames left to show the last-lap message, 30 after each lap change.
	 */
	private static int lapMessageTicks = 30;

	private static int speedKmh;

	private static boolean recordPending = false;

	/**
	 * Set on each lap change and cleared once the lap is merged into the lap records, so each lap
	 * is inserted once although its message stays for 30 frames.
	 */
	private static boolean sortPending = false;

	/**
	 * Race time at each lap boundary: index n holds the time when lap n ended and index 0 stays 0;
	 * sized lapCount + 1.
	 */
	private static int[] lapTimes;

	/**
	 * The track's first lap record, read at each lap change before the new lap is merged.
	 */
	private static int bestLapTime;

	private static Image hudImage;

	private static Image digitFont;

	/**
	 * Flips on every render call, so blinking texts show on alternate frames.
	 */
	private static boolean blinkOn = false;

	/**
	 * Indexed by finishing place minus one, for places 1 to 3.
	 */
	private static Image[] podiumImages = new Image[3];

	private static int musicTrack = 1;

	/**
	 * One-shot flags for the results sounds, cleared only when the championship returns to the
	 * main menu.
	 */
	private static boolean podiumSoundPlayed;

	private static boolean trophySoundPlayed;

	/**
	 * True once a static page (pre-race, records) has been fully painted; later frames redraw only
	 * the hint strip at y 116, so anything that changes the page must clear it.
	 */
	private boolean pageDrawn = false;

	static {
		// Sized from the default lapCount at class load; resetLapData resizes it for each race.
		lapTimes = new int[gameData.lapCount + 1];
	}

	// elements of the "flipping" intro
	private int[] stripeY;

	/**
	 * Fall speed per intro tile in 1/256 px per frame; 0 keeps the tile still.
	 */
	private int[] stripeSpeed;

	private int stripeIndex;

	/**
	 * Next tile to release, counting from 63 down to 0 one per frame, so the bottom-right tile
	 * falls first.
	 */
	private int stripeTail;

	private boolean stripesDone;

	/**
	 * False between pause() and resume(); render and update then do nothing.
	 */
	public static boolean running = true;

	/**
	 * Fixes the screen at 128x128, loads the saved records and the logo; the rest of the menu art
	 * waits for update's state 1.
	 */
	public RaceScreen() {

		screenWidth = 128;
		screenHeight = 128;
		centerX = screenWidth >> 1;
		menuY = 43;
		gameData.loadRecords();
		logoImage = ResourceLoader.loadImage("msl");
	}

	public void render(Graphics g, int i) {

		if (running == true) {

			// Whole seconds from stateStartTime to the previous stamp.
			elapsedSeconds = (int) ((lastTickTime - stateStartTime) / 1000);
			// Both values use lastTickTime before any case below refreshes it, so they measure up
			// to the previous stamp.
			remainingTime = (int) (lastTickTime - System.currentTimeMillis());
			blinkOn = !blinkOn;
			screenGraphics = g;
			switch (screenState) {
			case 1:
				// State 1 only stamps the start and shows the logo; update moves on to state 2
				// once the menu art is loaded.
				stateStartTime = System.currentTimeMillis();
				drawState((byte) 2);
				break;
			case 2:
				// intro show logo

				lastTickTime = System.currentTimeMillis();
				// Refreshing lastTickTime each frame is what makes elapsedSeconds grow for the
				// logo timer.
				drawState(screenState);
				break;
			case 3:
				lastTickTime = System.currentTimeMillis();
				drawStripeLoading();
				break;
			case 17:
				// play game
				lastTickTime = System.currentTimeMillis();
				// Road first, overlays on top, with the clip reset to the full screen before the
				// overlays.
				roadRenderer.paint(screenGraphics);
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);

				// The lights stay until drawCountdown has grown slideOffset to their height.
				if ( slideOffset < lightsImage.getHeight() ) {
					
					drawCountdown();
				} else {
					
					drawRaceHud();
				}

				break;
			case 16:
				// loading track
				if ( loadCount < loadTotal ) {
					
					// One resource per frame, so the bar grows between loads: with loadTotal 3 the
					// scale is 4864, and after the second load the bar is 2 * 4864 >> 7 = 76 px.
					roadRenderer.loadResource(loadCount++);
					screenGraphics.setColor(0xff0000);
					screenGraphics.fillRect(7, 120, loadCount * loadBarScale >> 7, 3);
					
				} else {

					// When loading ends, pageDrawn is already true, so this repaints only the hint
					// strip and the blinking prompt.
					drawState((byte) 18);
				}

				break;
			case 18:
				// pre race values
				GameCanvas.stopAllSounds();
				// loadTotal 99 keeps loadCount and loadTotal unequal while the pre-race page is
				// drawn, so its prompt stays hidden; with the initial 0 and 0 it would show.
				loadCount = 0;
				loadTotal = 99;
				// The page is painted while the menu sprites still exist, and only then are they
				// freed, so these two calls must stay in this order.
				drawState( screenState );
				unloadSprites();
				prepareTrack();
				
				// The alternative theme needs 3 road resources, the other 9.
				if ( roadRenderer.altTheme == true ) {
					
					loadTotal = 3;
					
				} else {
					
					loadTotal = 9;
				}
				
				loadBarScale = 14592 / loadTotal;
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);		
				screenGraphics.setColor(0xff0000);
				// Red frame with a black inner box; state 16 fills the bar inside it from x 7.
				screenGraphics.fillRect(5, 118, 118, 7);
				screenGraphics.setColor(0x00);
				screenGraphics.fillRect(6, 119, 116, 5);
				// Loading starts on the next frame; idleTicks 0 restarts the hint for the pre-race
				// page.
				screenState = 16;
				idleTicks = 0;
				GameCanvas.musicOn = false;
				break;
			case 21:
				// finished
				roadRenderer.paint(screenGraphics);
				// The results are drawn over the still-moving road.
				drawState((byte) 21);
				break;
			case 6:
				drawState(screenState);
				break;
			default:
				// Every other state calls playSound(0, false) on each frame before painting.
				GameCanvas.playSound(0, false);
				drawState(screenState);
				break;
			}
		}

	}

	/**
	 * Top-left title at (3, 3); the last argument of drawLine matches the Graphics anchor values,
	 * 20 being TOP | LEFT, 17 TOP | HCENTER and 24 TOP | RIGHT.
	 */
	private void drawLabel(int i) {

		textRenderer.drawLine(screenGraphics, i, 1, 3, 0, 20);
	}

	/**
	 * Menu cases paint case 0 first as the backdrop, then their own lines. The arrow menus share
	 * one pattern: each option is two text lines, textWidth keeps the wider of the highlighted
	 * option, and the arrows sit textWidth apart around the centre at that option's row plus
	 * bounceOffset.
	 */
	private void drawState(byte state) {

		// Base y for the pause and results screens: titles at i - 10 = 1 and the underline at i +
		// 3 and i + 4.
		int i = 11;
		// Text id 3 when menuMode is 1, else 2; used for the pause screen's option lines and the
		// pre-race label.
		int optionText = 2;
		if (menuMode == 1) {
			optionText = 3;
		}

		switch (state) {
		case 0:
			if (backImage != null) {
				screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				screenGraphics.setColor(0x0c2a74);
				screenGraphics.fillRect(0, 116, screenWidth, 12);
			}

			// The hint is skipped only on the first pre-race frame, while screenState is still 18;
			// later repaints of that page run under state 16 and show hint 60.
			if ( screenState != 18 ) {

				// Hint x = 128 - idleTicks % (128 + width): a 100 px hint starts at 128, moves 2
				// px left per frame and, after 228 ticks, when it has fully left the left edge,
				// jumps back to 128.
				idleTicks += 2;
				int i2 = 53;

				// nokiaLayout picks alternative hint lines for some states.
				if (GameCanvas.nokiaLayout == 1) {
					i2 = 74;
				}

				switch (screenState) {
				case 7:
					i2 = 54;
					break;
				case 11:
					i2 = 55;
					if (GameCanvas.nokiaLayout == 1) {
						i2 = 75;
					}
					break;
				case 12:
					i2 = 59;
					break;
				case 13:
					i2 = 56;
					if (GameCanvas.nokiaLayout == 1) {
						i2 = 78;
					}
					break;
				case 14:
					i2 = 58;
					break;
				case 15:
					break;
				case 16:
					i2 = 60;
					if (GameCanvas.nokiaLayout == 1) {
						i2 = 77;
					}
					break;
				case 19:
					i2 = 57;
					if (GameCanvas.nokiaLayout == 1) {
						i2 = 76;
					}
					break;
				}

				// scrolling hint line along the bottom
				textRenderer.drawLine(screenGraphics, i2, screenWidth
						- idleTicks % (screenWidth + textRenderer.measureLine(i2)),
						116, 0, 20);
			}
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			// The badge is null-checked because the sprites are freed during a race, and left out
			// on the carousel itself.
			if (screenState != 5 && carSprites[menuMode] != null) {
				carSprites[menuMode].draw(screenGraphics, 8, 28, 28);
			}

			break;
		case 2:
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(logoImage, screenWidth >> 1,
					screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 5: {
			// main menu carousel
			GameCanvas.frameDelay = 100;

			// Label text ids for the six main menu entries.
			carLabelIds = new byte[] { 2, 3, 4, 5, 6, 7 };

			GameCanvas.musicOn = true;

			drawState((byte) 0);

			int j = 6;
			// Adding 36 before the modulo turns -1 into 35, since Java's % keeps the sign of a
			// negative operand.
			carouselPos += spinDir;

			if (carouselPos < 0) {
				carouselPos += 36;
			}

			carouselPos %= 36;

			if (Math.abs(bounceOffset) > 2) {
				bounceDir *= -1;
			}

			// At a multiple of six the carousel is aligned: a moving one stops there and a still
			// one bobs; between stops the bob is zeroed.
			if (carouselPos % j == 0) {
				if (spinDir != 0) {
					spinDir = 0;
				} else {
					bounceOffset = (byte) (bounceOffset + bounceDir);
				}
			} else {
				bounceOffset = 0;
			}

			// Front entry from the angle: position 0 gives 0, 6 gives (6 - 1) % 6 = 5, 30 gives 1,
			// so a left press (spinDir +1) walks to the previous index with wrap.
			menuMode = (6 - carouselPos / j) % 6;

			int[][] depthOrder = new int[6][2];

			// Item k sits 6k steps further round; cosineScaled gives its depth, which sets the
			// first draw argument and, plus 76, the last one, while scaleBySine gives its offset
			// from the centre column.
			for (int k = 0; k < 6; ++k) {
				int l = carouselPos + j * k;
				spriteDepth = gameData.cosineScaled(l, 8);
				carouselCoords[k * 2] = 32 + spriteDepth >> 2;
				carouselCoords[k * 2 + 1] = gameData.scaleBySine(l, 54)
						+ (screenWidth >> 1);
				depthOrder[k][0] = spriteDepth + 76;
				depthOrder[k][1] = k;
			}
			// Items are drawn in the order sortByFirst leaves the pairs, so later items paint over
			// earlier ones; index k rides along in slot 1 to find each item's coordinates.
			gameData.sortByFirst(depthOrder, 0, depthOrder.length - 1);
			for (int l = 0; l < 6; ++l) {
				spriteX = carouselCoords[depthOrder[l][1] * 2];
				spriteY = carouselCoords[depthOrder[l][1] * 2 + 1];
				spriteDepth = depthOrder[l][0];
				// Only the front entry gets the bob added.
				if (menuMode == depthOrder[l][1]) {
					spriteDepth += bounceOffset;
				}
				carSprites[depthOrder[l][1]].draw(screenGraphics, spriteX,
						spriteY, spriteDepth);
			}

			textRenderer.drawLine(screenGraphics, 1, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, carLabelIds[menuMode],
					screenWidth >> 1, menuY - 4, 0, 17);
			break;
		}
		case 6: {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

			roadRenderer.paint(screenGraphics);

			textRenderer.drawLine(screenGraphics, 47, screenWidth >> 1, i
					- 10, 0, 17);
			// j keeps the title width for the underline drawn at the end.
			int j = textRenderer.getLastWidth();
			textRenderer.drawLine(screenGraphics, 9, centerX, i + 14, 0, 17);
			if (pauseIndex == 0) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, optionText, centerX, i + 24, 0,
					17);
			if (pauseIndex == 0 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}

			textRenderer.drawLine(screenGraphics, 25, centerX, i + 36, 0, 17);

			if (pauseIndex == 1) {
				textWidth = textRenderer.getLastWidth();
			}

			textRenderer.drawLine(screenGraphics, gameData.soundOff + 36, centerX, i + 46, 0, 17);

			if (pauseIndex == 1 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}

			textRenderer.drawLine(screenGraphics, 7, centerX, i + 58, 0, 17);

			if (pauseIndex == 2) {
				textWidth = textRenderer.getLastWidth();
			}

			textRenderer.drawLine(screenGraphics, optionText, centerX, i + 68, 0,
					17);
			if (pauseIndex == 2 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}

			if (Math.abs(bounceOffset) > 2) {
				bounceDir *= -1;
			}
			bounceOffset = (byte) (bounceOffset + bounceDir);

			// Options are 22 px apart from i + 14 = 25, so pauseIndex 2 puts the arrows at 69 plus
			// the bob.
			cursorY = i + 14 + 22 * pauseIndex + bounceOffset;

			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			// With a 60 px option, the left arrow ends at (128 - 60) >> 1 = 34 and the right one
			// starts at (128 + 60) >> 1 = 94.
			screenGraphics.drawImage(arrowImages[0], screenWidth - textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.RIGHT);
			screenGraphics.drawImage(arrowImages[1], screenWidth + textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.LEFT);

			// textWidth becomes the underline's left x: a 70 px title gives (128 - 70) >> 1 = 29,
			// so the white line spans 29..99 with a black one a pixel below.
			textWidth = screenWidth - j >> 1;
			screenGraphics.setColor(0);
			screenGraphics.drawLine(textWidth, i + 4, screenWidth - textWidth, i + 4);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawLine(textWidth, i + 3, screenWidth - textWidth, i + 3);
			
			break;
		}
		case 7:
			// Two options 22 px apart: 0 starts the pre-race for cupTrack, 1 opens name entry.
			drawState((byte) 0);
			textRenderer.drawLine(screenGraphics, 2, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, 9, centerX, menuY, 0, 17);
			if (subMenuIndex == 0) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 2, centerX, menuY + 11, 0, 17);
			if (subMenuIndex == 0 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 10, centerX, menuY + 22, 0, 17);
			if (subMenuIndex == 1) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 42, centerX, menuY + 32, 0, 17);
			if (subMenuIndex == 1 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}
			if (Math.abs(bounceOffset) > 2) {
				bounceDir *= -1;
			}
			bounceOffset = (byte) (bounceOffset + bounceDir);
			cursorY = menuY + 22 * subMenuIndex + bounceOffset;
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(arrowImages[0], screenWidth - textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.RIGHT);
			screenGraphics.drawImage(arrowImages[1], screenWidth + textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.LEFT);
			break;
		case 11: {
			// track select
			drawState((byte) 0);
			// Same angle scheme as the main carousel, but without the bob and drawn in index order
			// with no depth sort.
			int j = 6;

			listCarouselPos += listSpinDir;

			if (listCarouselPos < 0) {
				listCarouselPos += 36;
			}
			listCarouselPos %= 36;

			if ( ((listCarouselPos % j) == 0) && ( listSpinDir != 0 ) ) {
				listSpinDir = 0;
			}

			selectedIndex = (byte) ((6 - listCarouselPos / j) % 6);

			for (int k = 0; k < 6; k++) {
				int l = listCarouselPos + j * k;
				spriteDepth = gameData.cosineScaled(l, 8);
				bgSprites[k].draw(screenGraphics,
						1 + spriteDepth >> 1,
						gameData.scaleBySine(l, 45) + (screenWidth >> 1),
						spriteDepth + 76);
			}

			// locked tracks show the lock
			if (!gameData.playerName.equals(gameData.cheatName)
					&& listSpinDir == 0) {
				// Indexes at or above tracksUnlocked are locked. The lock shows only once the list
				// has stopped, and never when the name equals gameData.cheatName.
				if (selectedIndex >= gameData.tracksUnlocked) {
					screenGraphics.drawImage(lockImage, screenWidth >> 1,
							(screenHeight >> 1) + 10, Graphics.TOP | Graphics.HCENTER);
					textRenderer.drawLine(screenGraphics, 61, screenWidth >> 1, 100,
							0, 17);
				}
			}

			// Label text ids for the six tracks, indexed by selectedIndex.
			carLabelIds = new byte[] { 16, 17, 18, 19, 20, 21 };

			textRenderer.drawLine(screenGraphics, 15, screenWidth >> 1, menuY - 6,
					0, 17);
			textRenderer.drawLine(screenGraphics, carLabelIds[selectedIndex],
					screenWidth >> 1, menuY + 3, 0, 17);
			textRenderer.drawLine(screenGraphics, 3, 3, 3, 0, 20);

			break;
		}
		case 12:
			// enter name
			drawState((byte) 0);
			textRenderer.drawLine(screenGraphics, 8, 3, 3, 0, 20);
			textRenderer.drawText(screenGraphics, gameData.playerName,
					screenWidth >> 1, menuY, 0, 17);
			textRenderer.drawLine(screenGraphics, -1, screenWidth >> 1, menuY + 14,
					0, 17);
			break;
		case 13:
			// options
			drawState((byte) 0);
			textRenderer.drawLine(screenGraphics, 4, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, 22, centerX, menuY, 0, 17);
			if (optionIndex == 0) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, gameData.difficulty + 30, centerX,
					menuY + 10, 0, 17);
			if (optionIndex == 0 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 25, centerX, menuY + 22, 0, 17);
			if (optionIndex == 1) {
				textWidth = textRenderer.getLastWidth();
			}

			textRenderer.drawLine(screenGraphics, gameData.soundOff + 36, centerX,
					menuY + 32, 0, 17);
			if (optionIndex == 1 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 26, centerX, menuY + 44, 0, 17);
			if (optionIndex == 2) {
				textWidth = textRenderer.getLastWidth();
			}
			textRenderer.drawLine(screenGraphics, 5, centerX, menuY + 54, 0, 17);
			if (optionIndex == 2 && textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}
			if (Math.abs(bounceOffset) > 2) {
				bounceDir *= -1;
			}
			bounceOffset = (byte) (bounceOffset + bounceDir);
			cursorY = menuY + 22 * optionIndex + bounceOffset;
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(arrowImages[0], screenWidth - textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.RIGHT);
			screenGraphics.drawImage(arrowImages[1], screenWidth + textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.LEFT);
			break;
		case 14:
			drawState((byte) 0);
			textRenderer.drawLine(screenGraphics, 6, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, 71, centerX, menuY + 9, 0, 17);
			textRenderer.drawLine(screenGraphics, 72, centerX, menuY + 18, 0, 17);
			textRenderer.drawLine(screenGraphics, 29, centerX, menuY + 31, 0, 17);
			textRenderer
					.drawLine(screenGraphics, AllTimeRacing2005.versionLine, centerX, menuY + 40, 0, 17);
			break;
		case 15:
			drawState((byte) 0);
			textRenderer.drawLine(screenGraphics, 5, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, 73, centerX, menuY, 0, 17);
			textWidth = textRenderer.getLastWidth();
			textRenderer.drawLine(screenGraphics, 62 + answerIndex, centerX,
					menuY + 10, 0, 17);
			if (textWidth < textRenderer.getLastWidth()) {
				textWidth = textRenderer.getLastWidth();
			}

			if ( Math.abs( bounceOffset ) > 2 ) {

				bounceDir *= -1;
			}

			bounceOffset = (byte) (bounceOffset + bounceDir);
			cursorY = menuY + bounceOffset;
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(arrowImages[0], screenWidth - textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.RIGHT);
			screenGraphics.drawImage(arrowImages[1], screenWidth + textWidth >> 1,
					cursorY, Graphics.TOP | Graphics.LEFT);
			break;
		case 18: {
			// pre race values
			if (pageDrawn) {
				// Clipped to the one-line strip at y 116, the backdrop and hint repaint only
				// there; drawState(0) then resets the clip to the full screen.
				screenGraphics.setClip(0, 116, screenWidth,
						textRenderer.getLineHeight());
				drawState((byte) 0);
			} else {

				carLabelIds = new byte[] { 16, 17, 18, 19, 20, 21 };

				drawState((byte) 0);

				// Championship shows cupTrack's records, a single race the carousel pick; carIndex
				// is 0-based.
				int carIndex = selectedIndex;
				if (menuMode == 0) {
					carIndex = gameData.cupTrack - 1;
				}

				// Record tables hold five entries per track: track * 5 is the first lap record and
				// 30 + track * 5 the first race record.
				int l = gameData.recordTimes[carIndex * 5];
				int i1 = gameData.recordTimes[carIndex * 5 + 30];
				String s = gameData.recordNames[carIndex * 5];

				String s1 = gameData.recordNames[carIndex * 5 + 30];

				drawLabel(optionText);

				if (gameData.qualifying) {
					textRenderer.drawLine(screenGraphics, 44, centerX, menuY - 3, 0, 17);
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					if (bgSprites[carIndex] != null) {
						bgSprites[carIndex].draw(screenGraphics, 6, centerX,
								menuY + 30);
					}
				} else {
					textRenderer.drawLine(screenGraphics, carLabelIds[carIndex], 28,
							menuY - 3, 0, 17);
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					if (bgSprites[carIndex] != null) {
						bgSprites[carIndex].draw(screenGraphics, 6, 28, menuY + 30);
					}

					textRenderer.drawLine(screenGraphics, 38, centerX - 4,
							menuY + 11, 0, 20);
					textRenderer.drawText(screenGraphics, s, centerX - 4, menuY + 21,
							0, 20);
					drawTime(centerX + 13, menuY + 34, l);
				}
				pageDrawn = true;
			}

			// The blinking prompt appears only once every road resource is loaded.
			if (loadCount == loadTotal && blinkOn) {
				textRenderer.drawLine(screenGraphics, 48, centerX, 100, 0, 17);
			}
			break;
		}
		case 19:
			// records
			if (!pageDrawn) {
				drawState((byte) 0);
				carLabelIds = new byte[] { 16, 17, 18, 19, 20, 21 };

				int k = 0;

				// Five rows 11 px apart; the entry is page * 30 + track * 5 + row, so page 1,
				// track 2, row 0 reads entry 40.
				for (int j = 0; j < 5; ++j) {
					textRenderer.drawText(screenGraphics, k + 1 + ".",
							13, menuY + 16 + k * 11, 0, 24);
					textRenderer.drawText(screenGraphics, gameData.recordNames[selectedPage
							* 30 + selectedIndex * 5 + j],
							17, menuY + 16 + k * 11, 0, 20);
					drawTime(screenWidth - 34, menuY + 15 + k * 11,
							gameData.recordTimes[selectedPage * 30 + selectedIndex * 5 + j]);
					++k;
				}

				pageDrawn = true;
			} else {
				screenGraphics.setClip(0, 116, screenWidth,
						textRenderer.getLineHeight());
				drawState((byte) 0);
			}
			// Title, page heading 38 + selectedPage and track label are redrawn on every frame.
			textRenderer.drawLine(screenGraphics, 5, 3, 3, 0, 20);
			textRenderer.drawLine(screenGraphics, 38 + selectedPage, screenWidth >> 1,
					menuY - 6, 0, 17);
			textRenderer.drawLine(screenGraphics, carLabelIds[selectedIndex],
					screenWidth >> 1, menuY + 3, 0, 17);
			break;
		case 21:
			// end game
			if (menuMode == 1)
			{
				textRenderer.drawLine(screenGraphics, 40, screenWidth >> 1, i
						- 10, 0, 17);
				textWidth = textRenderer.getLastWidth();
				int m = 0;
				int k = 32;

				// Six places. The player goes in at place playerPlace, and opponents with
				// finishTimes 0 are skipped, so m numbers only the rows shown.
				for (int k2 = 0; k2 < 5 + 1; ++k2) {
					// The player's row, timed by lapTimes[lapCount], the total race time.
					if (gameData.playerPlace - 1 == k2) {
						textRenderer.drawText(screenGraphics, m + 1 + ".",
								16, k, 0, 24);
						textRenderer.drawText(screenGraphics, gameData.playerName,
								20, k, 0, 20);
						drawTime(screenWidth - 30, k,
								lapTimes[gameData.lapCount]);

						++m;
						k += 12;
					}
					// at most one opponent per finishing place
					int k1 = 0;
					while (k1 < 5) {
						if (gameData.finishOrder[k1] != k2
								|| gameData.finishTimes[k1] == 0) {
							k1++;
							continue;
						}
						textRenderer.drawText(screenGraphics, m + 1 + ".",
								16, k, 0, 24);
						textRenderer.drawLine(screenGraphics, 79 + k1, 20, k, 0, 20);
						drawTime(screenWidth - 30, k, gameData.finishTimes[k1]);
						++m;
						k += 12;
						break;
					}
				}
				// No steps here, so the first key press leaves the results.
				phase = 2;
			} else if (menuMode == 0) {
				if (gameData.qualifying) {
					textRenderer.drawLine(screenGraphics, 12, screenWidth >> 1, i
							- 10, 0, 17);
					textWidth = textRenderer.getLastWidth();
					textRenderer.drawLine(screenGraphics, 27, screenWidth >> 1,
							i + 24, 0, 17);
					textRenderer.drawLine(screenGraphics, 28, screenWidth >> 1,
							i + 34, 0, 17);
					textRenderer.drawText(screenGraphics, gameData.playerPlace + ".",
							screenWidth >> 1, i + 44, 0, 17);
					phase = 2;
				} 
				else {
					// Phase 0 shows the podium for places 1 to 3 until a key moves to phase 1, and
					// jumps to phase 2 on its first frame for other places; phase 1 paints once
					// and moves to phase 2, which repaints the final page.
					switch (phase) {
					case 0:
						if (gameData.playerPlace < 4) {
							// podiumImages is indexed by place - 1, so it is read only for places
							// 1 to 3.
							screenGraphics.drawImage(podiumImages[gameData.playerPlace - 1],
									(screenWidth >> 1) + 4, (screenHeight >> 1) + 20,
									Graphics.VCENTER | Graphics.HCENTER);
							textRenderer.drawLine(screenGraphics, 11, screenWidth >> 1,
									i + 20, 0, 17);
							textRenderer.drawLine(screenGraphics, 14, screenWidth >> 1,
									i + 30, 0, 17);
							// Each results sound plays once until its flag is cleared.
							if (podiumSoundPlayed != true) {
								GameCanvas.playSound(1, false);
								podiumSoundPlayed = true;
							}
						}
						else {
							phase = 2;
						}
						textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1, i
								- 10, 0, 17);
						textWidth = textRenderer.getLastWidth();

						break;
					case 1:
						if (gameData.playerPlace < 4) {
							screenGraphics.drawImage(podiumImages[gameData.playerPlace - 1],
									(screenWidth >> 1) + 4, (screenHeight >> 1) + 20,
									Graphics.VCENTER | Graphics.HCENTER);
							if (gameData.cupTrack != 6) {
								textRenderer.drawLine(screenGraphics, 51,
										screenWidth >> 1, i + 20, 0, 17);
								textRenderer.drawLine(screenGraphics, 52,
										screenWidth >> 1, i + 30, 0, 17);
							}
							textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1,
									i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						} else {
							textRenderer.drawLine(screenGraphics, 49, screenWidth >> 1,
									i + 20, 0, 17);
							textRenderer.drawLine(screenGraphics, 52, screenWidth >> 1,
									i + 30, 0, 17);
							textRenderer.drawLine(screenGraphics, 50, screenWidth >> 1,
									i + 46, 0, 17);
							if (trophySoundPlayed != true) {
								GameCanvas.playSound(2, false);
								trophySoundPlayed = true;
							}
							textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1,
									i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						}
						phase = 2;
						break;
					case 2:
						if (gameData.cupTrack == 6 && gameData.playerPlace < 4) {
							screenGraphics.drawImage(podiumImages[gameData.playerPlace - 1],
									screenWidth >> 1, screenHeight >> 1,
									Graphics.VCENTER | Graphics.HCENTER);
							cursorY = screenHeight >> 1;
							textWidth = 50;
							screenGraphics.drawImage(arrowImages[0], screenWidth
									- textWidth >> 1, cursorY, Graphics.TOP
									| Graphics.RIGHT);
							screenGraphics.drawImage(arrowImages[1], screenWidth
									+ textWidth >> 1, cursorY, Graphics.TOP
									| Graphics.LEFT);
							GameCanvas.playSound(-1, false);
							textRenderer.drawLine(screenGraphics, 41,
									screenWidth >> 1, i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						} 
						else if (gameData.cupTrack == 6) {
							textRenderer.drawLine(screenGraphics, 50, screenWidth >> 1,
									i + 20, 0, 17);
							textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1,
									i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						}
						else if (gameData.playerPlace < 4) {
							screenGraphics.drawImage(podiumImages[gameData.playerPlace - 1],
									(screenWidth >> 1) + 4, (screenHeight >> 1) + 20,
									Graphics.VCENTER | Graphics.HCENTER);
							textRenderer.drawLine(screenGraphics, 51, screenWidth >> 1,
									i + 20, 0, 17);
							textRenderer.drawLine(screenGraphics, 52, screenWidth >> 1,
									i + 30, 0, 17);
							textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1,
									i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						} else {
							textRenderer.drawLine(screenGraphics, 49, screenWidth >> 1,
									i + 20, 0, 17);
							textRenderer.drawLine(screenGraphics, 52, screenWidth >> 1,
									i + 30, 0, 17);
							textRenderer.drawLine(screenGraphics, 50, screenWidth >> 1,
									i + 46, 0, 17);
							if (trophySoundPlayed != true) {
								GameCanvas.playSound(2, false);
								trophySoundPlayed = true;
							}
							textRenderer.drawLine(screenGraphics, 13, screenWidth >> 1,
									i - 10, 0, 17);
							textWidth = textRenderer.getLastWidth();
						}
						phase = 2;
					}
				}
			}

			// Underline of the title, clipped to the top 50 rows.
			textWidth = screenWidth - textWidth >> 1;
			screenGraphics.setClip(0, 0, screenWidth, 50);
			screenGraphics.setColor(0);
			screenGraphics.drawLine(textWidth, i + 4, screenWidth - textWidth, i + 4);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawLine(textWidth, i + 3, screenWidth - textWidth, i + 3);

			// Blinking prompt at y 111.
			if (blinkOn) {
				textRenderer.drawLine(screenGraphics, 48, screenWidth >> 1, i
						+ 100, 0, 17);
			}

			break;
		}
	}

	/**
	 * Clears per-race lap state; lapTimes is reallocated because lapCount is 1 for qualifying and
	 * 3 for races, and updateLapTimes writes up to index lapCount.
	 */
	private void resetLapData() {

		previousLap = 1;
		recordPending = false;
		lapMessageTicks = 30;
		lapTimes = new int[gameData.lapCount + 1];
	}

	/**
	 * Paints the HUD over the road: speed, and in the player's own view the race time, lap
	 * counter, position and, after each lap, that lap's time. updateLapTimes runs inside it, so
	 * lap tracking and the finish check happen once per painted race frame.
	 */
	private void drawRaceHud() {

		int i = gameData.trackId - 1;

		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (gameData.targetIndex == -1) {
			// Shown speed is twice the absolute value of state slot 1, of the player or of the
			// watched car.
			speedKmh = Math.abs(gameData.getState((byte) 1) << 1);
		} else {
			speedKmh = Math.abs(gameData.getSlot(gameData.targetIndex, 1) << 1);
		}

		if (gameData.targetIndex == -1) {

			// Race time is getState(3) / 10, drawn with drawTime from x 69.
			drawTime(69, 2, gameData.getState((byte) 3) / 10);
			updateLapTimes(0, 2);
			drawPosition(90, 2);

			// brief display of the last lap time after each lap
			if (gameData.qualifying == false && lapMessageTicks > 0) {
				if (recordPending) {

					// previousLap already holds the new lap, so lapTimes[previousLap - 1] is the
					// boundary just stored: lap 1 ending at 652 gives 652 - lapTimes[0] = 652, and
					// lap 2 ending at 1300 gives 1300 - 652 = 648.
					int lastLap = lapTimes[previousLap - 1]
							- lapTimes[previousLap - 2];

					if (lastLap < bestLapTime) {
						if (blinkOn) {
							textRenderer.drawLine(screenGraphics, 38, centerX,
									menuY + 10, 0, 17);
						}

					} else {
						textRenderer.drawLine(screenGraphics, 65, centerX,
								menuY + 10, 0, 17);
					}

					if (sortPending) {

						// The five stored lap records plus this lap in slot 5 are sorted and the
						// first five written back; slot 1 of each pair indexes temp so names
						// follow their times, and whichever pair ends last is dropped.
						int[][] sortList = new int[6][2];

						String[] temp = new String[6];

						sortList[5][0] = lastLap;
						sortList[5][1] = 5;
						temp[5] = gameData.playerName;

						for (int q = 0; q < 5; ++q) {
							sortList[q][0] = gameData.recordTimes[i * 5 + q];
							sortList[q][1] = q;
							temp[q] = gameData.recordNames[i * 5 + q];

						}

						gameData.sortByFirst(sortList, 0,
								sortList.length - 1);

						for (int m = 0; m < 5; ++m) {
							gameData.recordTimes[i * 5 + m] = sortList[m][0];
							gameData.recordNames[i * 5 + m] = temp[sortList[m][1]];
						}

						sortPending = false;
					}

					textRenderer.drawText(screenGraphics, formatTime(lastLap),
							centerX, menuY + 20, 0, 17);

				}

				// One frame of the 30-frame message used up.
				lapMessageTicks--;
			}
			else {
				if (lapMessageTicks <= 0) {
					recordPending = false;
				}
			}

		} else {
			// Watched car numbered from 1, since targetIndex counts from 0.
			textRenderer.drawText(screenGraphics, "Car Cam "
					+ (gameData.targetIndex + 1), centerX, menuY, 0, 17);
		}

		drawSpeed(84, 115, speedKmh);
	}

	/**
	 * Three digits drawn right to left from x + 12 in 6 px steps, lowest first, then "kmh" at x +
	 * 21: 184 at x 84 puts 4 at 96, 8 at 90 and 1 at 84. Only the last three digits show.
	 */
	private void drawSpeed(int i, int j, int k) {

		textRenderer.drawText(screenGraphics, "kmh", i + 21, j, 0, 20);
		int l = i;

		for (i += 12; i >= l; i -= 6) {
			int i1 = k % 10;
			k /= 10;
			drawDigit(i1, i, j);
		}
	}

	// time digits, drawn right to left
	private void drawTime(int i, int j, int k) {

		// k is laid out as mm:ss.hh from the right, digits 6 px and separators 3 px apart, glyph
		// 11 between hundredths and seconds and glyph 10 between seconds and minutes. 7534 at x
		// shows 4 at x + 16, 3 at x + 10, 5 at x + 1, 1 (7 % 6) at x - 5, 1 at x - 14 and 0 at x -
		// 20. Negative k fills every digit cell with glyph 13.
		i += 16;

		if (k < 0) {
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(11, i, j);
			i -= 3;
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(10, i, j);
			i -= 3;
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(13, i, j);
			return;
		}

		int l = k % 10;
		drawDigit(l, i, j);
		l = k /= 10;
		i -= 6;
		drawDigit(l % 10, i, j);
		l /= 10;
		i -= 6;
		drawDigit(11, i, j);
		i -= 3;
		drawDigit(l % 10, i, j);
		l /= 10;
		i -= 6;
		drawDigit(l % 6, i, j);
		l /= 6;
		i -= 6;
		drawDigit(10, i, j);
		i -= 3;
		drawDigit(l % 10, i, j);
		l /= 10;
		i -= 6;
		drawDigit(l % 10, i, j);
	}

	// draws the lap counter; on a new lap stores its time, at the end
	// of the race stores the race record
	private void updateLapTimes(int i, int j) {

		// Lap counter: lapCount at x + 26, glyph 12 at x + 20, the current lap at x + 16;
		// currentLap is the distance in state slot 0 divided by trackLength, plus 1.
		int k = 8;
		i += 18 + k;

		currentLap = gameData.getState((byte) 0) / gameData.trackLength + 1;

		drawDigit(gameData.lapCount, i, j);
		i -= 6;
		drawDigit(12, i, j);
		i -= 4;
		drawDigit(currentLap, i, j);

		// On a lap change: store the race time of the boundary in lapTimes[previousLap], arm the
		// message and the one-time lap merge, and read the current best lap before drawRaceHud
		// merges.
		if (previousLap != currentLap) {
			recordPending = true;
			sortPending = true;
			lapMessageTicks = 30;
			lapTimes[previousLap] = gameData.getState((byte) 3) / 10;
			bestLapTime = gameData.recordTimes[(gameData.trackId - 1) * 5];
		}

		// Passing lapCount ends the race and opens the results at phase 0.
		if (currentLap > gameData.lapCount) {
			screenState = 21;
			phase = 0;

			// From here playerPlace holds the finishing place, which the results screen and the
			// cup progression read.
			gameData.playerPlace = (byte) gameData.rank;
			// The view switches from the player's own (-1) to car index 0.
			gameData.targetIndex = 0;

			// No race record is stored while gameData.qualifying is set, which is the run started
			// with lapCount 1.
			if (!gameData.qualifying) {

				int x = gameData.trackId - 1;
				int[][] sortList = new int[6][2];
				String[] temp = new String[6];

				// After the lap-change block above, lapTimes[previousLap] is the total race
				// time. Race records are the second block of 30 entries, at 30 + track * 5 +
				// place.
				sortList[5][0] = lapTimes[previousLap];
				// Same merge as the lap records, on the second block: track 3 (x = 2) reads and
				// rewrites entries 40 to 44.
				sortList[5][1] = 5;
				temp[5] = gameData.playerName;

				for (int y = 0; y < 5; ++y) {
					sortList[y][0] = gameData.recordTimes[30 + x * 5 + y];
					sortList[y][1] = y;
					temp[y] = gameData.recordNames[30 + x * 5 + y];
				}

				gameData.sortByFirst(sortList, 0, sortList.length - 1);

				for (int m = 0; m < 5; ++m) {
					gameData.recordTimes[30 + x * 5 + m] = sortList[m][0];
					gameData.recordNames[30 + x * 5 + m] = temp[sortList[m][1]];
				}

			}
		}
		// Updated last, so drawRaceHud reads the new lap after this call and the next frame can
		// detect the next change.
		previousLap = currentLap;
	}

	/**
	 * Right to left from x + 28: a qualifying run shows glyphs 13, 12, 13; otherwise 6 at x + 28,
	 * glyph 12 at x + 22 and the rank at x + 18.
	 */
	private void drawPosition(int i, int j) {

		i += 28;

		if (gameData.qualifying) {
			drawDigit(13, i, j);
			i -= 6;
			drawDigit(12, i, j);
			i -= 4;
			drawDigit(13, i, j);
		}

		else {
			drawDigit(5 + 1, i, j);
			i -= 6;
			drawDigit(12, i, j);
			i -= 4;
			drawDigit(gameData.rank, i, j);
		}
	}

	/**
	 * The digit font is one strip of 14 equal cells; clipping to one cell at (j, k) and shifting
	 * the strip left by i cells shows cell i. With an 84 px strip the cells are 6 px, and i = 3 at
	 * x 90 draws the strip at 72. The clip stays set, so later drawing has to reset it.
	 */
	private void drawDigit(int i, int j, int k) {

		int l = digitFont.getWidth() / 14;
		screenGraphics.setClip(j, k, l, digitFont.getHeight());
		screenGraphics.drawImage(digitFont, j - i * l, k, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Builds mm:ss.hh the same way drawTime lays it out: 7534 gives "01:15.34"; here the minute
	 * tens also use % 6.
	 */
	private String formatTime(int i) {
		String temp = "" + i % 10;
		temp = (i /= 10) % 10 + temp;
		temp = (i /= 10) % 10 + "." + temp;
		temp = (i /= 10) % 6 + temp;
		temp = (i /= 6) % 10 + ":" + temp;
		return (i /= 10) % 6 + temp;
	}

	/**
	 * Applies one frame of input for screenState and moves between states; most menu transitions
	 * set idleTicks to 0 so the hint restarts. States 17 and 21 also step the race through
	 * gameData.advance.
	 */
	public void update() {

		if (running) {
			// Set when any race input, camera or pause key is handled this frame; if still 0,
			// settleGear runs.
			int i = 0;

			switch (screenState) {
			case 1:
				// init sounds and menu
				GameCanvas.initSounds();
				GameCanvas.resetSound( musicTrack );
				GameCanvas.loadAllSounds();
				// soundOff 0 means sound on; the options and pause menus follow the same rule.
				if ( gameData.soundOff == 0 ) {
					
					GameCanvas.setSoundEnabled( true );
					
				} else {
					GameCanvas.setSoundEnabled( false );
				}
				// Menu art and text renderer are loaded before state 3, whose paint needs them.
				loadMenuImages();
				initStripes();

				// The logo's four seconds count from here, also when no paint came before this update.
				stateStartTime = System.currentTimeMillis();
				screenState = 2;
				break;
			case 2:
				// intro show logo
				if (elapsedSeconds > 4) {
					// elapsedSeconds > 4 means at least five whole seconds up to render's last
					// stamp.
					screenState = 3;
					break;
				}

				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect) == true) {
					screenState = 3;
				}
				break;
			case 3:
				if (stripesDone == true) {
					// Runs once after the tiles have fallen: loadSprites sets lockImage, and the
					// wait before the main menu restarts at 0 here.
					if (lockImage == null) {
						stateStartTime = System.currentTimeMillis();
						elapsedSeconds = 0;
						overlayImage = null;
						logoImage = null;
						loadSprites();
					}

					if (GameCanvas.anyHeld(GameCanvas.keyMapSelect) == true
							|| elapsedSeconds >= 4) {
						screenState = 5;

						logoImage = null;
						idleTicks = 0;
					}
				}
				updateStripes();
				break;
			case 5:
				// main menu carousel
				if (GameCanvas.anyHeld(GameCanvas.keyMapLeft)) {
					// Left spins the carousel to the previous entry, right to the next.
					spinDir = 1;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapRight)) {
					spinDir = -1;
				}

				// Select acts on menuMode as last computed by the carousel paint.
				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {
					idleTicks = 0;

					switch (menuMode) {
					default:
						break;
					case 0:// championship
						// The championship opens each track with a one-lap qualifying run.
						gameData.qualifying = true;
						gameData.lapCount = 1;

						// A fresh cup (cupTrack 1) asks for a name first; otherwise the continue
						// menu offers cupTrack.
						if (gameData.cupTrack == 1) {
							screenState = 12;
						} else {
							gameData.trackId = gameData.cupTrack;
							screenState = 7;
						}

						break;
					case 1:
						// Single race: three laps on a track chosen from the track carousel.
						gameData.qualifying = false;
						gameData.lapCount = 3;

						screenState = 11;
						break;
					case 2:
						screenState = 13;
						optionIndex = 0;
						break;
					case 3:
						screenState = 19;
						// Cleared so the records page paints in full on entry.
						pageDrawn = false;
						break;
					case 4:
						screenState = 14;
						break;
					case 5:
						GameCanvas.setSoundEnabled( false );
						GameCanvas.stopAllSounds();
						GameCanvas.running = false;
						break;
					}
				}
				break;
			case 6:
				// pause menu
				if ( GameCanvas.anyHeld( GameCanvas.keyMapUp ) ) {
					// Up and down wrap through the three pause options, with sound 4 on each move.
					pauseIndex--;
					if ( pauseIndex < 0 ) {
						pauseIndex += 3;
					}
					GameCanvas.playSound( 4, true );
				}
				if ( GameCanvas.anyHeld( GameCanvas.keyMapDown ) ) {
					pauseIndex++;
					pauseIndex %= 3;
					GameCanvas.playSound( 4, true );
				}
				if ( GameCanvas.anyHeld( GameCanvas.keyMapSelect ) ) {
					switch ( pauseIndex ) {
					default:
						break;
					case 0:
						// back to the race
						if ( gameData.started != true ) {
							// Race not yet started: both stamps restart so the countdown begins
							// again from second 0.
							lastTickTime = System.currentTimeMillis();
							stateStartTime = System.currentTimeMillis();
						} else {
							// Race under way: slideOffset at the lights height makes render go
							// straight to the HUD.
							slideOffset = lightsImage.getHeight();
						}
						// Here elapsedSeconds takes stateStartTime minus now in milliseconds, zero
						// or negative, and that value goes to advance; render recomputes
						// elapsedSeconds on its next call.
						elapsedSeconds = (int) ( stateStartTime - System.currentTimeMillis() );
						gameData.advance( elapsedSeconds );
						screenState = 17;
						break;
					case 1:
						gameData.soundOff++;
						// The & 1 keeps soundOff at 0 or 1.
						gameData.soundOff &= 1;

						if (gameData.soundOff == 0) {
							GameCanvas.setSoundEnabled(true);
						} else {
							GameCanvas.setSoundEnabled(false);
						}
						break;
					case 2:
						// Leaving the race: race art freed, records saved, menu sprites reloaded
						// before a menu paints them; the championship returns to the main menu, a
						// single race to track select.
						unloadTrackImages();
						gameData.saveRecords();

						loadSprites();
						if (menuMode == 0) {
							screenState = 5;
						} else {
							screenState = 11;
						}
						GameCanvas.stopAllSounds();
						idleTicks = 0;
						break;
					}
				}
				break;
			case 7:
				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapUp)) {
					// Up and down wrap between the two options.
					subMenuIndex--;
					if (subMenuIndex < 0) {
						subMenuIndex += 2;
					}
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapDown)) {
					subMenuIndex++;
					subMenuIndex %= 2;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {
					switch (subMenuIndex) {
					default:
						break;
					case 0:
						// Continue the cup on its current track.
						gameData.trackId = gameData.cupTrack;
						pageDrawn = false;
						screenState = 18;
						break;
					case 1:
						screenState = 12;
						break;
					}
				}
				break;
			case 11:
				// track select
				if (GameCanvas.anyHeld(GameCanvas.keyMapLeft)) {
					listSpinDir = 1;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapRight)) {
					listSpinDir = -1;
				}

				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {
					// A name equal to gameData.cheatName may pick any track and starts at place 1.
					// Other names may pick only tracks below tracksUnlocked, with a start place from
					// randomInRange(1, 6).
					if (gameData.playerName.equals(gameData.cheatName)) {
						gameData.trackId = (byte) (selectedIndex + 1);
						gameData.playerPlace = 1;
						pageDrawn = false;
						screenState = 12;
					} else {
						if (selectedIndex < gameData.tracksUnlocked) {
							gameData.trackId = (byte) (selectedIndex + 1);
							gameData.playerPlace = (byte) gameData.randomInRange(1, 6);
							pageDrawn = false;
							screenState = 12;
						}
					}
				}

				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
				}

				break;
			case 12:
				// enter name
				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					if (menuMode == 0) {
						screenState = 5;
					} else {
						screenState = 11;
					}
					idleTicks = 0;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapUp)) {
					// Arrows move the character cursor of the text renderer's grid.
					textRenderer.m_iCurY--;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapDown)) {
					textRenderer.m_iCurY++;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapLeft)) {
					textRenderer.m_iCurX--;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapRight)) {
					textRenderer.m_iCurX++;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {

					// Cursor indices 26 to 29 are the grid's four command cells; every other index
					// adds its character.
					switch (textRenderer.getCursorIndex()) {
					case 26:// space
						gameData.playerName += " ";
						break;
					case 27:// delete
						if (gameData.playerName.length() > 0) {
							gameData.playerName = gameData.playerName.substring(0,
									gameData.playerName.length() - 1);
						}
						break;
					case 28:// to upper / lower case
						// The grid start toggles between 10 and 39, with the end always start +
						// 26.
						if (textRenderer.m_iGridStart == 10) {
							textRenderer.m_iGridStart = 39;
						} else {
							textRenderer.m_iGridStart = 10;
						}
						textRenderer.m_iGridEnd = textRenderer.m_iGridStart + 26;
						break;
					case 29:// go
						// Go needs a non-empty name; the championship then starts over at track 1.
						if (!"".equals(gameData.playerName)) {
							if (menuMode == 0) {
								gameData.cupTrack = 1;
								gameData.trackId = gameData.cupTrack;
								pageDrawn = false;
							}
							screenState = 18;
						}
						break;
					default:
						// Names hold at most six characters.
						if (gameData.playerName.length() < 6) {
							gameData.playerName += textRenderer.getCursorChar();
						}
						break;
					}
				}
				break;
			case 13:
				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
					// Leaving the options saves them through saveRecords.
					gameData.saveRecords();
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapUp)) {
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex += 3;
					}
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapDown)) {
					optionIndex++;
					optionIndex %= 3;
				}

				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {
					switch (optionIndex) {
					case 0: // difficulty
						// Difficulty cycles 0, 1, 2.
						gameData.difficulty++;

						gameData.difficulty %= 3;
						break;

					case 1:// sound
						gameData.soundOff++;
						gameData.soundOff %= 2;

						if (gameData.soundOff == 0) {
							GameCanvas.setSoundEnabled(true);
						} else {
							GameCanvas.setSoundEnabled(false);
						}

						break;
					case 2:
						// Reset asks for confirmation first.
						screenState = 15;
						break;
					}
				}
				break;
			case 14:
				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
				}
				break;
			case 15:
				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapLeft)
						|| GameCanvas.anyHeld(GameCanvas.keyMapRight)) {
					// Either side key toggles the answer between 0 and 1.
					answerIndex++;
					answerIndex &= 1;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapSelect)) {
					// Answer 0 resets the records; either answer returns to the options.
					if (answerIndex == 0)
					{
						gameData.initDefaultRecords();
					}
					screenState = 13;
					idleTicks = 0;
					answerIndex = 1;
				}
				break;
			case 16:
				// Any key starts the race, but only after loading ends; the race images load first
				// because render's state 17 reads lightsImage at once.
				if ( loadCount == loadTotal ) {

					if (GameCanvas.anyHeld(GameCanvas.keyMapAll) == true) {

						this.loadPodiumImages();
						screenState = 17;
						// Races run at a 166 ms frame delay; the carousel sets 100.
						GameCanvas.frameDelay = 166;
						// The countdown's seconds count from this stamp.
						stateStartTime = System.currentTimeMillis();
					}
				}
				break;
			case 17:
				// game
				i=0;
				
				if (GameCanvas.anyPressed(GameCanvas.keyMapAccel)) {
					gameData.accelerate();
					i = 1;
				}
				if (GameCanvas.anyPressed(GameCanvas.keyMapBrake)) {
					gameData.decelerate();
					i = 1;
				}
				if (GameCanvas.anyPressed(GameCanvas.keyMapSteerLeft)) {
					gameData.turnLeft();
					i = 1;
				}
				if (GameCanvas.anyPressed(GameCanvas.keyMapSteerRight)) {
					gameData.turnRight();
					i = 1;
				}

				// Camera cycles targetIndex through -1, 0..4, and only once tracksUnlocked is 6.
				if (GameCanvas.anyHeld(GameCanvas.keyMapCarCam) == true
						&& gameData.tracksUnlocked == 6) {

					// Pressing at car 4 wraps back to -1, the player's own view.
					gameData.targetIndex += 1;

					if (gameData.targetIndex >= 5) {
						gameData.targetIndex = -1;
					}

					i = 1;

				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapPause)) {
					// Same steps as pause() for a running race.
					stateStartTime = System.currentTimeMillis();
					lastTickTime = System.currentTimeMillis();
					pauseIndex = 0;
					GameCanvas.stopAllSounds();
					screenState = 6;
					i = 1;
				}

				if (i == 0) {
					gameData.settleGear();
				}

				// The race advances by frameDelay - remainingTime each update.
				gameData.advance(GameCanvas.frameDelay - remainingTime);

				break;
			case 19:
				// records
				if (GameCanvas.anyHeld(GameCanvas.keyMapUp)) {
					// Every page or track change clears pageDrawn so the records page repaints in
					// full.
					pageDrawn = false;
					selectedPage--;
					if (selectedPage < 0) {
						selectedPage += 2;
					}
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapDown)) {
					pageDrawn = false;
					selectedPage++;
					selectedPage &= 1;
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapLeft)) {
					pageDrawn = false;
					selectedIndex--;

					// Left and right wrap through tracks 0 to 5.
					if (selectedIndex < 0) {
						selectedIndex = 5;
					}
				}
				if (GameCanvas.anyHeld(GameCanvas.keyMapRight)) {
					pageDrawn = false;
					selectedIndex++;

					if (selectedIndex == 6) {
						selectedIndex = 0;
					}
				}

				if (GameCanvas.anyHeld(GameCanvas.keyMapBack)) {
					screenState = 5;
					idleTicks = 0;
				}
				break;
			case 21:
				if (GameCanvas.anyHeld(GameCanvas.keyMapAll)) {

					// Keys before phase 2 step the phase; at phase 2 they leave the results.
					if (phase == 2) {
						if (menuMode == 0) {

							// championship
							if (gameData.qualifying) {
								
								// Qualifying done: the three-lap race on the same track follows;
								// the sprites are reloaded because the pre-race page draws
								// bgSprites, and render's state 18 frees them again.
								gameData.qualifying = false;
								gameData.lapCount = 3;
								pageDrawn = false;
								unloadTrackImages();
								loadSprites();
								screenState = 18;
								
							} else if ( gameData.playerPlace < 4 ) {

								System.out.println( "Unlock info : data.tracks_unlocked = "
									+ gameData.tracksUnlocked
									+ " data.track_count = "
									+ 6
									+ " data.act_cup_track = "
									+ gameData.cupTrack );
								// unlock the next track
								if (gameData.tracksUnlocked == gameData.cupTrack && gameData.cupTrack != 6) {
									// Unlocks only when the finished track is the furthest one
									// reached: tracksUnlocked 2 with cupTrack 2 becomes 3, while
									// replaying track 1 unlocks nothing.
									gameData.tracksUnlocked++;
								}

								if ( gameData.cupTrack < 6 )
								{
									// The next cup track starts with its own qualifying run.
									gameData.cupTrack++;
									gameData.trackId = gameData.cupTrack;
									gameData.qualifying = true;
									gameData.lapCount = 1;
									pageDrawn = false;
									unloadTrackImages();
									loadSprites();
									screenState = 18;
									
								} else {
									GameCanvas.stopAllSounds();
									unloadTrackImages();
									loadSprites();
									// Cup complete: cupTrack back to 1 and the sound flags
									// cleared.
									gameData.cupTrack = 1;
									podiumSoundPlayed = false;
									trophySoundPlayed = false;
									screenState = 5;
									idleTicks = 0;
								}

							} else {
								// Place 4 or worse ends at the main menu with cupTrack unchanged,
								// so the continue menu offers the same track again.
								GameCanvas.stopAllSounds();
								unloadTrackImages();
								loadSprites();
								podiumSoundPlayed = false;
								trophySoundPlayed = false;
								screenState = 5;
								idleTicks = 0;
							}

							// Saves the records and cup progress after any of the three
							// championship branches.
							gameData.saveRecords();

						} else if (menuMode == 1) {

							// Single race returns to track select.
							GameCanvas.stopAllSounds();
							unloadTrackImages();
							loadSprites();
							screenState = 11;
							idleTicks = 0;
							gameData.saveRecords();
						}

					} else {
						phase++;
					}
				}

				// The race keeps advancing under the results.
				gameData.advance(GameCanvas.frameDelay - remainingTime);
				break;
			}
		}
	}

	/**
	 * Readies the road and race state for trackId: the renderer is made once and reused until
	 * unloadTrackImages drops it; slideOffset 1 brings the lights back, and the AI stays off until
	 * the countdown ends.
	 */
	private void prepareTrack() {
		if (roadRenderer == null) {
			roadRenderer = new RoadRenderer(128, 128, 66);
		}
		slideOffset = 1;
		roadRenderer.applyTheme();
		resetLapData();
		gameData.reset();
		gameData.aiActive = false;
	}

	/**
	 * Lights centred at the top, shifted up by slideOffset. Seconds 1 to 5 light that many lamps
	 * with a beep on each change; from second 6 all five show other lamp rows, the start sound
	 * plays once and the race and AI start; after second 7 slideOffset runs 2, 4, 8 and the lights
	 * slide away.
	 */
	private void drawCountdown() {
		int i = screenWidth - lightsImage.getWidth() >> 1;
		int j = 0 - slideOffset;
		screenGraphics.drawImage(lightsImage, i, j, Graphics.TOP | Graphics.LEFT);

		// Doubling each frame clears the lights within a few frames of second 8.
		if (elapsedSeconds > 7) {
			slideOffset *= 2;
		}

		// countdown
		if (elapsedSeconds < 6) {

			if (elapsedSeconds < 3) {
				if (blinkOn) {
					int l = 45;

					if (gameData.qualifying) {
						l = 44;
					}

					textRenderer.drawLine(screenGraphics, 43, centerX,
							menuY + 10, 0, 17);
					textRenderer.drawLine(screenGraphics, l, centerX, menuY + 20,
							0, 17);
				}
			}
			// Clamped so at most five lamps are drawn.
			if (elapsedSeconds > 5) {
				elapsedSeconds = 5;
			}

			// Comparing with lastCount plays each beep on the first frame of a new second only.
			if (lastCount != elapsedSeconds && elapsedSeconds > 0) {

				GameCanvas.playSound(4, true);
			}

			int i2 = 0;
			int j2 = 0;

			for (; i2 < elapsedSeconds; i2++) {
				// Each light shows rows 8 to 12 of lampImage through a 7x5 clip, and lights are
				// 11 px apart.
				screenGraphics.setClip(i + 3 + j2, j + 6 + 6, 7, 5);
				// Two lamps per column, 12 and 21 px below the lights' top; the third column sits
				// at x + 25.
				screenGraphics.drawImage(lampImage, i + 3 + j2,
						j - 2 + 6, Graphics.TOP | Graphics.LEFT);
				screenGraphics.setClip(i + 3 + j2, j + 15 + 6, 7, 5);
				screenGraphics.drawImage(lampImage, i + 3 + j2,
						j + 7 + 6, Graphics.TOP | Graphics.LEFT);
				j2 += 11;
			}
		} else {
			if (lastCount != elapsedSeconds && elapsedSeconds == 6) {

				GameCanvas.playSound(3, true);
			}
			int i2 = 0;
			int j2 = 0;

			for (; i2 < 5; i2++) {
				screenGraphics.setClip(i + 3 + j2, j + 6 + 6, 7, 5);
				// Here the strip is drawn at the clip's own y, so its rows 0 to 4 show, in the
				// upper lamp of each column only.
				screenGraphics.drawImage(lampImage, i + 3 + j2,
						j + 6 + 6, Graphics.TOP | Graphics.LEFT);
				j2 += 11;
			}

			// Set on every frame from second 6, so resuming from pause keeps the race going.
			gameData.started = true;
			gameData.aiActive = true;
		}

		lastCount = elapsedSeconds;
	}

	/**
	 * Only sets running; the state stays where pause() left it, the pause menu if a race was on.
	 */
	public static void resume() {

		if (running) {
			return;
		}

		running = true;
	}

	/**
	 * Stops sound and clears keys; a running race goes to the pause menu with fresh stamps and
	 * advance gets one last step. running ends false even if it already was.
	 */
	public static void pause() {

		if (running) {
			GameCanvas.stopAllSounds();
			GameCanvas.clearKeys();
			
			if ( screenState == 17 ) {

				stateStartTime = System.currentTimeMillis();
				lastTickTime = System.currentTimeMillis();
				pauseIndex = 0;
				screenState = 6;
				gameData.advance( GameCanvas.frameDelay - remainingTime );
			}
		}

		running = false;
	}

	/**
	 * Menu art loaded by update's state 1, before any state that draws text, arrows or digits.
	 */
	private void loadMenuImages() {
		try {
			textRenderer = new FontRenderer(); // initialize text first

			if (overlayImage == null) {
				overlayImage = ResourceLoader.loadImage("menuover");
			}

			if (backImage == null) {
				backImage = ResourceLoader.loadImage("menuback");
			}
			arrowImages[0] = ResourceLoader.loadImage("ml");
			arrowImages[1] = ResourceLoader.loadImage("mr");
			digitFont = ResourceLoader.loadImage("n");

		} catch (Exception e) {

		}
	}

	/**
	 * Results and HUD images, loaded just before state 17, which reads lightsImage on its first
	 * frame.
	 */
	private void loadPodiumImages() {
		for (int h = 0; h < 3; ++h) {
			podiumImages[h] = ResourceLoader.loadImage("p" + (h + 1));
		}

		hudImage = ResourceLoader.loadImage("ct");
		lightsImage = ResourceLoader.loadImage("l0");
		lampImage = ResourceLoader.loadImage("l1");
	}

	/**
	 * Frees race images and the road renderer; it expects roadRenderer to exist, which holds after
	 * any race load, and null makes prepareTrack build a new one.
	 */
	private void unloadTrackImages() {
		for (int g = 0; g < 3; ++g) {
			podiumImages[g] = null;
		}
		hudImage = null;
		lightsImage = null;
		lampImage = null;
		roadRenderer.release();
		roadRenderer = null;
	}

	/**
	 * Builds the six carousel sprites "i1" to "i6" and the six track sprites "bg10" to "bg60", all
	 * centred with halfOffset set, then reloads backImage if freed and lockImage.
	 */
	private void loadSprites() {
		try {
			for (int i = 0; i < 6; ++i) {
				carSprites[i] = new Sprite("i" + (i + 1), 0, 20,
						0);
				carSprites[i].halfOffset = true;
				carSprites[i].centered = true;

				bgSprites[i] = new Sprite("bg" + (i + 1) + "0",
						0, 10, -4);
				bgSprites[i].halfOffset = true;
				bgSprites[i].centered = true;
			}
		} catch (Exception e) {

		}

		if ( backImage == null ) {

			backImage = ResourceLoader.loadImage( "menuback" );
		}

		lockImage = ResourceLoader.loadImage("l");
	}

	/**
	 * Frees the menu sprites and images while a race is loaded; loadSprites restores them.
	 */
	private void unloadSprites() {

		for (int n = 0; n < 6; ++n) {

			carSprites[n] = null;
			bgSprites[n] = null;
		}

		backImage = null;
		lockImage = null;
	}

	/**
	 * 64 tiles in an 8x8 grid of 16 px; tile i starts at its home row top, (i / 8) * 16, with
	 * speed 0.
	 */
	private void initStripes() {

		int homeX = 8;
		int homeY = 8;

		stripeY = new int[homeX * homeY];
		stripeSpeed = new int[homeX * homeY];

		int startPos = 0;
		int finishPos = 0;

		for (int i = 0; i < stripeY.length; ++i) {

			stripeY[i] = startPos;
			stripeSpeed[i] = 0;
			finishPos += 16;

			if (finishPos >= 128) {

				finishPos = 0;
				startPos += 16;
			}
		}

		stripeIndex = 0;
		stripeTail = stripeY.length - 1;
	}

	/**
	 * Paints the tile animation in state 3: backdrop, overlay, two text lines, then each tile that
	 * has not yet fallen off.
	 */
	private void drawStripeLoading() {
	
		// nothing to draw until the menu images are loaded
		if (overlayImage == null) {
			return;
		}
	
		screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	
		int startPos = 0;
		int finishPos = 0;
	
		screenGraphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	
		textRenderer.drawLine(screenGraphics, 71, centerX, 106,
				0, 17);
		textRenderer
				.drawLine(screenGraphics, 72, centerX, 116, 0, 17);
	
		if (stripesDone != true) {
	
			// logo in 16x16 tiles, each falling on its own
			for (int i = 0; i < stripeY.length; ++i) {
	
				// Tile 9 (row 1, column 1) at stripeY 40 clips (16, 40, 16, 16) and draws the logo
				// at y 24, so logo rows 16 to 31 move down with the tile.
				screenGraphics.setClip(finishPos, stripeY[i], 16, 16);
				screenGraphics.drawImage(logoImage, 0, stripeY[i] - startPos,
						Graphics.TOP | Graphics.LEFT);
	
				finishPos += 16;
	
				if (finishPos >= 128) {
					finishPos = 0;
					startPos += 16;
				}
			}
		}
	}

	/**
	 * Moves each released tile down by speed >> 8 and raises its speed by 192: a new tile moves 1,
	 * 1, 2, 3 px on its first frames. One tile is released per frame, and holding select ends the
	 * animation at once.
	 */
	private void updateStripes() {

		if (stripesDone != true) {

			if (GameCanvas.anyHeld(GameCanvas.keyMapSelect) != true) {

				for (int t = 0; t < stripeY.length; ++t) {
					stripeY[t] += stripeSpeed[t] >> 8;

					if (stripeSpeed[t] != 0) {
						stripeSpeed[t] += 192;
					}
				}

				// Tile 0 is released only when stripeTail reaches 0, so by the time it passes 128
				// stripeTail is -1 and the nulled arrays are not indexed below.
				if (stripeY[0] > 128 && stripesDone != true) {

					stripesDone = true;
					stripeY = null;
					stripeSpeed = null;

					stateStartTime = System.currentTimeMillis();
					elapsedSeconds = 0;
				}

				if (stripeTail >= 0) {

					// 256 is one pixel per frame; movement starts on the next call, since the
					// release comes after the move loop.
					stripeSpeed[stripeTail] = 256;
					stripeTail--;
				}
			} else {

				// Skipping ends the animation with the same reset as a normal finish, so the wait
				// before the main menu starts from here.
				stripesDone = true;
				stripeY = null;
				stripeSpeed = null;

				stateStartTime = System.currentTimeMillis();
				elapsedSeconds = 0;
			}
		}
	}
}
