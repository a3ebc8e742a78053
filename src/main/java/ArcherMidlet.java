/*
 * Starts the game and serves it sound, vibration and exit. On the first startApp it checks the
 * license and either shows the ArcherCanvas or ends the midlet. Sound effects play through three
 * players, each made on first use and then reused. Sound and vibration follow the soundOn and
 * vibrateOn flags of the canvas's menu screen. Exiting is handed to an ExitThread.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class ArcherMidlet extends MIDlet {

  private ArcherCanvas gameView;
  Display display;
  private Player dropPlayer;
  private Player arrowPlayer;
  private Player pointsPlayer;
  /**
   * The platform calls startApp again after each resume from pause, so this flag keeps the license
   * check and setCurrent to the first call only.
   */
  private boolean started = false;
  
  public ArcherMidlet() {
    gameView = new ArcherCanvas(this);
    display = Display.getDisplay(this);
  }

  public void startApp() {
    if (started)
      return;

    started = true;
    byte result = 0;
    try {
      // Any nonzero result, or any Throwable from the check (mapped to -1), tears the midlet down
      // instead of showing the canvas.
      result = LicenseChecker.checkLicense(this);
    } catch (Throwable ex) {
      ex.printStackTrace();
      result = -1;
    }
    if (result != 0) {
      destroyApp(true);
      notifyDestroyed();
    }
    if(result == 0){
          display.setCurrent(gameView);
    }
    
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public void exit() {
    // Running the shutdown on its own thread lets the caller, such as a key handler, return at
    // once.
    new ExitThread(this).start();
  }

  /**
   * Type 0 is the drop sound, 1 the arrow and 2 the points; other values play nothing. On first
   * use a player is created, realized, prefetched and started. Later calls only call start when it
   * is not already playing, so a sound still playing is left alone. Any media exception is
   * swallowed, so a sound failure never reaches the game.
   */
  public void playSound(int type) {
    if (gameView.menuScreen.soundOn) {
      try {
        switch (type) {
          case 0: {
            // The drop sound cuts off an arrow sound that is still playing before it starts.
            if ((arrowPlayer != null) && (arrowPlayer.getState() == Player.STARTED))
              arrowPlayer.stop();
            if (dropPlayer == null) {
              dropPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Drop.wav"),
                      "audio/x-wav");
              if (dropPlayer.getState() != Player.STARTED) {
                dropPlayer.realize();
                dropPlayer.prefetch();
                dropPlayer.start();
              }
            } else if (dropPlayer.getState() != Player.STARTED)
              dropPlayer.start();
            break;
          }

          case 1: {
            if (arrowPlayer == null) {
              arrowPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Arrow.wav"),
                      "audio/x-wav");
              if (arrowPlayer.getState() != Player.STARTED) {
                arrowPlayer.realize();
                arrowPlayer.prefetch();
                arrowPlayer.start();
              }
            } else if (arrowPlayer.getState() != Player.STARTED)
              arrowPlayer.start();
            break;
          }

          case 2: {
            if (pointsPlayer == null) {
              pointsPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/Points.wav"),
                      "audio/x-wav");
              if (pointsPlayer.getState() != Player.STARTED) {
                pointsPlayer.realize();
                pointsPlayer.prefetch();
                pointsPlayer.start();
              }
            } else if (pointsPlayer.getState() != Player.STARTED)
              pointsPlayer.start();
            break;
          }
  
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Only players that exist and are playing are stopped; they stay allocated so playSound can
   * start them again.
   */
  public void stopSound() {
    try {
      if ((dropPlayer != null) && (dropPlayer.getState() == Player.STARTED))
        dropPlayer.stop();
      if ((arrowPlayer != null) && (arrowPlayer.getState() == Player.STARTED))
        arrowPlayer.stop();
      if ((pointsPlayer != null) && (pointsPlayer.getState() == Player.STARTED))
        pointsPlayer.stop();
    } catch (Exception ex) {
    }
  }

  public void vibrate() {
      if (gameView.menuScreen.vibrateOn) {
          try {
              // The Class.forName probe checks for the Nokia API first; if it throws, the standard
              // Display.vibrate for 300 ms is used instead.
              Class.forName("com.nokia.mid.ui.DeviceControl");
              DeviceControl.startVibra(100, 1000L);
          } catch (Exception e) {
              display.vibrate(300);
          }
      }
  }

}
