/*
 * Routes the MIDlet lifecycle to a full-screen GameCanvas, with an ad manager placed in front of
 * the first start. Until VservManager.startMainApp is set, start builds a table of string settings
 * once and passes it to a new VservManager to show the start ad. After that flag is set, start and
 * pauseApp pass straight through to the canvas.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NabunaMIDlet extends UVserv {
    GameCanvas gameScreen;
    private boolean started;
    public static boolean destroyedGame = false;
    // vserv-start
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning = false;

    // vserv-end

    public final void startMainApp() {
        // started stays true after the first call, so a later start only calls showNotify instead
        // of setting the display again.
        if (!this.started) {
            Display.getDisplay(this).setCurrent(this.gameScreen);
        } else {
            this.gameScreen.showNotify();
        }

        this.started = true;
    }

    public final void pauseMainApp() {
        this.gameScreen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        destroyedGame = true;
    }

    /**
     * Pauses are ignored until the ad manager sets startMainApp, so a pause during the start ad
     * never reaches the canvas.
     */
    public final void pauseApp() {
        // vserv-handler-pauseapp-start

        if (!VservManager.startMainApp)
            return;

        // vserv-handler-pauseapp-end

        this.pauseMainApp();
    }

    public void constructorMainApp() {
        this.started = false;
        this.gameScreen = new GameCanvas(this);
        this.gameScreen.setFullScreenMode(true);
        // constructorMainApp-end
    }

    // vserv-handler-start

    protected void start() {

        if (VservManager.startMainApp) {
            this.startMainApp();
            return;
        }

        // This static flag is never cleared here, so repeated start calls before the main app
        // begins do not create a second VservManager.
        if (isStartInstanceRunning) {
            return;
        }

        isStartInstanceRunning = true;

        // Ad configuration passed to VservManager

        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");

        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
    }

    // vserv-handler-end
}
