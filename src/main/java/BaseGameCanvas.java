/*
 * Runs a MIDlet game on its own thread and leaves four hooks to subclasses: restoreSettings, tick,
 * paintState and resetLevel. startApp creates the canvas by class name, chosen by probing which
 * optional classes load, and then starts run. run calls restoreSettings while a loading bar shows,
 * then loops: under the object's lock it measures the frame time, advances the clocks and calls
 * tick, then it repaints and sleeps 30 ms. Key events take the same lock, so they never interleave
 * with a tick; they update keyState and start a new game from the menu. Each screen change goes
 * through setScreen, and the rest is storage, HTTP, a running CRC-32 and a PNG encoder.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet under the game: picks the canvas for the phone, runs the loop and the game clock,
 * orders the screens, keeps the keys and the commands, and offers the record store, resources,
 * HTTP and image encoding to Main.
 */
public abstract class BaseGameCanvas extends MIDlet implements CommandListener, Runnable {
  // screen states
  public static final int SCREEN_MENU = 0;
  public static final int SCREEN_LEVEL_ACTIVE = 1;
  public static final int SCREEN_GAME_OVER = 2;
  public static final int SCREEN_LEVEL_SETUP = 3;
  public static final int SCREEN_WIN_LEVEL = 4;

  /**
   * The same object as canvas, seen as a Surface; static, so every instance in the VM shares it.
   */
  public static Surface surface;
  public Canvas canvas;

  public int width, height, screenWidth, screenHeight;
  /**
   * transition counts ticks since the last screen change and elapsedMs the milliseconds since then
   * (or since beginPlay). time counts all milliseconds run while shown and unpaused, frameTicks
   * the length of the last loop pass, and frameCount the painted frames.
   */
  public int transition, elapsedMs, frameTicks, time, frameCount;
  public int screenState;
  public KeyState keyState = new KeyState();
  public int score, levelIndex, attempts, menuIndex;
  public int maxSlot = 7;
  public boolean failed, newGame, online;
  public boolean drawEnabled = true;

  public Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
  public Command helpCommand = new Command("Hjelp", Command.HELP, 8);
  public Command quitCommand = new Command("Avslutt", Command.EXIT, 9);
  public Command selectCommand = new Command("Velg", Command.OK, 0);
  private Command formBackCommand = new Command("Tilbake", Command.BACK, 0);

  private Thread thread;
  /**
   * hidden and paused each stop the clocks and tick. loading shows the progress bar instead of
   * paintState. screenChanged tells run that tick switched screens during the current pass.
   */
  private boolean running, hidden, paused, loading, screenChanged;
  private long lastTick;
  private int progress;
  /**
   * Running CRC-32 of the bytes given to writeBytes since resetConnection.
   */
  private int crc;

  /**
   * Built on first use by crc32 and shared by every later call.
   */
  private static int[] crcTable;

  public abstract void restoreSettings();

  public abstract void tick();

  public abstract void paintState(Graphics g);

  public abstract void resetLevel();

  protected void startApp() {
    // A second startApp comes after pauseApp; the thread is still running, so only the clock base
    // and the light are restored.
    if (thread != null) {
      showGame();
      return;
    }
    String name = "GameCanvas";
    // The first probed class that loads decides the surface; with neither, the plain GameCanvas is
    // used. hasClass catches Throwable, so a linkage Error also counts as absent.
    if (hasClass("com.nokia.mid.ui.FullCanvas"))
      name = "CommandCanvas";
    else if (hasClass("com.siemens.mp.game.Light"))
      name = "LightCanvas";
    try {
      surface = (Surface) Class.forName(name).newInstance();
    } catch (Exception e) {
      // Without a surface nothing can be shown, so startApp fails with the cause's text.
      throw new RuntimeException(e.toString());
    }
    canvas = (Canvas) surface;
    surface.setGame(this);
    canvas.setCommandListener(this);
    // Set before the canvas is shown so its first paints draw the bar and not paintState, which
    // would otherwise run before restoreSettings.
    loading = true;
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    thread = new Thread(this);
    thread.start();
  }

