import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It holds the one GameScreen, whose own thread runs the game; pausing
 * and resuming go to GameScreen's hideNotify/showNotify, and the game ends through destroyApp.
 */
public class GloftASP3 extends MIDlet {
    static GloftASP3 midlet;
    static GameScreen canvas;
    private boolean destroyed;

    /** The first call builds the screen and starts its thread; later calls (resume) reuse it. */
    public void startApp() {
        // canvas is static, so only the first start builds the screen and its thread; a resume
        // after pauseApp takes the showNotify path instead.
        if (canvas == null) {
            midlet = this;
            canvas = new GameScreen();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        canvas.showNotify();
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Called by GameScreen when its loop ends and again after the portal link, and by the host
     * (MicroEmulator calls it from inside notifyDestroyed): only the first call acts.
     */
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        // Set before stopGame and notifyDestroyed so the nested call from inside notifyDestroyed
        // returns at once.
        destroyed = true;
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
