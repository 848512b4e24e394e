/*
 * Runs an 8 by 8 tile board on which a whole row or column slides one cell with wraparound, and
 * also draws the picture preview screen shown before play. All of its state is static, so the
 * constructor and loadResources() must run before startLevel(), which resets the level and applies
 * the chosen mode. onKeyPressed() moves a cross-shaped cursor and queues a slide, update() syncs
 * points, the progress value and the timed-mode penalty, and paint() moves the state machine one
 * step per call. After a slide, paint() cycles through match check, clear, fall and rise until
 * board.findMatches() finds nothing. Filling the progress bar leads through a bonus message and
 * the finished level's picture to nextLevel(), and a time-out or a board with no moves ends play
 * through finishGame().
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay screen: rendering, input handling and game loop state.
 */
public final class GameCanvas {

	/**
	 * Set by the constructor and used by finishGame() and onKeyReleased() to hand control back to
	 * the game object.
	 */
	private static Game game;
	private static KeyState keys;
	private static ScoreTable scoreTable;
	private static TextBundle texts;
	private static SoundPlayer sound;
	private static Gfx gfx;
	private static MessageBox messageBox;

	/**
	 * Used only by seedScores() to make the starting high score values.
	 */
	private static Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	public static int speed = 70;
	private static int stage;
	/**
	 * Key sequence that onKeyPressed() matches one key at a time; cheatIndex holds how many keys
	 * of it have matched so far.
	 */
	private static int[] cheatCode;
	private static short cheatIndex = 0;

	/**
	 * Offsets of the progress bar and of the tile grid from the background's top-left corner;
	 * startLevel() adds boardX and boardY to them.
	 */
	private static int barOffsetX = 44;
	private static int barOffsetY = 0;
	private static int gridOffsetX = 54;
	private static int gridOffsetY = 9;

	private static boolean showIntro = true;

	private static BoardView boardView;
	private static GemBoard board;
	private static SpriteSheet spriteSheet;

	/**
	 * Game state: 1 play, 3 bonus, 4 level intro, 5 match check, 6 rise,
	 * 7 clear, 8 fall, 9 no moves, 10 level done, 11 time out.
	 */
	private static short state;
	private static Image background;
	private static int boardX;
	private static int boardY;

	private static Image coverImage;
	private static int coverIndex;
	private static boolean showCover;

	private static short backgroundCount;
	private static Image[] backgrounds;
	/**
	 * Sprite sheet with 9 frames per row; its width divided by 9 gives tileSize.
	 */
	public static Image tileImage;
	/**
	 * Number of tile colours, set to 6 by startLevel() and raised by nextLevel() in stage mode.
	 */
	public static short colorCount;
	private static short tileSize;

	private static String scoreText;
	private static String levelText;
	private static Font hudFont = Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Cursor cell, each kept in 0..7 by moveCursor(); the row and column through it are outlined
	 * together.
	 */
	private static int cursorCol;
	private static int cursorRow;
	/**
	 * Ten greys rising to white and back; drawCursor() steps through them every 125 ms, and
	 * paintSplash() uses them for the picture frame and arrows.
	 */
	private static int[] flashColors;
	private static int flashPos;
	private static int cursorDirection;
	private static boolean showCursor;
	/**
	 * Refers to the same array as board.grid once startLevel() runs, so tile changes made by the
	 * board show up here without copying.
	 */
	private static short[] tileTypes;
	private static boolean redrawAll;

	private static int gridX;
	private static int gridY;
	private static int gridWidth;
	private static int gridHeight;

	/**
	 * Progress value copied from board.comboCount by update(); it fills the bar and reaching
	 * maxScore finishes the level.
	 */
	public static int score;
	public static short maxScore;

	/**
	 * Run list taken from board.removedRuns: each run is a tile value followed by cell indices,
	 * with -1 between runs.
	 */
	private static short[] matchGroups;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	private static int barInset;
	private static int barInsetY;
	private static int barLeft;
	private static int barTop;
	private static int barFillLeft;
	private static int barFillTop;
	private static int barFillWidth;
	private static int barFillHeight;
	private static boolean redrawBar;
	private static boolean slideDone;
	private static boolean matchDone;
	private static boolean fallDone;
	private static boolean riseDone;
	private static boolean messageDone;
	private static boolean levelCleared;

	private static short riseStep;
	private static short fallStep;
	private static short slideStep;
	private static int fallTarget;
	private static int fallPos;
	private static int riseTarget;
	private static int matchSteps;
	private static int slideOffset;
	private static int matchStep;
	private static int fallOffset;
	private static int riseOffset;
	/**
	 * Per-cell fall distances in rows, read from board.weights at the start of each fall.
	 */
	private static short[] columnHeights;
	/**
	 * Per-cell rise distances in rows, read from board.cellStack at the start of each rise; zero
	 * cells are not drawn.
	 */
	private static short[] rowHeights;
	private static boolean moveReady;

	/**
	 * Colour cycle for message text; its length times 4 sets messageDuration.
	 */
	private static int[] flashPalette;
	private static int paletteIndex;
	/**
	 * Frames a message has been shown; a key press can set it to messageDuration to end the
	 * message early.
	 */
	private static short messageTicks;
	private static short messageDuration;
	/** Time in ms after which one point is taken away in timed mode; set by updateTimeLimit(). */
	private static int timeLimit;
	private static boolean timerReset;
	private static boolean bonusMode;
	/**
	 * Time at which the next timed-mode point is taken; set on the first key press of a level and
	 * then every timeLimit ms.
	 */
	private static long deadlineMs;
	private static int timeStep;
	private static long bonusTick;
	/** Seconds elapsed in the current level in timed mode. */
	private static int bonusCounter;
	private static long coverDeadline;
	/**
	 * Minimum progress gain within one turn that earns the perfect message and extra points.
	 */
	private static int perfectThreshold;
	/**
	 * Progress value before the current turn's slide, used to measure the gain of the whole
	 * cascade.
	 */
	private static int scoreAtTurnStart;
	private static int bonusAmount;

	private static boolean bonusReady;
	private static boolean gameEnded;
	private static boolean noMovesLeft;
	private static boolean limitedMoves;
	private static boolean newLevel;
	private static boolean moveAccepted;

	/**
	 * Point total mirrored from board.score by addScore(); shown in the status line and passed to
	 * gameOver().
	 */
	private static int totalScore;
	private static int level;
	private static int musicId;
	public static int volume;
	/**
	 * Cell index chosen with fire, or -1 when no slide is pending.
	 */
	private static int pendingMove;
	/**
	 * Signs of the slide: only the pair for the slide's axis holds -1 or 1, so their sums multiply
	 * slideOffset into an x or y shift.
	 */
	private static int slideUp;
	private static int slideDown;
	private static int slideLeft;
	private static int slideRight;
	/**
	 * The eight cell indices of the row or column being slid, in board order.
	 */
	private static short[] slideTiles;

	private static boolean needsRedraw;
	private static boolean moveFlag;
	public static boolean acceptInput;
	private static boolean textTooLong;
	private static boolean textTooLongS;
	private static boolean timeOut;
	private static boolean pendingAnimation;
	/**
	 * Set for mode 0 in startLevel(); nextLevel() adds colours only in this mode.
	 */
	private static boolean stageMode;

	/** 1 while the background music is playing. */
	public static byte musicEnabled;

	/** Player names used for seeding the high score table. */
	private static final String[] playerNames;

	/** Whether the music was loaded in startLevel(). */
	private static byte musicLoaded;

