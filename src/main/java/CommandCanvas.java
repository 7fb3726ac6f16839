/*
 * Nokia full-screen canvas that passes painting, visibility and keys to the game and replaces the
 * native command bar with its own menu. Commands are kept in a vector in ascending priority order.
 * Pressing the left or right soft key builds an implicit List from their labels and shows it in
 * place of the current screen. commandAction restores the saved screen and passes the command at
 * the chosen row to the registered listener, so list rows and vector entries must stay in the same
 * order.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CommandCanvas extends FullCanvas implements Surface, CommandListener {
  private BaseGameCanvas game;
  private Vector commands = new Vector();
  private List menu;
  private Displayable previous;
  private Command cancelCommand = new Command("Avbryt", Command.CANCEL, 10);
  private CommandListener listener;
  
  @Override
  public Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setGame(BaseGameCanvas game) {
    this.game = game;
  }

  @Override
  public void paint(Graphics g) {
    game.paintGame(g);
  }

  @Override
  public void showNotify() {
    game.showGame();
  }

  @Override
  public void hideNotify() {
    game.hideGame();
  }

  @Override
  public void keyPressed(int key) {
    Displayable displayable = Display.getDisplay(game).getCurrent();
    
    // The menu check stops a second press from rebuilding the list while it is showing; previous
    // keeps the screen to return to.
    if ((key == FullCanvas.KEY_SOFTKEY1 || key == FullCanvas.KEY_SOFTKEY2) && displayable != menu) {
      previous = displayable;
      
      // The list is rebuilt on each opening, so commands added or removed since the last opening
      // are included.
      menu = new List("Valg", List.IMPLICIT);
      for (int i = 0; i < commands.size(); i++) {
        Command command = (Command) commands.elementAt(i);
        menu.append(command.getLabel(), null);
      }
      menu.addCommand(game.selectCommand);
      menu.addCommand(cancelCommand);
      menu.setCommandListener(this);
      
      Display.getDisplay(game).setCurrent(menu);
      
      game.hideGame();
      return;
    }

    // the middle soft key acts as fire
    if (key == FullCanvas.KEY_SOFTKEY3 && displayable != menu) {
      // The key is changed to the device's FIRE key code so the game needs no soft-key case;
      // keyReleased does the same, so presses and releases pair up.
      game.keyDown(game.canvas.getKeyCode(FIRE));
      return;
    }
    
    game.keyDown(key);
  }

  @Override
  public void keyReleased(int key) {
    if (key == FullCanvas.KEY_SOFTKEY3)
      key = game.canvas.getKeyCode(FIRE);
    game.keyUp(key);
  }

  @Override
  public void addCommand(Command command) {
    // As on any Displayable, a command already added is not added again.
    if (commands.contains(command))
      return;
    for (int i = 0; i < commands.size(); i++) {
      Command comm = (Command) commands.elementAt(i);
      // Inserting before the first command of equal or higher priority keeps ascending order, with
      // the newest first among ties: priorities 1,5 plus a new 5 give 1, new 5, old 5.
      if (comm.getPriority() >= command.getPriority()) {
        commands.insertElementAt(command, i);
        return;
      }
    }
    
    commands.addElement(command);
  }

  @Override
  public void removeCommand(Command command) {
    commands.removeElement(command);
  }

  @Override
  public void setLight(int light, int level) {
    DeviceControl.setLights(light, level);
  }

  @Override
  public void setCommandListener(CommandListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void commandAction(Command command, Displayable displayable) {
    game.showGame();
    
    // Cancel only restores the saved screen. A selection also needs a chosen row, and the listener
    // receives the list as the displayable.
    Display.getDisplay(game).setCurrent(previous);
    
    if ((command == List.SELECT_COMMAND || command == game.selectCommand) && menu.getSelectedIndex() >= 0) {
      if (listener != null)
        listener.commandAction((Command) commands.elementAt(menu.getSelectedIndex()), displayable);
    }
  }
}