  private static boolean hasClass(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  protected void pauseApp() {
    // Only stops the clocks; run keeps looping and repainting.
    hidden = true;
  }

  protected void destroyApp(boolean unconditional) {
    // Ends the loop after its current pass; the thread is not interrupted.
    running = false;
  }

  public void run() {
    // The sizes are read on the game thread, after startApp made the canvas current.
    width = screenWidth = canvas.getWidth();
    height = screenHeight = canvas.getHeight();
    restoreSettings();
    loading = false;
    setScreen(SCREEN_MENU);
    lastTick = System.currentTimeMillis();
    while (running) {
      // Holding the lock across tick keeps keyDown and keyUp, which are synchronized on the same
      // object, from changing state in the middle of a tick.
      synchronized (this) {
        long now = System.currentTimeMillis();
        // The gap is measured on every pass, even while hidden or paused, so a long pause is never
        // added to the clocks on resume.
        frameTicks = (int) (now - lastTick);
        lastTick = now;
        if (!hidden && !paused) {
          elapsedMs += frameTicks;
          time += frameTicks;
          screenChanged = false;
          tick();
          // If tick called setScreen, transition keeps the 0 that setScreen gave it for this pass
          // instead of becoming 1.
          if (!screenChanged)
            transition++;
        }
      }
      canvas.repaint();
      try {
        // Ticks come about 30 ms apart plus the work of the pass; because frameTicks measures the
        // real gap, the clocks stay in milliseconds.
        Thread.sleep(30);
      } catch (InterruptedException e) {
      }
    }
  }

  public void paintGame(Graphics g) {
    if (loading) {
      int w = canvas.getWidth();
      int h = canvas.getHeight();
      paintBackground(g);
      g.setColor(0x00FFFFFF);
      // Example: with w = 176 and progress = 50, the outline is 132 px wide from x = 22 and the
      // fill is 132 * 50 / 100 = 66 px. Multiplying by progress before dividing keeps small fills
      // from rounding to 0.
      g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
      g.fillRect(w / 8, h / 2 - 4, w * 3 / 4 * progress / 100, 8);
      return;
    }
    if (drawEnabled)
      paintState(g);
    // Counted even when drawEnabled is false.
    frameCount++;
  }

  public void paintBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
  }

  public void setProgress(int percent) {
    progress = percent;
    canvas.repaint();
    // serviceRepaints paints before it returns, so the bar shows at once even when no loop pass
    // repaints, as while run is still inside restoreSettings.
    canvas.serviceRepaints();
  }

  public void showGame() {
    hidden = false;
    // Restarting the tick base makes the next frameTicks count from the resume.
    lastTick = System.currentTimeMillis();
    surface.setLight(0, 100);
  }

  /**
   * The host may tell that the canvas is hidden after it is already shown again (MicroEmulator
   * does when the canvas is made current while it is current), so only a canvas out of sight stops
   * the game.
   */
  public void hideGame() {
    hidden = !canvas.isShown();
  }

  public synchronized void keyDown(int key) {
    keyPressed(key);
  }

  public synchronized void keyUp(int key) {
    keyReleased(key);
  }

  public void keyPressed(int key) {
    // While paused, any key only resumes the game. The key is not passed on, so it neither sets
    // keyState nor starts a game.
    if (paused) {
      paused = false;
      lastTick = System.currentTimeMillis();
      return;
    }
    int action = setAction(key, true);
    // FIRE on the menu starts a new game: score and failed are cleared, and resetLevel prepares
    // the level before the setup screen.
    if (screenState == SCREEN_MENU && action == Canvas.FIRE) {
      score = 0;
      failed = false;
      newGame = true;
      resetLevel();
      setScreen(SCREEN_LEVEL_SETUP);
    }
  }

