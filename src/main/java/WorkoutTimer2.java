import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class WorkoutTimer2 {

	public String name;
	public int prepSeconds;
	public int workSeconds;
	public int restSeconds;
	public int volume = 10;
	public int rounds;
	public int backlight;
	public boolean vibraOn;
	public boolean lastRoundRest;
	public String soundName;
	public int countDirection;
	public boolean flashOn;

	boolean backlightControl = false;
	boolean mixingSupported = false;

	WorkoutTimer2() {
		this.name = "Tabata intervals";
		this.prepSeconds = 5;
		this.workSeconds = 20;
		this.restSeconds = 10;
		this.rounds = 8;
		this.backlight = 10;
		this.volume = 10;
		this.backlightControl = false;
		this.mixingSupported = false;
		this.vibraOn = true;
		this.lastRoundRest = false;
		this.soundName = "Gong";
		this.countDirection = 0;
		this.flashOn = true;
	}

	WorkoutTimer2 (WorkoutTimer2 workout) {
		this.copyFrom(workout);
	}

	/**
	 * This also copies backlightControl and mixingSupported, so a copy keeps the source's flags.
	 */
	final void copyFrom(WorkoutTimer2 workout) {
		this.name = workout.name;
		this.prepSeconds = workout.prepSeconds;
		this.workSeconds = workout.workSeconds;
		this.restSeconds = workout.restSeconds;
		this.rounds = workout.rounds;
		this.backlight = workout.backlight;
		this.volume = workout.volume;
		this.vibraOn = workout.vibraOn;
		this.lastRoundRest = workout.lastRoundRest;
		this.soundName = workout.soundName;
		this.countDirection = workout.countDirection;
		this.flashOn = workout.flashOn;
		copyFlagsFrom(workout);
		}

	/** Copies only the backlightControl and mixingSupported flags. */
	final void copyFlagsFrom(WorkoutTimer2 workout) {
		this.backlightControl = workout.backlightControl;
		this.mixingSupported = workout.mixingSupported;
	}

	/** Returns ordered array of values byte[]s -- for parms listed below:
	 *  - prepSeconds, workSeconds, restSeconds, volume, backlight
	 *  - rounds, name, vibraOn, lastRoundRest, soundName
	 *  - countDirection, flashOn
	 */
	public final byte[][] toByteArrays() {
		// Slot order is fixed and differs from field order: volume is slot 3 and rounds
		// slot 5. Readers depend on these indices.
		byte[][] byteArray = new byte[12][];
		// Numbers become decimal text in the default charset, so 20 becomes the two bytes "20".
		byteArray[0] = new StringBuffer().append(prepSeconds).toString().getBytes();
		byteArray[1] = new StringBuffer().append(workSeconds).toString().getBytes();
		byteArray[2] = new StringBuffer().append(restSeconds).toString().getBytes();
		byteArray[3] = new StringBuffer().append(volume).toString().getBytes();
		byteArray[4] = new StringBuffer().append(backlight).toString().getBytes();
		byteArray[5] = new StringBuffer().append(rounds).toString().getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeUTF adds a two-byte length prefix, so "Tabata intervals" gives 18 bytes. A
			// string over 65535 encoded bytes throws, and the slot then gets unprefixed
			// default-charset bytes.
			dos.writeUTF(this.name);
			byteArray[6] = baos.toByteArray();
			}
		catch (IOException e) {
			byteArray[6] = this.name.getBytes(); // this is super-unlikely...
			}
		byteArray[7] = vibraOn ? "1".getBytes() : "0".getBytes(); // byte[] replacement for true/false
		byteArray[8] = lastRoundRest ? "1".getBytes() : "0".getBytes(); // byte[] replacement for true/false
		// A fresh stream is needed here. Reusing baos would leave the name's bytes in front of
		// soundName in slot 9.
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(this.soundName);
			byteArray[9] = baos.toByteArray();
			}
		catch (IOException e) {
			byteArray[9] = this.soundName.getBytes(); // this is super-unlikely...
			}
		byteArray[10] = new StringBuffer().append(countDirection).toString().getBytes();
		byteArray[11] = flashOn ? "1".getBytes() : "0".getBytes(); // byte[] replacement for true/false
		return byteArray;
	}

}
