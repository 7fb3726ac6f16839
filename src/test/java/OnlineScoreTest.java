/*
 * Sends scores to a local HTTP server on the port taken from the game's high-score URL and checks
 * the lines the game shows: the position after a send, the top 10 best first, and the error when
 * nothing answers. Each test stops its server in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class OnlineScoreTest {
  /**
   * The game's state values for the menu and the three views of online results.
   */
  private static final int MENU = 0, VIEW_HIGHSCORES = 13, VIEW_SERVER_ERROR = 14, VIEW_COMMUNITY = 17;

  private Main game;

  /** The stand-in, at the address of the game's settings (p.txt). */
  private HttpServer startServer() throws Exception {
    game = Phone.start();
    Hashtable settings = (Hashtable) Phone.get(game, "settings");
    return ScoreServer.start(new URL((String) settings.get("hiscore_url")).getPort());
  }

  private void choose(String command) throws Exception {
    game.commandAction((Command) Phone.get(game, command), game.canvas);
  }

  private void sendScore(String uid, String nick, int score) throws Exception {
    ((Hashtable) Phone.get(game, "settings")).put("user_id", uid);
    // bestScore is private, so reflection sets the score that is sent.
    java.lang.reflect.Field best = Main.class.getDeclaredField("bestScore");
    best.setAccessible(true);
    best.setInt(game, score);
    choose("sendScoreCommand");
    // The nick form replaces the canvas, so the canvas stops being shown.
    Phone.waitFor("the nick form", () -> !game.canvas.isShown());
    ((TextField) Phone.get(game, "nickField")).setString(nick);
    choose("sendCommand");
    // Either answer ends the wait; each test then checks which one came.
    Phone.waitFor("the answer", () -> game.state == VIEW_HIGHSCORES || game.state == VIEW_SERVER_ERROR);
  }

  private String[] message() throws Exception {
    return (String[]) Phone.get(game, "messageLines");
  }

  private void showTop10() throws Exception {
    choose("onlineTop10Command");
    Phone.waitFor("the list", () -> game.state == VIEW_COMMUNITY);
    // paints the list once, as the canvas does
    Phone.pixel(0, 0);
  }

  private void back() throws Exception {
    choose("backCommand");
    assertEquals(MENU, game.state);
    Phone.waitFor("the menu", () -> game.canvas.isShown());
  }

  @Test
  public void sendsTheBestScoreAndShowsThePosition() throws Exception {
    HttpServer server = startServer();
    try {
      sendScore("100A", "Ola Nord!", 120);
      assertArrayEquals(new String[] {"Posisjon i", "highscore-", "listen:", "1"}, message());
      // The saved nick has its space and exclamation mark replaced by underscores.
      assertEquals("Ola_Nord_", ((Hashtable) Phone.get(game, "settings")).get("nick"));
      back();
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void showsTheTop10BestFirst() throws Exception {
    HttpServer server = startServer();
    try {
      showTop10();
      // With no scores sent yet, the list has only its title and an empty line.
      assertArrayEquals(new String[] {"Highscore", ""}, message());
      back();
      sendScore("200A", "Kari", 100);
      back();
      sendScore("200B", "Per", 300);
      assertEquals("1", message()[3]);
      back();
      showTop10();
      // Each entry is position, nick and score, with the higher score first.
      assertArrayEquals(new String[] {"Highscore", "1", "Per", "300", "2", "Kari", "100"}, message());
      back();
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void tellsWhenTheServerCannotBeReached() throws Exception {
    // The server is stopped at once, so the request cannot connect.
    startServer().stop(0);
    choose("onlineTop10Command");
    Phone.waitFor("the error", () -> game.state == VIEW_SERVER_ERROR);
    assertEquals("Kan ikke", message()[0]);
    back();
  }
}
