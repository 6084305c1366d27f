import java.util.TimerTask;

final class TickTask extends TimerTask {
	private TimerCanvas2 owner;
	private int value;
	
	TickTask(TimerCanvas2 canvas, TimerCanvas2 timerCanvas, int code) {
		this.owner = timerCanvas;
		this.value = code;
	}
	
	/**
	 * Runs on the java.util.Timer thread, passing the stored code to handleKey.
	 */
	public final void run() {
		owner.handleKey(value);
	}
}
