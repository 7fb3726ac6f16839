/*
 * Runs the game's screens on top of BaseGameCanvas. tick() calls a per-screen entry hook while
 * transition is 0, then a per-screen update, and paintState() calls the matching painter. On the
 * level screen, updateBoard() feeds advance() in slices of at most 50 ms; advance() drives the
 * level sub-states in updateLevel() and rolls the shown score toward score. The same state field
 * also holds the menu's key-setup and online-dialog sub-states: commandAction() enters them and
 * updateRequests() moves them through postRequest(). Key bindings, best score, nick and user id
 * share one record string, written by saveSettings() and read back by restoreSettings().
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Main extends BaseGameCanvas
{
    // values of state
    private static final int STATE_MENU=0;
    /**
     * Level sub-states. updateLevel() steps through them during advance(), so they reuse the
     * values of the menu sub-states above.
     */
    private static final int STATE_BOARD_SHOW=0;
    private static final int STATE_BOARD_ACTIVE=1;
    private static final int STATE_LEVEL_COMPLETE_MESSAGE=3;
    private static final int STATE_LEVEL_COMPLETE_COINS=4;
    private static final int STATE_LEVEL_COMPLETE_BOARD=5;
    /**
     * For any state from here through STATE_ONLINE_LAST, keyPressed() drops FIRE and
     * updateCommands() removes the pause command.
     */
    private static final int STATE_ENTER_NICK=10;
    private static final int STATE_REQUEST_START=11;
    private static final int STATE_REQUEST=12;
    private static final int STATE_VIEW_HIGHSCORES=13;
    private static final int STATE_VIEW_SERVER_ERROR=14;
    private static final int STATE_REQUEST_COMMUNITY_START=15;
    private static final int STATE_REQUEST_COMMUNITY=16;
    private static final int STATE_VIEW_COMMUNITY=17;
    // states from STATE_ENTER_NICK up to this one belong to the online score dialogs
    private static final int STATE_ONLINE_LAST=20;
    /**
     * While in this state, keyPressed() takes each press as the next key binding and does not pass
     * it on to the game.
     */
    private static final int STATE_KEYSETUP=31;
    
    private Image titleImage;
    private Image flagImage;
    /**
     * Running sum of the weights passed to advanceLoading(). It is static so that advanceLoading()
     * can be called without an instance reference.
     */
    private static int pointTotal;
    private Image headerImage;
    /**
     * Set by loadImages() from margin. leftMargin plus rightMargin always equals width, and
     * drawBonus() relies on that.
     */
    private int topMargin,leftMargin,rightMargin;
    /**
     * Title score lines. lastScoreText stays null until recordScore() runs and is cleared again by
     * resetLevel().
     */
    private String scoreText,lastScoreText;
    private GameScene board = new GameScene();
    public static Main instance;
    /**
     * Two separate generator states, each seeded from the clock cut to int, which can make the
     * seed negative.
     */
    public static int randomSeedA = (int)System.currentTimeMillis();
    public static int randomSeedB = (int)System.currentTimeMillis();
    /**
     * Maps String keys to String values: nick and user_id from the record, plus every property
     * merged in by loadHighscores().
     */
    private Hashtable settings=new Hashtable();
    private String[] messageLines;
    /**
     * scrollOffset, maxScroll and scrollStep are pixels shifted left by 12. maxScroll of -1 means
     * the current message has not yet been measured by paintMessage().
     */
    private int scrollOffset,maxScroll,scrollStep,margin;
    private int bestScore;
    private boolean fireHeld;
    
    private Command sendScoreCommand = new Command("Send poengsum", Command.SCREEN, 2);
    private Command onlineTop10Command = new Command("Online Top10", Command.SCREEN, 3);
    private Command sendCommand = new Command("Send", Command.OK, 0);
    private Command backCommand = new Command("Tilbake", Command.BACK, 0);
    private Command cancelCommand = new Command("", Command.CANCEL, 1);
    private TextField nickField;   
    
    public Command keySetupCommand = new Command("Tasteoppsett", Command.SCREEN, 5);
    public Command customKeysCommand = new Command("", Command.OK, 0);
    public Command standardKeysCommand = new Command("Standard", Command.CANCEL, 1);
    /**
     * Index (0 to 8) of the binding that the next press in STATE_KEYSETUP will set.
     */
    public byte keyConfigStep;
    
    /**
     * Direction and fire flags built from the custom bindings by setKeyState(). updateBoard() uses
     * them instead of keyState whenever keyFire is non-zero.
     */
    private KeyState simulatedKeys = new KeyState();
    /**
     * Default keypad bindings. After standardKeysCommand, keyFire is 0, which tells updateBoard()
     * to ignore these and use the inherited keyState.
     */
    private int keyUp=Canvas.KEY_NUM2,keyDown=Canvas.KEY_NUM8,keyLeft=Canvas.KEY_NUM4,keyRight=Canvas.KEY_NUM6;
    private int keyUpLeft=Canvas.KEY_NUM1,keyDownRight=Canvas.KEY_NUM9,keyUpRight=Canvas.KEY_NUM3,keyDownLeft=Canvas.KEY_NUM7;
    private int keyFire=Canvas.KEY_NUM5;
    public boolean newHighscore;
    public int startLevel;
    public int state;
    /**
     * stateTicks counts milliseconds since state last changed. levelTicks counts only milliseconds
     * spent in STATE_BOARD_ACTIVE.
     */
    public int stateTicks;
    public int levelTicks;
    private Image numberSheet;
    /**
     * Width of the whole number sheet. drawDigit() uses it to wrap glyph indexes into rows.
     */
    private int numberGlyphWidth;
    private Image levelSheet;
    private int levelGlyphWidth;
    /**
     * Score shown in the HUD, shifted left by 8. advance() moves it up toward score<<8 so the
     * number counts up instead of jumping.
     */
    private int displayedScore;
    /**
     * Milliseconds the HUD score stays visible. advance() reloads it while the score is rolling
     * and counts it down once the score has caught up.
     */
    private int bonusTimer;
    
    /**
     * Scales the running total to 0..90 as pointTotal*90/43352. For example, a total of 21676
     * reports 45. instance must already be set.
     */
    public static void advanceLoading(int delta){
        int baseTotal=43352;
        int maxProgress=90;
        pointTotal+=delta;
        int percent=(pointTotal*maxProgress)/baseTotal;
        instance.setProgress(percent);
    }
    
    public static int random()
    {
        // The mask clears the sign bit, so the result is never negative even when the clock-based
        // seed made the state negative.
        randomSeedA=(randomSeedA*171)%30269+1;
        return randomSeedA&0x7FFFFFFF;
    }
    
    /**
     * Same recurrence as random(), but on its own state, so calls to one do not shift the sequence
     * of the other.
     */
    public static int seededRandom()
    {
        randomSeedB=(randomSeedB*171)%30269+1;
        return randomSeedB&0x7FFFFFFF;
    }
    
    public static void addScore(int points)
    {
        // Does nothing until the constructor has set instance.
        if(instance!=null)instance.score+=points;
    }
    
    public Main()
    {
        instance=this;
    }
    
    private void loadTitleImage()
    {
        // Uses t1 unless it fails to load or is more than 8 px wider than the screen. The explicit
        // throw sends the oversized case into the same fallback to t2.
        try{
            titleImage = ImageLoader.load("/t1.png");
            if (titleImage.getWidth() > width+8) throw new RuntimeException();
        }catch (Throwable t){
            titleImage = ImageLoader.load("/t2.png");
        }
    }
    
    /**
     * flags picks the image: 1 and 2 select their own files and any other value the default. The
     * image is doubled when the screen fits twice its height and one and a half times its width;
     * for example, a 40x30 image on a 176x208 screen becomes 80x60.
     */
    private synchronized void loadFlagImage(int flags){
        String name="/de.png";
        if (flags==1) name="/nl.png";
        else if (flags==2) name="/fl.png";
        flagImage=ImageLoader.load(name);
        if (height>=flagImage.getHeight()*2 && width>=(flagImage.getWidth()*3)/2){
            flagImage=ImageLoader.resize(flagImage,flagImage.getWidth()*2,flagImage.getHeight()*2,false);
        }
    }
    
    public void restoreSettings()
    {
        // Images load first and take the progress bar to 90 before the saved record is read.
        loadImages();
        setProgress(90);
        bestScore = 0;
        String data=readRecord("",null);
        if (data!=null){
            try{
                int pos,newPos;
                keyUp=(short)data.charAt(0);
                keyDown=(short)data.charAt(1);
                keyLeft=(short)data.charAt(2);
                keyRight=(short)data.charAt(3);
                keyUpLeft=(short)data.charAt(4);
                keyUpRight=(short)data.charAt(5);
                keyDownLeft=(short)data.charAt(6);
                keyDownRight=(short)data.charAt(7);
                keyFire=(short)data.charAt(8);
                // After the keys come the best score as decimal digits, a '\0', the nick, another
                // '\0', and the user id running to the end of the string.
                pos=9;
                newPos=data.indexOf('\0',pos);
                bestScore=Integer.parseInt(data.substring(pos,newPos));
                pos=newPos+1;
                newPos=data.indexOf('\0',pos);
                settings.put("nick",data.substring(pos,newPos));
                settings.put("user_id",data.substring(newPos+1));
            }catch (Exception ex){
            }
        }
        scoreText="Beste: "+bestScore;
        // Runs after the record is read, so loadHighscores() can carry the stored nick over the
        // properties it merges.
        loadHighscores();
    }
    
    private void saveSettings(){
        // Writes the layout that restoreSettings() parses: nine key chars, the best score, '\0',
        // the nick, '\0', the user id.
        StringBuffer buf=new StringBuffer();
        buf.append((char)keyUp);
        buf.append((char)keyDown);
        buf.append((char)keyLeft);
        buf.append((char)keyRight);
        buf.append((char)keyUpLeft);
        buf.append((char)keyUpRight);
        buf.append((char)keyDownLeft);
        buf.append((char)keyDownRight);
        buf.append((char)keyFire);
        buf.append(bestScore);
        buf.append((char)0);
        buf.append((String)settings.get("nick"));
        buf.append((char)0);
        buf.append((String)settings.get("user_id"));
        writeRecord("",buf.toString());
    }
    
    public void tick()
    {
        // Entry hooks that run while transition is 0, before the per-screen update in the second
        // switch.
        if (transition==0){
            switch (screenState){
                case SCREEN_MENU:
                    resetMenuIndex();
                    break;
                case SCREEN_LEVEL_ACTIVE:
                    releaseImages();
                    break;
                case SCREEN_GAME_OVER:
                    recordScore();
                    break;
                case SCREEN_LEVEL_SETUP:
                    startWait();
                    break;
                case SCREEN_WIN_LEVEL:
                    startWin();
                    break;
            }
        }
        switch (screenState){
            case SCREEN_MENU:
                updateRequests();
                break;
            case SCREEN_LEVEL_ACTIVE:
                updateBoard();
                break;
            case SCREEN_GAME_OVER:
                updateGameOver();
                break;
            case SCREEN_LEVEL_SETUP:
                updateWait();
                break;
            case SCREEN_WIN_LEVEL:
                updateTimeout();
                break;
        }
    }
    
    public void paintState(Graphics g){
        switch (screenState){
            case SCREEN_MENU:
                paintMenu(g);
                break;
            case SCREEN_LEVEL_ACTIVE:
                paintBoard(g);
                break;
            case SCREEN_GAME_OVER:
                paintGameOverResult(g);
                break;
            case SCREEN_LEVEL_SETUP:
                paintLevelSetup(g);
                break;
            case SCREEN_WIN_LEVEL:
                paintWin(g);
                break;
        }
    }
    
    public void resetMenuIndex(){
        menuIndex=0;
    }

    /**
     * The parent class handles the release first, then the flags set from the custom bindings are
     * cleared.
     */
    public void keyReleased(int keyCode){
        super.keyReleased(keyCode);
        setKeyState(keyCode,false);
    }

    public void keyPressed(int keyCode){
        // Each step ignores only a press equal to the binding set in the step before, and in that
        // case does not advance; earlier bindings are not compared. For example, at step 2 the up
        // key is accepted but the down key is not.
        if (state==STATE_KEYSETUP){
            switch (keyConfigStep){
                case 0:
                    keyUp=keyCode;
                    break;
                case 1:
                    if (keyCode==keyUp) return;
                    keyDown=keyCode;
                    break;
                case 2:
                    if (keyCode==keyDown) return;
                    keyLeft=keyCode;
                    break;
                case 3:
                    if (keyCode==keyLeft) return;
                    keyRight=keyCode;
                    break;
                case 4:
                    if (keyCode==keyRight) return;
                    keyUpLeft=keyCode;
                    break;
                case 5:
                    if (keyCode==keyUpLeft) return;
                    keyUpRight=keyCode;
                    break;
                case 6:
                    if (keyCode==keyUpRight) return;
                    keyDownLeft=keyCode;
                    break;
                case 7:
                    if (keyCode==keyDownLeft) return;
                    keyDownRight=keyCode;
                    break;
                case 8:
                    if (keyCode==keyDownRight) return;
                    keyFire=keyCode;
                    // The ninth press ends setup, returns to the menu and saves all nine bindings.
                    // keyConfigStep is left at 9.
                    state=STATE_MENU;
                    saveSettings();
                    break;
            }
            keyConfigStep++;
            return;
        }
        // FIRE is dropped in the online dialog states before it reaches the parent class or the
        // custom key flags.
        if (canvas.getGameAction(keyCode)==Canvas.FIRE && state>=STATE_ENTER_NICK && state<=STATE_ONLINE_LAST) return;
        super.keyPressed(keyCode);
        setKeyState(keyCode,true);
    }
    
    /**
     * The first matching binding in this else-if order wins. Diagonal bindings set or clear both
     * of their axes, so releasing a diagonal clears those axes even if a straight key for one of
     * them is still held.
     */
    private void setKeyState(int keyCode,boolean on){
        if (keyCode==keyUp) simulatedKeys.up=on;
        else if (keyCode==keyDown) simulatedKeys.down=on;
        else if (keyCode==keyLeft) simulatedKeys.left=on;
        else if (keyCode==keyRight) simulatedKeys.right=on;
        else if (keyCode==keyDownLeft){
            simulatedKeys.down=on;
            simulatedKeys.left=on;
        }else if (keyCode==keyDownRight){
            simulatedKeys.down=on;
            simulatedKeys.right=on;
        }else if (keyCode==keyUpLeft){
            simulatedKeys.up=on;
            simulatedKeys.left=on;
        }else if (keyCode==keyUpRight){
            simulatedKeys.up=on;
            simulatedKeys.right=on;
        }else if (keyCode==keyFire) simulatedKeys.fire=on;
    }
    
    public void updateCommands(int state){
        switch (state){
            case SCREEN_MENU:
                // The online commands are added only when their URL properties were loaded, and
                // never while an online dialog is open.
                if (this.state<STATE_ENTER_NICK || this.state>STATE_ONLINE_LAST){
                    if (settings.get("hiscore_url")!=null) canvas.addCommand(sendScoreCommand);
                    if (settings.get("community_url")!=null) canvas.addCommand(onlineTop10Command);
                }
                canvas.addCommand(keySetupCommand);
                break;            
            case SCREEN_LEVEL_SETUP:
                if (!online){
                    canvas.removeCommand(onlineTop10Command);
                    canvas.removeCommand(sendScoreCommand);
                }
                canvas.removeCommand(keySetupCommand);
                break;
        }
        super.updateCommands(state);
        // Runs after the parent class has updated its commands, so the pause command stays removed
        // during online dialogs.
        if (this.state>=STATE_ENTER_NICK && this.state<=STATE_ONLINE_LAST){
            canvas.removeCommand(pauseCommand);
        }
    }
    
    public void commandAction(Command c,Displayable d){
        if (c==sendScoreCommand){
            String nick=(String)settings.get("nick");
            javax.microedition.lcdui.Form form=createForm("Send poengsum","Velg ditt kallenavn",false);
            // The nick field is sized to at least 10 characters, or to the current nick's length
            // if that is longer.
            nickField=new TextField(null,nick,Math.max(10,nick.length()),TextField.ANY);
            form.append(nickField);
            form.addCommand(sendCommand);
            form.addCommand(cancelCommand);
            // Only the form is shown at this point. Sending or cancelling is handled by the
            // sendCommand and cancelCommand branches below.
            state=STATE_ENTER_NICK;
        }else if (c==onlineTop10Command){
            // Shows the wait text and starts the 500 ms delay in updateRequests(). The menu
            // commands are removed so nothing else can start while the request runs.
            setMessage("Vennligst\nvent...\n(kan ta et\npar minutter)");
            state=STATE_REQUEST_COMMUNITY_START;
            stateTicks=0;
            canvas.removeCommand(pauseCommand);
            canvas.removeCommand(helpCommand);
            canvas.removeCommand(quitCommand);
            canvas.removeCommand(sendScoreCommand);
            canvas.removeCommand(onlineTop10Command);
            canvas.removeCommand(keySetupCommand);
        }else if (c==backCommand){
            state=STATE_MENU;
            canvas.removeCommand(backCommand);
            canvas.addCommand(pauseCommand);
            canvas.addCommand(helpCommand);
            canvas.addCommand(quitCommand);
            canvas.addCommand(sendScoreCommand);
            canvas.addCommand(onlineTop10Command);
            canvas.addCommand(keySetupCommand);
            Display.getDisplay(this).setCurrent(canvas);
        }else if (c==sendCommand){
            // The nick is cleaned and saved before the request, so it persists even if the send
            // fails.
            settings.put("nick",sanitizeNick(nickField.getString()));
            saveSettings();
            setMessage("Vennligst\nvent...\n(kan ta et\npar minutter)");
            // stateTicks restarts at 0 so updateRequests() waits 500 ms in STATE_REQUEST_START,
            // leaving time to paint the wait message before the request.
            state=STATE_REQUEST_START;
            stateTicks=0;
            canvas.removeCommand(pauseCommand);
            canvas.removeCommand(helpCommand);
            canvas.removeCommand(quitCommand);
            canvas.removeCommand(sendScoreCommand);
            canvas.removeCommand(onlineTop10Command);
            canvas.removeCommand(keySetupCommand);
            Display.getDisplay(this).setCurrent(canvas);
        }else if (c==cancelCommand){
            state=STATE_MENU;
            Display.getDisplay(this).setCurrent(canvas);
        }else if (c==keySetupCommand){
            javax.microedition.lcdui.Form form=createForm("Tasteoppsett","Brukerdefinerte-(m/diagonale taster) eller Standard-taster?",false);
            form.addCommand(customKeysCommand);
            form.addCommand(standardKeysCommand);
        }else if (c==customKeysCommand){
            keyConfigStep=0;
            state=STATE_KEYSETUP;
            Display.getDisplay(this).setCurrent(canvas);
        }else if (c==standardKeysCommand){
            // A keyFire of 0 makes updateBoard() use the inherited keyState. The custom bindings
            // stay stored but are no longer used.
            keyFire=0;
            saveSettings();
            Display.getDisplay(this).setCurrent(canvas);
        }else super.commandAction(c,d);
    }
    
    private void loadHighscores()
    {
        // Prefers the plain resource. The .raw one is read only when the plain one is missing, and
        // is passed through decrypt() before parsing.
        boolean crypted=false;
        byte[] data=readResource("/p.txt",null);
        if (data==null){
            data=readResource("/p.raw",null);
            crypted=true;
        }
        if (data!=null){
            if (crypted) data=decrypt(data,"");
            Hashtable tmp=parseProps(new String(data));
            Enumeration enumeration=tmp.keys();
            // The nick is saved before merging, because the resource's properties overwrite
            // settings key by key.
            Object nick=settings.get("nick");
            while (enumeration.hasMoreElements()){
                Object key=enumeration.nextElement();
                Object value=tmp.get(key);
                settings.put(key,value);
            }
            if (nick!=null) settings.put("nick",nick);
            if (settings.get("nick")==null) settings.put("nick","Anonymous");
            if (settings.get("user_id")==null){
                // A new user id is the elapsed time since a fixed base, divided by 10, plus one
                // letter from 'A' to 'T'. It is saved immediately so later runs reuse it. Nothing
                // here runs if neither resource exists.
                String uid=Long.toString((System.currentTimeMillis()-1061964698892L)/10);
                uid+=String.valueOf((char)(65+(Math.abs(new Random().nextInt())%20)));
                settings.put("user_id",uid);
                saveSettings();
            }
        }
    }
    
    /**
     * Splits on '\n'; the line count is the number of newlines plus one. A trailing newline gives
     * an empty last line; for example, "ab\n" becomes {"ab",""}. Setting maxScroll to -1 makes the
     * next paintMessage() measure the new text.
     */
    private void setMessage(String message){
        scrollOffset=0;
        maxScroll=-1;
        scrollStep=0;
        int index=-1;
        int count=1;
        while ((index=message.indexOf('\n',index+1))!=-1) count++;
        messageLines=new String[count];
        int tail=0;
        index=0;
        int i=0;
        while (true){
            int ind2=message.indexOf('\n',i);
            if (ind2==-1) ind2=message.length();
            messageLines[tail]=message.substring(i,ind2);
            i=ind2+1;
            tail++;
            if (i>message.length()) break;
        }
    }
    
    private void scrollMessage(int frameTime,KeyState keyState){
        // Only messages taller than the screen scroll. Movement is scrollStep per second, scaled
        // by frameTime; for example, a 12 px line height gives scrollStep 98304 (two lines per
        // second), so a 50 ms frame moves 4915, about 1.2 px.
        if (maxScroll>0){
            int currentScroll=scrollOffset;
            if (keyState.down){
                currentScroll+=(scrollStep*frameTime)/1000;
                if (currentScroll>maxScroll) currentScroll=maxScroll;
            }else if (keyState.up){
                currentScroll-=(scrollStep*frameTime)/1000;
                if (currentScroll<0) currentScroll=0;
            }
            scrollOffset=currentScroll;
        }
    }
    
    public void updateRequests()
    {
        switch (state){
            case STATE_REQUEST_COMMUNITY_START:
                // The two START states wait 500 ms so the wait message gets painted before the
                // request call that follows.
                if (stateTicks>=500) state=STATE_REQUEST_COMMUNITY;
                break;
            case STATE_REQUEST_START:
                if (stateTicks>=500) state=STATE_REQUEST;
                break;
            case STATE_REQUEST_COMMUNITY:
                // Builds the query from community_url plus each optional setting that is present,
                // then posts it. A null reply shows Err1. Otherwise the trimmed reply is shown
                // under a "Highscore" line.
                try{
                    String firstParam=(String)settings.get("");
                    String secondParam=(String)settings.get("");
                    StringBuffer buffer=new StringBuffer();
                    buffer.append((String)settings.get("community_url"));
                    if (firstParam!=null){
                        buffer.append("");
                        buffer.append(firstParam);
                        buffer.append('&');
                    }
                    if (secondParam!=null){
                        buffer.append("");
                        buffer.append(secondParam);
                        buffer.append('&');
                    }
                    String result=postRequest(buffer.toString(),null);
                    if (result==null){
                        setMessage("Kan ikke\nkontakte\nserver.\n\nVennligst\nprøv igjen\nsenere.\nErr1");
                        state=STATE_VIEW_SERVER_ERROR;
                    }else{
                        buffer.setLength(0);
                        buffer.append("Highscore\n");
                        buffer.append(result.trim());
                        setMessage(buffer.toString());
                        state=STATE_VIEW_COMMUNITY;
                    }
                }catch (Exception e){
                    setMessage("Kan ikke\nkontakte\nserver.\n\nVennligst\nprøv igjen\nsenere.");
                    state=STATE_VIEW_SERVER_ERROR;
                }finally{
                    // The finally block adds the back command on every outcome, so the user can
                    // always leave the result screen.
                    canvas.addCommand(backCommand);
                }
                break;
            case STATE_REQUEST:
                try{
                    String uid=(String)settings.get("user_id");
                    String nick=(String)settings.get("nick");
                    String firstParam=(String)settings.get("");
                    String secondParam=(String)settings.get("");
                    // The fields are passed to writeBytes() in the same order they later appear in
                    // the URL, before checksum() is appended to the query.
                    resetConnection();
                    if (firstParam!=null) writeBytes(firstParam.getBytes());
                    if (secondParam!=null) writeBytes(secondParam.getBytes());
                    writeBytes(uid.getBytes());
                    writeBytes(nick.getBytes());
                    writeBytes(Integer.toString(bestScore).getBytes());
                    StringBuffer buffer=new StringBuffer();
                    buffer.append((String)settings.get("hiscore_url"));
                    if (firstParam!=null){
                        buffer.append("");
                        buffer.append(firstParam);
                        buffer.append('&');
                    }
                    if (secondParam!=null){
                        buffer.append("");
                        buffer.append(secondParam);
                        buffer.append('&');
                    }
                    buffer.append("uid=");
                    buffer.append(urlEncode(uid));
                    buffer.append("&nick=");
                    buffer.append(urlEncode(nick));
                    buffer.append("&score=");
                    buffer.append(bestScore);
                    buffer.append("&checksum=");
                    buffer.append(checksum());
                    String url=buffer.toString();
                    String result=postRequest(url,null);
                    if (result==null || result.length()==0){
                        setMessage("Kan ikke\nkontakte\nserver.\n\nVennligst\nprøv igjen\nsenere.\nErr1");
                        state=STATE_VIEW_SERVER_ERROR;
                    }else{
                        // Only the text before the reply's last space is shown as the list
                        // position. A reply with no space shows Err3, and an empty or null reply
                        // shows Err1.
                        int index=result.lastIndexOf(' ');
                        if (index!=-1){
                            buffer=new StringBuffer();
                            buffer.append("Posisjon i\nhighscore-\nlisten:\n");
                            buffer.append(result.substring(0,index));
                            setMessage(buffer.toString());
                            state=STATE_VIEW_HIGHSCORES;
                        }else{
                            setMessage("Kan ikke\nkontakte\nserver.\n\nVennligst\nprøv igjen\nsenere.\nErr3");
                            state=STATE_VIEW_SERVER_ERROR;
                        }
                    }
                }catch (Exception e){
                    setMessage("Kan ikke\nkontakte\nserver.\n\nVennligst\nprøv igjen\nsenere.\nErr2 "+e.getMessage());
                    state=STATE_VIEW_SERVER_ERROR;
                }finally{
                    canvas.addCommand(backCommand);
                }
                break;
            case STATE_VIEW_HIGHSCORES:
            case STATE_VIEW_SERVER_ERROR:
            case STATE_VIEW_COMMUNITY:
                scrollMessage(frameTicks,keyState);
                break;
        }
        // stateTicks grows on every menu tick, whatever the state; the 500 ms waits above depend
        // on this.
        stateTicks+=frameTicks;
    }
    
    private static final String urlEncode(String input){
        // Only spaces are converted, to '+'; other characters pass through unchanged. null is
        // returned as null.
        if (input!=null) input=input.replace(' ','+');
        return input;
    }
    
    /**
     * Letters and digits are kept, and each character failing the test becomes '_', so the result
     * always has the same length as the input.
     */
    private String sanitizeNick(String str){
        StringBuffer buffer=new StringBuffer(str.length());
        for (int i=0;i<str.length();i++){
            char c=str.charAt(i);
            if (Character.isDigit(c)||Character.isUpperCase(c)||Character.isLowerCase(c)||"".indexOf(c)>=0) buffer.append(c);
            else buffer.append('_');
        }
        return buffer.toString();
    }
    
    private void paintMessage(Graphics g)
    {
        Font font=g.getFont();
        int lineHeight=font.getHeight();        
        g.setColor(0x00FFFFFF);
        // Measures once per message. Text shorter than the screen gets a negative offset that
        // centres it; for example, 120 px of text on a 208 px screen gives an offset of -(44<<12),
        // so drawing starts at y=44. In the community view, each row after the header counts as
        // one line for three entries.
        if (maxScroll==-1){
            int linesCount=messageLines.length;
            if (state==STATE_VIEW_COMMUNITY) linesCount=(messageLines.length-1)/3+1;
            int totalHeight=linesCount*lineHeight;
            if (totalHeight<height){
                scrollOffset=-(height-totalHeight>>1)<<12;
                maxScroll=0;
            }else maxScroll=(totalHeight-height)<<12;
            scrollStep=lineHeight<<13;
        }
        int y=(-scrollOffset)>>12;
        int chWid=font.charWidth('0');
        for (int i=0;i<messageLines.length;i++){
            // Community entries after the header are drawn in groups of three on one row: the
            // first at the left edge, the second after the first's width measured in '0'
            // characters, and the third right-aligned.
            if (state==STATE_VIEW_COMMUNITY && i>0 && i+2<messageLines.length){
                int wid=messageLines[i].length()*chWid+chWid/2;
                String tmp=messageLines[i+1];
                int wid2=font.stringWidth(tmp);
                int wid3=wid+font.stringWidth(messageLines[i+2]);
                // If the row would overflow the screen, the middle text is cut one character at a
                // time until it fits with "...". The shortened text is written back into
                // messageLines, so later paints start from it.
                if (wid3+wid2>width){
                    int limit=width-wid3;
                    int cut=tmp.length();
                    int chWid2=font.stringWidth("...");
                    while (wid2+chWid2>limit && cut>0){
                        cut--;
                        wid2=wid2-font.charWidth(tmp.charAt(cut));
                    }
                    tmp=new StringBuffer().append(tmp.substring(0,cut)).append("...").toString();
                    messageLines[i+1]=tmp;
                }
                g.drawString(messageLines[i],0,y,Graphics.LEFT|Graphics.TOP);
                g.drawString(tmp,wid,y,Graphics.LEFT|Graphics.TOP);
                g.drawString(messageLines[i+2],width,y,Graphics.RIGHT|Graphics.TOP);
                i+=2;
            }else g.drawString(messageLines[i],width/2,y,Graphics.HCENTER|Graphics.TOP);
            y+=lineHeight;
        }
        // Bit 9 of elapsedMs blinks the arrows: about 512 ms shown, 512 ms hidden. The up arrow
        // appears once the text is scrolled down, and the down arrow while more text lies below.
        if ((((elapsedMs>>9)&1)==0)){
            if (scrollOffset>0){
                int x=width-6-2;
                int y2=2;
                g.setColor(0x00000000);
                drawScrollArrow(g,x+1,y2,true);
                drawScrollArrow(g,x,y2+1,true);
                drawScrollArrow(g,x-1,y2,true);
                drawScrollArrow(g,x,y2-1,true);
                g.setColor(0x00FFFFFF);
                drawScrollArrow(g,x,y2,true);
            }
            if (maxScroll>0 && scrollOffset<maxScroll){
                int x=width-6-2;
                int y2=height-8-2;
                g.setColor(0x00000000);
                drawScrollArrow(g,x+1,y2,false);
                drawScrollArrow(g,x,y2+1,false);
                drawScrollArrow(g,x-1,y2,false);
                drawScrollArrow(g,x,y2-1,false);
                g.setColor(0x00FFFFFF);
                drawScrollArrow(g,x,y2,false);
            }
        }
    }
    
    /**
     * Draws a 7 by 9 px arrow, with a stem at x+3 and the head at the top or bottom depending on
     * up.
     */
    private void drawScrollArrow(Graphics g,int x,int y,boolean up){
        g.drawLine(x+3,y,x+3,y+8);
        if (up){
            g.drawLine(x,y+3,x+3,y);
            g.drawLine(x+3,y,x+6,y+3);
        }else{
            g.drawLine(x,y+8-3,x+3,y+8);
            g.drawLine(x+3,y+8,x+6,y+8-3);
        }
    }
    
    public void paintMenu(Graphics g)
    {
        // The title image is reloaded here after releaseImages() cleared it for the level screen.
        if (titleImage==null) loadTitleImage();
        paintBackground(g);
        if (state==STATE_VIEW_HIGHSCORES || state==STATE_REQUEST_START || state==STATE_REQUEST || state==STATE_VIEW_SERVER_ERROR || state==STATE_REQUEST_COMMUNITY_START || state==STATE_REQUEST_COMMUNITY || state==STATE_VIEW_COMMUNITY){
            paintMessage(g);
            return;
        }
        if (state==STATE_KEYSETUP){
            int height_=g.getFont().getHeight();
            String txt="";
            switch (keyConfigStep){
                case 1:
                    txt="";
                    break;
                case 2:
                    txt="Venstre";
                    break;
                case 3:
                    txt="Høyre";
                    break;
                case 4:
                    txt="Opp+Venstre";
                    break;
                case 5:
                    txt="Opp+Høyre";
                    break;
                case 6:
                    txt="Ned+Venstre";
                    break;
                case 7:
                    txt="Ned+Høyre";
                    break;
                case 8:
                    txt="Hoppe/Velge";
                    break;
            }
            // (height-height_)>>1 centres one text line vertically, because subtraction binds
            // tighter than the shift.
            drawOutlinedText(g,0x00FFFFFF,txt,width/2,height-height_>>1,Graphics.HCENTER|Graphics.TOP);
            return;
        }
        // draw title
        Image img=titleImage;
        if (img!=null){
            g.drawImage(img,width-img.getWidth()>>1,0,Graphics.LEFT|Graphics.TOP);
            int x=width>>1;
            int y=height-g.getFont().getHeight()*3/2;
            // The best score is shown when no game has ended yet or the last score equals it.
            // Otherwise, while the best score is higher, bit 12 of stateTicks switches between
            // best and last about every 4.1 s.
            if (lastScoreText==null || bestScore==score || (bestScore>score && (((stateTicks>>12)&1)==0))) drawOutlinedText(g,0x00FFFFFF,scoreText,x,y,Graphics.HCENTER|Graphics.TOP);
            else drawOutlinedText(g,0x00FFFFFF,lastScoreText,x,y,Graphics.HCENTER|Graphics.TOP);
        }
    }
    
    public void paintBackground(Graphics g){
        // Resets the clip first, because drawing such as drawLevelGlyph() leaves a narrow clip
        // behind.
        g.setClip(0,0,width,height);
        super.paintBackground(g);
    }
    
    public void resetLevel(){
        board.reset();
        // A new game starts on level 0 with 3 attempts and without the last score line.
        attempts=3;
        lastScoreText=null;
        levelIndex=0;
    }
    
    public void startWait()
    {
        beginPlay();
        // Drawing stays off until updateWait() has set up the level.
        drawEnabled=false;
    }
    
    public void updateWait(){
        // The level is built when transition reaches 2. After that, the screen moves on once it
        // has been shown for more than 3 s.
        if (transition==2){
            setStartLevel(levelIndex);
            drawEnabled=true;
        }else if (transition>2 && elapsedMs>3000){
            advanceScreen();
        }
    }

    public void paintLevelSetup(Graphics g)
    {
        // One image follows a failed attempt and another is used otherwise. The image is loaded on
        // every paint.
        if (failed) loadFlagImage(0);
        else loadFlagImage(1);
        if (flagImage==null) return;
        paintBackground(g);
        int textHeight=g.getFont().getHeight();
        // compact is true when the screen has room for the image plus two text lines. Only then
        // are the header bar and the level number below it drawn.
        boolean compact=height-textHeight*2>flagImage.getHeight();
        drawPlaque(g);
        if (compact){
            // show the level number below the header bar
            int centerX=width/2;
            int centerY=headerImage.getHeight()+4+4;
            drawOutlinedText(g,0x00FFFFFF,"Nivå "+(levelIndex+1),centerX,centerY,Graphics.HCENTER|Graphics.TOP);
            // paint header bar
            paintHeader(g);
        }else{
            int centerX=width/2;
            drawOutlinedText(g,0x00FFFFFF,"Nivå "+(levelIndex+1),centerX,textHeight,Graphics.HCENTER|Graphics.BOTTOM);
        }
        // The first 1.5 s show the retry or get-ready text; after that, the remaining attempts are
        // shown.
        if (elapsedMs<1500) drawOutlinedText(g,0x00FFFFFF,failed?"Prøv igjen.":"Gjør deg klar!",width/2,height-5,Graphics.HCENTER|Graphics.BOTTOM);
        else drawOutlinedText(g,0x00FFFFFF,"Forsøk igjen: "+attempts,width/2,height-5,Graphics.HCENTER|Graphics.BOTTOM);
    }
    
    private void paintHeader(Graphics g){
        g.setColor(0x00FFFFFF);
        // A white bar as tall as the header image, then four fading grey lines under it: 255, 191,
        // 127 and 63.
        g.fillRect(0,0,width,headerImage.getHeight()+1);
        for (int i=0;i<4;i++){
            int color=255*(4-i)/4;
            g.setColor(color,color,color);
            g.drawLine(0,headerImage.getHeight()+i+1,width,headerImage.getHeight()+i+1);
        }
        g.drawImage(headerImage,width/2,2,Graphics.HCENTER|Graphics.TOP);
    }
    
    /**
     * Draws a black copy offset by one pixel in each of the four directions, then the coloured
     * text on top, so it stays readable on any background.
     */
    private void drawOutlinedText(Graphics g,int color,String text,int x,int y,int anchor){
        g.setColor(0x00000000);
        g.drawString(text,x+1,y,anchor);
        g.drawString(text,x,y+1,anchor);
        g.drawString(text,x-1,y,anchor);
        g.drawString(text,x,y-1,anchor);
        g.setColor(color);
        g.drawString(text,x,y,anchor);
    }
    
    public void releaseImages()
    {
        // The title image is dropped when the level screen starts, to free memory while playing.
        titleImage = null;
        System.gc();
    }
    
    public void updateBoard()
    {
        int remainingTicks=frameTicks;
        // the game is stepped in slices of at most 50 ms
        final int frameLength=50;
        KeyState keys=keyState;
        // The custom key flags replace keyState unless standard keys were chosen (keyFire 0).
        if (keyFire!=0) keys=simulatedKeys;
        // advance one frame at a time
        while (remainingTicks>frameLength && screenState==SCREEN_LEVEL_ACTIVE){
            advance(frameLength,keys);
            remainingTicks-=frameLength;
        }
        
        // advance level by remaining ticks
        if (screenState==SCREEN_LEVEL_ACTIVE) advance(remainingTicks,keys);
    }

    public void paintBoard(Graphics g)
    {
        paintHud(g);
    }
    
    public void startWin(){
        beginPlay();
    }
    
    public void updateTimeout(){
        // Leaves the win screen after 3 s.
        if (elapsedMs>3000){
            advanceScreen();
        }
    }
    
    private void drawPlaque(Graphics g)
    {
        // Centres the flag image on the screen.
        int x=(width-flagImage.getWidth())>>1;
        int y=(height-flagImage.getHeight())>>1;
        g.drawImage(flagImage,x,y,Graphics.LEFT|Graphics.TOP);
    }
    
    public void paintWin(Graphics g)
    {
        loadFlagImage(2);
        if (flagImage==null) return;
        paintBackground(g);
        drawPlaque(g);
        // Places the text one font height below the centred image, plus the header height in
        // compact layout, but never lower than 5 px above the bottom edge.
        boolean compact=height-g.getFont().getHeight()*2>flagImage.getHeight();
        int heightLeft=height-flagImage.getHeight();
        int y=(heightLeft>>1)+flagImage.getHeight();
        y+=g.getFont().getHeight();
        if (compact){
            y+=headerImage.getHeight();
        }
        if (y>height-5) y=height-5;
        g.setColor(0x0080FF80);
        // Bit 9 of elapsedMs blinks the text with a period of about 1 s.
        if ((((elapsedMs>>9)&1)==0)) drawOutlinedText(g,0x0080FF80,"GRATULERER!",width/2,y,Graphics.HCENTER|Graphics.BOTTOM);
        if (compact){
            paintHeader(g);
        }
    }
    
    public void recordScore(){
        // Runs once when the game-over screen starts. A score must be strictly higher than the
        // best to count as a record and be saved; a tie is not a record.
        startLevel=-1;
        lastScoreText="Siste: "+score;
        newHighscore=score>bestScore;
        if (newHighscore){
            bestScore=score;
            scoreText="Beste: "+bestScore;
            saveSettings();
        }
    }
    
    public void updateGameOver(){
        // Leaves the game-over screen after 3 s.
        if (elapsedMs>3000){
            advanceScreen();
        }
    }
    
    public void paintGameOverResult(Graphics g){
        loadFlagImage(2);
        if (flagImage==null) return;
        paintBackground(g);
        if (newHighscore) drawPlaque(g);
        int y;
        // Only a new record shows the image and the congratulation text. After 1.5 s that text
        // changes to the record score.
        if (newHighscore){
            y=(height-flagImage.getHeight()>>1)+flagImage.getHeight();
            y+=g.getFont().getHeight();
            if (y>height-5) y=height-5;
            if (elapsedMs<1500) drawOutlinedText(g,0x00FFFFFF,"Gratulerer!",width/2,y,Graphics.HCENTER|Graphics.BOTTOM);
            else drawOutlinedText(g,0x00FFFFFF,"Ny rekord: "+score,width/2,y,Graphics.HCENTER|Graphics.BOTTOM);
        }else{
            y=height-g.getFont().getHeight()*3/2;
            drawOutlinedText(g,0x00FFFFFF,"Poeng:"+score,width/2,y,Graphics.HCENTER|Graphics.TOP);
        }
        y=height-g.getFont().getHeight()*2;
        // The header and the game-over text under it are drawn only when the space above two text
        // lines is taller than the image.
        if (y>flagImage.getHeight()){
            y=newHighscore?headerImage.getHeight()+4+4:height/2;
            drawOutlinedText(g,0x00FFFFFF,"SPILL SLUTT",width/2,y,Graphics.HCENTER|Graphics.TOP);
            paintHeader(g);
        }else{
            drawOutlinedText(g,0x00FFFFFF,"SPILL SLUTT",width/2,newHighscore?2:height/2,Graphics.HCENTER|Graphics.TOP);
        }
    }
    
    /** Loads images and initializes few display values */
    public void loadImages(){
        // Glyph sheet widths are cached for drawDigit() and drawLevelGlyph(). Pixel counts are
        // reported to the loading bar, with the header's weight divided by 5.
        startLevel =-1;
        numberSheet= ImageLoader.load("/n.png");
        levelSheet= ImageLoader.load("/l.png");
        headerImage= ImageLoader.load("/lg.png");
        numberGlyphWidth = numberSheet.getWidth();
        levelGlyphWidth= levelSheet.getWidth();
        advanceLoading(numberSheet.getHeight()*numberSheet.getWidth()+levelSheet.getHeight()*levelSheet.getWidth()+(headerImage.getHeight()*headerImage.getWidth())/5);
        board.loadAllImages();
        // The margin is 1/40 of the screen width; for example, 176 px gives 4.
        margin = width/40;
        leftMargin = margin;
        rightMargin = width - margin;
        topMargin = margin;
    }
    
    
    /** Returns true if the board has reached its end */
    public boolean isBoardReady(){
        return board.hasReachedEnd();
    }
    
    /** Returns true if the player has died */
    public boolean isPlayerDead(){
        return board.isDead();
    }
    
    public void setStartLevel(int startLevel){
        // Negative levels are clamped to 0.
        if (startLevel<0) startLevel=0;
        this.startLevel=startLevel;
        restartLevel();
    }
    
    public void restartLevel(){
        state =STATE_BOARD_SHOW;
        stateTicks =0;
        bonusTimer=0;
        // The shown score is set to the real score so no count-up plays when a level starts.
        // failed is passed through to the board.
        displayedScore=score<<8;
        board.startLevel(startLevel,failed);
    }
        
    private void updateLevel(KeyState keys){
        // The first advance() after restartLevel() moves from show to active. Reaching the end
        // without a next level sets attempts to 0, and death calls openResult().
        int oldState=state;
        switch (state){
            case STATE_BOARD_SHOW:
                state =STATE_BOARD_ACTIVE;
                break;
            case STATE_BOARD_ACTIVE:
                if (isBoardReady()){
                    if (!board.hasNextLevel){
                        attempts=0;
                    }
                    state =STATE_LEVEL_COMPLETE_MESSAGE;
                }else if (isPlayerDead()){
                    openResult();
                }
                break;
            case STATE_LEVEL_COMPLETE_MESSAGE:
                // The message and coin stages end after 2.5 s or on a new fire press. fireHeld
                // blocks a press that is still held down.
                if (stateTicks >2500 || (keys.fire && !fireHeld)) state =STATE_LEVEL_COMPLETE_COINS;
                break;
            case STATE_LEVEL_COMPLETE_COINS:
                if (stateTicks >2500 || (keys.fire && !fireHeld)){
                    // With a next level the screen advances right away. Otherwise the summary
                    // board runs until board.isLevelComplete().
                    if (board.hasNextLevel) advanceScreen();
                    else state =STATE_LEVEL_COMPLETE_BOARD;
                }
                break;
            case STATE_LEVEL_COMPLETE_BOARD:
                if (board.isLevelComplete()) advanceScreen();
                break;
        }
        
        // Updated after the switch so that a single press advances only one stage: fireHeld stays
        // true until fire is released.
        if (fireHeld){
            if (!keys.fire) fireHeld=false;
        }else if (keys.fire) fireHeld=true;
        
        // Each state change restarts stateTicks. Entering the coin stage awards 4 points per
        // collected coin (7 coins gives 28), but only if the level has coins; otherwise bonusText
        // is "0".
        if (state !=oldState){
            stateTicks =0;
            int bscore=0;
            switch (state){
                case STATE_LEVEL_COMPLETE_COINS:
                    if (board.totalCoins>0){
                        board.scoreFlashTimer=0;
                        bscore=board.collectedCoins*4;
                        addScore(bscore);
                    }
                    bonusText=Integer.toString(bscore);
                    break;
                case STATE_LEVEL_COMPLETE_BOARD:
                    board.startSummary();
                    break;
            }
        }
        
    }
    
    /** Advances level by ticks (1/1000 of a second) */
    public void advance(int ticks, KeyState keys){
        stateTicks +=ticks;
        if (state ==STATE_BOARD_ACTIVE){
            // Only time in the active state counts toward levelTicks.
            levelTicks+=ticks;
        }
        updateLevel(keys);
        int destination=score<<8;
        if (destination>displayedScore){
            bonusTimer=1500;
            // The shown score rises by ticks*200/3 in units of 1/256 point: a 50 ms step adds
            // 3333, about 13 points, or roughly 260 per second. The minimum of 1 keeps it moving
            // even for a 0 ms step.
            displayedScore+=maxOf(1,(ticks*200)/3);
            if (displayedScore>destination) displayedScore=destination;
        }else{
            if (bonusTimer>0) bonusTimer-=ticks;
        }
        if (state ==STATE_BOARD_ACTIVE){
            board.update(ticks,keys);
            board.updateCamera(ticks);
        }else if (state ==STATE_LEVEL_COMPLETE_BOARD){
            board.updateSummary(ticks);
        }
    }
    /**
     * Text of the coin bonus, set when the coin stage starts and drawn by drawBonus().
     */
    public String bonusText;
    
    /** Paints heads-up display */
    public void paintHud(Graphics g){

        // draw player and other board items
        board.paint(g);
        
        // calculate number of digits
        if (bonusTimer>0 && board.scoreFlashTimer<=0){
            // The number is right-aligned on a 7 px pitch; for example, 345 has 3 digits and
            // starts at width-21. It is drawn only while bonusTimer runs and the board's flash
            // timer is not active.
            int numberScore=displayedScore>>8;
            int numberDigits=6;
            if (numberScore<10) numberDigits=1;
            else if (numberScore<100) numberDigits=2;
            else if (numberScore<1000) numberDigits=3;
            else if (numberScore<10000) numberDigits=4;
            else if (numberScore<100000) numberDigits=5;
            int stringX=width-6*numberDigits-numberDigits;
            int stringY=1;
            // draw the running score
            drawNumber(g,numberScore,stringX,stringY);
        }
        
        // paint state-specific information
        if (state ==STATE_LEVEL_COMPLETE_MESSAGE){
            // Shows tile image 12 followed by glyph 12, the collected count, glyph 10 and the
            // total count. The panel width adds up those parts, with 6 px glyphs and 1 px gaps.
            Image coinImage=board.tileImages[12];
            int bonus=board.collectedCoins;
            int numCoins=board.totalCoins;
            g.setClip(0,0,width,height);
            int bonusLen,coinLen;
            if (bonus<10) bonusLen=1;
            else if (bonus<100) bonusLen=2;
            else if (bonus<1000) bonusLen=3;
            else bonusLen=4;
            if (numCoins<10) coinLen=1;
            else if (numCoins<100) coinLen=2;
            else if (numCoins<1000) coinLen=3;
            else coinLen=4;
            int panelWidth=coinImage.getWidth()+3+6*(bonusLen+coinLen+3)+bonusLen+coinLen;
            int panelHeight=coinImage.getHeight();
            int x=(width>>1)-(panelWidth>>1);
            // (height - image height)>>1 centres the panel vertically. yBonus then centres the 7
            // px glyphs within the image height.
            int panelY=height-coinImage.getHeight()>>1;
            drawPanel(g,x,panelY,panelWidth,panelHeight);
            g.drawImage(coinImage,x,panelY,Graphics.TOP|Graphics.LEFT);
            x+=coinImage.getWidth();
            x+=3;
            int yBonus=panelY+(coinImage.getHeight()-7>>1);
            drawDigit(g,12,x,yBonus);
            x+=12;
            drawNumber(g,bonus,x,yBonus);
            int stringWidth=6*bonusLen+bonusLen;
            x+=stringWidth;
            drawDigit(g,10,x,yBonus);
            x+=6;
            drawNumber(g,numCoins,x,yBonus);
        }else if (state ==STATE_LEVEL_COMPLETE_COINS){
            int panelY=height-7>>1;
            if (bonusText!=null) drawBonus(g,bonusText,panelY);
        }
    }
    
    public static void drawPanel(Graphics g,int x,int y,int width,int height){
        int border=6;
        g.setColor(0x00000000);
        x-=border;
        y-=border;
        width+=border<<1;
        height+=border<<1;
        g.setClip(x+2,y+2,width-4,height-4);
        for (int i=0;i<width*2;i+=2){
            g.drawLine(x+i,y,x+i-height,y+height);
        }
        g.setClip(0,0,instance.width,instance.height);
        g.drawRect(x,y,width,height);
        g.drawRect(x+2,y+2,width-4,height-4);
        g.setColor(0x00FFFFFF);
        g.drawRect(x+1,y+1,width-2,height-2);
    }
    
    /**
     * Because leftMargin plus rightMargin equals width, startX is (width-33-stringWidth)/2. The 33
     * px level glyph comes first, then each bonus character is drawn as a digit on a 7 px pitch.
     */
    private void drawBonus(Graphics g,String bonus,int y){
        int limit=bonus.length();
        int stringWidth=7*limit-1;
        int totalWidth=leftMargin+rightMargin-33;
        int startX=totalWidth-stringWidth>>1;
        drawPanel(g,startX,y,33+7*limit,7);
        drawLevelGlyph(g,0,startX,y);
        int x=startX+33;
        // drawLevelGlyph() left the clip set to the glyph, so it is reset before drawing the
        // digits.
        g.setClip(0,0,instance.width,instance.height);
        for (int i=0;i<limit;i++){
            drawDigit(g,bonus.charAt(i)-'0',x,y);
            x+=7;
        }
    }
    
    /** Draws a number at the given x,y coordinates */
    public void drawNumber(Graphics g,int n,int x,int y){
        boolean drawnAnything=false;
        int divisor=10000000;
        for (int i=0;i<8;i++){
            if (divisor<=n || drawnAnything){
                int digit=n/divisor;
                n=n-digit*divisor;
                drawDigit(g,minOf(digit,9),x,y);
                x+=7;
                drawnAnything=true;
            }
            divisor/=10;
        }
        if (!drawnAnything) drawDigit(g,minOf(n,9),x,y);
    }
    
    private static final int minOf(int a,int b){
        return a<b?a:b;
    }
    
    private static final int maxOf(int a,int b){
        return a>b?a:b;
    }
    
    /**
     * Draws a glyph of the number sheet at the given x,y coordinates
     * 
     * @param g Graphics device
     * @param value Glyph index in the number sheet, 0-9 being the digits
     * @param x X location
     * @param y Y location
     */
    public void drawDigit(Graphics g,int value,int x,int y){
        // Glyphs are 6 by 7 px, packed row by row across the sheet. With a 60 px sheet, glyph 12
        // starts at x=72%60=12, y=(72/60)*7=7. The caller's clip is restored afterwards.
        int startGlyphX=(value*6)%numberGlyphWidth;
        int startGlyphY=((value*6)/numberGlyphWidth)*7;
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipW=g.getClipWidth();
        int clipH=g.getClipHeight();
        g.clipRect(x,y,6,7);
        g.drawImage(numberSheet,x-startGlyphX,y-startGlyphY,Graphics.LEFT|Graphics.TOP);
        g.setClip(clipX,clipY,clipW,clipH);
    }
    
    /**
     * Level glyphs are stacked rows 7 px high. The clip is left set to the glyph, so callers must
     * reset it.
     */
    private void drawLevelGlyph(Graphics g,int number,int x,int y){
        // clip to remove overlapping items
        int startGlyphY=number*7;
        g.setClip(x,y,levelGlyphWidth,7);
        g.drawImage(levelSheet,x,y-startGlyphY,Graphics.LEFT|Graphics.TOP);
    }
    
}
