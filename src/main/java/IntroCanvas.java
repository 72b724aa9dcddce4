/*
 * Drives the title sequence and main menu: two logo images shown three seconds each, a splash
 * image, an eleven-step loading bar, then a four-item menu that starts the level, opens one of two
 * scrolling texts, or quits the app. run() requeues itself with callSerially while logos show or
 * loading runs, and stops requeuing once the menu (state 4) is reached; after that, key and
 * command handlers repaint directly. The int state field picks what paint() draws and which soft
 * command, if any, updateCommands() installs. Images are dropped as soon as they have been drawn
 * or when onExit() runs, to free memory.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Canvas implements GameScreen, Runnable, CommandListener {
  /**
   * Number of lines in the current scrolling text; scrolling down stops at lineCount - 2.
   */
  int lineCount;
  
  private Image introImage;
  
  /**
   * Scroll position last drawn; paint() skips the text when it equals scrollIndex, so setting it
   * to -1 forces a redraw.
   */
  int renderedScroll = 0;
  
  /**
   * Shared by every call of wrapText(), which empties and refills it, so the Vector returned
   * earlier changes on the next call.
   */
  private static Vector lines = new Vector();
  
  /**
   * Screen state: 1 and 2 are startup and loading, 3 and 6 the two scrolling texts, 4 the menu, 5
   * set when the level is started.
   */
  int state = 0;
  
  String[] menuItems = new String[] { "开始", "帮助", "关于", "退出" };
  
  int scrollIndex = 0;
  
  int menuIndex = 0;
  
  /**
   * Which text textLines holds: -1 none, 0 the long text of state 3, 1 the short text of state 6;
   * it keeps the text from being rebuilt on every scroll.
   */
  int loadedText = -1;
  
  Font font;
  
  Command backCommand = new Command("返回", Command.BACK, 1);
  
  Command menuCommand = new Command("菜单", Command.OK, 1);
  
  Command selectCommand = new Command("选择", Command.OK, 1);
  
  private boolean commandsAdded = false;
  
  private Image[] logoImages;
  
  private Image menuImage;
  
  /**
   * 1 and 2 pick the logo image paint() shows; 3 ends the logo sequence.
   */
  int introPhase = 1;
  
  long phaseTime = 0L;
  
  int whiteColor = -1;
  
  Vector textLines;
  
  /**
   * 1 when the saved level resource is missing or its first byte is not 2, in which case run()
   * loads Level assets during the progress bar; 2 skips that loading.
   */
  int levelMode = 0;
  
  /**
   * Loading step from 0 to 11; 11 means loading has finished.
   */
  int loadProgress = 0;
  
  int spare = 0;
  
  /**
   * True until the splash image has been drawn once; that paint also frees the logo and splash
   * images.
   */
  boolean firstPaint = true;
  
  int unusedCounter = 0;
  
  /**
   * Loads all four images up front; any failure is rethrown as a RuntimeException without its
   * cause.
   */
  public IntroCanvas() {
    try {
      this.introImage = Image.createImage("/intro.png");
      this.menuImage = Image.createImage("/menu.png");
      this.logoImages = new Image[] { Image.createImage("/logo1.png"), Image.createImage("/logo3.png") };
      this.phaseTime = System.currentTimeMillis();
    } catch (Exception e) {
      throw new RuntimeException();
    } 
  }
  
  public final void onEnter() {
    // Coming back from a game (state 5) or from the menu goes straight to the menu. Only menuImage
    // is reloaded because onExit() cleared it. This path needs introPhase already at 3 and
    // firstPaint already false, since the logo and intro images are not reloaded.
    if (this.state == 5 || this.state == 4) {
      this.state = 4;
      this.loadedText = -1;
      updateCommands();
      setCommandListener(this);
      try {
        this.menuImage = Image.createImage("/menu.png");
      } catch (Exception exception) {}
      BogorsCastle.display.setCurrent(this);
      BogorsCastle.display.callSerially(this);
      repaint();
      serviceRepaints();
    } else {
      BogorsCastle.display.setCurrent(this);
      repaint();
      // Restarts the logo clock here, so the first logo gets its full three seconds from this
      // point.
      this.phaseTime = System.currentTimeMillis();
      repaint();
      byte[] levelData = (byte[])BogorsCastle.loadResource("level");
      if (levelData == null || levelData[0] != 2) {
        this.levelMode = 1;
      } else {
        this.levelMode = 2;
      } 
      // Sets scrollIndex to 0 and renderedScroll to -1, so the first text paint redraws.
      this.renderedScroll = (this.scrollIndex = 0) - 1;
      // State 1 is painted synchronously before switching to 2; paint() has no case for 1, so no
      // progress bar is drawn in that frame.
      this.state = 1;
      repaint();
      serviceRepaints();
      this.state = 2;
      // Starts the run() loop on the UI thread.
      BogorsCastle.display.callSerially(this);
    } 
  }
  
  /**
   * Drops the images and text so they can be collected. A later onEnter() restores only menuImage.
   */
  public final void onExit() {
    this.menuImage = null;
    this.introImage = null;
    this.textLines = null;
    this.logoImages = null;
    System.gc();
  }
  
  public final String getName() {
    return "Intro";
  }
  
  /**
   * Each call does one step and requeues itself. While introPhase < 3 it advances the phase every
   * 3000 ms; after that, states 2 and 3 do one loading step per call, and state 4 repaints once
   * without requeuing.
   */
  public final void run() {
    try {
      if (this.introPhase < 3) {
        // The phase advances once more than 3000 ms have passed, e.g. phaseTime 1000 and a current
        // time of 4001 moves to the next phase and restarts the clock.
        if (System.currentTimeMillis() - 3000L > this.phaseTime) {
          this.phaseTime = System.currentTimeMillis();
          this.introPhase++;
        } 
        repaint();
        serviceRepaints();
        BogorsCastle.display.callSerially(this);
      } else if (this.state == 2 || this.state == 3 || this.state == 4) {
        repaint();
        serviceRepaints();
        if (this.state != 4) {
          BogorsCastle.display.callSerially(this);
          // Eleven steps, loadProgress 0 through 10; Level.loadAssets is called only in levelMode
          // 1, but the counter advances either way, and the music starts when it reaches 11.
          if (this.loadProgress < 11) {
            if (this.levelMode == 1)
              ((Level)BogorsCastle.stateMachine.findState("Level")).loadAssets(this.loadProgress, 1); 
            this.loadProgress++;
            if (this.loadProgress == 11)
              BogorsCastle.playMusic(4, -1); 
          } 
          try {
            Thread.sleep(5L);
          } catch (InterruptedException interruptedException) {}
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  // Splits the text at line breaks only; font and width are not used for wrapping.
  public static final Vector wrapText(String text, Font font, int width) {
    lines.setSize(0);
    String currentLine = "";
    for (int idx = 0; idx < text.length(); idx++) {
      char ch = text.charAt(idx);
      if (ch == '\n') {
        // An empty line becomes a single space, so a blank line still takes up a row.
        if (currentLine.equals(""))
          currentLine = " "; 
        lines.addElement(currentLine);
        currentLine = "";
      } else {
        currentLine = currentLine + ch;
      } 
    } 
    // Characters after the last '\n' are not added; both texts passed in here end with '\n'.
    return lines;
  }
  
  protected final void paint(Graphics g) {
    try {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Logo phase: a white background with the logo centred at (88, 91), since anchor 3 is
      // HCENTER|VCENTER.
      if (this.introPhase < 3) {
        g.setColor(this.whiteColor);
        g.fillRect(0, 0, 176, 182);
        g.drawImage(this.logoImages[this.introPhase - 1], 88, 91, 3);
      } else {
        // Runs once: the splash image is painted and then released together with the logos, and
        // later paints draw over it.
        if (this.firstPaint) {
          g.setColor(2035978);
          g.fillRect(0, 0, 176, 182);
          this.logoImages = null;
          g.drawImage(this.introImage, 0, 0, 20);
          this.introImage = null;
          System.gc();
          g.setClip(0, 0, 176, 182);
          g.setColor(15332336);
          this.firstPaint = false;
        } 
        // The text screens are redrawn only when the scroll position changed since the last draw.
        if (this.state == 3 || this.state == 6)
          if (this.renderedScroll != this.scrollIndex) {
            this.renderedScroll = this.scrollIndex;
            g.setClip(0, 0, 176, 182);
            g.setColor(5997436);
            g.fillRect(0, 0, 176, 182);
            g.setColor(2035978);
            // Fills a footer strip starting at y = 176 - fontHeight - 1 and then clips the text
            // above it, e.g. a 13 px font leaves a text area from y = 0 to 162.
            g.fillRect(0, 176 - this.font.getHeight() - 1, 176, 182);
            g.setColor(15332336);
            g.setClip(0, 0, 176, 176 - this.font.getHeight() - 1);
            // Text is rebuilt only when switching between the two texts; loadedText records which
            // one textLines holds.
            if (this.state == 3 && this.loadedText != 0) {
              this.loadedText = 0;
              this.textLines = wrapText("故事发生在一个遥远\n的国度里,国王某一天\n清晨突然发现,他美丽\n的女儿被邪恶的伯果\n公爵绑架了.对此整个\n国度里竟然没有一个\n愿意自告奋勇去拯救\n公主.因为据传公主被\n囚禁在暗黑城堡内,公\n爵派了像火龙,晰蜴怪\n等无数的怪兽看守城\n堡.你是唯一愿意并能\n够拯救公主的勇士,\n为此你踏上了历险之\n路.暗黑城堡是多层结\n构，你必须找到每层的\n钥匙. 你可以找到并\n使用各种装备来提高\n你的经验及战力.\n游戏完全采用3D画面,\n道路情节错综复杂,走错\n一步就可能让你丧命!\n祝你好运!秘诀:\n跳起时按方向键避免原\n地起跳.\n\n控制键:\n键1: 向左上走\n键2: 向上走\n键3: 向右上走\n键4: 向左走\n键5: 跳/攻击\n键6: 向右走\n键7: 向左下走\n键8: 向下走\n键9: 向右下走\n键0: 战斗模式 开/关\n键*: 暂停\n键#: 音效 开/关键*/右选择键 看路线图\n左选择键:返回菜单\n\n示例无线代理发行\n发行商网站：\nhttp://www.publisher.example\n客服电话：\n010-55501234\n客服EMAIL：\nsupport@publisher.example\n", this.font, 172);
              this.lineCount = this.textLines.size();
            } else if (this.state == 6 && this.loadedText != 1) {
              this.loadedText = 1;
              this.textLines = wrapText("暗黑城堡\n Copyright 2003\n Example Studio\n\n示例无线代理发行\n发行商网站：\nhttp://www.publisher.example\n客服电话：\n010-55501234\n客服EMAIL：\nsupport@publisher.example\n", this.font, 172);
              this.lineCount = this.textLines.size();
            } 
            g.setColor(15332336);
            if (this.textLines != null) {
              g.setFont(this.font);
              for (int i = 0; i < this.textLines.size(); i++)
                g.drawString((String)this.textLines.elementAt(i), 2, (i - this.scrollIndex) * (this.font.getHeight() + 5) + 5, 20); 
              int textTotalHeight = this.textLines.size() * this.font.getHeight();
              int scrollBarHeight = 176 - this.font.getHeight() - 1;
              g.setColor(90, 243, 249);
              g.fillRect(176 - 2, 0, 2, scrollBarHeight);
              g.setColor(96, 163, 254);
              // The thumb starts at scrollIndex / size of the bar length, and its height is the
              // bar height squared divided by size * fontHeight.
              g.fillRect(176 - 2, this.scrollIndex * scrollBarHeight / this.textLines.size(), 2, scrollBarHeight * scrollBarHeight / textTotalHeight);
              g.setClip(0, 0, 176, 182);
            } 
          }  
        switch (this.state) {
          case 2:
            g.setColor(96, 163, 254);
            // Bar width is loadProgress / 11 of 176 px, e.g. step 5 gives 880 / 11 = 80 px.
            g.fillRect(0, 179, this.loadProgress * 176 / 11, 3);
            g.setColor(-1);
            // Commands are installed once, when loading finishes, which adds the menu command.
            if (this.loadProgress == 11 && !this.commandsAdded) {
              setCommandListener(this);
              updateCommands();
            } 
            break;
          case 4:
            g.setColor(8737810);
            g.fillRect(0, 0, 176, 182);
            // menuImage is null after onExit() until onEnter() reloads it; in that case only the
            // background is filled.
            if (this.menuImage != null) {
              g.drawImage(this.menuImage, 0, 0, 20);
              for (int menuIdx = 0; menuIdx < this.menuItems.length; menuIdx++) {
                if (menuIdx == this.menuIndex) {
                  g.setColor(255, 0, 0);
                } else {
                  g.setColor(15332336);
                } 
                // Anchor 65 is HCENTER|BASELINE. Items sit 30 px apart starting at y = 70.
                g.drawString(this.menuItems[menuIdx], 88, 70 + menuIdx * 30, 65);
              } 
            } 
            break;
        } 
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  protected final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }
  
  /**
   * In the menu, key code 6 and KEY_NUM8 move down, 1 and KEY_NUM2 move up, and 22 selects. On the
   * text screens, 21, KEY_NUM5 and 20 return to the menu, while 6 and 1 scroll by one line.
   */
  protected final void keyPressed(int keyCode) {
    if (this.state == 4) {
      switch (keyCode) {
        case 6:
        // The selection wraps around at both ends.
        case KEY_NUM8:
          this.menuIndex++;
          this.menuIndex = (this.menuIndex >= this.menuItems.length) ? 0 : this.menuIndex;
          repaint();
          break;
        case 22:
          handleSelect();
          break;
        case 1:
        case KEY_NUM2:
          this.menuIndex--;
          this.menuIndex = (this.menuIndex < 0) ? (this.menuItems.length - 1) : this.menuIndex;
          repaint();
          break;
      } 
    } else if (this.state == 6 || this.state == 3) {
      if (keyCode == 21 || keyCode == KEY_NUM5 || keyCode == 20) {
        this.state = 4;
        updateCommands();
      } 
      // The lower clamp keeps the last two lines on screen, e.g. with 40 lines scrolling stops at
      // index 38.
      if (keyCode == 6) {
        this.scrollIndex++;
        if (this.scrollIndex > this.lineCount - 2)
          this.scrollIndex = this.lineCount - 2; 
      } else if (keyCode == 1) {
        this.scrollIndex--;
        if (this.scrollIndex < 0)
          this.scrollIndex = 0; 
      } 
      repaint();
    } 
  }
  
  /**
   * Frees memory before the level screen takes over.
   */
  private void startLevel() {
    System.gc();
    BogorsCastle.stateMachine.switchState("Level");
  }
  
  /**
   * Back and menu both go to the menu screen and call playMusic(-1, 0); select acts like key code
   * 22 in the menu.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c == this.backCommand || c == this.menuCommand) {
      this.state = 4;
      BogorsCastle.playMusic(-1, 0);
      updateCommands();
      repaint();
      serviceRepaints();
    } else if (c == this.selectCommand) {
      handleSelect();
    } 
  }
  
  /**
   * Removes all three commands and adds the one for the current state: select in the menu, menu
   * while loading, back on the text screens, none otherwise. commandsAdded is set even when
   * nothing is added, which stops paint() from installing commands again.
   */
  private void updateCommands() {
    removeCommand(this.menuCommand);
    removeCommand(this.backCommand);
    removeCommand(this.selectCommand);
    switch (this.state) {
      case 4:
        addCommand(this.selectCommand);
        break;
      case 2:
        addCommand(this.menuCommand);
        break;
      case 3:
      case 6:
        addCommand(this.backCommand);
        break;
    } 
    this.commandsAdded = true;
  }
  
  /**
   * Menu item 0 starts the level, 1 and 2 open the two text screens, and 3 calls destroyApp(true)
   * while ignoring any exception.
   */
  private void handleSelect() {
    switch (this.menuIndex) {
      case 0:
        // state is 5 before switching, so the next onEnter() takes the menu path.
        this.state = 5;
        updateCommands();
        startLevel();
        break;
      case 3:
        try {
          BogorsCastle.instance.destroyApp(true);
        } catch (Exception exception) {}
        break;
      case 1:
        this.state = 3;
        updateCommands();
        // Starts at the top and forces a redraw by setting renderedScroll to -1.
        this.renderedScroll = (this.scrollIndex = 0) - 1;
        repaint();
        serviceRepaints();
        break;
      case 2:
        this.state = 6;
        updateCommands();
        this.renderedScroll = (this.scrollIndex = 0) - 1;
        repaint();
        serviceRepaints();
        break;
    } 
  }
}
