/*
 * Ties the MIDlet lifecycle to one canvas: starting shows and resumes it, pausing pauses it, and
 * destroying stops its thread and then requests garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet {
    private Display display = Display.getDisplay(this);
    private BinLifeCanvas gameScreen = new BinLifeCanvas(this);

    public final void startApp() {
        this.display.setCurrent(this.gameScreen);
        this.gameScreen.resume();
    }

    public final void pauseApp() {
        this.gameScreen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        this.gameScreen.stopThread();
        System.gc();
    }
}
