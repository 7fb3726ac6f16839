/*
 * Runs the game on the soft-key canvas: the left soft key opens a list of the commands, the game
 * clock stands still while the list shows, and choosing the key setup and then standard keys
 * returns to the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Runs with the Nokia stand-ins on the class path (see the pom), as the Nokia phone. */
public class NokiaTest {
  @Test
  public void softKeyMenuListsTheCommandsAndRunsTheChosenOne() throws Exception {
    Main game = Phone.start();
    CommandCanvas canvas = (CommandCanvas) game.canvas;
    Display display = Display.getDisplay(game);
    canvas.keyPressed(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1);
    Phone.waitFor("the menu", () -> display.getCurrent() instanceof List);
    List menu = (List) display.getCurrent();
    assertEquals("Valg", menu.getTitle());
    String[] labels = {"Send poengsum", "Online Top10", "Tasteoppsett", "Hjelp", "Avslutt"};
    assertEquals(labels.length, menu.size());
    for (int i = 0; i < labels.length; i++)
      assertEquals(labels[i], menu.getString(i));
    // 300 ms with the list shown leaves time unchanged, so the game is stopped while the list is
    // current.
    int time = game.time;
    Thread.sleep(300);
    assertEquals(time, game.time);

    // Index 2 is the key setup entry, picked with the select command as the list would send it.
    menu.setSelectedIndex(2, true);
    canvas.commandAction(game.selectCommand, menu);
    Phone.waitFor("the key setup form", () -> display.getCurrent() instanceof Form);
    assertEquals("Tasteoppsett", display.getCurrent().getTitle());

    game.commandAction(game.standardKeysCommand, display.getCurrent());
    Phone.waitFor("the game", () -> display.getCurrent() == canvas);
    assertSame(canvas, display.getCurrent());
    // Back on the canvas, the clock runs again.
    Phone.waitFor("the clock", () -> game.time > time + 100);
    assertTrue(game.time > time);
  }
}
