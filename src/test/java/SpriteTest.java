/*
 * Unit-tests Sprite's movement, collision, damage and enemy behaviour on bare sprites, in units
 * where TILE, 65536, is one tile. The last two tests load a small tile map into GameScene's
 * private fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SpriteTest {
  private static final int TILE = 65536;

  /**
   * Sets kind before init, which depends on it: a kind-3 sprite at y 0 comes out grounded at -512.
   */
  private static Sprite sprite(int kind, int x, int y, int w, int h) {
    Sprite s = new Sprite();
    s.kind = kind;
    s.init(x, y, w, h, 2);
    return s;
  }

  @Test
  public void gravityAndEachStepAreCapped() {
    Sprite s = sprite(1, 0, 0, TILE, TILE);
    // Two seconds of gravity stop at the speed cap of 614400 and at a one-tile move.
    s.update(2000);
    assertEquals(614400, s.vely);
    assertEquals(TILE, s.posY);

    s.onGround = true;
    s.speedX = 5000000;
    // Even 5000000 over a full second moves x one tile; being grounded keeps vely at 0.
    s.update(1000);
    assertEquals(TILE, s.posX);
    assertEquals(0, s.vely);
  }

  @Test
  public void clampingStopsAtTheEdgesAndGroundsAtTheBottom() {
    Sprite s = sprite(1, -5, 10 * TILE, TILE, TILE);
    s.speedX = -100;
    s.vely = 100;
    s.clampTo(0, 0, 4 * TILE, 4 * TILE);
    assertEquals(0, s.posX);
    assertEquals(0, s.speedX);
    assertEquals(3 * TILE, s.posY);
    assertEquals(0, s.vely);
    assertTrue(s.onGround);
  }

  @Test
  public void solidSidesPushOnlyWhatCameFromOutside() {
    Sprite block = sprite(0, 2 * TILE, 0, TILE, TILE);
    block.solid = 1 | 2 | 8;

    Sprite fromLeft = sprite(0, 70000, 0, TILE, TILE);
    // Its previous right edge, 131062, was left of the block's at 131072, so it is pushed flush to
    // TILE.
    fromLeft.prevX = TILE - 10;
    assertTrue(block.pushes(fromLeft));
    assertEquals(TILE, fromLeft.posX);

    Sprite inside = sprite(0, 70000, 0, TILE, TILE);
    assertFalse(block.pushes(inside));
    assertEquals(70000, inside.posX);

    Sprite fromBelow = sprite(0, 2 * TILE, 60000, TILE, TILE);
    // Its previous top, 70000, was below the block's bottom at 65536, so it is set just under it
    // and stops rising.
    fromBelow.prevY = 70000;
    fromBelow.vely = -1000;
    assertTrue(block.pushes(fromBelow));
    assertEquals(TILE, fromBelow.posY);
    assertEquals(0, fromBelow.vely);
    assertTrue(fromBelow.onCeiling);
  }

  @Test
  public void landsOnAPlatformRidesItAndLeavesAtItsEdge() {
    Sprite platform = sprite(0, 0, 2 * TILE, 2 * TILE, TILE);
    Sprite s = sprite(0, 10000, TILE + 100, TILE, TILE);
    // Its previous bottom, 2 * TILE - 4900, was above the platform's top, so it lands and stands
    // at TILE.
    s.prevY = s.posY - 5000;
    s.checkPlatform(platform);
    assertSame(platform, s.platform);
    assertEquals(TILE, s.posY);

    platform.posY += 1000;
    s.update(20);
    assertEquals(TILE + 1000, s.posY);

    // rising through it from below does not land
    Sprite rising = sprite(0, 10000, TILE + 100, TILE, TILE);
    rising.prevY = rising.posY + 5000;
    rising.checkPlatform(platform);
    assertNull(rising.platform);

    s.speedX = -300000;
    for (int i = 0; i < 10 && s.platform != null; i++)
      s.update(100);
    assertNull(s.platform);
  }

  @Test
  public void hitCostsALifeThenGivesTimeToRecover() {
    Sprite s = sprite(0, 0, 0, TILE, TILE);
    // A hit takes a life and knocks it upward; further hits count only after 3000 ms of updates.
    s.hit();
    assertEquals(1, s.lives);
    assertTrue(s.vely < 0);
    s.hit();
    assertEquals(1, s.lives);
    s.update(3000);
    s.hit();
    assertEquals(0, s.lives);
    s.update(3000);
    s.hit();
    assertEquals(-1, s.state);
    s.update(3000);
    s.hit();
    assertEquals(-1, s.lives);
  }

  /** A 6 x 3 map: a wall at the left of row 1, floor under columns 0 to 3, a drop at 4 and 5. */
  private static GameScene map() throws Exception {
    GameScene scene = new GameScene();
    // Six flags a row: index 6 is row 1 column 0, 12 to 15 row 2 columns 0 to 3.
    byte[] flags = new byte[18];
    flags[6] = 15;
    for (int col = 0; col < 4; col++)
      flags[12 + col] = 15;
    set(scene, "tileFlags", flags);
    set(scene, "mapCols", 6);
    set(scene, "mapWidthPx", 6 * TILE);
    set(scene, "mapHeightPx", 3 * TILE);
    scene.maxScrollY = 3 * TILE;
    return scene;
  }

  private static void set(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  @Test
  public void walkerTurnsAtWallsAndAtDrops() throws Exception {
    GameScene scene = map();
    Sprite player = sprite(0, 0, 0, TILE, TILE);
    Sprite walker = sprite(1, 2 * TILE, TILE, TILE, TILE);
    walker.onGround = true;
    walker.interact(20, scene, player);
    assertEquals(1, walker.state);
    assertTrue(walker.speedX < 0);

    // Beside the wall tile at column 0 it turns to walk right, state 2.
    walker.posX = TILE;
    walker.interact(20, scene, player);
    assertEquals(2, walker.state);
    assertTrue(walker.speedX > 0);

    walker.posX = 3 * TILE;
    walker.interact(20, scene, player);
    assertEquals(2, walker.state);
    // Hanging partly over floorless column 4, it turns back and is set to 3 * TILE.
    walker.posX = 3 * TILE + 1000;
    walker.interact(20, scene, player);
    assertEquals(1, walker.state);
    assertEquals(3 * TILE, walker.posX);
  }

  @Test
  public void fallingBlockShakesWhenThePlayerComesThenFalls() throws Exception {
    GameScene scene = map();
    Sprite block = sprite(3, 2 * TILE, 0, TILE, TILE);
    assertTrue(block.onGround);
    assertEquals(-512, block.posY);

    Sprite player = sprite(0, 5 * TILE, TILE, TILE, TILE);
    block.interact(20, scene, player);
    assertEquals(0, block.stateTime);

    // One column from the block, the player starts it shaking; within 920 ms it lets go.
    player.posX = 3 * TILE;
    block.interact(20, scene, player);
    block.interact(900, scene, player);
    assertFalse(block.onGround);
    for (int i = 0; i < 100 && block.state != -2; i++) {
      block.update(50);
      block.interact(50, scene, player);
    }
    assertEquals(-2, block.state);
  }
}
