/*
 * Timer task that, each time it fires, passes its stored code to the owner canvas's handleKey.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {
	private TimerCanvas2 owner;
	private int value;
	
	TickTask(TimerCanvas2 canvas, int code) {
		this.owner = canvas;
		this.value = code;
	}
	
	public final void run() {
		owner.handleKey(value);
	}
}