	private static boolean ready;
	private static long startMillis;
	/**
	 * 1 while the HUD panel is on screen, so drawHud() erases it once more after it has slid away.
	 */
	private static byte hudDrawn;
	/**
	 * Cell index where the cursor cross was last drawn, used to erase it after a move.
	 */
	private static int lastCursorIndex;
	/**
	 * Cleared once the cursor is drawn in play; while it is false outside play, drawCursor()
	 * erases the cross.
	 */
	private static boolean cursorDirty;
	private static long flashDeadline;
	/**
	 * True while a rejected slide animates back to its start.
	 */
	private static boolean slideBack;
	/**
	 * First cell of the sliding line: the column number for vertical slides or row * 8 for
	 * horizontal ones.
	 */
	public static short slideBase;
	/**
	 * 0 until showMessage() sets up the message box, then 1 until the message ends.
	 */
	private static byte messagePhase;
	private static Image levelImage;
	private static Image splashImage;
	/**
	 * Index of the picture shown on the preview screen, kept in 0..Game.getStage() - 1 by
	 * onKeyReleased().
	 */
	private static int previewIndex;
	private static boolean splashDrawn;

	static {
		Gfx.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		flashColors = new int[10];
		flashColors[0] = 0x808080;
		flashColors[1] = 0xa0a0a0;
		flashColors[2] = 0xc0c0c0;
		flashColors[3] = 0xe0e0e0;
		flashColors[4] = 0xf0f0f0;
		flashColors[5] = 0xffffff;
		flashColors[6] = 0xf0f0f0;
		flashColors[7] = 0xe0e0e0;
		flashColors[8] = 0xc0c0c0;
		flashColors[9] = 0xa0a0a0;
		cursorDirection = 0;
		showCursor = true;
		maxScore = 30;
		barWidth = 5;
		// The bar is as tall in pixels as maxScore, so drawScoreBar() fills one pixel per progress
		// point.
		barHeight = maxScore;
		barInset = 1;
		barInsetY = 1;
		redrawBar = false;
		slideDone = false;
		matchDone = false;
		fallDone = false;
		riseDone = false;
		messageDone = false;
		levelCleared = false;
		moveReady = false;
		flashPalette = new int[] {
			0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
			0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0
		};
		// Ten palette colours times 4 gives 40 frames per message.
		messageDuration = (short)((flashPalette.length) * 4);
		deadlineMs = 0L;
		timeStep = 500;
		perfectThreshold = 5;
		moveAccepted = false;
		musicId = 0;
		volume = 1;
		slideTiles = new short[8];
		needsRedraw = false;
		pendingAnimation = false;
		musicEnabled = 0;
		playerNames = new String[] { "Ruby", "Opal", "Jasper", "Amber", "Beryl", "Topaz", "Onyx", "Coral", "Pearl", "Agate" };
		musicLoaded = 0;
		ready = false;
		slideBack = false;
		splashDrawn = false;
	}

	/**
	 * Stores the arguments in static fields, so the last instance created sets the state every
	 * static method uses.
	 */
	public GameCanvas(Game game, int screenWidth, int screenHeight) {
		GameCanvas.game = game;
		GameCanvas.screenWidth = screenWidth;
		GameCanvas.screenHeight = screenHeight;
	}

