// Stand-in for the ad SDK's ad manager, which no registry serves. It shows no ad: showAtStart
// hands over to the game at once, and showAtEnd ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    static boolean startMainApp = false;
    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((UVserv) this.midlet).start();
    }

    public void showAtEnd() {
        this.midlet.notifyDestroyed();
    }
}
