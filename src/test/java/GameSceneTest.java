/*
 * Drives the level scene directly while the game waits on the menu. Each test loads a level,
 * places the player by hand and steps update and updateCamera in 20 ms steps. It then reads the
 * scene's private arrays and counters by name, with positions in units where one tile is 65536.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The scene of the running game, while the game itself waits on the menu. */
public class GameSceneTest {
  private static final int TILE = 65536;
  private Main game;
  private GameScene board;
  private Sprite player;
  private KeyState keys = new KeyState();

  @Before
  public void start() throws Exception {
    game = Phone.start();
    board = (GameScene) Phone.board();
    player = Phone.player();
  }

  /**
   * newGame and startLevel are set first because reset and startLevel read the game's state.
   */
  private void load(int level) {
    game.newGame = true;
    game.startLevel = level;
    board.reset();
    board.startLevel(level, false);
  }

  private void run(int ms) {
    // Steps in fixed 20 ms slices with the test's own keys, so results do not depend on the run
    // loop's timing.
    for (int t = 0; t < ms; t += 20) {
      board.update(20, keys);
      board.updateCamera(20);
    }
  }

  /**
   * Puts the player's feet on the top of floorRow, 4096 units (a sixteenth of a tile) into the
   * column. The previous position equals the current one, so the first step sees no movement.
   */
  private void standAt(int col, int floorRow) {
    player.posX = col * TILE + 4096;
    player.posY = floorRow * TILE - player.height;
    player.prevX = player.posX;
    player.prevY = player.posY;
    player.onGround = true;
  }

  private int tile(String array, int col, int row) throws Exception {
    // Tile arrays are row-major, mapCols entries per row.
    return ((byte[]) Phone.get(board, array))[col + row * (Integer) Phone.get(board, "mapCols")];
  }

  @Test
  public void decodesBothLevels() throws Exception {
    load(0);
    assertEquals(44, Phone.get(board, "mapCols"));
    assertEquals(10, Phone.get(board, "mapRows"));
    assertEquals(5 + 4 + 1 + 4, board.totalCoins);
    assertEquals(TILE, player.posX);
    assertEquals(9 * TILE - 90112, player.posY);
    assertEquals(1, Phone.get(board, "monsterCount"));
    assertTrue(board.hasNextLevel);
    assertEquals(30, tile("tileTypes", 6, 5));
    assertEquals(15, tile("tileFlags", 6, 5));
    assertEquals(8, tile("tileFlags", 17, 5) & 8);

    load(1);
    assertFalse(board.hasNextLevel);
    assertEquals(50, Phone.get(board, "mapCols"));
    assertEquals(4 + 4 + 2 + 4 + 3, board.totalCoins);
    assertEquals(3, Phone.get(board, "monsterCount"));
    assertEquals(2, Phone.get(board, "platformCount"));
    assertEquals(2, Phone.get(board, "triggerCount"));
    assertEquals(0x10, tile("tileFlags", 8, 10) & 0x10);
    assertEquals(12 * TILE, board.maxScrollY);
  }

  @Test
  public void takesACoin() throws Exception {
    load(0);
    player.posX = 26 * TILE + 4096;
    player.posY = 7 * TILE;
    run(20);
    assertEquals(1, board.collectedCoins);
    assertEquals(0, tile("tileTypes", 26, 7));
  }

  @Test
  public void hittingACoinBlockReleasesACoinAndBumpsIt() throws Exception {
    load(0);
    standAt(6, 9);
    keys.up = true;
    // Holds up for at most 50 steps, one second of game time, and stops as soon as the coin is
    // counted.
    for (int i = 0; i < 50 && board.collectedCoins == 0; i++)
      run(20);
    keys.up = false;
    assertEquals(1, board.collectedCoins);
    // The low four bits of the block's animation entry keep 3, while bits 0x70 are set during the
    // bump and clear within a second.
    assertEquals(3, tile("tileAnim", 6, 5) & 0xf);
    assertTrue((tile("tileAnim", 6, 5) & 0x70) != 0);
    run(1000);
    assertEquals(0, tile("tileAnim", 6, 5) & 0x70);
    assertEquals(3, tile("tileAnim", 6, 5) & 0xf);
  }

  @Test
  public void hiddenBlockIsRevealedFromBelow() throws Exception {
    load(0);
    standAt(17, 9);
    keys.up = true;
    for (int i = 0; i < 50 && tile("tileTypes", 17, 5) == 54; i++)
      run(20);
    keys.up = false;
    assertEquals(30, tile("tileTypes", 17, 5));
    assertEquals(15, tile("tileFlags", 17, 5));
    assertEquals(0, board.collectedCoins);
  }

  @Test
  public void stompingKillsAMonsterAndWalkingIntoItHurts() throws Exception {
    load(0);
    Sprite monster = ((Sprite[]) Phone.get(board, "monsters"))[0];
    run(100);
    int score = game.score;
    player.posX = monster.posX;
    // 10000 units above the monster and in the air, so the next steps bring the player down onto
    // it.
    player.posY = monster.posY - player.height - 10000;
    player.onGround = false;
    for (int i = 0; i < 20 && monster.state >= 0; i++)
      run(20);
    assertEquals(-1, monster.state);
    assertEquals(score + 15, game.score);
    assertEquals(2, player.lives);

    load(0);
    monster = ((Sprite[]) Phone.get(board, "monsters"))[0];
    run(100);
    standAt(28, 9);
    // Standing in the monster's path until a life is lost shows that touching it from the side
    // hurts and does not kill it.
    for (int i = 0; i < 100 && player.lives == 2; i++)
      run(20);
    assertEquals(1, player.lives);
    assertTrue(monster.state >= 0);
  }

  @Test
  public void triggerWarpsIntoTheSecondSublevelWithItsCameraLimits() throws Exception {
    load(1);
    standAt(8, 11);
    run(100);
    board.updateCamera(1000);
    assertEquals(1, Phone.get(board, "currentLevel"));
    // After the warp the player is centred in column 2: half of what is left of the tile after the
    // player's width.
    assertEquals(2 * TILE + (TILE - player.width >> 1), player.posX);
    assertTrue(player.posY > 17 * TILE && player.posY < 19 * TILE);
    assertEquals(20 * TILE, board.maxScrollY);
    int viewHeight = (Integer) Phone.get(board, "viewHeight");
    // The camera centres on the middle of the new limits, 12 to 20 tiles, minus half the view.
    assertEquals((20 * TILE + 12 * TILE >> 1) - (viewHeight >> 1), Phone.get(board, "cameraY"));
    int cameraX = (Integer) Phone.get(board, "cameraX");
    assertTrue(cameraX >= 0 && cameraX <= 12 * TILE - (Integer) Phone.get(board, "viewWidth"));
  }

  @Test
  public void fallingPlatformFallsSoonAfterItIsSteppedOn() throws Exception {
    load(1);
    Sprite platform = ((Sprite[]) Phone.get(board, "platforms"))[1];
    standAt(27, 9);
    player.onGround = false;
    // Starting 1000 units above the platform lets the player land on it within the first steps.
    player.posY -= 1000;
    player.prevY = player.posY;
    run(40);
    assertEquals(platform, player.platform);
    assertEquals(10, platform.state);
    run(400);
    assertEquals(-1, platform.state);
    for (int i = 0; i < 200 && platform.state != -2; i++)
      run(20);
    assertEquals(-2, platform.state);
  }
}
