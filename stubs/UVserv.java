// Stand-in for the ad SDK's MIDlet base class, which no registry serves. It shows no ad: the
// first start builds the game, and every start is handed on to start().
import javax.microedition.midlet.MIDlet;

public abstract class UVserv extends MIDlet {
    private boolean constructed;

    protected void startApp() {
        // Built here, not in a constructor: the host loads no resource for a MIDlet that is still
        // being constructed.
        if (!this.constructed) {
            this.constructed = true;
            this.constructorMainApp();
        }

        this.start();
    }

    public abstract void startMainApp();

    public abstract void pauseMainApp();

    public abstract void constructorMainApp();

    protected abstract void start();
}