  public void keyReleased(int key) {
    setAction(key, false);
  }

  /**
   * Maps the key to its game action and sets or clears the matching keyState flag. It returns that
   * action, or 0 when the host rejects the key code; 0 matches none of the actions.
   */
  private int setAction(int key, boolean on) {
    int action;
    try {
      action = canvas.getGameAction(key);
    } catch (Exception e) {
      return 0;
    }
    if (action == Canvas.UP)
      keyState.up = on;
    else if (action == Canvas.DOWN)
      keyState.down = on;
    else if (action == Canvas.LEFT)
      keyState.left = on;
    else if (action == Canvas.RIGHT)
      keyState.right = on;
    else if (action == Canvas.FIRE)
      keyState.fire = on;
    return action;
  }

  /**
   * The only place screenState changes. It clears the screen's counters and flags the change for
   * run.
   */
  private void setScreen(int screen) {
    screenState = screen;
    transition = 0;
    elapsedMs = 0;
    screenChanged = true;
    updateCommands(screen);
  }

  public void advanceScreen() {
    switch (screenState) {
      case SCREEN_LEVEL_SETUP:
        setScreen(SCREEN_LEVEL_ACTIVE);
        break;
      case SCREEN_LEVEL_ACTIVE:
        // In the active level, attempts at 0 leads to the win screen; any other value raises
        // levelIndex and goes on to the next level. The menu has no case, so advanceScreen leaves
        // it unchanged.
        if (attempts == 0) {
          setScreen(SCREEN_WIN_LEVEL);
        } else {
          levelIndex++;
          failed = false;
          newGame = false;
          setScreen(SCREEN_LEVEL_SETUP);
        }
        break;
      case SCREEN_WIN_LEVEL:
        setScreen(SCREEN_GAME_OVER);
        break;
      case SCREEN_GAME_OVER:
        setScreen(SCREEN_MENU);
        break;
    }
  }

  /**
   * A lost attempt. With attempts at 3 it drops to 2 and the level is set up again; from 1 it
   * drops to 0 and the game ends.
   */
  public void openResult() {
    failed = true;
    newGame = true;
    attempts--;
    setScreen(attempts > 0 ? SCREEN_LEVEL_SETUP : SCREEN_GAME_OVER);
  }

  public void beginPlay() {
    elapsedMs = 0;
  }

  /**
   * Help and quit are added on every screen, and adding a command that is already present has no
   * effect. Pause is offered only on the level setup and active screens.
   */
  public void updateCommands(int screen) {
    canvas.addCommand(helpCommand);
    canvas.addCommand(quitCommand);
    if (screen == SCREEN_LEVEL_ACTIVE || screen == SCREEN_LEVEL_SETUP)
      canvas.addCommand(pauseCommand);
    else
      canvas.removeCommand(pauseCommand);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == pauseCommand) {
      // run stops the clocks and tick until the next key press clears paused.
      paused = true;
    } else if (c == helpCommand) {
      createForm("Hjelp", "Gå med venstre og høyre, hopp med opp eller midttasten, dukk med ned. "
          + "Hopp på monstrene, samle mynter og nå slutten av nivået.", true);
    } else if (c == quitCommand) {
      // destroyApp stops the loop before the MIDlet reports itself destroyed.
      destroyApp(true);
      notifyDestroyed();
    } else if (c == formBackCommand) {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  /**
   * Shows a single text item as the current screen. With withBack, the form's back command leads
   * to the canvas through commandAction. The form is returned so callers can add to it.
   */
  public Form createForm(String title, String text, boolean withBack) {
    Form form = new Form(title);
    form.append(text);
    if (withBack)
      form.addCommand(formBackCommand);
    form.setCommandListener(this);
    Display.getDisplay(this).setCurrent(form);
    return form;
  }

  /**
   * Returns the whole resource, or fallback when it is absent or a read fails; the stream is
   * closed in both cases.
   */
  public byte[] readResource(String name, byte[] fallback) {
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null)
      return fallback;
    try {
      return readAll(in);
    } catch (IOException e) {
      return fallback;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    // read blocks until data comes or returns -1 at the end, so the loop reads to the end of the
    // stream.
    while ((n = in.read(buf)) > 0)
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  /**
   * Reads key=value lines and trims both parts, so "a = 1" followed by a carriage return gives key
   * a and value 1. Lines without '=', or starting with it, are skipped, and a later key replaces
   * an earlier one.
   */
  public Hashtable parseProps(String text) {
    Hashtable props = new Hashtable();
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1)
        end = text.length();
      String line = text.substring(start, end);
      int eq = line.indexOf('=');
      if (eq > 0)
        props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      start = end + 1;
    }
    return props;
  }

