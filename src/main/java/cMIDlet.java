import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener {
	public static GameCanvas screen;

	public static long stamp = 23731602L;
	public static cMIDlet instance;

	public cMIDlet() {
		instance = this;
	}

	@Override
	public final void startApp() {
		// Later startApp calls after a pause reuse the existing canvas, start no second thread and
		// resume the canvas as its showNotify does.
		if(screen == null) {
			Display.getDisplay(this).setCurrent(screen = new GameCanvas());
			new Thread(screen).start();
		} else screen.showNotify();
	}

	// A pause of the MIDlet is an interruption of the canvas, whether or not the platform hides it.
	@Override
	public final void pauseApp() { screen.hideNotify(); }

	@Override
	public final void destroyApp(boolean unconditional) {
		// Reports destruction to the platform whether or not it was unconditional.
		this.notifyDestroyed();
	}

	@Override
	public final void playerUpdate(Player player, String event, Object eventData) {

	}
}
