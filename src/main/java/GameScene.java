import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one level's map, camera, player, monsters, platforms, effects and HUD state, and draws it.
 * World positions are fixed point with 65536 units per tile. Shifting a position right by 12 gives
 * 16 units per tile, which is the unit toScreen expects.
 */
public class GameScene {
	/**
	 * A monster is updated only while its left edge is less than 16 tiles (16 * 65536) right of
	 * the camera.
	 */
	private static final int MONSTER_RANGE_RIGHT = 1048576;
	/**
	 * A monster is also skipped once its right edge is more than 8 tiles (8 * 65536) left of the
	 * camera.
	 */
	private static final int MONSTER_RANGE_LEFT = -524288;
	
	/** Size of a cell in pixels (scaled) */
	private int tileSize;

	/** Level scale factor for fixed point math */
	private int scale;
	
	/** The camera is located at this position */
	private int cameraX;
	private int cameraY;
	
	/** Size of the visible area */
	private int viewWidth;
	private int viewHeight;
	
	/** The camera will be clipped right and left at these positions */
	private int minScrollX;
	private int maxScrollX;
	private int minScrollY;

	/** The camera will be clipped top and bottom at these positions */
	public int maxScrollY;
	
	/** Playable area of the level (cells) */
	private int[] levelMinX;
	private int[] levelMaxX;
	private int[] levelMinY;
	private int[] levelMaxY;
	
	/** Level visibility flags */
	private int[] levelFlags;
	
	/** Current level (used for clipping checks) */
	private int currentLevel;
	
	/** Level is shorter than the view and the rest must be filled with black */
	private boolean fitsVertically;
	
	/** Position of the end of the level, in fixed point */
	private int levelEndX;

	/** Flags for every cell of the map */
	private byte[] tileFlags;
	
	/** The type of every tile */
	private byte[] tileTypes;
	
	/** Coins left inside a block (low nibble) and its bump animation (high bits) */
	private byte[] tileAnim;

	/** Background shades */
	private int[] palette;

	/** State of the player */
	private Sprite player = new Sprite();

	/** The player wants to stand up again after crouching */
	private boolean pendingLanding;

	/** Bottom of the player at the start of the frame (fixed point) */
	private int playerBottom;

	/** A monster was stomped in this frame */
	private boolean stompedMonster;

	/** Time left to chain another stomp */
	private int bounceTimer;
	
	/** Gets larger the higher the combo gets */
	private int bounceScale;

	/** Collision data for platforms */
	private Sprite[] platforms;

	/** Number of active platforms in the current level */
	private int platformCount;

	/** Collision data for enemies */
	private Sprite[] monsters;

	/** Number of monsters in the current level */
	private int monsterCount;
	
	/** Map size in cells */
	private int mapCols;
	private int mapRows;
	
	/** Map size (fixed point) */
	private int mapWidthPx;
	private int mapHeightPx;

	/** Image data for every tile */
	public Image[] tileImages;

	/** Frames for the player, followed by their mirrored versions */
	private Image[] playerImages;
	
	/** Frames for monster animations */
	private Image[][] monsterImages;
	
	/** Powerup icons */
	public Image[] iconImages;
	
	/** Mushroom frames in three sizes */
	private Image[] effectImages;
	
	private Image lifeIcon;
	private Image coinIcon;
	private Image cloudTile;
	
	/** Global animation phase */
	private int animTimer;
	
	/** Size modifier for some animations */
	private int pulse;
	
	/** Direction of the pulse modifier */
	private int pulseDirection;

	/** Coordinates for all particle effects */
	private int[] particleX;
	private int[] particleY;
	private int[] particleVx;
	private int[] particleVy;
	
	/** Color of the particle */
	private int[] particleColor;
	
	/** Remaining lifetime of the particles */
	private int[] particleLife;
	
	/** Index in particle data members where the next particle is stored */
	private int particleIndex;

	/** Position of the objects popping out of blocks */
	private int[] effectX;
	private int[] effectY;

	/** Vertical speed of the object */
	private int[] effectVelocity;

	/** Type of object, or -1 if the slot is free */
	private int[] effectType;

	/** Time in the air, or -1 once it lies on the ground */
	private int[] effectTimer;

	/** Tile the object came from */
	private int[] effectCol;
	private int[] effectRow;

	/** Index in object data members where the next object starts */
	private int effectIndex;
	
	/** Tiles needing an update */
	private int[] dirtyTiles;
	private int dirtyCount;

	/** Trigger definitions: source cell pairs and destination cell pairs */
	private byte[] triggerCols;
	private byte[] triggerRows;
	private int[] triggerKinds;

	/** Last touched trigger */
	private int currentTrigger;
	
	/** Number of triggers in the current level */
	private int triggerCount;

	/** Floating score numbers and the index of the next free entry */
	private int[] floatX;
	private int[] floatY;
	private int[] floatTimer;
	private int[] floatSize;
	private int floatIndex;
	public boolean hasNextLevel;

	/** Number of collected coins in the level */
	public int collectedCoins;
	
	/** Number of coins to be collected in the level */
	public int totalCoins;
	
	/** Number of collected powerups */
	public int powerupCount;
	
	/** Time the powerup count is shown; a bit set on the summary screen */
	private int powerupTimer;

	/** Bonus wheel state */
	private int bonusState;

	/** Position of each reel */
	private int[] bonusAngles;

	/** Rotation speed of each reel */
	private int[] bonusSpeeds;
	private int[] bonusTargets;

	/** Activation time of the wheel */
	private int bonusTimer;

	/** Kind of prize won, or the reel flashed last */
	private int bonusSymbol;

	/** Reward at the end of the bonus round */
	private int bonusReward;

	/** Blinking timer of the won lives on the HUD */
	private int rewardFlashTimer;

	/** Bit set with every level whose powerup has been collected */
	private int collectedMask;

	/** Coins flying to the coin counter */
	private Sprite[] popups = new Sprite[8];

	/** Next free popup */
	private int popupIndex;

	/** Time the coin counter stays visible */
	public int scoreFlashTimer;

	/** Rendering quality as determined by measuring FPS */
	private boolean lowFpsMode;

	/** Frames since the last measure */
	private int frameCounter;
	private long fpsStartTime;
	
	/** No input activity detected for this long */
	public int idleTime;
	
	/** Player can jump higher based on button press time (ms) */
	private int jumpHoldTime;

	/**
	 * Pixels of the last loaded sheet, one 16-bit ARGB value (4 bits per channel) per pixel. It is
	 * set to null when loading ends, to release the memory.
	 */
	private short[] pixelData;
	private int sheetWidth;
	private int sheetHeight;
	private int transparentIndex;
	
	/**
	 * All pools are allocated once here, so gameplay never allocates. Their sizes are hard limits:
	 * 8 coin popups, 16 platforms, 20 monsters, 16 triggers, 16 particles, 16 effects, 4 floating
	 * numbers, 8 dirty tiles and 10 sublevels.
	 */
	public GameScene() {
		// Initialize sprite pools
		for (int i = 7; i >= 0; i--)
			popups[i] = new Sprite();

		platforms = new Sprite[16];
		for (int i = 15; i >= 0; i--) {
			platforms[i] = new Sprite();
			platforms[i].index = i;
		}

		monsters = new Sprite[20];
		for (int i = 19; i >= 0; i--) {
			monsters[i] = new Sprite();
			monsters[i].index = i;
		}
		
		// Two bytes per trigger: slot 2i holds the column and slot 2i+1 holds the row.
		triggerCols = new byte[32];
		triggerRows = new byte[32];
		triggerKinds = new int[16];
		particleX = new int[16];
		particleY = new int[16];
		particleVx = new int[16];
		particleVy = new int[16];
		particleColor = new int[16];
		particleLife = new int[16];
		effectX = new int[16];
		effectY = new int[16];
		effectVelocity = new int[16];
		effectType = new int[16];
		effectTimer = new int[16];
		effectCol = new int[16];
		effectRow = new int[16];
		floatSize = new int[4];
		floatTimer = new int[4];
		floatX = new int[4];
		floatY = new int[4];
		dirtyTiles = new int[8];
		levelMinX = new int[10];
		levelMaxX = new int[10];
		levelMinY = new int[10];
		levelMaxY = new int[10];
		levelFlags = new int[10];
		palette = new int[6];
		bonusSpeeds = new int[3];
		bonusAngles = new int[3];
		bonusTargets = new int[3];
		
		// The player is sprite kind 0
		player.kind = 0;
	}
	
	/**
	 * Called for a new game. The powerup mask and count survive between levels and are cleared
	 * only here.
	 */
	public void reset() {
		// New game state
		player.lives = 2;
		hasNextLevel = true;
		collectedMask = 0;
		powerupCount = 0;
	}
	
	/**
	 * The order matters here. loadLevelData places the player, so the camera can only be centred
	 * after it has run.
	 */
	public void startLevel(int level, boolean failed) {
		// Not idle anymore
		idleTime = 0;
		
		// Reset frame counter
		frameCounter = 0;
		
		// Reset the camera
		cameraX = 0;
		cameraY = 0;

		// Size of the visible area in map units
		viewWidth = fromScreen(Main.instance.screenWidth);
		viewHeight = fromScreen(Main.instance.screenHeight);

		// Initialize level state
		collectedCoins = 0;
		loadLevelData(level);
		
		// Initialize animation state
		animTimer = 0;
		pulse = 0;
		pulseDirection = 1;
		particleIndex = 0;
		for (int i = 15; i >= 0; i--)
			particleLife[i] = 0;
		effectIndex = 0;
		for (int i = 15; i >= 0; i--)
			effectType[i] = -1;
		floatIndex = 0;
		for (int i = 3; i >= 0; i--)
			floatX[i] = -1;
		scoreFlashTimer = 0;
		popupIndex = 0;
		for (int i = 7; i >= 0; i--)
			popups[i].counter = 0;

		// Initialize physics state
		stompedMonster = false;
		pendingLanding = false;
		// Seeds the previous-frame bottom that the stomp test compares against. Without it, the
		// first frame would use a stale value from the last level.
		playerBottom = player.posY + player.height - 1;
		bounceTimer = 0;
		bounceScale = 256;
		
		// Position the camera near the player
		cameraY = player.posY + (player.height - viewHeight >> 1);
		updateCamera(0);
	}
	