  /**
   * The settings' hidden form is not decoded: the data is returned as it is.
   */
  public byte[] decrypt(byte[] data, String key) {
    return data;
  }

  /**
   * Each record holds two UTF strings, a name and then its value, in the store named game, which
   * is created if absent. The first record with a matching name gives the value; any exception, or
   * no match, gives fallback.
   */
  public String readRecord(String name, String fallback) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("game", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
        if (in.readUTF().equals(name))
          return in.readUTF();
      }
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
    return fallback;
  }

  /**
   * Replaces the first record whose name matches, or else adds a new one. Exceptions are caught
   * and end the write.
   */
  public void writeRecord(String name, String value) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("game", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(name);
      out.writeUTF(value);
      byte[] data = bytes.toByteArray();
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        int id = records.nextRecordId();
        if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(name)) {
          store.setRecord(id, data, 0, data.length);
          return;
        }
      }
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
    } finally {
      closeStore(store);
    }
  }

  private static void closeStore(RecordStore store) {
    try {
      if (store != null)
        store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * POSTs body when one is given and returns the response as UTF-8 text, or null for any status
   * other than 200; I/O errors are thrown. online is true only during the call, and finally resets
   * it even when the call throws.
   */
  public String postRequest(String url, byte[] body) throws IOException {
    HttpConnection connection = null;
    online = true;
    try {
      connection = (HttpConnection) Connector.open(url);
      connection.setRequestMethod(HttpConnection.POST);
      if (body != null) {
        OutputStream out = connection.openOutputStream();
        out.write(body);
        out.close();
      }
      if (connection.getResponseCode() != HttpConnection.HTTP_OK)
        return null;
      InputStream in = connection.openInputStream();
      try {
        return new String(readAll(in), "UTF-8");
      } finally {
        in.close();
      }
    } finally {
      online = false;
      if (connection != null)
        connection.close();
    }
  }

  /**
   * Starts a new running checksum; writeBytes then feeds it and checksum reads it.
   */
  public void resetConnection() {
    crc = 0;
  }

  public void writeBytes(byte[] data) {
    // Passing the previous result back in continues the CRC, so writing 1234 and then 56789 gives
    // the same value as writing 123456789 at once.
    crc = crc32(crc, data, 0, data.length);
  }

  public long checksum() {
    // The mask gives the CRC as an unsigned value, from 0 to 2^32 - 1.
    return crc & 0xFFFFFFFFL;
  }

  /**
   * Standard reflected CRC-32, polynomial 0xEDB88320, with inverted start and end, the same as
   * java.util.zip.CRC32.
   */
  private static int crc32(int crc, byte[] data, int offset, int length) {
    if (crcTable == null) {
      int[] table = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++)
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        table[n] = c;
      }
      crcTable = table;
    }
    // Inverting here and again at the end lets a returned value serve as the start of the next
    // call.
    crc = ~crc;
    for (int i = offset; i < offset + length; i++)
      crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
    return ~crc;
  }

  /**
   * PNG bytes (8-bit RGBA) of 4-bit ARGB pixels. The image data is zlib with stored blocks, as
   * CLDC has no compressor.
   */
  public static byte[] encodeImage(short[] pixels, int w, int h) {
    // Each row is one filter byte plus four bytes per pixel: for 200 by 100 pixels that is 801 *
    // 100 = 80100 bytes.
    int rawLength = (w * 4 + 1) * h;
    byte[] raw = new byte[rawLength];
    int p = 0;
    for (int y = 0; y < h; y++) {
      // Filter type 0, so each row is stored unchanged.
      raw[p++] = 0;
      for (int x = 0; x < w; x++) {
        int c = pixels[x + y * w];
        // Pixels pack alpha in bits 12 to 15, then red, green and blue. Multiplying by 17 spreads
        // 0..15 over 0..255, so 0xF00F gives red 0, green 0, blue 255 and alpha 255.
        raw[p++] = (byte) ((c >> 8 & 0xf) * 17);
        raw[p++] = (byte) ((c >> 4 & 0xf) * 17);
        raw[p++] = (byte) ((c & 0xf) * 17);
        raw[p++] = (byte) ((c >> 12 & 0xf) * 17);
      }
    }
    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
    zlib.write(0x78);
    zlib.write(0x01);
    int offset = 0;
    do {
      // A stored block holds at most 65535 bytes, so 80100 raw bytes become one block of 65535 and
      // a final block of 14565. The do-while writes one empty final block even when rawLength is
      // 0.
      int length = Math.min(65535, rawLength - offset);
      // Block header: the final-block bit with block type 0 (stored), then LEN and its one's
      // complement NLEN, each low byte first.
      zlib.write(offset + length == rawLength ? 1 : 0);
      zlib.write(length & 0xff);
      zlib.write(length >> 8);
      zlib.write(~length & 0xff);
      zlib.write(~length >> 8 & 0xff);
      zlib.write(raw, offset, length);
      offset += length;
    } while (offset < rawLength);
    // Adler-32 of the uncompressed data, with both sums kept below 65521, written big-endian as
    // the zlib trailer.
    int a = 1, b = 0;
    for (int i = 0; i < rawLength; i++) {
      a = (a + (raw[i] & 0xff)) % 65521;
      b = (b + a) % 65521;
    }
    writeInt(zlib, b << 16 | a);

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(0x89);
    png.write('P');
    png.write('N');
    png.write('G');
    png.write(0x0D);
    png.write(0x0A);
    png.write(0x1A);
    png.write(0x0A);
    byte[] header = new byte[13];
    putInt(header, 0, w);
    putInt(header, 4, h);
    // Bit depth 8 and colour type 6 (RGBA). The compression, filter and interlace bytes stay 0
    // from the array's initial values.
    header[8] = 8;
    header[9] = 6;
    writeChunk(png, "IHDR", header);
    writeChunk(png, "IDAT", zlib.toByteArray());
    writeChunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  /**
   * Writes the length, then the four-letter type with the data, then the CRC-32 of type and data;
   * type needs at least four characters.
   */
  private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
    byte[] chunk = new byte[data.length + 4];
    for (int i = 0; i < 4; i++)
      chunk[i] = (byte) type.charAt(i);
    System.arraycopy(data, 0, chunk, 4, data.length);
    writeInt(out, data.length);
    out.write(chunk, 0, chunk.length);
    writeInt(out, crc32(0, chunk, 0, chunk.length));
  }

  private static void writeInt(ByteArrayOutputStream out, int v) {
    byte[] b = new byte[4];
    putInt(b, 0, v);
    out.write(b, 0, 4);
  }

  /**
   * Big-endian, as PNG and the zlib trailer both need.
   */
  private static void putInt(byte[] b, int offset, int v) {
    b[offset] = (byte) (v >> 24);
    b[offset + 1] = (byte) (v >> 16);
    b[offset + 2] = (byte) (v >> 8);
    b[offset + 3] = (byte) v;
  }
}