	/**
	 * Runs garbage collection and then waits 50 ms; an interrupt just ends the wait early.
	 */
	private static void pauseBriefly() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception exception) {
		}
	}

	public static void setSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Fills the high score table with random scores for the default player names.
	 */
	public static void seedScores() {
		// Each value lies in 0..7499 and is rounded down to hundreds, for example 7349 becomes
		// 7300; save() stores the table after all names are added.
		scoreTable = Game.scoreTableInstance;
		for (int i = 0; i < playerNames.length; i++) {
			int raw = Math.abs(random.nextInt() % 7500);
			int rounded = (raw / 100) * 100;
			scoreTable.add(playerNames[i], rounded);
		}
		scoreTable.save();
	}

	/**
	 * Collects the shared helpers from Game, then loads the pictures and tile sheet; startLevel()
	 * depends on tileSize, boardView and board being set here.
	 */
	public final void loadResources() {
		scoreTable = Game.scoreTableInstance;
		sound = Game.soundInstance;
		texts = Game.textsInstance;
		keys = Game.keysInstance;
		gfx = Game.gfxInstance;
		messageBox = Game.messageBoxInstance;
		cheatCode = new int[]{Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9};
		// Pictures are loaded as "/img0", "/img1" and so on up to backgroundCount - 1.
		backgroundCount = (short)Gfx.countImages("/img");
		backgrounds = new Image[backgroundCount];
		for (int x = 0; x < backgroundCount; ++x) {
			backgrounds[x] = gfx.loadImage(new StringBuffer().append("/img").append(x).toString());
		}
		previewIndex = 0;
		game.showStatus(95, "[init Map]");
		tileImage = gfx.loadImage("/i.png");
		if (tileImage != null) {
			// With a 185 pixel wide sheet this gives 185 / 9 = 20 pixels per tile.
			tileSize = (short)divide(tileImage.getWidth(), 9);
		}
		boardView = new BoardView(tileSize, tileSize, 1, 27, 1);
		// The board gets this canvas and is 8 by 8, matching the 8 used for rows, columns and
		// index arithmetic throughout this class.
		board = new GemBoard(8, 8, this);
		pauseBriefly();
	}

	/**
	 * Runs garbage collection and then waits 200 ms; an interrupt just ends the wait early.
	 */
	private static void pauseLong() {
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (Exception exception) {
		}
	}

	/**
	 * Resets every level and turn field, lays out the board, picks the mode, then starts the music
	 * and enters state 4 so the first paint() drops the board in.
	 */
	public static void startLevel(int mode) {
		stage = 0;
		pauseLong();
		// The music is loaded at most once; later starts reuse musicId.
		if (musicLoaded == 0) {
			musicId = sound.load("/s.mid");
			musicLoaded = 1;
		}
		if (background == null) {
			background = gfx.loadImage("/b.jpg");
		}
		level = 1;
		totalScore = 0;
		bonusAmount = 0;
		score = 0;
		newLevel = false;
		gameEnded = false;
		bonusReady = false;
		noMovesLeft = false;
		limitedMoves = false;
		bonusMode = false;
		showCover = false;
		coverIndex = 0;
		acceptInput = true;
		moveFlag = false;
		messagePhase = 0;
		cheatIndex = 0;
		levelCleared = false;
		redrawAll = false;
		state = 4;
		timeLimit = 6000;
		pendingMove = -1;
		riseStep = 1;
		fallStep = 1;
		// Half a tile per frame, so a forward slide takes about three frames.
		slideStep = (short)(tileSize / 2);
		messageTicks = 0;
		fallOffset = 0;
		fallTarget = 1;
		riseOffset = 0;
		riseTarget = 1;
		slideOffset = 0;
		matchStep = 0;
		matchSteps = 8;
		screenWidth = Game.screenWidth;
		screenHeight = Game.screenHeight;
		if (background != null) {
			// Centres the background horizontally; it may be negative on a narrow screen.
			boardX = (screenWidth - background.getWidth()) / 2;
		}
		if (background != null) {
			// If the screen leaves more than one font height below the background's height, the
			// background is aligned to the bottom; otherwise it sits one font height down. For
			// example, screen 320, background 280 and font 16 give 40; screen 290 gives 16.
			boardY = (screenHeight - hudFont.getHeight()) > background.getHeight()
				? (screenHeight > background.getHeight() ? screenHeight - background.getHeight() : (screenHeight - background.getHeight()) / 2)
				: hudFont.getHeight();
		}
		barLeft = barOffsetX + boardX;
		barTop = barOffsetY + boardY;
		gridX = boardX + gridOffsetX;
		gridY = boardY + gridOffsetY;
		gridWidth = 8 * tileSize;
		gridHeight = 8 * tileSize;
		// With barWidth 5 and insets 1 the frame is 7 by 32; barX and barY are the inner left and
		// the inner bottom edge, from which the fill grows upward.
		barFillWidth = barWidth + 2 * barInset;
		barFillHeight = (short)(barHeight + 2 * barInsetY);
		barFillLeft = barLeft - barFillWidth - 2;
		barFillTop = barTop;
		barX = barFillLeft + barInset;
		barY = barFillTop + barFillHeight - barInsetY;
		textTooLong = false;
		textTooLongS = false;
		stageMode = false;
		resetCursor();
		// Mode 2 allows level restarts, mode 0 adds colours on later levels, and mode 1 adds the
		// timed penalty and the per-second bonus counter.
		if (mode == 2) {
			board.mode = 0;
			limitedMoves = true;
			timerReset = true;
		} else if (mode == 0) {
			board.mode = 1;
			stageMode = true;
			timerReset = true;
		} else if (mode == 1) {
			board.mode = 2;
			bonusCounter = 0;
			timerReset = true;
			limitedMoves = true;
			bonusMode = true;
		}
		colorCount = 6;
		board.start();
		nextBackground();
		spriteSheet = new SpriteSheet(tileImage, tileSize, tileSize);
		// Must follow board.start() so the view and tileTypes refer to the board's current grid.
		tileTypes = board.grid;
		if (tileImage != null) {
			boardView.setTile(0, tileImage);
		}
		boardView.setCells(tileTypes, 8, 8);
		boardView.setBounds(gridX, gridY, gridWidth, gridHeight);
		timeOut = false;
		ready = true;
		if (sound != null) {
			sound.setVolume(40);
			sound.play(musicId, 0);
			musicEnabled = 1;
		}
		// Waits one second before the first frame, then clears any keys pressed meanwhile.
		try { Thread.sleep(1000L); } catch (Exception ignore) {}
		setStage(stage + 1);
		pauseBriefly();
		KeyState.keyFlags = 0;
		// Starting point for the HUD panel's timed slide-out in drawHud().
		startMillis = System.currentTimeMillis();
	}

	/**
	 * Reloads the background if it was released and rebuilds the sprite sheet before resumed
	 * painting.
	 */
	private static void reloadBackground() {
		if (background == null) {
			background = gfx.loadImage("/b.jpg");
		}
		spriteSheet = new SpriteSheet(tileImage, tileSize, tileSize);
		ready = true;
	}

	/**
	 * Drops the cover picture so drawCover() reloads it, arms the timer reset and blocks input;
	 * the music stops only if it was playing.
	 */
	public static void endGame() {
		coverImage = null;
		timerReset = true;
		acceptInput = false;
		if (sound != null && musicEnabled == 1) {
			musicEnabled = 0;
			sound.setVolume(0);
			sound.stop();
		}
		pauseBriefly();
	}

	/**
	 * Sets pendingAnimation so the next paint() finishes any fall or rise that was interrupted
	 * instead of replaying it.
	 */
	public static void resumeGame() {
		pauseLong();
		reloadBackground();
		cheatIndex = 0;
		pendingAnimation = true;
		acceptInput = true;
		moveFlag = false;
		needsRedraw = true;
		if (sound != null) {
			sound.setVolume(40);
			sound.play(musicId, 0);
			musicEnabled = 1;
		}
		KeyState.keyFlags = 0;
		startMillis = System.currentTimeMillis();
	}

	/**
	 * This advances to the next picture and level. The bar restarts from whatever processTurn leaves
	 * in comboCount.
	 */
	private static void nextLevel() {
		nextBackground();
		timerReset = true;
		newLevel = true;
		if (stageMode && (level == 2 || level == 4)) {
			// This is checked before level is raised, so the extra colours come on leaving levels
			// 2 and 4, taking colorCount from 6 to 8.
			colorCount += 1;
		}
		cheatIndex = 0;
		board.processTurn(totalScore, 0);
		score = board.comboCount;
		// Raised after the colour check and before updateTimeLimit(), so the new level's time
		// limit uses the new number.
		level += 1;
		state = 4;
		needsRedraw = true;
		bonusCounter = 0;
		bonusAmount = 0;
		updateTimeLimit();
		redrawAll = false;
		textTooLong = false;
		textTooLongS = false;
		moveFlag = false;
		messageDone = false;
		messagePhase = 0;
	}

	/**
	 * Starts the level again with the current points and progress kept, going back to the intro
	 * state.
	 */
	private static void restartLevel() {
		board.processTurn(totalScore, score);
		state = 4;
		timerReset = true;
		needsRedraw = true;
		noMovesLeft = false;
		board.noMoves = false;
	}

	private static void setStage(int newStage) {
		stage = newStage;
		pauseBriefly();
	}

	/**
	 * Resets the clip to the whole screen; the return value is always 0.
	 */
	public static int clipScreen(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		return 0;
	}

	/**
	 * Keys are handled only while acceptInput is set; in play they feed the key sequence, start
	 * the timer, pick a cell with fire and slide it with a direction key.
	 */
	public static void onKeyPressed(int keyCode) {
		if (acceptInput) {
			// moveAccepted stays true from applyMove() until an accepted slide finishes, so keys
			// are ignored during it.
			if (state == 1 && !moveAccepted) {
				// cheatIndex returns to 0 after a full match, so the array read never goes past
				// the end.
				if (keyCode == cheatCode[cheatIndex] && cheatIndex < cheatCode.length) {
					cheatIndex += 1;
					if (cheatIndex == cheatCode.length) {
						Game.setStage((byte)backgroundCount);
						Game.saveRecords();
						// A full match sets progress to maxScore, so the next update() finishes
						// the level.
						score = maxScore;
						cheatIndex = 0;
					}
				} else {
					cheatIndex = 0;
				}
				// The timer starts with the first key press of a level.
				if (timerReset) {
					timerReset = false;
					deadlineMs = System.currentTimeMillis() + timeLimit;
				}
				// Fire only marks the cell; the next direction key decides the slide.
				if (KeyState.isFire(keyCode)) {
					moveFlag = true;
					pendingMove = board.index(cursorRow, cursorCol);
					return;
				}
				// The cursor moves even when a slide is queued; the slide uses the cell saved at
				// fire.
				if (KeyState.isRight(keyCode)) {
					cursorDirection = 5;
					moveCursor();
					if (moveFlag) {
						applyMove();
						moveFlag = false;
						return;
					}
				} else if (KeyState.isLeft(keyCode)) {
					cursorDirection = 4;
					moveCursor();
					if (moveFlag) {
						applyMove();
						moveFlag = false;
						return;
					}
				} else if (KeyState.isDown(keyCode)) {
					cursorDirection = 3;
					moveCursor();
					if (moveFlag) {
						applyMove();
						moveFlag = false;
						return;
					}
				} else if (KeyState.isUp(keyCode)) {
					cursorDirection = 2;
					moveCursor();
					if (moveFlag) {
						applyMove();
						moveFlag = false;
						return;
					}
				}
			} else {
				// In state 10 input is blocked for a second by the cover deadline; the next key
				// starts the next level.
				if (bonusReady && state == 10) {
					showCover = false;
					bonusReady = false;
					nextLevel();
					return;
				}
				// Ends a level-number or perfect message on the next frame by running its tick
				// count up to the limit.
				if ((state == 4 && levelCleared) || (state == 5 && !messageDone)) {
					messageTicks = messageDuration;
				}
			}
		}
	}

	/**
	 * Checks progress in a fixed order: full bar first, then below zero, then no moves, then the
	 * timed penalty.
	 */
	public static void update() {
		addScore(0);
		// Clamps the board's value so the bar never exceeds its height and blocks input until the
		// bonus sequence runs.
		if (score >= maxScore) {
			board.comboCount = maxScore;
			bonusReady = true;
			acceptInput = false;
		} else if (score < 0) {
			timeOut = true;
		} else if (board.noMoves) {
			noMovesLeft = true;
		} else if (bonusMode && state == 1 && !timerReset && System.currentTimeMillis() >= deadlineMs) {
			deadlineMs = System.currentTimeMillis() + timeLimit;
			board.comboCount -= 1;
			redrawBar = true;
		}
		// Copies back after the penalty, so a drop from 0 to -1 is seen as a time-out on the next
		// call.
		score = board.comboCount;
		// Counts whole seconds of the level for bonusForSeconds(); bonusTick starts at 0, so the
		// first call counts at once.
		if (bonusMode && System.currentTimeMillis() >= bonusTick) {
			bonusTick = System.currentTimeMillis() + 1000L;
			bonusCounter += 1;
		}
	}

	/**
	 * Returns true when nothing could be drawn yet; otherwise redraws what is needed, runs one
	 * step of the current state, and draws the cursor and HUD.
	 */
	public static boolean paint(Graphics graphics, boolean repaintAll) {
		if (!ready) {
			needsRedraw = true;
			return true;
		}
		if (redrawBar) {
			drawScoreBar(graphics);
			redrawBar = false;
		}
		// After a resume, a fall is completed at once by dropAndRefill(), and a rise is marked
		// done so the state moves on.
		if (pendingAnimation) {
			if (state == 8) {
				board.dropAndRefill();
				fallDone = true;
				riseDone = true;
				fallOffset = 0;
				fallTarget = 1;
			} else if (state == 6) {
				redrawAll = true;
				riseDone = true;
				riseOffset = 0;
				riseTarget = 1;
			}
			pendingAnimation = false;
		}
		// A full redraw paints the backdrop colour, background, status line, bar and cover; the
		// tiles are painted only when redrawAll is set.
		if (repaintAll || needsRedraw) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 0x8B0125);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
			}
			needsRedraw = false;
			boardView.refresh();
			if (redrawAll) {
				boardView.paint(graphics);
			}
			drawStatus(graphics);
			drawScoreBar(graphics);
			drawCover(graphics);
		}
		// The intro first runs the rise with newLevel set, which drops the whole board in; the
		// rise returns here with levelCleared set to show the level number.
		if (state == 4) {
			resetCursor();
			if (!showIntro) {
				newLevel = true;
				levelCleared = true;
				boardView.paint(graphics);
			}
			if (!levelCleared) {
				newLevel = true;
				state = 6;
			} else if (levelCleared) {
				if (!messageDone) {
					showMessage(graphics, new StringBuffer().append(TextBundle.get("game_level_num")).append(" ").append(level).toString());
				} else if (messageDone) {
					state = 1;
					messageDone = false;
					levelCleared = false;
					showCursor = true;
					redrawAll = true;
				}
				newLevel = false;
			}
		}
		if (state == 1) {
			boardView.paint(graphics);
			// The bonus is checked before the time-out and no-moves states, so a full bar wins if
			// they happen together.
			if (!slideDone) {
				if (bonusReady) {
					state = 3;
					cursorDirty = false;
					// For example 300 seconds gives 750 points.
					bonusAmount = bonusForSeconds(bonusCounter);
					addScore(bonusAmount);
				} else if (timeOut) {
					state = 11;
				} else if (noMovesLeft) {
					state = 9;
				} else if (!bonusReady && !gameEnded && moveReady) {
					acceptInput = false;
					showCursor = false;
					drawSlideAnimation(graphics);
					scoreAtTurnStart = score;
				}
			} else if (slideDone) {
				moveReady = false;
				slideDone = false;
				state = 5;
				showCursor = true;
				cursorDirection = 0;
				redrawAll = true;
				boardView.refresh();
				boardView.paint(graphics);
			}
		} else if (state == 5) {
			if (board.findMatches()) {
				matchGroups = board.removedRuns;
				state = 7;
			} else if (score - scoreAtTurnStart >= perfectThreshold) {
				if (!messageDone) {
					showMessage(graphics, TextBundle.get("game_perfect"));
				} else if (messageDone) {
					messageDone = false;
					// For example a gain of 6 progress points adds 900 points.
					addScore((score - scoreAtTurnStart) * 150);
					drawStatus(graphics);
					scoreAtTurnStart = score;
					state = 1;
				}
			} else {
				state = 1;
			}
		} else if (state == 7) {
			if (!matchDone) {
				drawClearAnimation(graphics);
			} else if (matchDone) {
				drawStatus(graphics);
				drawScoreBar(graphics);
				// The fall distances are computed after the clear so drawFallAnimation() can read
				// board.weights.
				board.computeWeights();
				matchDone = false;
				state = 8;
			}
		} else if (state == 8) {
			if (!fallDone) {
				drawFallAnimation(graphics);
			} else if (fallDone) {
				// The board is updated only after the fall frames, so they draw the tiles at their
				// old cells with an offset.
				board.dropAndRefill();
				fallDone = false;
				board.resetRuns();
				state = 6;
			}
		} else if (state == 6) {
			if (!riseDone) {
				drawRiseAnimation(graphics);
			} else if (riseDone) {
				boardView.paint(graphics);
				redrawAll = true;
				// During a level intro newLevel is set, so control returns to state 4 to show the
				// level number.
				if (!newLevel) {
					levelCleared = false;
					state = 5;
				} else if (newLevel) {
					state = 4;
					levelCleared = true;
				}
				riseDone = false;
			}
		} else if (state == 3) {
			if (!messageDone) {
				showMessage(graphics, TextBundle.get("game_bonus"));
			} else if (messageDone) {
				bonusAmount = 0;
				drawStatus(graphics);
				messageDone = false;
				// After the bonus message the finished picture covers the grid and input is
				// blocked for one more second.
				showCover = true;
				drawCover(graphics);
				coverDeadline = System.currentTimeMillis() + 1000L;
				state = 10;
			}
		} else if (state == 11) {
			if (!messageDone) {
				showMessage(graphics, TextBundle.get("game_time_out"));
			} else if (messageDone) {
				messageDone = false;
				finishGame();
			}
		} else if (state == 9) {
			if (!messageDone) {
				showMessage(graphics, TextBundle.get("game_no_moves"));
			} else if (messageDone) {
				// Only modes with limitedMoves restart the level; otherwise running out of moves
				// ends the game.
				if (limitedMoves) {
					restartLevel();
				} else {
					gameEnded = true;
					finishGame();
				}
				messageDone = false;
			}
		} else if (state == 10) {
			// Progress is saved in every mode except the one with limitedMoves and no bonusMode.
			if (!limitedMoves || (limitedMoves && bonusMode)) {
				// coverIndex points one past the finished picture, so 3 means picture 2 is done
				// and the stored stage rises to 3 if lower; 0 means the last picture was finished.
				boolean stageWon = coverIndex > Game.getStage()
					|| (coverIndex == 0 && Game.getStage() != backgroundCount);
				if (stageWon) {
					Game.setStage((byte)(coverIndex == 0 ? backgroundCount : coverIndex));
					Game.saveRecords();
				}
			}
			if (System.currentTimeMillis() >= coverDeadline) {
				acceptInput = true;
			}
		}
		// Runs every frame whatever the state, after the state step.
		drawCursor(graphics);
		drawHud(graphics);
		return false;
	}

	/**
	 * Draws the finished level's picture over the grid while showCover is set.
	 */
	private static void drawCover(Graphics graphics) {
		if (!showCover) {
			return;
		}
		if (coverImage == null) {
			// Step back to the picture of the level just finished
			coverIndex = (coverIndex > 0 ? coverIndex : backgroundCount) - 1;
			nextBackground();
			if (coverImage == null) {
				return;
			}
		}
		Gfx.drawImage(graphics, coverImage, gridX, gridY, 0);
	}

	/**
	 * Draws the red message panel at the screen bottom and after 7.5 seconds slides it down until
	 * it is gone.
	 */
	private static void drawHud(Graphics graphics) {
		int phase = 0;
		long elapsed = System.currentTimeMillis() - startMillis;
		// After 7.5 s the panel moves down one pixel every 125 ms until it is gone.
		if (elapsed > 7500L) {
			// For example 8000 ms elapsed gives phase 4, so the panel is drawn 4 pixels lower.
			phase = (int)((elapsed - 7500L) / 125L);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (phase != 0) {
			// The panel's last area is restored from the background before it is drawn lower, and
			// once more after it is gone.
			if (phase < Game.messageHeight || hudDrawn == 1) {
				hudDrawn = 0;
				graphics.setClip(Game.panelX, Game.panelY, Game.panelWidth + Game.panelMargin, Game.messageHeight);
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
			}
			if (phase > Game.messageHeight) {
				return;
			}
		}
		Gfx.setFont(graphics, Game.font);
		Gfx.setColor(graphics, 0xff0000);
		graphics.fillRoundRect(Game.panelX, Game.panelY + phase, Game.panelWidth + Game.panelMargin, Game.messageHeight, 5, 5);
		Gfx.setColor(graphics, 0xffffff);
		Gfx.drawString(graphics, Game.label, screenWidth - Game.panelWidth - Game.panelMargin / 2, 2 + screenHeight - Game.messageHeight + phase, 0);
		hudDrawn = 1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Stops the music and reports the final points to the game object.
	 */
	private static void finishGame() {
		sound.stop();
		game.gameOver(true, totalScore);
	}

	/**
	 * Marks the cursor as drawn at cell 0 so the next drawCursor() does not erase an old cross.
	 */
	private static void resetCursor() {
		cursorCol = 0;
		cursorRow = 0;
		cursorDirty = true;
		lastCursorIndex = 0;
	}

	/**
	 * Erases the old cross by redrawing the background in its strip and repainting the tiles, then
	 * draws the flashing cross in play.
	 */
	private static void drawCursor(Graphics graphics) {
		int index = board.index(cursorRow, cursorCol);
		// Erases when the cursor moved, or once after play has left state 1 while the cross is
		// still shown.
		if (lastCursorIndex != index || (state != 1 && !cursorDirty)) {
			// Decodes row and column as index / 8 and index % 8, the same layout the slide code
			// uses.
			int oldRow = lastCursorIndex / 8;
			int oldCol = lastCursorIndex - oldRow * 8;
			// A vertical move changes the row, so the old row strip is erased; a horizontal one
			// erases the old column strip.
			if (oldRow != cursorRow) {
				graphics.setClip(gridX, oldRow * tileSize + gridY, tileSize * 8 + 1, tileSize + 1);
			} else {
				// The cursor did not move, so both strips are erased to remove the whole cross.
				if (oldCol == cursorCol) {
					graphics.setClip(gridX, oldRow * tileSize + gridY, tileSize * 8 + 1, tileSize + 1);
					Gfx.drawImage(graphics, background, boardX, boardY, 0);
				}
				graphics.setClip(oldCol * tileSize + gridX, gridY, tileSize + 1, tileSize * 8 + 1);
			}
			Gfx.drawImage(graphics, background, boardX, boardY, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			boardView.refresh();
			boardView.paint(graphics);
			lastCursorIndex = index;
			cursorDirty = true;
		}
		if (state != 1) {
			return;
		}
		// Advances the colour every 125 ms, so one cycle of ten greys takes 1.25 seconds.
		if (flashDeadline < System.currentTimeMillis()) {
			flashPos += 1;
			if (flashPos >= flashColors.length) {
				flashPos = 0;
			}
			flashDeadline = System.currentTimeMillis() + 125L;
		}
		if (showCursor) {
			Gfx.setColor(graphics, flashColors[flashPos]);
			// Outlines the full column and the full row through the cursor cell.
			graphics.drawRect(cursorCol * tileSize + gridX, gridY, tileSize - 1, tileSize * 8 - 1);
			graphics.drawRect(gridX, cursorRow * tileSize + gridY, tileSize * 8 - 1, tileSize - 1);
			cursorDirty = false;
		}
	}

	/**
	 * Direction codes are 2 up, 3 down, 4 left and 5 right; the cursor wraps around the 8 by 8
	 * grid.
	 */
	private static void moveCursor() {
		if (cursorDirection == 2) {
			cursorRow -= 1;
		} else if (cursorDirection == 3) {
			cursorRow += 1;
		} else if (cursorDirection == 4) {
			cursorCol -= 1;
		} else if (cursorDirection == 5) {
			cursorCol += 1;
		}
		// One coordinate changes per call, so one wrap check per call is enough.
		if (cursorCol > 7) {
			cursorCol = 0;
		} else if (cursorCol < 0) {
			cursorCol = 7;
		} else if (cursorRow > 7) {
			cursorRow = 0;
		} else if (cursorRow < 0) {
			cursorRow = 7;
		}
	}

	/**
	 * Asks the board whether the pending slide is allowed; the animation runs either way, bouncing
	 * back if it is not.
	 */
	private static void applyMove() {
		moveAccepted = board.hasHint(pendingMove, cursorDirection);
		moveReady = true;
	}

	/**
	 * Draws one frame of the sliding line, using slideOffset as the pixel shift, then advances it;
	 * at the end it applies the shift to the board or starts the bounce back.
	 */
	private static void drawSlideAnimation(Graphics graphics) {
		// This set-up runs only on the first frame of a forward slide. Directions 2 and 3 move the
		// column of pendingMove (cells col, col + 8, up to col + 56), and 4 and 5 move its row
		// (row * 8 to row * 8 + 7). slideUp and slideDown carry the vertical sign, slideLeft and
		// slideRight the horizontal one.
		if (slideOffset == 0 && !slideBack) {
			slideUp = 0;
			slideDown = 0;
			slideLeft = 0;
			slideRight = 0;
			switch (cursorDirection) {
				case 2: {
					slideUp = -1;
					// For example pendingMove 27 is column 3, giving cells 3, 11, and so on to 59.
					slideBase = (short)(pendingMove - pendingMove / 8 * 8);
					for (int x = 0; x < 8; x++) {
						slideTiles[x] = (short)(slideBase + x * 8);
					}
					break;
				}
				case 3: {
					slideDown = 1;
					slideBase = (short)(pendingMove - pendingMove / 8 * 8);
					for (int x = 0; x < 8; x++) {
						slideTiles[x] = (short)(slideBase + x * 8);
					}
					break;
				}
				case 4: {
					slideLeft = -1;
					// For example pendingMove 27 starts row 24, giving cells 24 to 31.
					slideBase = (short)(pendingMove / 8 * 8);
					for (int x = 0; x < 8; x++) {
						slideTiles[x] = (short)(slideBase + x);
					}
					break;
				}
				case 5: {
					slideRight = 1;
					slideBase = (short)(pendingMove / 8 * 8);
					for (int x = 0; x < 8; x++) {
						slideTiles[x] = (short)(slideBase + x);
					}
					break;
				}
			}
		}
		if (pendingMove >= 0) {
			// Clips to the sliding line only, one tile wide and eight tall or the reverse, so the
			// wrap copy appears only inside it.
			graphics.setClip(
				(slideTiles[0] - slideTiles[0] / 8 * 8) * tileSize + gridX,
				slideTiles[0] / 8 * tileSize + gridY,
				tileSize + Math.abs(slideLeft + slideRight) * (tileSize * 7),
				tileSize + Math.abs(slideUp + slideDown) * (tileSize * 7)
			);
			if (background != null) {
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
			}
			for (int x = 0; x < slideTiles.length; x++) {
				// Board values are drawn with frame value minus 1.
				spriteSheet.setFrame(board.grid[slideTiles[x]] - 1);
				spriteSheet.setPosition(
					(slideTiles[x] - slideTiles[x] / 8 * 8) * tileSize + (slideLeft + slideRight) * slideOffset + gridX,
					slideTiles[x] / 8 * tileSize + (slideUp + slideDown) * slideOffset + gridY
				);
				spriteSheet.draw(graphics);
			}
			// The tile wrapping around is drawn once more on the opposite side.
			switch (cursorDirection) {
				case 2: {
					spriteSheet.setFrame(board.grid[slideTiles[0]] - 1);
					spriteSheet.setPosition(
						(slideTiles[0] - slideTiles[0] / 8 * 8) * tileSize + (slideLeft + slideRight) * slideOffset + gridX,
						slideTiles[0] / 8 * tileSize + (slideUp + slideDown) * slideOffset + tileSize * 8 + gridY
					);
					spriteSheet.draw(graphics);
					break;
				}
				case 3: {
					spriteSheet.setFrame(board.grid[slideTiles[7]] - 1);
					spriteSheet.setPosition(
						(slideTiles[0] - slideTiles[0] / 8 * 8) * tileSize + (slideLeft + slideRight) * slideOffset + gridX,
						slideTiles[0] / 8 * tileSize + (slideUp + slideDown) * slideOffset - tileSize + gridY
					);
					spriteSheet.draw(graphics);
					break;
				}
				case 4: {
					spriteSheet.setFrame(board.grid[slideTiles[0]] - 1);
					spriteSheet.setPosition(
						(slideTiles[0] - slideTiles[0] / 8 * 8) * tileSize + (slideLeft + slideRight) * slideOffset + gridX + tileSize * 8,
						slideTiles[0] / 8 * tileSize + (slideUp + slideDown) * slideOffset + gridY
					);
					spriteSheet.draw(graphics);
					break;
				}
				case 5: {
					spriteSheet.setFrame(board.grid[slideTiles[7]] - 1);
					spriteSheet.setPosition(
						(slideTiles[0] - slideTiles[0] / 8 * 8) * tileSize + (slideLeft + slideRight) * slideOffset + gridX - tileSize,
						slideTiles[0] / 8 * tileSize + (slideUp + slideDown) * slideOffset + gridY
					);
					spriteSheet.draw(graphics);
					break;
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// For example tileSize 20 gives offsets 10, 20, then 30, which ends the slide.
			slideOffset = slideBack ? slideOffset - slideStep : slideOffset + slideStep;
			// With an odd tileSize such as 21, the offset 20 is raised to 21 so the last frame
			// lines up with the cells.
			if (slideOffset - tileSize == -1) {
				slideOffset = tileSize;
			}
		}
		// A forward slide ends once the offset passes one tile; a bounce back ends once it drops
		// below zero.
		if (slideOffset > tileSize || (slideBack && slideOffset < 0)) {
			if (moveAccepted) {
				// The board changes only after the animation, so tileTypes still hold the old
				// order while frames are drawn.
				board.shiftCells(slideBase, cursorDirection);
				pendingMove = -1;
				slideDone = true;
				moveAccepted = false;
				slideOffset = 0;
				acceptInput = true;
			} else if (!slideBack) {
				slideBack = true;
				slideOffset = slideStep;
			} else {
				pendingMove = -1;
				slideBack = false;
				slideDone = true;
				slideOffset = 0;
				acceptInput = true;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Animates every matched cell through four sheet frames twice over eight calls, then clears
	 * the marked cells on the board.
	 */
	private static void drawClearAnimation(Graphics graphics) {
		int runStart = 0;
		while (runStart < matchGroups.length) {
			// Skips the -1 separator between runs; the value after it is the run's tile value.
			if (matchGroups[runStart] == -1) {
				runStart++;
			}
			int offset = matchGroups[runStart] - 1;
			++runStart;
			while (matchGroups[runStart] != -1) {
				graphics.setClip(
					(matchGroups[runStart] - matchGroups[runStart] / 8 * 8) * tileSize + gridX,
					matchGroups[runStart] / 8 * tileSize + gridY,
					tileSize,
					tileSize
				);
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
				// Frames come from the run's column on the first three sheet rows, then sheet
				// frame 8.
				int[] frames = new int[]{offset, offset + 9, offset + 18, 8};
				spriteSheet.setFrames(frames);
				// matchStep 0..7 maps to frames 0..3 twice.
				spriteSheet.setFrame(matchStep < 4 ? matchStep : matchStep - 4);
				spriteSheet.setPosition(
					(matchGroups[runStart] - matchGroups[runStart] / 8 * 8) * tileSize + gridX,
					matchGroups[runStart] / 8 * tileSize + gridY
				);
				spriteSheet.draw(graphics);
				++runStart;
				if (runStart >= matchGroups.length) {
					break;
				}
			}
		}
		matchStep += 1;
		if (matchStep >= matchSteps) {
			board.clearMarked();
			matchStep = 0;
			matchDone = true;
			spriteSheet.setFrames(null);
		}
	}

	/**
	 * Moves each falling cell down by its own distance with an accelerating step; cells that reach
	 * their distance stay there while others continue.
	 */
	private static void drawFallAnimation(Graphics graphics) {
		if (fallOffset == 0) {
			columnHeights = board.weights;
			for (int x = 0; x < columnHeights.length; x++) {
				if (columnHeights[x] > fallTarget) {
					fallTarget = columnHeights[x];
				}
			}
			// For example a largest fall of 2 rows with tileSize 20 gives a target of 40 pixels.
			fallTarget *= tileSize;
		}
		fallOffset += fallStep;
		// Goes from the last cell back to the first, so lower tiles are drawn before the ones
		// above them.
		for (int x = columnHeights.length - 1; x >= 0; x--) {
			if (columnHeights[x] == 0) {
				continue;
			}
			fallPos = fallOffset;
			// Clamps the shared offset to this cell's distance for drawing; fallPos restores it
			// after the cell.
			if (fallOffset > columnHeights[x] * tileSize) {
				fallOffset = columnHeights[x] * tileSize;
			}
			if (fallOffset <= columnHeights[x] * tileSize) {
				int frame = tileTypes[x] - 1;
				graphics.setClip(
					(x - x / 8 * 8) * tileSize + gridX,
					x / 8 * tileSize + gridY + fallOffset,
					tileSize,
					tileSize
				);
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
				// Erases the trail strip just above the tile, skipping it when the cell above also
				// falls and will cover that strip.
				if ((x >= 8) ? columnHeights[x - 8] == 0 : x < 8) {
					graphics.setClip(
						(x - x / 8 * 8) * tileSize + gridX,
						x / 8 * tileSize + gridY + fallOffset - fallStep,
						tileSize,
						fallStep
					);
					Gfx.drawImage(graphics, background, boardX, boardY, 0);
				}
				graphics.setClip(
					(x - x / 8 * 8) * tileSize + gridX,
					x / 8 * tileSize + gridY + fallOffset,
					tileSize,
					tileSize
				);
				spriteSheet.setFrame(frame);
				spriteSheet.setPosition((x - x / 8 * 8) * tileSize + gridX, x / 8 * tileSize + gridY + fallOffset);
				spriteSheet.draw(graphics);
			}
			fallOffset = fallPos;
		}
		// Steps grow 1, 5, 9, 13, so offsets run 1, 6, 15, 28, 45; with a 40 pixel target the
		// fifth frame ends the fall.
		fallStep += 4;
		if (fallOffset >= fallTarget) {
			columnHeights = null;
			fallDone = true;
			fallStep = 1;
			fallOffset = 0;
			fallTarget = 1;
		}
	}

	/**
	 * Moves every cell with a non-zero rise value down together from riseTarget pixels above its
	 * place until all reach it.
	 */
	private static void drawRiseAnimation(Graphics graphics) {
		if (riseOffset == 0) {
			rowHeights = board.cellStack;
			// A new level drops in the whole board, row by row.
			if (newLevel) {
				// rowHeights is the board's cellStack array itself, so these writes also change
				// board.cellStack. Only a non-zero value matters when drawing. Every such cell
				// starts riseTarget above its place, and all of them move by the same offset.
				for (int row = 0; row < 8; row++) {
					for (int col = 0; col < 8; col++) {
						short index = board.index(row, col);
						rowHeights[index] = (short)(row + 1);
					}
				}
			}
			// The largest rise value sets the target; for a new level it is 8 rows, 160 pixels
			// with tileSize 20.
			for (int x = 0; x < rowHeights.length; x++) {
				if (rowHeights[x] > riseTarget) {
					riseTarget = rowHeights[x];
				}
			}
			riseTarget *= tileSize;
		}
		// The step grows first, so offsets run 5, 14, 27, 44; with 160 pixels the ninth frame
		// would pass it and is clamped.
		riseOffset += riseStep += 4;
		if (riseOffset - riseTarget == -1) {
			riseOffset = riseTarget;
		}
		if (riseOffset >= riseTarget) {
			riseOffset = riseTarget;
		}
		for (int x = 0; x < rowHeights.length; x++) {
			if (rowHeights[x] == 0) {
				continue;
			}
			int frame = tileTypes[x] - 1;
			// A tile is drawn only once its top is at or below barTop, so it appears only after
			// reaching the board area.
			if (barTop <= x / 8 * tileSize + gridY + riseOffset - riseTarget) {
				graphics.setClip(
					(x - x / 8 * 8) * tileSize + gridX,
					x / 8 * tileSize + gridY + riseOffset - riseTarget,
					tileSize,
					tileSize
				);
				Gfx.drawImage(graphics, background, boardX, boardY, 0);
				// Clips to the grid so a partly entered tile is cut at the grid's edge.
				graphics.setClip(gridX, gridY, gridWidth, gridHeight);
				spriteSheet.setFrame(frame);
				spriteSheet.setPosition(
					(x - x / 8 * 8) * tileSize + gridX,
					x / 8 * tileSize + gridY + riseOffset - riseTarget
				);
				spriteSheet.draw(graphics);
			}
		}
		if (riseOffset >= riseTarget) {
			redrawAll = true;
			riseDone = true;
			riseOffset = 0;
			riseStep = 1;
			riseTarget = 1;
		}
	}

	/**
	 * Bonus points for the seconds a level took.
	 * Thresholds: 960+ = 0, 720-959 = 250, 480-719 = 500, 240-479 = 750, <240 = 1000.
	 */
	private static int bonusForSeconds(int seconds) {
		// For example 500 seconds fails the first two checks and gives 500.
		int bonus = 0;
		if (seconds < 240) {
			bonus = 1000;
		} else if (seconds < 480 && seconds >= 240) {
			bonus = 750;
		} else if (seconds < 720 && seconds >= 480) {
			bonus = 500;
		} else if (seconds < 960 && seconds >= 720) {
			bonus = 250;
		} else if (seconds >= 960) {
			bonus = 0;
		}
		return bonus;
	}

	/**
	 * Timed-mode interval for the current level; minimum 1000ms.
	 */
	private static void updateTimeLimit() {
		// Level 2 gives 6000 - 2 * 500 = 5000 ms; level 10 gives 1000 and later levels stay at
		// 1000.
		timeLimit = 6000 - level * timeStep;
		if (timeLimit <= 1000) {
			timeLimit = 1000;
		}
	}

	/**
	 * Adds delta to the board's points and copies them to totalScore.
	 */
	private static void addScore(int delta) {
		// A zero delta only refreshes totalScore, which update() does each call.
		if (delta != 0) {
			board.score = board.score + delta;
		}
		totalScore = board.score;
	}

	/**
	 * Draws points on the left and level on the right of the top strip, switching to short labels
	 * when they would overlap.
	 */
	private static void drawStatus(Graphics graphics) {
		Gfx.setFont(graphics, hudFont);
		Gfx.setColor(graphics, 0x8B0125);
		int labelHeight = hudFont.getHeight();
		graphics.fillRect(boardX, 0, background.getWidth(), labelHeight - 1);

		scoreText = new StringBuffer().append(TextBundle.get("game_score")).append(" ").append(totalScore).toString();
		levelText = new StringBuffer().append(TextBundle.get("game_level")).append(" ").append(level).toString();

		int scoreX = boardX >= 0 ? boardX : 0;
		int levelX = 0;
		// Once set, the text flags stay on until startLevel() or nextLevel() clears them.
		if (!textTooLong) {
			int levelRight = boardX >= 0 ? boardX + background.getWidth() : screenWidth;
			levelX = levelRight - Gfx.getFont(graphics).stringWidth(levelText);
			if (Gfx.getFont(graphics).stringWidth(scoreText) + labelHeight > levelX) {
				textTooLong = true;
			}
		}
		// The short level label is used if the score text plus one font height reaches the level
		// text.
		if (textTooLong) {
			levelText = new StringBuffer().append(TextBundle.get("game_level_s")).append(" ").append(level).toString();
			int levelRight = boardX >= 0 ? boardX + background.getWidth() : screenWidth;
			levelX = levelRight - Gfx.getFont(graphics).stringWidth(levelText);
			if (Gfx.getFont(graphics).stringWidth(scoreText) + Gfx.getFont(graphics).stringWidth(levelText) >= screenWidth - 3) {
				textTooLongS = true;
			}
		}
		// Both short labels are used if the two texts still fill nearly the whole screen width.
		if (textTooLongS) {
			scoreText = new StringBuffer().append(TextBundle.get("game_score_s")).append(" ").append(totalScore).toString();
			levelText = new StringBuffer().append(TextBundle.get("game_level_s")).append(" ").append(level).toString();
			int levelRight = boardX >= 0 ? boardX + background.getWidth() : screenWidth;
			levelX = levelRight - Gfx.getFont(graphics).stringWidth(levelText);
		}
		Gfx.setColor(graphics, 0xDF8AA5);
		Gfx.drawString(graphics, scoreText, scoreX, 0, 0);
		Gfx.drawString(graphics, levelText, levelX, 0, 0);
	}

	/**
	 * Draws the frame, an empty bar and a fill as tall as the progress value, growing up from
	 * barY.
	 */
	private static void drawScoreBar(Graphics graphics) {
		// barHeight and maxScore are both 30, so the ratio is 1 and progress 12 fills 12 pixels.
		short fillHeight = (short)((barHeight / maxScore) * score);
		// Above the bar height nothing is drawn; below zero only the empty bar is drawn.
		if (fillHeight <= barHeight) {
			Gfx.setColor(graphics, 0xA50074);
			graphics.fillRect(barFillLeft, barFillTop, barFillWidth, barFillHeight);
			Gfx.setColor(graphics, 0xDF8AA5);
			graphics.fillRect(barX, barY - barHeight, barWidth, barHeight);
			Gfx.setColor(graphics, 0x910B31);
			if (fillHeight >= 0) {
				graphics.fillRect(barX, barY - fillHeight, barWidth, fillHeight);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Takes the picture at coverIndex and advances the index with wraparound, so after five
	 * pictures the index returns to 0.
	 */
	private static void nextBackground() {
		coverImage = null;
		coverImage = backgrounds[coverIndex];
		coverIndex += 1;
		if (coverIndex >= backgroundCount) {
			coverIndex = 0;
		}
	}

	/**
	 * Shows text in the message box over the grid for messageDuration frames, cycling its colour,
	 * then restores the grid and sets messageDone.
	 */
	private static void showMessage(Graphics graphics, String text) {
		if (messagePhase == 0) {
			messagePhase = 1;
			messageBox.clear();
			messageBox.setText(text, 1);
			// Every size uses the grid as the box; only the last argument changes: 16 above 128
			// pixels, 0 for 101 to 128, 8 when either side is 100 or less.
			if (screenHeight > 100 && screenWidth > 100) {
				if (screenHeight > 128 && screenWidth > 128) {
					if (screenHeight > 230 && screenWidth > 230) {
						messageBox.setBounds(gridX, gridY, gridX + gridWidth, gridY + gridHeight, 16);
					} else {
						messageBox.setBounds(gridX, gridY, gridX + gridWidth, gridY + gridHeight, 16);
					}
				} else {
					messageBox.setBounds(gridX, gridY, gridX + gridWidth, gridY + gridHeight, 0);
				}
			} else {
				messageBox.setBounds(gridX, gridY, gridX + gridWidth, gridY + gridHeight, 8);
			}
		}
		if (++paletteIndex >= flashPalette.length) {
			paletteIndex = 0;
		}
		// Keeps the red channel at least 0xf0, so 0x808080 becomes 0xf08080.
		Gfx.setColor(graphics, flashPalette[paletteIndex] | 0xf00000);
		messageBox.draw(graphics, true, true);
		redrawAll = true;
		messageTicks += 1;
		// After 40 frames, or at once after a key press set the count, the message ends and the
		// board is repainted.
		if (messageTicks >= messageDuration) {
			messagePhase = 0;
			paletteIndex = 0;
			redrawAll = false;
			graphics.setClip(gridX, gridY, gridWidth, gridHeight);
			Gfx.drawImage(graphics, background, boardX, boardY, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			messageTicks = 0;
			messageDone = true;
			boardView.refresh();
			boardView.paint(graphics);
		}
	}

	/**
	 * For positive inputs the remainder is below the divisor, so the result is the truncated
	 * quotient, for example 185 and 9 give 20.
	 */
	private static int divide(int value, int divisor) {
		int quotient = value / divisor;
		int remainder = value - quotient * divisor;
		return remainder == 0 ? quotient : quotient + remainder / divisor;
	}

	/**
	 * Stage 0 shows the title picture; otherwise it shows the selected level picture with a graded
	 * frame and left and right arrows, drawn once until a key sets splashDrawn back.
	 */
	public static boolean paintSplash(Graphics graphics, boolean repaintAll) {
		if (repaintAll) {
			splashDrawn = false;
			if (Game.getStage() == 0) {
				splashImage = gfx.loadImage("/g.jpg");
			}

			screenWidth = Game.screenWidth;
			screenHeight = Game.screenHeight;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Gfx.setColor(graphics, 0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (Game.getStage() == 0) {
			if (!splashDrawn) {
				if (splashImage != null) {
					Gfx.drawImage(graphics, splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
				}
				splashDrawn = true;
			}
		} else if (!splashDrawn) {
			levelImage = null;
			pauseBriefly();
			levelImage = backgrounds[previewIndex];
			Gfx.setColor(graphics, 0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (levelImage != null) {
				Gfx.drawImage(graphics, levelImage, (screenWidth - levelImage.getWidth()) / 2, (screenHeight - levelImage.getHeight()) / 2, 0);
			}
			splashDrawn = true;
			// A picture that failed to load leaves the screen black, with no frame or arrows.
			if (levelImage == null) {
				return true;
			}
			Gfx.setColor(graphics, flashColors[0]);
			graphics.drawRect((screenWidth - levelImage.getWidth()) / 2, (screenHeight - levelImage.getHeight()) / 2, levelImage.getWidth(), levelImage.getHeight());
			// Draws rings 1 to 4, each one pixel further out on every side than the previous one.
			for (int i = 1; i < flashColors.length / 2; ++i) {
				int width = levelImage.getWidth() + 2 * i;
				int height = levelImage.getHeight() + 2 * i;
				Gfx.setColor(graphics, flashColors[i]);
				graphics.drawRect((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
			}
			int length = flashColors.length;
			// Centres the 10-pixel arrow in the left margin: screen 240 and picture 160 give a
			// 40-pixel margin and a start at 15.
			int arrowLeft = (screenWidth - levelImage.getWidth()) / 4 - length / 2;
			for (int i = 0; i < length / 2 + 1; ++i) {
				Gfx.setColor(graphics, flashColors[i]);
				// Each pass draws a triangle with its tip on the left and a shorter base, so the
				// nested triangles shade from grey to white.
				graphics.drawLine(arrowLeft + i, screenHeight / 2, arrowLeft + length - i, screenHeight / 2 - (length - i * 2));
				graphics.drawLine(arrowLeft + i, screenHeight / 2, arrowLeft + length - i, screenHeight / 2 + (length - i * 2));
				graphics.drawLine(arrowLeft + length - i, screenHeight / 2 - (length - i * 2), arrowLeft + length - i, screenHeight / 2 + (length - i * 2));
			}
			// Mirrors the left arrow: the same sizes give a tip at 225, centred in the right
			// margin.
			int arrowRight = screenWidth - (screenWidth - levelImage.getWidth()) / 4 + length / 2;
			for (int i = 0; i < length / 2 + 1; ++i) {
				Gfx.setColor(graphics, flashColors[i]);
				graphics.drawLine(arrowRight - i, screenHeight / 2, arrowRight - length + i, screenHeight / 2 - (length - i * 2));
				graphics.drawLine(arrowRight - i, screenHeight / 2, arrowRight - length + i, screenHeight / 2 + (length - i * 2));
				graphics.drawLine(arrowRight - length + i, screenHeight / 2 - (length - i * 2), arrowRight - length + i, screenHeight / 2 + (length - i * 2));
			}
		}
		return true;
	}

	/**
	 * Fire or the right soft key leaves for the menu; with more than one stage unlocked, left and
	 * right keys or 4 and 6 change the picture.
	 */
	public static void onKeyReleased(int keyCode) {
		if (KeyState.isSoftRight(keyCode) || KeyState.isFire(keyCode)) {
			splashImage = null;
			levelImage = null;
			game.showMenu();
		} else if (Game.getStage() > 1) {
			if (KeyState.isLeft(keyCode) || Canvas.KEY_NUM4 == keyCode) {
				// For example stage 3 cycles the index through 0, 1 and 2 with wraparound.
				--previewIndex;
				if (previewIndex < 0) {
					previewIndex = Game.getStage() - 1;
				}
			} else if (KeyState.isRight(keyCode) || Canvas.KEY_NUM6 == keyCode) {
				++previewIndex;
				if (previewIndex > Game.getStage() - 1) {
					previewIndex = 0;
				}
			}
			splashDrawn = false;
		}
	}
}
