import java.util.TimerTask;

final class TickTask extends TimerTask {
	private TimerCanvas2 owner;
	private int key;
	
	TickTask(TimerCanvas2 canvas, int code) {
		this.owner = canvas;
		this.key = code;
	}
	
	/**
	 * Runs on the java.util.Timer thread, passing the stored key code to handleKey.
	 */
	public final void run() {
		owner.handleKey(key);
	}
}