	/**
	 * Load the given level.
	 */
	private void loadLevelData(int index) {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/l");
			
			// Read background color
			int color = in.read() << 16 | in.read() << 8 | in.read();
			
			// Point the palette to corresponding colors
			palette[0] = color;
			palette[1] = dimColor(color, 222);
			palette[2] = dimColor(color, 200);
			palette[3] = dimColor(color, 183);
			palette[4] = dimColor(color, 172);
			palette[5] = dimColor(color, 150);
			
			int levelCount = in.read();
			if (index >= levelCount)
				index = levelCount - 1;
			
			int maxTile = in.read() << 8 | in.read();
			// The stored value is the largest cell index, so one is added to get the capacity. The
			// arrays are sized once from the first load, so every later map must fit in this many
			// cells.
			maxTile++;
			
			// Allocate the map only once
			if (tileFlags == null) {
				tileFlags = new byte[maxTile];
				tileTypes = new byte[maxTile];
				tileAnim = new byte[maxTile];
			}
			
			// Skip to level
			for (int i = 0; i <= index; i++)
				readLevel(in);
			
			if (index >= levelCount - 1)
				hasNextLevel = false;
		} catch (Exception e) {
			// Missing or damaged level data is ignored
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {}
		}
	}
	
	/**
	 * Select one of the sublevels and recompute the camera limits.
	 */
	private void selectLevel(int index) {
		// Currently in this sublevel
		if (currentLevel == index)
			return;
		
		// Place the camera around the player
		cameraX = player.posX - viewWidth / 2;
		cameraY = player.posY - viewHeight / 2;
		
		currentLevel = index;

		// Update memoized data
		minScrollX = levelMinX[currentLevel] * 65536;
		minScrollY = levelMinY[currentLevel] * 65536;
		// The maximum limits are exclusive, so one tile is added. A sublevel spanning columns 2..5
		// scrolls from 2*65536 to 6*65536.
		maxScrollX = (levelMaxX[currentLevel] + 1) * 65536;
		maxScrollY = (levelMaxY[currentLevel] + 1) * 65536;
		
		// Level is small, the rest must be filled with color
		fitsVertically = false;
		// When the sublevel is no taller than the view, paint() fills the space above and below it
		// with black.
		if (maxScrollY - minScrollY <= viewHeight)
			fitsVertically = true;
	}
	
	/**
	 * Decodes one level: size, sublevel edges, collision nibbles, tile types, triggers, player
	 * start, monsters and platforms. Each read must follow the file's layout exactly, because
	 * nothing in the stream marks where a section starts.
	 */
	private void readLevel(InputStream in) throws IOException {
		// Read map info
		mapCols = in.read();
		mapRows = in.read();
		
		// Edges for every sublevel
		int levelCount = in.read();
		for (int i = 0; i <= levelCount; i++) {
			levelMinX[i] = in.read();
			levelMinY[i] = in.read();
			levelMaxX[i] = in.read();
			levelMaxY[i] = in.read();
			levelFlags[i] = in.read();
		}
		
		// End of the level, in fixed point
		levelEndX = (levelMaxX[0] + 1) * 65536;
		
		// Map size in fixed point
		mapWidthPx = mapCols * 65536;
		mapHeightPx = mapRows * 65536;
		
		// Compressed nibble values
		int maxNibbles = mapCols * mapRows;
		int currentValue = 0;
		int nibbleAmount = 0;
		
		// Run length encoded collision nibbles, two per byte
		int i = 0;
		// Each pair is a value and a run length, and a run of n covers n+1 nibbles. A byte gives
		// its low nibble first, then its high nibble. After an odd nibble the run is extended by
		// one, so that the high half is also used.
		while (i < maxNibbles) {
			int value = in.read();
			int runLength = in.read();
			
			// Decompress
			while (runLength-- > -1) {
				if (nibbleAmount == 0) {
					currentValue = value;
					nibbleAmount++;
				} else {
					currentValue >>>= 4;
					nibbleAmount--;
				}
				
				// Extract the collision flags from the nibble and assign them to the tile
				tileFlags[i] = (byte) (currentValue & 0xf);
				
				// Next tile
				i++;
				
				// The second nibble of the byte still has to be used
				if (i < maxNibbles && nibbleAmount == 1)
					runLength++;
			}
		}
		
		// Run length encoded tile types
		totalCoins = 0;
		powerupTimer = 0;
		i = 0;
		// Tile types use the same pair format, but with one whole byte per cell and n+1 cells per
		// run.
		while (i < maxNibbles) {
			int value = in.read();
			int runLength = in.read();
			
			// Decompress
			while (runLength-- > -1) {
				tileTypes[i] = (byte) value;

				// Initialize metadata of some tiles
				int anim = 0;
				switch (tileTypes[i]) {
				case 12:
					totalCoins++;
					break;
				// Blocks holding 4, 8 or 12 coins keep their count in the low nibble of tileAnim.
				// Example: type 43 starts with 8 coins and adds 8 to totalCoins.
				case 42:
				case 54:
					anim = 4;
					break;
				case 43:
				case 55:
					anim = 8;
					break;
				case 44:
				case 56:
					anim = 12;
					break;
				case 48:
				case 49:
				case 60:
				case 61:
					// Powerup of this level already collected
					if ((collectedMask & 1 << Main.instance.startLevel) != 0)
						tileTypes[i] = 0;
					break;
				default:
					break;
				}
				
				// Number of coins per cell
				tileAnim[i] = (byte) anim;
				
				// Total number of coins in the level
				totalCoins += anim;
				// Blocks of types 36..41 each add one coin to the total.
				if (tileTypes[i] >= 36 && tileTypes[i] < 42)
					totalCoins++;
				
				// Block with coins in it
				if (tileTypes[i] >= 42 && tileTypes[i] <= 44) {
					// Coin blocks are turned into the plain solid block (type 30), so only
					// tileAnim remembers that they still hold coins.
					tileTypes[i] = 30;
					tileFlags[i] = 15; // collision activated on all sides
				}
				
				// Hidden block with coins in it
				if (tileTypes[i] >= 54 && tileTypes[i] <= 56) {
					tileTypes[i] = 54;
					// A hidden block keeps its own collision flags plus bit 8. From the way
					// getCeilingY uses it, bit 8 means the player hits it from below, so a head
					// bump can reveal the block.
					tileFlags[i] |= 8;
				}
				
				// Next tile
				i++;
			}
		}
		
		// Read triggers
		triggerCount = in.read();
		// The source column and row go to the even slots. The destination goes to triggerRows,
		// column at 2i and row at 2i+1. Kinds are stored once per trigger.
		for (i = 0; i < triggerCount; i++) {
			int col = in.read();
			int row = in.read();
			triggerCols[i * 2] = (byte) col;
			triggerRows[i * 2] = (byte) in.read();
			triggerCols[i * 2 + 1] = (byte) row;
			triggerRows[i * 2 + 1] = (byte) in.read();
			triggerKinds[i] = in.read();
			
			// Activate trigger detection
			tileFlags[col + row * mapCols] |= 0x10;
		}
		
		// Position of the player
		int playerCol = in.read();
		int playerRow = in.read();
		
		// Restore the lives when requested
		if (Main.instance.newGame)
			player.lives = 2;

		// Initialize the player
		player.init(playerCol * 65536, (playerRow + 1) * 65536 - 90112, 57344, 90112, -1);

		// Three kinds of monsters
		int enemyOffset = 0;
		
		// Read monsters
		monsterCount = 0;
		// Monsters come in three groups of kinds 1, 2 and 3, each read as a count followed by
		// positions. The counts add up and must stay within the 20 pooled sprites.
		for (int k = 1; k <= 3; k++) {
			monsterCount += in.read();
			
			for (; enemyOffset < monsterCount; enemyOffset++) {
				int col = in.read();
				int row = in.read();
				monsters[enemyOffset].kind = k;
				monsters[enemyOffset].init(col * 65536, row * 65536, 65536, 65536, 0);
			}
		}
		
		// Read platform count
		platformCount = in.read();
		for (i = 0; i < platformCount; i++) {
			int col = in.read() * 65536;
			int row = in.read() * 65536;
			int w = in.read() * 65536;
			int h = in.read() * 65536;
			int cols = in.read() * 65536;
			int rows = in.read() * 65536;
			int delay = in.read();
			int speed = in.read();
			byte flags = (byte) in.read();
			int pattern = in.read();

			// Create platform
			platforms[i].initPlatform(pattern, col, row, cols, rows, w, h, flags, 20 + speed * 20 << 12, delay * 1500);
		}
		
		// Invalidate selected level and pick one
		currentLevel = -1;
		selectLevel(0);
	}

	/**
	 * Turns keys into player intent. States 20 to 22 stop or reinterpret the input. In state 22 it
	 * drives the bonus menu instead and returns early.
	 */
	public void handleInput(int elapsed, KeyState state) {
		// Playing the level begin animation?
		if (player.state == 20)
			return;
		
		// Movement keys are ignored in this state
		if (player.state == 21) {
			state.up = false;
			state.down = false;
			state.left = false;
			state.right = false;
		}
		
		// Animating the bonus wheel?
		if (player.state == 22) {
			if (state.left || state.up || state.right || state.down) {
				// Switch between play and exit
				if (collectedCoins >= 5 && bonusState > -1)
					bonusState = 1 - bonusState;
				state.up = false;
				state.down = false;
				state.left = false;
				state.right = false;
			}

			if (state.fire) {
				if (bonusState != -1) {
					if (bonusState == 1) {
						// Reset frame counter
						frameCounter = 0;
						fpsStartTime = System.currentTimeMillis();

						// Leave the bonus round
						player.leaveBonus();
					} else {
						// Pay for usage
						collectedCoins -= 5;

						// Random wheel speed
						bonusSpeeds[0] = 8192 + Main.random() % 16384;
						bonusSpeeds[1] = 8192 + Main.random() % 16384;
						bonusSpeeds[2] = 8192 + Main.random() % 16384;
						bonusTimer = 2500;
						
						// Decide the outcome in advance
						int random = Main.random() % 1000;
						int rigged = -1;
						bonusSymbol = -1;
						bonusReward = 0;
						rewardFlashTimer = 0;
						if (random < 72)
							bonusSymbol = 0;
						else if (random < 115)
							bonusSymbol = 2;
						
						if (random < 49) {
							rigged = 0;
							bonusReward = 40;
						} else if (random < 65) {
							rigged = 1;
							bonusReward = 200;
						} else if (random < 72) {
							rigged = 2;
							bonusReward = 999;
						} else if (random < 102) {
							rigged = 3;
							bonusReward = 1;
						} else if (random < 115) {
							rigged = 4;
							bonusReward = 2;
						}
						
						if (rigged == -1) {
							// For a losing roll the targets are picked again until they are not
							// all equal, so the reels never show three of a kind by accident.
							do {
								// Target position for each wheel, never three equal
								bonusTargets[0] = Main.random() % 5;
								bonusTargets[1] = Main.random() % 5;
								bonusTargets[2] = Main.random() % 5;
							} while (bonusTargets[0] == bonusTargets[1] && bonusTargets[1] == bonusTargets[2]);
						} else {
							bonusTargets[0] = rigged;
							bonusTargets[1] = rigged;
							bonusTargets[2] = rigged;
						}
					}
					
					// Let it spin
					bonusState = -1;
				}
				state.fire = false;
			}

			return;
		}
		
		// Stand up again once the down key is released
		if (!state.down && (player.onGround || player.platform != null)) {
			if ((player.onGround || player.platform != null) && player.height < 90112)
				pendingLanding = true;
		} else {
			// Crouch
			if (player.height > 57344) {
				player.posY += player.height - 57344;
				player.height = 57344;
			} else if (pendingLanding)
				pendingLanding = false;
		}
		
		if (state.down)
			idleTime = 0;
		
		if (!state.up && !state.fire) {
			jumpHoldTime = 0;
		} else {
			// Jump from the ground or from a stomped monster
			if (player.onGround || player.platform != null || stompedMonster) {
				jumpHoldTime = 200;
				if (stompedMonster)
					jumpHoldTime = 300;
				player.jump(-450560);
			}
			
			// Cancel jump when player touches the ceiling
			if (player.onCeiling)
				jumpHoldTime = 0;

			// Keep rising
			if (jumpHoldTime > 0) {
				player.jump(-450560);
				jumpHoldTime -= elapsed;
			}
			
			idleTime = 0;
		}
		
		if (state.left) {
			// Left
			player.speedX -= 3276800 * elapsed / 1000;
			if (player.speedX < -286720)
				player.speedX = -286720;
			
			idleTime = 0;
		} else if (state.right) {
			// Right
			player.speedX += 3276800 * elapsed / 1000;
			if (player.speedX > 286720)
				player.speedX = 286720;
			
			idleTime = 0;
		} else {
			// Braking
			if (player.speedX > 0) {
				// Friction removes speed * 70 * elapsed / 32768. At 20 ms that is about 4.3% of
				// the speed per frame. The check that follows keeps the speed from changing sign.
				player.speedX -= player.speedX * 70 * elapsed >> 15;
				if (player.speedX < 0)
					player.speedX = 0;
			} else {
				player.speedX -= player.speedX * 70 * elapsed >> 15;
				if (player.speedX > 0)
					player.speedX = 0;
			}
		}
	}
	
	/**
	 * Queues a coin that flies to the HUD counter over 600 ms. It stores screen coordinates, and
	 * the oldest of the 8 slots is reused when all are busy.
	 */
	private void spawnPopup(int px, int py) {
		scoreFlashTimer = 1500;
		popups[popupIndex].posX = toScreen(px >> 12);
		popups[popupIndex].posY = toScreen(py >> 12);
		popups[popupIndex].counter = 600;
		popupIndex++;
		if (popupIndex >= 8)
			popupIndex = 0;
	}
	
	private void spawnBurst(int x, int y, int amount) {
		spawnParticles(x, y, amount, 100, 100, -50, -50, 14540032, 1500);
	}

	/**
	 * Adds up to 16 particles to the ring buffer, overwriting the oldest. An amount of 0 or less
	 * still spawns one particle.
	 */
	private void spawnParticles(int x, int y, int amount, int rangeX, int rangeY, int xOffset, int yOffset, int color, int timer) {
		if (amount <= 0)
			amount = 1;
		if (amount > 16)
			amount = 16;
		for (int i = amount - 1; i >= 0; i--) {
			particleX[particleIndex] = x;
			particleY[particleIndex] = y;
			particleColor[particleIndex] = color;
			// The speeds are random values in [offset, offset + range), shifted by 12 into map
			// units per second. For example, with range 100 and offset -50 the result lies in
			// ±204800, about ±3.1 tiles per second.
			particleVx[particleIndex] = Main.seededRandom() % rangeX + xOffset << 12;
			particleVy[particleIndex] = -(Main.seededRandom() % rangeY) + yOffset << 12;
			particleLife[particleIndex] = timer;
			particleIndex++;
			if (particleIndex >= 16)
				particleIndex = 0;
		}
	}

	/**
	 * With fewer than 5 coins the wheel opens with only the exit choice selected.
	 */
	private void startBonusRound() {
		bonusState = 0;
		if (collectedCoins < 5)
			bonusState = 1;
		rewardFlashTimer = 0;
		bonusTimer = 0;
		player.enterBonus();
	}

	/**
	 * Tests every cell the player overlaps for triggers and touchable tiles. Triggers only fire in
	 * state 0, so warping can't start again during the warp itself.
	 */
	private void checkTileCollisions() {
		int startCol = player.posX / 65536;
		int row = player.posY / 65536;
		int endCol = (player.posX + player.width - 1) / 65536;
		int endRow = (player.posY + player.height - 1) / 65536;
		for (; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				int index = col + row * mapCols;
				
				// Trigger moving the player somewhere else
				if (player.state == 0 && (tileFlags[index] & 0x10) != 0) {
					int trigger = triggerCount - 1;
					// Searches the triggers from the last one backwards for the one whose source
					// matches this cell.
					while (trigger >= 0 && (col != triggerCols[trigger * 2] || row != triggerCols[trigger * 2 + 1]))
						trigger--;
					if (trigger >= 0) {
						currentTrigger = triggerKinds[trigger];
						if (currentTrigger == 0)
							spawnBurst((player.width >> 1) + player.posX, player.height / 3 + player.posY, 10);
						// The destination cell gets the player centred horizontally and with its
						// feet on the cell's floor. Kind 0 also plays the burst and a 2000 ms
						// warp.
						player.warpTo(triggerRows[trigger * 2] * 65536 + (65536 - player.width >> 1),
								triggerRows[trigger * 2 + 1] * 65536 + 65536 - player.height,
								currentTrigger == 0 ? 2000 : 0);
						continue;
					}
				}
				
				byte type = tileTypes[index];
				int tileX = col * 65536;
				int tileY = row * 65536;
				switch (type) {
				case 12:
					// Coin
					if (player.posX + player.width >= tileX + 16384 && player.posX <= tileX + 65536 - 16384
							&& player.posY + player.height >= tileY + 16384 && player.posY <= tileY + 65536 - 16384) {
						tileTypes[index] = 0;
						Main.addScore(0);
						spawnBurst(tileX + 32768, tileY + 32768, 0);
						spawnPopup(tileX, tileY);
						collectedCoins++;
					}
					break;
				case 15:
					// Spikes on the floor
					if (player.posY + player.height > row * 65536 + 16384)
						player.hit();
					break;
				case 16:
					// Spikes on the ceiling
					if (player.posY < row * 65536 + 49152)
						player.hit();
					break;
				case 48:
				case 49:
					// Powerup
					tileTypes[index] = 0;
					Main.addScore(50);
					spawnBurst(tileX + 32768, tileY + 32768, 10);
					powerupCount++;
					collectedMask |= 1 << Main.instance.startLevel;
					powerupTimer = 1500;
					break;
				case 50:
					// Extra life
					tileTypes[index] = 0;
					Main.addScore(0);
					if (player.lives < 3) {
						player.lives++;
						// Lives are capped at 3. The same cap is used for the life mushroom.
						if (player.lives > 3)
							player.lives = 3;
					}
					spawnParticles(tileX + 32768, tileY + 32768, 5, 100, 100, -50, -50, 15632520, 1500);
					break;
				case 51:
					// Bonus round
					tileTypes[index] = 0;
					startBonusRound();
					spawnBurst(tileX + 32768, tileY + 32768, 10);
					break;
				case 60:
				case 61:
				case 62:
				case 63:
					spawnEffect(type, col, row);
					tileTypes[index] = 0;
					spawnParticles(tileX + 32768, tileY + 32768, 5, 100, 100, -50, -50, 16772608, 750);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Make an object pop out of the given tile.
	 */
	private void spawnEffect(int type, int col, int row) {
		// Look for a free slot, overwrite one after four tries
		for (int i = 3; i >= 0; i--) {
			effectIndex++;
			if (effectIndex >= 16)
				effectIndex = 0;
			if (effectType[effectIndex] == -1)
				break;
		}
		effectCol[effectIndex] = col;
		effectRow[effectIndex] = row;
		effectX[effectIndex] = col * 65536 + 16384;
		effectY[effectIndex] = row * 65536;
		effectVelocity[effectIndex] = -204800;
		// Coins (12 and 36) are launched faster than other objects (-532480 against -204800, which
		// is -8.1 against -3.1 tiles per second).
		if (type == 12 || type == 36)
			effectVelocity[effectIndex] = -532480;
		effectTimer[effectIndex] = 0;
		effectType[effectIndex] = type;
	}

	/**
	 * Moves the camera part of the way toward the target each frame, by elapsed/1000 of the
	 * remaining distance, then clamps it to the sublevel. A sublevel smaller than the view on an
	 * axis is centred on that axis instead.
	 */
	public void updateCamera(int elapsed) {
		if (player.state > -1) {
			int targetX = player.posX + player.width / 2;
			if (player.state != 20) {
				// Look ahead in the walking direction
				int ahead;
				if (player.facing >= 0)
					ahead = targetX + 131072;
				else
					ahead = targetX - 131072;
				// Looks 2 tiles ahead in the facing direction, plus 9/8 of the current speed, so
				// that the camera leads the player while running.
				targetX = ahead + (player.speedX * 9 >> 3);
			}
			cameraX += (targetX - viewWidth / 2 - cameraX) * elapsed / 1000;
			cameraY += (player.posY + player.height / 2 - viewHeight / 2 - cameraY) * elapsed / 1000;
			
			// Clip against the sublevel
			if (cameraX < minScrollX)
				cameraX = minScrollX;
			else if (cameraX > maxScrollX - viewWidth)
				cameraX = maxScrollX - viewWidth;
			if (maxScrollY - minScrollY < viewHeight)
				cameraY = (maxScrollY + minScrollY >> 1) - (viewHeight >> 1);
			else if (cameraY < minScrollY)
				cameraY = minScrollY;
			else if (cameraY > maxScrollY - viewHeight)
				cameraY = maxScrollY - viewHeight - 1;
			if (maxScrollX - minScrollX < viewWidth)
				cameraX = (maxScrollX + minScrollX >> 1) - (viewWidth >> 1);
		}
	}

	/**
	 * Try to change the height of an entity keeping its bottom in place.
	 */
	private boolean tryStandUp(Sprite ent, int newHeight) {
		int grow = newHeight - ent.height;
		int newY = ent.posY - grow;
		int ceiling = getCeilingY(ent.posX, newY - 1);
		int ceiling2 = getCeilingY(ent.posX + ent.width - 1, newY - 1);
		if (ceiling < ceiling2)
			ceiling = ceiling2;
		// Starting below the ceiling keeps the new top out of the block above.
		if (newY <= ceiling)
			newY = ceiling + 1;
		int floor;
		// On the ground the floor comes from the tiles and from any platform top below the entity.
		// On a platform the current bottom is the floor.
		if (ent.platform == null) {
			floor = getFloorY(ent.posX, newY + newHeight);
			int floor2 = getFloorY(ent.posX + ent.width - 1, newY + newHeight);
			if (floor > floor2)
				floor = floor2;
			for (int i = platformCount - 1; i >= 0; i--) {
				Sprite platform = platforms[i];
				if (ent.posX + ent.width - 1 >= platform.posX && ent.posX <= platform.posX + platform.width - 1
						&& ent.posY + ent.height <= platform.posY && floor > platform.posY)
					floor = platform.posY;
			}
		} else
			floor = ent.posY + ent.height;
		
		// Enough room?
		if (floor - ceiling >= newHeight) {
			ent.posY = newY;
			ent.prevY = ent.posY + grow;
			ent.height = newHeight;
			return true;
		}
		return false;
	}

	/**
	 * Switches to the powerup summary. powerupTimer is set to -1 so that all bits are set, and
	 * each collected bit is cleared as it is revealed.
	 */
	public void startSummary() {
		// Show the collected powerups
		player.state = 23;
		player.stateTime = 0;
		player.counter = -1;
		powerupTimer = -1;
		cameraX = 0;
		cameraY = 0;
	}

	/**
	 * Runs the summary screen. One collected powerup is revealed each second, starting after the
	 * first second, and each is worth 500 points. Three seconds after the last one, state 24 marks
	 * the level as complete.
	 */
	public void updateSummary(int elapsed) {
		player.stateTime += elapsed;
		int wholeSeconds = player.stateTime / 1000 - 1;

		// New second in the timer
		if (wholeSeconds >= 0 && wholeSeconds != player.counter) {
			if (wholeSeconds < powerupCount) {
				player.counter = wholeSeconds;
				
				// Same layout as the summary screen
				int halfSize = tileSize >> 1;
				int startX = fromScreen(Main.instance.screenWidth - 4 * tileSize - 3 * halfSize >> 1);
				int startY = fromScreen(Main.instance.screenHeight - 2 * tileSize - halfSize >> 1);

				// Reveal the next collected powerup
				int powerup;
				for (powerup = 0; powerup <= Main.instance.maxSlot; powerup++)
					if ((powerupTimer & (collectedMask & 1 << powerup)) != 0) {
						powerupTimer &= ~(1 << powerup);
						break;
					}
				spawnBurst(startX + 98304 * (powerup % 4) + 32768, startY + 98304 * (powerup / 4) + 32768, 16);
				Main.addScore(500);
			} else if (wholeSeconds - powerupCount >= 3) {
				player.state = 24;
			}
		}
		
		updateParticles(elapsed);
	}
	
	/**
	 * Summary screen. The first pass draws the empty slots. The second draws the panel and then
	 * the icons already revealed.
	 */
	private void drawSummary(Graphics g) {
		int screenWidth = Main.instance.screenWidth;
		int screenHeight = Main.instance.screenHeight;
		int halfSize = tileSize >> 1;
		
		// Solid color background
		g.setColor(palette[1]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Starting icon position
		int startX = screenWidth - 4 * tileSize - 3 * halfSize >> 1;
		int startY = screenHeight - 2 * tileSize - halfSize >> 1;
		
		// Draw icons
		for (int r = 1; r >= 0; r--) {
			if (r == 0)
				Main.drawPanel(g, startX - halfSize, startY - halfSize, 4 * tileSize + 5 * halfSize, 2 * tileSize + 3 * halfSize);
			
			for (int y = 1; y >= 0; y--)
				for (int x = 3; x >= 0; x--) {
					int powerup = y * 4 + x;
					
					// Missing powerups first, then the revealed ones
					if (r == 1 && (collectedMask & 1 << powerup) == 0 || r == 0 && (powerupTimer & (collectedMask & 1 << powerup)) != 0)
						g.drawImage(iconImages[y + x & 1], startX + x * (tileSize + halfSize), startY + y * (tileSize + halfSize), Graphics.TOP | Graphics.LEFT);
				}
		}

		drawParticles(g, 0, 0);
	}
	
	/**
	 * Advances the game by elapsed milliseconds. In the bonus state only the reels and particles
	 * run. Otherwise the order is: input, platforms, player, monsters, map collision, effects,
	 * platform landing, tiles, standing up, stomps, then timers.
	 */
	public void update(int elapsed, KeyState state) {
		// Process event if it matters
		if (state != null && player.state > -1)
			handleInput(elapsed, state);
		
		// Rolling the bonus wheel?
		if (player.state == 22) {
			scoreFlashTimer = 0;
			idleTime = 0;
			
			// Compute position of all wheels
			rewardFlashTimer -= elapsed;
			int sumWheels = 0;
			for (int i = 2; i >= 0; i--) {
				// Each reel turns through 5 symbols of 4096 units each, so it wraps at 20480.
				bonusAngles[i] += bonusSpeeds[i] * elapsed / 1000;
				if (bonusAngles[i] >= 20480)
					bonusAngles[i] -= 20480;

				// Cumulative value
				sumWheels += bonusSpeeds[i];
				
				// Wheel stops spinning after target position reached
				if (bonusTimer <= 0 && bonusSpeeds[i] != 0 && bonusAngles[i] >> 12 == bonusTargets[i]) {
					bonusSpeeds[i] = 0;
					bonusAngles[i] = bonusTargets[i] << 12;
				}
			}
			
			// State machine
			switch (bonusState) {
			case -2: {
				// Prize blinking
				bonusTimer += elapsed;
				// The prize flashes over the three reels in turn, 300 ms each. After 8 steps (2.4
				// s) the menu comes back.
				int position = bonusTimer / 300;
				if (position == 8) {
					if (collectedCoins < 5)
						bonusState = 1;
					else
						bonusState = 0;
				}
				int reel = position % 3;
				
				// Generate particles over the flashed reel
				if (reel != bonusSymbol) {
					int wheelsWidth = Main.instance.screenWidth;
					int wheelsTop = Main.instance.screenHeight - wheelsWidth * 678 / 1000 >> 1;
					int reelWidth = wheelsWidth * 31 / 100;
					int showX = fromScreen(tileSize / 4 + (wheelsWidth - tileSize / 3) * reel / 3 + reelWidth / 2);
					int showY = fromScreen(wheelsTop + wheelsWidth * 9 / 100);
					spawnBurst(showX + cameraX, showY + cameraY, 4);
					bonusSymbol = reel;
				}
				break;
			}
			case -1:
				// Wheels spinning
				bonusTimer -= elapsed;
				// The outcome is applied only once every reel has stopped, so that the sum of the
				// speeds is zero.
				if (sumWheels == 0) {
					switch (bonusSymbol) {
					case 0:
						// The player gets points
						Main.addScore(bonusReward);
						bonusTimer = 0;
						bonusSymbol = -1;
						bonusState = -2;
						break;
					case 2:
						// The player gets new lives
						player.lives += bonusReward;
						rewardFlashTimer = 2000;
						bonusTimer = 0;
						bonusSymbol = 0;
						bonusState = -2;
						break;
					default:
						if (collectedCoins < 5)
							bonusState = 1;
						else
							bonusState = 0;
						break;
					}
				}
				break;
			case 0:
			case 1:
				// Button blinking
				bonusTimer += elapsed;
				break;
			default:
				break;
			}
			
			updateParticles(elapsed);
			
			return;
		}
		
		idleTime += elapsed;
		powerupTimer -= elapsed;
		stompedMonster = false;
		// The bottom at the start of the frame is what the stomp test uses. Taking it after the
		// move would let a falling player count as being beside the monster.
		playerBottom = player.posY + player.height - 1;
		
		if (player.state > -1) {
			// Update physics
			if (bounceTimer > 0) {
				bounceTimer -= elapsed;
				if (bounceTimer <= 0)
					bounceScale = 256;
			}
			for (int i = platformCount - 1; i >= 0; i--)
				if (platforms[i].state != -2)
					platforms[i].move(elapsed, mapHeightPx);
			
			int playerState = player.state;
			player.update(elapsed);
			
			// Player entering level
			if (playerState == 20) {
				if (player.state != 20 && currentTrigger == 0)
					spawnBurst((player.width >> 1) + player.posX, player.height / 3 + player.posY, 10);

				// Switch to the sublevel of the trigger
				if (player.stateTime < 1000 && currentTrigger > 0)
					selectLevel(currentTrigger - 1);
			}
			
			// Process nearby and active enemies
			for (int i = monsterCount - 1; i >= 0; i--) {
				Sprite mon = monsters[i];
				if (mon.state <= -2 || mon.posX >= cameraX + MONSTER_RANGE_RIGHT || mon.posX + mon.width <= cameraX + MONSTER_RANGE_LEFT)
					continue;

				mon.update(elapsed);
				if (mon.state > -1) {
					// Move enemy
					if (mon.kind != 3) {
						// Kind 3 monsters are not clamped to the map and do not collide with it.
						mon.clampTo(0, 0, mapWidthPx, mapHeightPx);
						moveEntity(mon);
					}
					
					mon.interact(elapsed, this, player);
				} else {
					// Dying: remove once it has fallen off the screen
					int cameraPixelY = toScreen(cameraY >> 12);
					if (toScreen(mon.posY >> 12) - cameraPixelY > Main.instance.screenHeight)
						mon.state = -2;
				}
			}
			
			// Check collision against the map
			if (player.platform == null) {
				player.clampTo(0, 0, mapWidthPx, mapHeightPx);
				moveEntity(player);
				
				// Pushed by a platform
				for (int i = platformCount - 1; i >= 0; i--)
					if (platforms[i].pushes(player)) {
						player.clampTo(0, 0, mapWidthPx, mapHeightPx);
						moveEntity(player);
					}
			} else {
				// Riding a platform
				player.clampTo(0, 0, mapWidthPx, mapHeightPx);
				moveEntity(player);
			}

			// Dust under the feet while walking
			if ((player.onGround || player.platform != null) && player.animPhase > 2048 && player.prevAnimPhase < 2048) {
				int left = -50;
				if (player.facing < 0)
					left = 0;
				
				int color = 5265153;
				if ((levelFlags[currentLevel] & 1) != 0)
					color = 8947848;
				spawnParticles(player.posX + (player.width >> 1), player.posY + player.height, 3, 50, 30, left, -30, color, 600);
			}
			
			// Objects popping out of blocks
			dirtyCount = 0;
			for (int k = 15; k >= 0; k--) {
				if (effectType[k] <= -1)
					continue;

				// Effects still in the air get 1024000 per second of gravity, and each frame's
				// move is limited to one tile so they can't pass through floors. A timer of -1
				// means resting.
				if (effectTimer[k] >= 0) {
					// Acceleration and distance
					effectVelocity[k] += 1024000 * elapsed / 1000;
					int distance = effectVelocity[k] * elapsed / 1000;
					if (distance > 65536)
						distance = 65536;
					effectY[k] += distance;
					
					// Check for collision with the ground (but only when moving down)
					if (effectVelocity[k] > 0) {
						int floor1 = getFloorY(effectX[k], effectY[k] + 32768);
						int floor2 = getFloorY(effectX[k] + 32768 - 1, effectY[k] + 32768);
						if (floor1 > floor2)
							floor1 = floor2;
						
						// Hit ground
						if (effectY[k] + 32768 >= floor1) {
							effectTimer[k] = -1;
							effectY[k] = floor1 - 32768;
						} else
							effectTimer[k] += elapsed;
					}
					
					// Coin jumping out of a block: bump the block
					if (effectType[k] == 12) {
						boolean stillInserted = false;
						int dirtyIndex = effectCol[k] + effectRow[k] * mapCols;
						for (int i = 0; i < dirtyCount; i++) {
							if (dirtyTiles[i] == dirtyIndex) {
								stillInserted = true;
								break;
							}
						}
						
						if (!stillInserted) {
							dirtyTiles[dirtyCount] = dirtyIndex;
							dirtyCount++;
							if (dirtyCount == dirtyTiles.length)
								dirtyCount = dirtyTiles.length - 1;
						}
						
						// The coin flies to the counter once it starts falling
						if (effectVelocity[k] >= 0) {
							effectType[k] = -1;
							spawnPopup(effectX[k], effectY[k] + 32768 - 65536);
						}
					}
				}
				
				// Collision with the player
				if ((effectTimer[k] == -1 || effectTimer[k] >= 250)
					&& player.posX < effectX[k] + 32768 && player.posX + player.width > effectX[k]
					&& player.posY < effectY[k] + 32768 && player.posY + player.height > effectY[k]) {
					int points = 50;
					if (effectType[k] == 62) {
						// Extra life
						points = 0;
						if (player.lives < 3) {
							player.lives++;
							if (player.lives > 3)
								player.lives = 3;
						}
					} else if (effectType[k] == 36) {
						// Coin
						points = 0;
						spawnPopup(effectX[k], effectY[k] + 32768 - 65536);
						collectedCoins++;
					} else if (effectType[k] == 63) {
						startBonusRound();
					} else {
						// Powerup
						powerupCount++;
						collectedMask |= 1 << Main.instance.startLevel;
						powerupTimer = 1500;
					}
					Main.addScore(points);
					if (effectType[k] != 62)
						spawnBurst(effectX[k] + 16384, effectY[k] + 16384, points / 5);
					else
						spawnParticles(effectX[k] + 16384, effectY[k] + 16384, 5, 100, 100, -50, -50, 15632520, 1500);
					effectType[k] = -1;
				}
			}
			
			// Dynamic tiles with animation
			for (int i = dirtyCount - 1; i >= 0; i--) {
				int dirtyIndex = dirtyTiles[i];
				// Bits 4..6 hold the bump height (0..7) and bit 7 means it is falling back. It
				// rises 80 steps per second, limited to 1..3 steps per frame. For example, at 20
				// ms a frame that gives 1 step.
				int dirtyState = (tileAnim[dirtyIndex] & 0x70) >> 4;
				if (dirtyState > 0) {
					// Calculate step depending on the elapsed time
					int step = 80 * elapsed / 1000;
					if (step <= 0)
						step = 1;
					if (step > 3)
						step = 3;
					
					// Forward or backward animation
					if ((tileAnim[dirtyIndex] & 0x80) == 0) {
						int animStep = dirtyState + step;
						if (animStep >= 8) {
							// Top of the bump reached
							animStep = 7;
							tileAnim[dirtyIndex] |= 0x80;
						}
						
						tileAnim[dirtyIndex] &= ~0x70;
						tileAnim[dirtyIndex] |= animStep << 4;
					} else {
						int animStep = dirtyState - step;
						if (animStep <= -1) {
							// End of the bump animation
							animStep = 0;
							tileAnim[dirtyIndex] &= ~0x80;
						}
						
						tileAnim[dirtyIndex] &= ~0x70;
						tileAnim[dirtyIndex] |= animStep << 4;
					}
				}
			}
			
			// Check collision against platforms
			if (player.platform == null) {
				for (int i = platformCount - 1; i >= 0; i--) {
					player.checkPlatform(platforms[i]);
					if (player.platform != null)
						break;
				}
			}
			
			// Check the tiles the player touches
			checkTileCollisions();
			
			// Stand up when there is room
			if (pendingLanding && tryStandUp(player, 90112))
				pendingLanding = false;
			
			// Test for monster hits
			int monsterStomp = Integer.MAX_VALUE;
			if (player.state == 0) {
				for (int k = monsterCount - 1; k >= 0; k--) {
					Sprite mon = monsters[k];
					if (mon.state <= -1 || !mon.intersects(player))
						continue;

					// It is a stomp when the player's bottom at the start of the frame was within
					// the top third of the monster. Kind 3 can't be stomped.
					if (mon.kind != 3 && playerBottom < mon.posY + mon.height / 3) {
						// Stomping
						mon.hit();
						// Keeps the highest landing position found. After the loop the player is
						// placed on top of the monster.
						if (monsterStomp > mon.posY - player.height)
							monsterStomp = mon.posY - player.height;
						
						int jumpPower = -532480;
						int stompPoints = 15;
						if (mon.kind == 2) {
							jumpPower = -573440;
							stompPoints = 25;
						}
						
						// Chained stomps give more points
						if (bounceTimer > 0) {
							// Each chained stomp within 1.3 s multiplies the bonus by 1.5, capped
							// at 3x (768 out of 256). For example, base 15 gives 22, then 33, then
							// 45.
							bounceScale *= 3;
							bounceScale >>= 1;
							if (bounceScale > 768)
								bounceScale = 768;
							
							stompPoints = stompPoints * bounceScale >> 8;
							
							// New floating number
							floatX[floatIndex] = mon.posX + mon.width / 2;
							floatY[floatIndex] = mon.posY + mon.height / 2;
							floatSize[floatIndex] = stompPoints;
							floatTimer[floatIndex] = 1500;
							floatIndex++;
							if (floatIndex >= 4)
								floatIndex = 0;
						}
						bounceTimer = 1300;
						stompedMonster = true;
						
						// Bounce over monster
						player.jump(jumpPower);
						Main.addScore(stompPoints);
						
						spawnParticles(player.posX + (player.width >> 1), player.posY + player.height, 3, 100, 30, -50, -30, 14540032, 1000);
					} else {
						// Hit by monster
						player.hit();
					}

					// Only one monster per frame
					break;
				}
				
				// Put the player on top of the stomped monster
				if (monsterStomp != Integer.MAX_VALUE) {
					player.posY = monsterStomp;
					moveEntity(player);
				}
				
				// Hide the coin counter after a while
				if (scoreFlashTimer > 0)
					scoreFlashTimer -= elapsed;
				
				// Show the coin counter while idle
				if (idleTime > 5000)
					scoreFlashTimer = 1;
				
				// Update popups
				for (int k = 7; k >= 0; k--) {
					if (popups[k].counter > 0)
						popups[k].counter -= elapsed;
				}
			}
		} else {
			// Dying: fall off the screen
			player.update(elapsed);
			
			int cameraPixelY = toScreen(cameraY >> 12);
			if (toScreen(player.posY >> 12) - cameraPixelY > Main.instance.screenHeight)
				player.state = -2;
		}
		
		updateParticles(elapsed);
		
		// Update floating numbers
		for (int i = 3; i >= 0; i--)
			if (floatTimer[i] > 0) {
				floatTimer[i] -= elapsed;
				// Floating numbers rise 128 units per millisecond, which is 2 tiles per second.
				floatY[i] -= 65536 * elapsed >> 9;
			}
		
		// Update global animation timer in range [0 .. 4095]
		int newAnim = animTimer + 8192 * elapsed / 1000;
		if (newAnim >= 4096)
			newAnim -= 4096;
		animTimer = newAnim;

		// Size animation
		int newPulse = pulse + pulseDirection * 8192 * elapsed / 1000;
		if (newPulse >= 4096) {
			newPulse = 4096 - (newPulse - 4096);
			pulseDirection = -1;
		} else if (newPulse < 0) {
			newPulse = -newPulse;
			pulseDirection = 1;
		}
		pulse = newPulse;
	}
	
	/**
	 * Explicit Euler steps with the same gravity as the effects. Particles with no life left are
	 * skipped.
	 */
	private void updateParticles(int elapsed) {
		// Euler integration
		for (int i = 15; i >= 0; i--) {
			if (particleLife[i] <= 0)
				continue;

			particleLife[i] -= elapsed;
			particleVy[i] += 1024000 * elapsed / 1000;
			particleX[i] += particleVx[i] * elapsed / 1000;
			particleY[i] += particleVy[i] * elapsed / 1000;
		}
	}

	public boolean isLevelComplete() {
		return player.state == 24;
	}

	public boolean isDead() {
		return player.state == -2;
	}
	
	public boolean hasReachedEnd() {
		return player.posX > levelEndX;
	}
	
	/**
	 * Clip entity against tiles.
	 */
	private void moveEntity(Sprite ent) {
		// Moving left. Evaluate up to 3 points
		if (ent.posX < ent.prevX) {
			int left = ent.posX - 1;
			int prevLeft = ent.prevX - 1;
			int wall = getWallLeft(left, ent.posY);
			int wall2 = getWallLeft(left, ent.posY + ent.height - 1);
			if (wall < wall2)
				wall = wall2;
			// Sprites taller than one tile are also checked at mid-height, so a single block can't
			// slip between the top and bottom probes.
			if (ent.height > 65536) {
				int wall3 = getWallLeft(left, ent.posY + (ent.height >> 1));
				if (wall < wall3)
					wall = wall3;
			}
			if (prevLeft >= wall && left <= wall)
				ent.stopLeft(wall + 1);
		}

		// Moving right. Evaluate up to 3 points
		if (ent.posX > ent.prevX) {
			int right = ent.posX + ent.width;
			int prevRight = ent.prevX + ent.width;
			int wall = getWallRight(right, ent.posY);
			int wall2 = getWallRight(right, ent.posY + ent.height - 1);
			if (wall > wall2)
				wall = wall2;
			if (ent.height > 65536) {
				int wall3 = getWallRight(right, ent.posY + (ent.height >> 1));
				if (wall > wall3)
					wall = wall3;
			}
			if (prevRight <= wall && right > wall)
				ent.stopRight(wall - 1);
		}
		
		// Floor
		int newBottom = ent.posY + ent.height;
		int oldBottom = ent.prevY + ent.height;
		int floor = getFloorY(ent.posX, newBottom);
		int floor2 = getFloorY(ent.posX + ent.width - 1, newBottom);
		if (floor > floor2)
			floor = floor2;
		// A grounded sprite stays grounded only while its bottom is exactly on the floor. An
		// airborne one lands when its bottom crosses the floor this frame.
		if (ent.onGround)
			ent.onGround = newBottom == floor;
		else if (oldBottom <= floor && newBottom >= floor)
			ent.land(floor - 1);
		
		// Ceiling
		int newTop = ent.posY - 1;
		int oldTop = ent.prevY - 1;
		int ceiling = getCeilingY(ent.posX, newTop);
		int ceiling2 = getCeilingY(ent.posX + ent.width - 1, newTop);
		if (ceiling < ceiling2)
			ceiling = ceiling2;
		if (ent.onCeiling) {
			ent.onCeiling = newTop == ceiling;
			return;
		}
		if (oldTop >= ceiling && newTop < ceiling) {
			ent.bumpHead(ceiling + 1);
			
			// The player hits the blocks above
			if (ent == player) {
				int row = newTop / 65536;
				int col = (ent.posX + ent.width - 1) / 65536;
				hitBlock(col, row);
				if (ent.posX / 65536 < col)
					hitBlock(ent.posX / 65536, row);
			}
		}
	}

	/**
	 * The player hits a block from below.
	 */
	private void hitBlock(int col, int row) {
		int index = col + row * mapCols;
		
		// Hidden block becomes visible
		if (tileTypes[index] == 54) {
			tileTypes[index] = 30;
			tileFlags[index] = 15; // collision activated on all sides
			return;
		}
		
		// Block with an object in it
		if (tileTypes[index] >= 36 && tileTypes[index] < 42) {
			spawnEffect(36, col, row);
			tileTypes[index] -= 30;
		}
		
		// The block still has coins inside
		if ((tileAnim[index] & 0xf) != 0) {
			spawnEffect(12, col, row);
			Main.addScore(0);
			
			// Remove one coin
			tileAnim[index] = (byte) ((tileAnim[index] & 0xf) - 1);
			if (tileAnim[index] == 0)
				tileTypes[index] = 31;
			
			// Start the bump animation
			tileAnim[index] |= 0x10;
			
			collectedCoins++;
		}
	}
	
	/**
	 * Collision flag bits are 1 = wall on the left side of the cell, 2 = right side, 4 = top
	 * (floor) and 8 = bottom (ceiling). Misses return -1 or the map size, which no move can cross.
	 */
	public final int getWallLeft(int px, int py) {
		if (px < 0)
			return -1;
		
		if ((getTileFlags(px, py) & 2) != 0)
			return px / 65536 * 65536 + 65536 - 1;

		return -1;
	}
	
	public final int getCeilingY(int px, int py) {
		if (py < 0)
			return -1;

		if ((getTileFlags(px, py) & 8) != 0)
			return py / 65536 * 65536 + 65536 - 1;

		return -1;
	}
	
	public final int getFloorY(int px, int py) {
		if (py >= mapHeightPx)
			return mapHeightPx;
		int flags = getTileFlags(px, py);
		int res = mapHeightPx;
		if ((flags & 4) != 0)
			res = py / 65536 * 65536;
		return res;
	}

	public final int getWallRight(int px, int py) {
		if (px >= mapWidthPx)
			return mapWidthPx;
		int flags = getTileFlags(px, py);
		int res = mapWidthPx;
		if ((flags & 1) != 0)
			res = px / 65536 * 65536;
		return res;
	}
	
	private int getTileFlags(int cx, int cy) {
		int x = cx / 65536;
		int y = cy / 65536;
		// Coordinates are not range checked, so callers must stay inside the map.
		return tileFlags[x + y * mapCols] & 0xf;
	}
	
	private int dimColor(int color, int factor) {
		// Scale every channel by factor / 256
		int r = (color >> 16) * factor >> 8;
		int g = (color >> 8 & 0xff) * factor >> 8;
		int b = (color & 0xff) * factor >> 8;
		
		// Clamp
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		
		return r << 16 | g << 8 | b;
	}
	
	private void drawBonusWheel(Graphics g) {
		// The bonus area is 67.8% of the screen width tall and centred vertically. Buttons and
		// reels are placed as fractions of that area.
		int wheelsHeight = Main.instance.screenWidth * 678 / 1000;
		int wheelsTop = Main.instance.screenHeight - wheelsHeight >> 1;
		int screenWidth = Main.instance.screenWidth;
		int reelWidth = screenWidth * 31 / 100;
		int buttonHeight = tileSize * 3 >> 1;
		int symbolStep = tileSize + tileSize * 3 / 4;
		
		// Background of the bonus area
		fillGradient(g, 0, wheelsTop, Main.instance.screenWidth, wheelsHeight, 15016741, 6686730, 8);
		
		// Play button
		int leftSpacing = tileSize >> 1;
		int buttonTop = wheelsTop + wheelsHeight * 71 / 100;
		int startColor = 3915610;
		int endColor = 8192;
		// The selected button blinks every 300 ms. While the reels spin both buttons are dim.
		if (bonusState == -1 || bonusState == 1 || (bonusTimer / 300 & 1) == 0) {
			startColor = dimColor(startColor, 128);
			endColor = dimColor(endColor, 128);
		}
		int buttonWidth = screenWidth * 53 / 100;
		fillGradient(g, leftSpacing, buttonTop, buttonWidth, buttonHeight, startColor, endColor, 4);
		
		// Button border
		g.setColor(0);
		g.drawRect(leftSpacing - 1, buttonTop - 1, buttonWidth + 1, buttonHeight + 1);
		
		// Inner part of the button
		int border = tileSize / 5;
		startColor = 7863190;
		endColor = 23556;
		if (bonusState == -1 || bonusState == 1 || (bonusTimer / 300 & 1) == 0) {
			startColor = dimColor(startColor, 128);
			endColor = dimColor(endColor, 128);
		}
		fillGradient(g, leftSpacing + border, buttonTop + border, screenWidth * 53 / 100 - border * 2, buttonHeight - border * 2, startColor, endColor, 5);
		
		// Price of a game
		int textX = leftSpacing + screenWidth * 53 / 100 / 2 - (tileSize + 12 >> 1);
		g.drawImage(tileImages[12], textX, buttonTop + (buttonHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
		textX += tileSize;
		Main.instance.drawDigit(g, 11, textX, buttonTop + (buttonHeight >> 1) - 3);
		textX += 6;
		Main.instance.drawDigit(g, 5, textX, buttonTop + (buttonHeight >> 1) - 3);
		g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		
		// Exit button
		int exitX = screenWidth - (tileSize << 1) - (tileSize >> 1);
		startColor = 12532539;
		endColor = 4718592;
		if (bonusState == -1 || bonusState == 0 || (bonusTimer / 300 & 1) == 0) {
			startColor = dimColor(startColor, 128);
			endColor = dimColor(endColor, 128);
		}
		fillGradient(g, exitX, buttonTop, tileSize << 1, buttonHeight, startColor, endColor, 4);

		// Border
		g.setColor(0);
		g.drawRect(exitX - 1, buttonTop - 1, (tileSize << 1) + 1, buttonHeight + 1);
		
		// Inner part of the button
		border = tileSize / 5;
		startColor = 16480119;
		endColor = 8658462;
		if (bonusState == -1 || bonusState == 0 || (bonusTimer / 300 & 1) == 0) {
			startColor = dimColor(startColor, 128);
			endColor = dimColor(endColor, 128);
		}
		fillGradient(g, exitX + border, buttonTop + border, (tileSize << 1) - border * 2, buttonHeight - border * 2, startColor, endColor, 5);
		g.drawImage(tileImages[17], exitX + tileSize - tileSize / 2, buttonTop + (buttonHeight >> 1), Graphics.VCENTER | Graphics.LEFT);

		// Coins owned
		int coinsX = (tileSize << 1) + (tileSize >> 1) - 2;
		int coinsY = wheelsTop + screenWidth * 40 / 100;
		g.drawImage(tileImages[12], coinsX, coinsY, Graphics.VCENTER | Graphics.LEFT);
		Main.instance.drawDigit(g, 12, coinsX + tileSize, coinsY - 3);
		if (collectedCoins >= 5 || (bonusTimer / 300 & 1) != 0) {
			// Blinks when there are not enough coins to play
			int numberX = screenWidth - (tileSize << 1) - (tileSize >> 1);
			int digits = 3;
			if (collectedCoins < 10)
				digits = 1;
			else if (collectedCoins < 100)
				digits = 2;
			drawNumber(g, collectedCoins, numberX - 6 * digits, coinsY, 2);
		}
		
		// Draw reels
		for (int k = 2; k >= 0; k--) {
			int reelX = tileSize / 4 + (screenWidth - tileSize / 3) * k / 3;
			int reelY = wheelsTop + screenWidth * 9 / 100;
			g.setClip(reelX, reelY, reelWidth, tileSize << 1);
			
			// Shading at top and bottom
			int shadeY = reelY;
			int darkColor = 7829367;
			int lightColor = 14540253;
			// During the prize display only the reel being flashed stays bright.
			if (bonusState == -2 && bonusTimer / 300 % 3 != k) {
				darkColor = dimColor(darkColor, 128);
				lightColor = dimColor(lightColor, 128);
			}
			fillGradient(g, reelX, shadeY, reelWidth, tileSize >> 1, darkColor, lightColor, 4);
			int middleY = shadeY + (tileSize >> 1);
			int middleHeight = (tileSize << 1) - (tileSize >> 1 << 1);
			fillGradient(g, reelX, middleY + middleHeight, reelWidth, tileSize >> 1, lightColor, darkColor, 4);
			
			// Middle of the reel
			int middleColor = 16777215;
			if (bonusState == -2 && bonusTimer / 300 % 3 != k)
				middleColor = dimColor(middleColor, 128);
			g.setColor(middleColor);
			g.fillRect(reelX, middleY, reelWidth, middleHeight);
			
			// Border
			g.setColor(0);
			g.drawRect(reelX - 1, reelY - 1, reelWidth, tileSize << 1);
			g.setColor(8947848);
			g.drawRect(reelX, reelY, reelWidth, tileSize << 1);
			
			// Draw the two visible symbols
			int wheelCol = reelX + (reelWidth >> 1);
			int firstSymbol = bonusAngles[k] >> 12;
			// The whole part of the angle gives the top symbol. The fraction moves both visible
			// symbols down by up to one symbol step.
			int offset = bonusAngles[k] % 4096 * symbolStep >> 12;
			int row = tileSize - symbolStep / 2 + (symbolStep - tileSize) / 2 + offset;
			for (int i = 0; i < 2; i++) {
				int icon = firstSymbol + i;
				if (icon >= 5)
					icon -= 5;
				
				if (reelY + row + tileSize >= reelY || reelY + row >= reelY + (tileSize << 1)) {
					g.setClip(wheelCol - (reelWidth >> 1), reelY, reelWidth, tileSize << 1);
					int score = 0;
					Image symbol = null;
					switch (icon) {
					case 0: // Score
						score = 40;
						break;
					case 1: // Score
						score = 200;
						break;
					case 2: // Score
						score = 999;
						break;
					case 3: // Life
						symbol = effectImages[0];
						score = 1;
						break;
					case 4: // Lives
						symbol = effectImages[0];
						score = 2;
						break;
					default:
						break;
					}
					if (symbol != null) {
						if (score == 1)
							g.drawImage(symbol, wheelCol, reelY + row, Graphics.TOP | Graphics.HCENTER);
						else if (score == 2) {
							g.drawImage(symbol, wheelCol - tileSize / 4, reelY + row, Graphics.TOP | Graphics.HCENTER);
							g.drawImage(symbol, wheelCol + tileSize / 4, reelY + row, Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawImage(symbol, wheelCol - tileSize / 3, reelY + row, Graphics.TOP | Graphics.HCENTER);
							g.drawImage(symbol, wheelCol, reelY + row, Graphics.TOP | Graphics.HCENTER);
							g.drawImage(symbol, wheelCol + tileSize / 3, reelY + row, Graphics.TOP | Graphics.HCENTER);
						}
					} else
						drawNumber(g, score, wheelCol, reelY + row + tileSize / 2, 3);
				}
				
				row -= symbolStep;
			}
		}
		
		// Restore clipping
		g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		
		drawParticles(g, toScreen(cameraX >> 12), toScreen(cameraY >> 12));
		
		// Black borders above and below
		g.setColor(0);
		g.fillRect(0, 0, Main.instance.screenWidth, wheelsTop);
		int bottom = wheelsTop + Main.instance.screenWidth * 678 / 1000;
		g.fillRect(0, bottom, Main.instance.screenWidth, Main.instance.screenHeight - bottom);
		
		// Show lives, the won ones blinking
		int lifeIndex = player.lives - 1;
		// While won lives flash, they are hidden every other 250 ms.
		if (rewardFlashTimer > 0 && (bonusTimer / 250 & 1) == 0)
			lifeIndex -= bonusReward;
		for (; lifeIndex >= 0; lifeIndex--)
			g.drawImage(lifeIcon, lifeIcon.getWidth() * lifeIndex, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Fills h pixels as vertical bands blending from start to end. steps must be at least 2, since
	 * it is reduced by one and then used as a divisor.
	 */
	private void fillGradient(Graphics g, int x, int y, int w, int h, int start, int end, int steps) {
		steps--;
		for (int i = steps; i >= 0; i--) {
			int r0 = start >>> 16;
			int r = r0 + ((end >>> 16) - r0) * i / steps;
			int g0 = start >>> 8 & 0xff;
			int gG = g0 + ((end >>> 8 & 0xff) - g0) * i / steps;
			int b0 = start & 0xff;
			g.setColor(r << 16 | gG << 8 | b0 + ((end & 0xff) - b0) * i / steps);
			int j = h * i / (steps + 1);
			g.fillRect(x, y + j, w, h * (i + 1) / (steps + 1) - j);
		}
	}
	
	/**
	 * Drawing order: background, map, platforms, monsters, player, foreground tiles over the
	 * player, effects, particles, then the HUD.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		
		// Draw the bonus carousel
		if (player.state == 22) {
			drawBonusWheel(g);
			return;
		}

		// Powerup summary screen
		if (player.state == 23 || player.state == 24) {
			drawSummary(g);
			return;
		}

		int cameraPixelX = toScreen(cameraX >> 12);
		int cameraPixelY = toScreen(cameraY >> 12);
		
		// First visible cell and its screen position
		int mapX = cameraPixelX / tileSize;
		int mapY = cameraPixelY / tileSize;
		// The negative pixel offset of the first partly visible cell. Cells left of or above the
		// sublevel are skipped.
		int displayX = -(cameraPixelX % tileSize);
		int displayY = -(cameraPixelY % tileSize);
		
		// Clip tiles
		if (mapY < levelMinY[currentLevel]) {
			displayY += (levelMinY[currentLevel] - mapY) * tileSize;
			mapY = levelMinY[currentLevel];
		}
		if (mapX < levelMinX[currentLevel]) {
			displayX += (levelMinX[currentLevel] - mapX) * tileSize;
			mapX = levelMinX[currentLevel];
		}
		
		// Background for this scene
		int levelFlag = levelFlags[currentLevel];
		if ((levelFlag & 1) != 0) {
			g.setColor(palette[0]);
			g.fillRect(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		} else if ((levelFlag & 2) == 0) {
			// Sky area
			int skyHeight = toScreen(maxScrollY - cameraY - 81920 >> 12) - (maxScrollY - cameraY - viewHeight >> 14);
			g.setColor(palette[0]);
			g.fillRect(0, 0, Main.instance.screenWidth, skyHeight - (tileSize >> 2 << 2));
			
			// Parallax decorations, skipped on slow devices
			if (!lowFpsMode) {
				int decorY = toScreen(minScrollY - cameraY + 49152 >> 12);
				int cloudsX = toScreen(minScrollX - cameraX >> 13);
				
				// The same random sequence for every frame of the level
				Main.randomSeedB = 307 + 717 * Main.instance.startLevel;
				int cloudSpacing = cloudTile.getWidth() * 3;
				int skipped = cloudsX / cloudSpacing;
				int col = cloudsX % cloudSpacing;
				
				// Consume the random numbers of the clouds left of the screen
				while (skipped++ < 0)
					Main.seededRandom();
				for (; col < Main.instance.screenWidth; col += cloudSpacing) {
					if ((Main.seededRandom() & 0xff) < 64)
						g.drawImage(cloudTile, col, decorY, Graphics.TOP | Graphics.LEFT);
				}
				
				// Distant hills
				int hillX = toScreen(minScrollX - cameraX >> 14);
				Main.randomSeedB = 103 + 517 * Main.instance.startLevel;
				int tileIndex = -1;
				int nextX;
				for (; hillX < Main.instance.screenWidth; hillX = nextX) {
					int rnd = Main.seededRandom() & 0xff;
					// A small state machine picks hill pieces: -1 is a gap, 3 a start, 2 a middle
					// and 1 an end. Each piece is drawn as tile 36 minus its state.
					switch (tileIndex) {
					case -1:
						// Gap, maybe start a new hill at a random height
						decorY = skyHeight - (tileSize * 7 >> 2) + (tileSize * (Main.seededRandom() & 3) >> 3);
						if (rnd < 79)
							tileIndex = 3;
						break;
					case 1:
						tileIndex = -1;
						break;
					case 2:
						if (rnd < 170)
							tileIndex = 1;
						break;
					case 3:
						tileIndex = 1;
						if (rnd < 192)
							tileIndex = 2;
						break;
					default:
						break;
					}

					nextX = hillX + tileSize;
					if (nextX > 0 && tileIndex != -1)
						g.drawImage(tileImages[36 - tileIndex], hillX, decorY, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			// Ground color bands
			int h2 = tileSize >> 2;
			g.setColor(palette[5]);
			g.fillRect(0, skyHeight, Main.instance.screenWidth, tileSize << 1);
			for (int k = 3; k >= 0; k--) {
				skyHeight -= h2;
				g.setColor(palette[k + 1]);
				g.fillRect(0, skyHeight, Main.instance.screenWidth, h2);
			}
		} else {
			g.setColor(palette[5]);
			g.fillRect(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		}
		
		// Draw map
		do {
			int col = mapX;
			int screenX = displayX;
			do {
				int tileIndex = tileTypes[col + mapY * mapCols];
				
				// Foreground tiles are drawn like the rest here
				if (tileIndex >= 66)
					tileIndex -= 66;
				
				int offsetY = 0;
				if (tileIndex > 0) {
					// Coins cycle through three frames, 12 to 14. Object blocks show the matching
					// plain tile.
					if (tileIndex == 12)
						tileIndex += 3 * animTimer >> 12;
					else if (tileIndex >= 36 && tileIndex < 42)
						tileIndex -= 30;

					Image tile;
					if (tileIndex < 36) {
						// Bumped block
						if (tileIndex == 30)
							offsetY = -(((tileAnim[col + mapY * mapCols] & 0x70) >> 4) * scale >> 13);
						tile = tileImages[tileIndex];
					} else if (tileIndex == 50) {
						// Extra life mushroom
						int frame = 3 * pulse >> 12;
						g.drawImage(effectImages[frame], screenX + tileSize / 2, displayY + tileSize, Graphics.BOTTOM | Graphics.HCENTER);
						tile = null;
					} else if (tileIndex != 48 && tileIndex != 49 && tileIndex != 51) {
						tile = null;
					} else {
						tile = iconImages[tileIndex - 48];
					}
					
					if (tile != null)
						g.drawImage(tile, screenX, displayY + offsetY, Graphics.TOP | Graphics.LEFT);
				}
				
				col++;
				screenX += tileSize;
			} while (screenX < Main.instance.screenWidth && col <= levelMaxX[currentLevel]);
			
			mapY++;
			displayY += tileSize;
		} while (displayY < Main.instance.screenHeight && mapY <= levelMaxY[currentLevel]);
		
		// Draw platforms
		for (int k = platformCount - 1; k >= 0; k--) {
			Sprite platform = platforms[k];
			
			// Visible part
			if (platform.state != -2 && platform.posX <= cameraX + viewWidth && platform.posX + platform.width > cameraX) {
				int col = toScreen(platform.posX >> 12) - cameraPixelX;
				int row = toScreen(platform.posY >> 12) - cameraPixelY;
				
				int maxCols = platform.width / 65536 - 1;
				for (int r = platform.height / 65536 - 1; r >= 0; r--) {
					int x = col;
					for (int m = maxCols; m >= 0; m--) {
						g.drawImage(tileImages[0], x, row, Graphics.TOP | Graphics.LEFT);
						x += tileSize;
					}
					row += tileSize;
				}
			}
		}
		
		// Draw monsters
		for (int k = monsterCount - 1; k >= 0; k--) {
			Sprite mon = monsters[k];
			
			// Visible monsters only
			if (mon.state != -2 && mon.posX <= cameraX + viewWidth && mon.posX + mon.width > cameraX) {
				// Position in pixels center bottom
				int col = toScreen(mon.posX + (mon.width >> 1) >> 12) - cameraPixelX;
				int row = toScreen(mon.posY + mon.height >> 12) - cameraPixelY;
				
				int dirOffset = 0;
				if (mon.facing < 0)
					dirOffset = 3; // facing left
				
				// State specific frame
				Image monster = tileImages[16];
				switch (mon.kind) {
				case 1:
					if (mon.state != -1)
						monster = monsterImages[0][dirOffset + (mon.animPhase * 3 >> 12)];
					else
						// Dead
						monster = monsterImages[0][6];
					break;
				case 2:
					if (mon.state != -1)
						monster = monsterImages[1][dirOffset + (mon.animPhase * 3 >> 12)];
					else
						// Dead
						monster = monsterImages[1][6];
					break;
				default:
					break;
				}
				
				g.drawImage(monster, col, row, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		
		// Draw player, blinking while hurt
		if (player.state != 20
			&& (player.hurtTimer <= 0
				|| (Main.instance.frameCount & 1) == 0)) {
			int col = toScreen(player.posX + (player.width >> 1) >> 12) - cameraPixelX;
			int row = toScreen(player.posY + player.height >> 12) - cameraPixelY;
			
			int frame;
			if (player.state == -1) {
				// Dead
				frame = 4;
			} else if (player.height == 90112) {
				// Walking animation
				frame = player.animPhase * 3 >> 12;
			} else {
				// Crouching
				frame = 3;
			}
			
			// Facing left
			if (player.facing < 0)
				frame += playerImages.length >> 1;
			
			g.drawImage(playerImages[frame], col, row, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		// Redraw foreground tiles overlapping the player
		int sx = fromScreen(playerImages[0].getWidth() + 2);
		int sy = fromScreen(playerImages[0].getHeight());
		int x = player.posX - (sx - player.width) / 2 - 4096;
		int y = player.posY + player.height - sy + 1;
		drawTile(g, x, y, cameraPixelX, cameraPixelY); // Top left
		drawTile(g, x, y + sy - 1, cameraPixelX, cameraPixelY); // Bottom left
		int middles = 0;
		if ((x + sx - 1) / 65536 - x / 65536 > 1) {
			drawTile(g, x + sx / 2, y, cameraPixelX, cameraPixelY); // Top middle
			drawTile(g, x + sx / 2, y + sy - 1, cameraPixelX, cameraPixelY); // Bottom middle
			middles++;
		}
		if ((y + sy - 1) / 65536 - y / 65536 > 1) {
			drawTile(g, x, y + sy / 2, cameraPixelX, cameraPixelY); // Middle left
			drawTile(g, x + sx - 1, y + sy / 2, cameraPixelX, cameraPixelY); // Middle right
			middles++;
		}
		if (middles == 2) {
			drawTile(g, x + sx / 2, y + sy / 2, cameraPixelX, cameraPixelY); // Center
		}
		drawTile(g, x + sx - 1, y, cameraPixelX, cameraPixelY); // Top right
		drawTile(g, x + sx - 1, y + sy - 1, cameraPixelX, cameraPixelY); // Bottom right
		
		// Draw objects popping out of blocks
		for (int i = 15; i >= 0; i--) {
			if (effectType[i] <= -1)
				continue;

			int screenX = toScreen(effectX[i] + 16384 >> 12) - cameraPixelX;
			int screenY = toScreen(effectY[i] + 32768 >> 12) - cameraPixelY;
			Image tile;
			switch (effectType[i]) {
			case 60:
				tile = iconImages[0];
				break;
			case 61:
				tile = iconImages[1];
				break;
			case 62: // Extra life mushroom
				tile = effectImages[3 * pulse >> 12];
				break;
			case 63:
				tile = iconImages[3];
				break;
			default: // Spinning coin
				tile = tileImages[12 + (3 * animTimer >> 12)];
				break;
			}
			g.drawImage(tile, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		drawParticles(g, cameraPixelX, cameraPixelY);
		
		// Floating points (on monster stomp)
		for (int j = 3; j >= 0; j--) {
			if (floatTimer[j] <= 0)
				continue;
			
			int col = toScreen(floatX[j] >> 12) - cameraPixelX;
			int row = toScreen(floatY[j] >> 12) - cameraPixelY;
			drawNumber(g, floatSize[j], col, row, 3);
		}
		
		g.setClip(0, 0, Main.instance.screenWidth, Main.instance.screenHeight);
		
		// Black outside of the vertical limits
		if (fitsVertically) {
			g.setColor(0);
			int top = levelMinY[currentLevel] * tileSize - cameraPixelY;
			g.fillRect(0, 0, Main.instance.screenWidth, top);
			int bottom = (levelMaxY[currentLevel] + 1) * tileSize - cameraPixelY;
			g.fillRect(0, bottom, Main.instance.screenWidth, Main.instance.screenHeight - bottom);
		}
		
		// Coins flying to the top right corner
		for (int j = 7; j >= 0; j--) {
			int timer = popups[j].counter;
			if (timer > 0) {
				int startX = popups[j].posX - cameraPixelX;
				int startY = popups[j].posY - cameraPixelY;
				
				// Animation to end position will end at 0
				int popupX = Main.instance.screenWidth - tileSize + (startX - Main.instance.screenWidth + tileSize) * timer / 600;
				int popupY = startY * timer / 600;
				
				g.drawImage(tileImages[12 + (3 * animTimer >> 12)], popupX, popupY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Coin counter
		if (scoreFlashTimer > 0) {
			int digits = 1; // Number of digits in the count
			if (collectedCoins > 9)
				digits = 2;
			if (collectedCoins > 99)
				digits = 3;
			
			int scoreX = Main.instance.screenWidth - 6 * digits - digits;
			drawNumber(g, collectedCoins, scoreX, 1, 0);
			Main.instance.drawDigit(g, 11, scoreX - 6, 1);
			g.drawImage(coinIcon, scoreX - 8, 1, Graphics.TOP | Graphics.RIGHT);
		}
		
		// Lives
		for (int i = player.lives - 1; i >= 0; i--) {
			g.drawImage(lifeIcon, lifeIcon.getWidth() * i, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// Powerup count in the middle of the screen
		if (powerupTimer > 0) {
			int digits = 3;
			if (powerupCount < 10)
				digits = 2;
			
			int col = Main.instance.screenWidth - (tileSize + 6 * digits) >> 1;
			int row = Main.instance.screenHeight >> 1;
			
			g.drawImage(iconImages[0], col, row, Graphics.VCENTER | Graphics.LEFT);
			col++;
			int textX = col + tileSize;
			Main.instance.drawDigit(g, 11, textX, row - 3);
			textX += 6;
			drawNumber(g, powerupCount, textX, row, 2);
		}
		
		// Measure the frame rate and switch to low quality when it is too slow
		if (!lowFpsMode) {
			if (frameCounter == 0)
				fpsStartTime = System.currentTimeMillis();
			
			frameCounter++;
			if (frameCounter >= 31) {
				if (frameCounter * 1000 / (System.currentTimeMillis() - fpsStartTime) < 8L)
					lowFpsMode = true;
				frameCounter = 0;
				fpsStartTime = System.currentTimeMillis();
			}
		}
	}
	
	private void drawParticles(Graphics g, int cameraPixelX, int cameraPixelY) {
		int pixSize = toScreen(5);
		for (int i = 15; i >= 0; i--) {
			if (particleLife[i] <= 0)
				continue;

			int col = toScreen(particleX[i] >> 12) - cameraPixelX;
			int row = toScreen(particleY[i] >> 12) - cameraPixelY;
			int size = pixSize;
			// Particles shrink over their last 750 ms.
			if (particleLife[i] < 750) // Shrink before disappearing
				size = pixSize * particleLife[i] / 750;
			
			int col2 = col - size / 2;
			int startY = row - size / 2;
			if (size > 2) {
				// Shadow
				g.setColor(dimColor(particleColor[i], 175));
				g.fillRect(col2, startY + 1, size, size - 2);
				g.fillRect(col2 + 1, startY, size - 2, size);
				
				// Body
				g.setColor(particleColor[i]);
				g.fillRect(col2 + 1, startY + 1, size - 2, size - 2);
				
				// Shine
				g.setColor(dimColor(particleColor[i], 328));
				g.fillRect(col2 + (size * 9 >> 4), startY + (size >> 2), size * 3 >> 3, size * 3 >> 3);
			} else if (size == 2) {
				g.setColor(particleColor[i]);
				g.fillRect(col2, startY, 2, 2);
				
				// Shadow
				g.setColor(dimColor(particleColor[i], 175));
				g.fillRect(col2, startY + 1, 1, 1);
				
				// Shine
				g.setColor(dimColor(particleColor[i], 328));
				g.fillRect(col2 + 1, startY, 1, 1);
			} else {
				g.setColor(particleColor[i]);
				g.fillRect(col2, startY, size, size);
			}
		}
	}
	
	/**
	 * Draws digits 7 pixels apart, up to six of them, without leading zeros. HCENTER and VCENTER
	 * centre on 6-pixel digits and a 6-pixel height.
	 */
	public void drawNumber(Graphics g, int score, int col, int row, int align) {
		// Width
		int cols = 5;
		if (score < 10)
			cols = 1;
		else if (score < 100)
			cols = 2;
		else if (score < 1000)
			cols = 3;
		else if (score < 10000)
			cols = 4;
		
		// Center position
		if ((align & Graphics.HCENTER) != 0)
			col -= cols * 6 >> 1;
		if ((align & Graphics.VCENTER) != 0)
			row -= 3;
		
		cols = 100000;
		boolean drawnAnything = false;
		while (cols > 0) {
			// Digit, no leading zeros
			if (cols <= score || drawnAnything) {
				int digit = score / cols;
				score -= digit * cols;
				if (digit > 9)
					// Only single digits can be drawn
					digit = 9;
				
				Main.instance.drawDigit(g, digit, col, row);
				
				col += 7;
				drawnAnything = true;
			}
			
			// Next digit
			cols /= 10;
		}
		
		// Nothing drawn yet
		if (!drawnAnything) {
			if (score > 9)
				score = 9;
			Main.instance.drawDigit(g, score, col, row);
		}
	}
	
	private void drawTile(Graphics g, int ax, int ay, int cameraPixelX, int cameraPixelY) {
		int col = ax / 65536;
		int row = ay / 65536;
		
		if (col < 0)
			col = 0;
		if (col >= mapCols)
			col = mapCols - 1;
		if (row < 0)
			row = 0;
		if (row >= mapRows)
			row = mapRows - 1;
		
		int tileIndex = tileTypes[col + row * mapCols];
		// Only types 66 and up are redrawn. Everything in 36..65 is treated as empty here.
		if (tileIndex >= 36 && tileIndex < 66)
			tileIndex = 0;
		
		// Only foreground tiles are drawn again
		if (tileIndex > 0 && tileIndex >= 66) {
			tileIndex -= 66;
			if (tileIndex == 12)
				tileIndex += 3 * animTimer >> 12;
			g.drawImage(tileImages[tileIndex], toScreen(col * 65536 >> 12) - cameraPixelX,
				toScreen(row * 65536 >> 12) - cameraPixelY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Load a paletted sprite sheet into pixelData.
	 */
	public void loadSheet(String name) {
		// Free previous sheet
		pixelData = null;
		System.gc();
		
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(name);

			// Flags (bit 0: transparent index present)
			int flags = in.read();
			
			// If present, transparent color in palette indexes
			transparentIndex = in.read();
			if ((flags & 1) == 0)
				transparentIndex = -1;
			
			// Sheet size
			sheetWidth = in.read();
			sheetWidth |= in.read() << 8;
			sheetHeight = in.read();
			sheetHeight |= in.read() << 8;
			
			// Colors in the palette of the asset
			int colorCount = in.read() + 1;

			// Read the palette as 4 bits per channel ARGB
			short[] palette = new short[colorCount];
			for (int i = 0; i < colorCount; i++) {
				short r = (short) (in.read() & 0xf0);
				short gg = (short) (in.read() & 0xf0);
				short b = (short) (in.read() & 0xf0);
				r = (short) (r << 4 | gg | b >> 4);
				// Every palette entry except the transparent one gets full alpha.
				if (i != transparentIndex)
					r |= 0xf000;
				palette[i] = r;
			}
			
			// Read all the pixels using palette indexes
			pixelData = new short[sheetHeight * sheetWidth];
			int count = sheetHeight * sheetWidth;
			for (int i = 0; i < count; i++) {
				int index = in.read();
				pixelData[i] = palette[index];
			}
		} catch (Throwable e) {
			// Nothing
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Throwable ex) {}
		}
	}
	
	/**
	 * Slice a sprite sheet, resize the frames and turn them into images.
	 */
	private Image[] loadImages(String resource, int width, int height, int from, int count, int scaleW, boolean flipH) {
		loadSheet(resource);

		// Scaled dimensions
		int destWidth = width * scaleW >> 12;
		int destHeight = height * scaleW >> 12;
		
		Main.advanceLoading(sheetWidth * sheetHeight);
		
		// Number of frames in the given sheet
		int cols = sheetWidth / width;
		int rows = sheetHeight / height;
		int end;
		if (count < 0)
			end = cols * rows;
		else
			end = count + from;
		
		// Allocate frames
		Image[] frames = new Image[end - from];
		int size = width * height;
		if (size < destWidth * destHeight)
			size = destWidth * destHeight;
		
		short[] bitmap = new short[size];
		int n = 0;
		for (int frame = from; frame < end; frame++) {
			// Position inside the sprite sheet
			int sprX = frame % cols;
			int sprY = frame / cols;
			
			copyPixels(pixelData, sheetWidth, width * sprX, height * sprY, width, height, bitmap);
			
			// Resize to the optimal dimensions
			bitmap = resizePixels(bitmap, width, height, destWidth, destHeight);
			
			flipPixels(bitmap, destWidth, destHeight, flipH, false);
			
			// Encode the pixels into image data
			byte[] data = BaseGameCanvas.encodeImage(bitmap, destWidth, destHeight);
			frames[n++] = Image.createImage(data, 0, data.length);
			
			Main.advanceLoading(width * height);
		}
		System.gc();
		
		return frames;
	}
	
	/**
	 * Load and prepare all frames for rendering the game.
	 */
	public void loadAllImages() {
		// Scale from 17 pixel tiles to the screen width
		int tileScale = 4096 * ((Main.instance.screenWidth << 12) / 32768) / 17;
		tileSize = 17 * tileScale >> 12;
		scale = (tileSize << 12) / 16;
		
		tileImages = loadImages("/w", 17, 17, 0, -1, tileScale, false);
		
		// Cloud, made from a part of the tile sheet
		int cloudWidth = (tileImages[0].getWidth() << 1) * 11 >> 4;
		int cloudHeight = tileImages[0].getHeight() * 11 >> 4;
		int size = cloudWidth * cloudHeight << 1;
		if (size < 578)
			size = 578;
		short[] pixels = new short[size];
		// The cloud comes from the 34x17 pixel area at the top left of sheet row 3. The buffer
		// keeps at least 578 (34*17) entries for the copy.
		copyPixels(pixelData, sheetWidth, 0, 51, 34, 17, pixels);
		
		// Paint every opaque pixel in a single cloud colour
		size--;
		for (; size >= 0; size--) {
			if ((pixels[size] & 0xf000) != 0)
				pixels[size] = -2098;
		}

		resizePixels(pixels, 34, 17, cloudWidth, cloudHeight);
		byte[] data = BaseGameCanvas.encodeImage(pixels, cloudWidth, cloudHeight);
		cloudTile = Image.createImage(data, 0, data.length);
		
		// Small coin for the HUD
		copyPixels(pixelData, sheetWidth, 0, 34, 17, 17, pixels);
		resizePixels(pixels, 17, 17, 7, 7);
		byte[] coinData = BaseGameCanvas.encodeImage(pixels, 7, 7);
		coinIcon = Image.createImage(coinData, 0, coinData.length);
		
		// Mushroom in three sizes
		effectImages = new Image[3];
		for (int i = 0; i < 3; i++) {
			// The mushroom comes in 100%, 83% and 67% of the tile size. The smallest is also the
			// HUD life icon.
			Image[] frames = loadImages("/b", 17, 17, 2, 1, tileScale * (4096 - 1365 * i / 2) >> 12, false);
			effectImages[i] = frames[0];
		}
		lifeIcon = effectImages[2];
		
		// Player frames, normal and mirrored
		iconImages = loadImages("/p", 20, 27, 0, -1, tileScale, false);
		Image[] frames = loadImages("/p", 20, 27, 0, -1, tileScale, true);
		playerImages = new Image[frames.length * 2];
		for (int i = frames.length - 1; i >= 0; i--) {
			playerImages[i] = iconImages[i];
			playerImages[i + frames.length] = frames[i];
		}
		
		iconImages = loadImages("/b", 17, 17, 0, -1, tileScale, false);
		
		// Animation frames of every monster
		loadSheet("/e");
		
		int width = sheetWidth;
		int height = sheetHeight;
		int baseWidth = 17;
		int baseHeight = 17;
		int scaleW = 17 * tileScale >> 12;
		int scaleH = 17 * tileScale >> 12;
		
		Main.advanceLoading(width * height);
		
		// Number of frames in the given sheet
		int cols = width / baseWidth;
		int rows = height / baseHeight;
		
		// Per row: frames, mirrored frames and the upside-down first frame
		monsterImages = new Image[2][cols * 2 + 1];
		
		size = 289;
		if (size < scaleW * scaleH)
			size = scaleW * scaleH;
		
		short[] framePixels = new short[size];
		
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				copyPixels(pixelData, width, baseWidth * x, baseHeight * y, baseWidth, baseHeight, framePixels);
				
				// Resize to the optimal dimensions
				framePixels = resizePixels(framePixels, baseWidth, baseHeight, scaleW, scaleH);
				
				byte[] frameData = BaseGameCanvas.encodeImage(framePixels, scaleW, scaleH);
				monsterImages[y][x] = Image.createImage(frameData, 0, frameData.length);
				
				// Horizontally flipped versions
				flipPixels(framePixels, scaleW, scaleH, true, false);
				frameData = BaseGameCanvas.encodeImage(framePixels, scaleW, scaleH);
				monsterImages[y][x + 3] = Image.createImage(frameData, 0, frameData.length);
				
				// Vertically flipped version of the first frame only
				if (x == 0) {
					// Flips the already mirrored first frame, so slot 6 is mirrored and upside
					// down.
					flipPixels(framePixels, scaleW, scaleH, false, true);
					frameData = BaseGameCanvas.encodeImage(framePixels, scaleW, scaleH);
					monsterImages[y][6] = Image.createImage(frameData, 0, frameData.length);
				}
				
				System.gc();
				Main.advanceLoading(289);
			}
		}
		
		// Free pending memory
		pixelData = null;
		System.gc();
	}
	
	private void flipPixels(short[] p, int scaleW, int scaleH, boolean flipX, boolean flipY) {
		if (flipX)
			for (int y = scaleH - 1; y >= 0; y--)
				for (int x = scaleW / 2 - 1; x >= 0; x--) {
					short t = p[x + y * scaleW];
					p[x + y * scaleW] = p[scaleW - 1 - x + y * scaleW];
					p[scaleW - 1 - x + y * scaleW] = t;
				}
		
		if (flipY)
			for (int y = scaleH / 2 - 1; y >= 0; y--)
				for (int x = scaleW - 1; x >= 0; x--) {
					short t = p[x + y * scaleW];
					p[x + y * scaleW] = p[x + (scaleH - 1 - y) * scaleW];
					p[x + (scaleH - 1 - y) * scaleW] = t;
				}
	}
	
	/**
	 * Copy a rectangle of a sheet with the given row width into a compact array.
	 */
	public void copyPixels(short[] pixelData, int w, int fromX, int fromY, int sprWidth, int sprHeight, short[] dst) {
		int index = fromX + fromY * w;
		for (int y = 0; y < sprHeight; y++)
			System.arraycopy(pixelData, index + y * w, dst, y * sprWidth, sprWidth);
	}
	
	/**
	 * Resizes in place inside a buffer that may grow: first horizontally, then vertically. The
	 * returned array must be used, since it can be a new one. Enlargement interpolates with an
	 * 8-bit fraction. Reduction gives each output pixel the weighted average of about w/newWidth
	 * inputs. For example, 17 to 7 gives a step of 9947, about 2.43 inputs per output.
	 */
	public short[] resizePixels(short[] pixelData, int w, int h, int newWidth, int newHeight) {
		if (newHeight == -1) {
			newHeight = newWidth * h / w;
		}
		if (newWidth == -1) {
			newWidth = newHeight * w / h;
		}
		
		// The buffer must hold the intermediate newWidth x h result as well as the final one.
		int newSize = newWidth * h > newWidth * newHeight ? newWidth * h : newWidth * newHeight;
		// can grow
		if (pixelData.length < newSize) {
			short[] grown = new short[newSize];
			System.arraycopy(pixelData, 0, grown, 0, w * h);
			pixelData = grown;
			System.gc();
		}
		
		if (newWidth > w) {
			// Horizontal enlargement with interpolation
			int px = newWidth * h - 1;
			int srcW = w - 1 << 8;
			int dstW = newWidth - 1;
			
			for (int y = h - 1; y >= 0; y--) {
				int lineIndex = y * w;
				for (int x = newWidth - 1; x >= 0; x--) {
					// Start from the right because we will overwrite color
					int srcX = x * srcW / dstW;
					int startIndex = (srcX >> 8) + lineIndex;
					
					if ((srcX & 0xff) == 0)
						pixelData[px--] = pixelData[startIndex];
					else
						pixelData[px--] = blendPixels(pixelData[startIndex], pixelData[startIndex + 1], srcX & 0xff);
				}
			}
		} else {
			// Horizontal reduction by averaging
			int step = (w << 12) / newWidth;
			int srcX = 0;
			int dstX = 0;
			
			for (int y = 0; y < h; y++) {
				int a = 0;
				int at = 0;
				int rt = 0;
				int gt = 0;
				int bt = 0;
				for (int x = 0; x < w; x++) {
					a += 4096;
					short aux = pixelData[srcX++];
					// Part of the pixel that falls in the current output pixel
					int weight = 4096 - (a <= step ? 0 : a - step);
					at += weight * (aux >> 12 & 0xf);
					rt += weight * (aux >> 8 & 0xf);
					gt += weight * (aux >> 4 & 0xf);
					bt += weight * (aux & 0xf);
					
					if (a < step && x < w - 1)
						continue;
					
					pixelData[dstX++] = (short) (at / step << 12 | rt / step << 8 | gt / step << 4 | bt / step);
					// The rest of the pixel goes to the next output pixel
					a = 4096 - weight;
					at = a * (aux >> 12 & 0xf);
					rt = a * (aux >> 8 & 0xf);
					gt = a * (aux >> 4 & 0xf);
					bt = a * (aux & 0xf);
				}
			}
		}
		
		if (newHeight > h) {
			// Vertical enlargement with interpolation
			int srcH = h - 1 << 8;
			int dstH = newHeight - 1;
			
			for (int x = newWidth - 1; x >= 0; x--) {
				int py = (newHeight - 1) * newWidth + x;
				for (int y = newHeight - 1; y >= 0; y--) {
					// Start from the bottom because we will overwrite color
					int srcY = y * srcH / dstH;
					int startIndex = (srcY >> 8) * newWidth + x;
					
					if ((srcY & 0xff) == 0)
						pixelData[py] = pixelData[startIndex];
					else
						pixelData[py] = blendPixels(pixelData[startIndex], pixelData[startIndex + newWidth], srcY & 0xff);
					
					py -= newWidth;
				}
			}
			return pixelData;
		}
		
		// Vertical reduction by averaging
		int step = (h << 12) / newHeight;
		for (int x = 0; x < newWidth; x++) {
			int srcY = x;
			int dstY = x;
			
			int a = 0;
			int at = 0;
			int rt = 0;
			int gt = 0;
			int bt = 0;
			for (int y = 0; y < h; y++) {
				a += 4096;
				short aux = pixelData[srcY];
				srcY += newWidth;
				// Part of the pixel that falls in the current output pixel
				int weight = 4096 - (a <= step ? 0 : a - step);
				at += weight * (aux >> 12 & 0xf);
				rt += weight * (aux >> 8 & 0xf);
				gt += weight * (aux >> 4 & 0xf);
				bt += weight * (aux & 0xf);
				
				if (a < step && y < h - 1)
					continue;
				
				pixelData[dstY] = (short) (at / step << 12 | rt / step << 8 | gt / step << 4 | bt / step);
				dstY += newWidth;
				// The rest of the pixel goes to the next output pixel
				a = 4096 - weight;
				at = a * (aux >> 12 & 0xf);
				rt = a * (aux >> 8 & 0xf);
				gt = a * (aux >> 4 & 0xf);
				bt = a * (aux & 0xf);
			}
		}
		
		return pixelData;
	}
	
	private short blendPixels(short rgb0, short rgb1, int factor) {
		// Linear mix per 4-bit channel, where factor is 0..255 parts of rgb1.
		return (short) (((rgb0 >> 12 & 0xf) * (255 - factor) + (rgb1 >> 12 & 0xf) * factor) / 255 << 12
				| ((rgb0 >> 8 & 0xf) * (255 - factor) + (rgb1 >> 8 & 0xf) * factor) / 255 << 8
				| ((rgb0 >> 4 & 0xf) * (255 - factor) + (rgb1 >> 4 & 0xf) * factor) / 255 << 4
				| ((rgb0 & 0xf) * (255 - factor) + (rgb1 & 0xf) * factor) / 255);
	}
	
	/**
	 * Convert a map coordinate (16 units per tile) to screen pixels.
	 */
	private int toScreen(int i) {
		// Map units of 16 per tile to pixels. For example, with tileSize 17 (scale 4352), 16
		// becomes 17.
		return i * scale >> 12;
	}
	
	/**
	 * Convert screen pixels to a fixed point map coordinate (65536 per tile).
	 */
	private int fromScreen(int i) {
		// Pixels to fixed point map units. For example, 17 pixels with scale 4352 become 16 units
		// and then 65536.
		return (i << 12) / scale << 12;
	}
}
