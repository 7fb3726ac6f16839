/**
 * Holds five direction and fire flags; copyFrom overwrites each one from another instance.
 */
public class KeyState {
  public boolean left;
  public boolean right;
  public boolean up;
  public boolean down;
  public boolean fire;
  
  public void copyFrom(KeyState keys) {
    left = keys.left;
    right = keys.right;
    up = keys.up;
    down = keys.down;
    fire = keys.fire;
  }
}
