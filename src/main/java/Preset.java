final class Preset {
	public String title;
	public int mode;
	/**
	 * Every preset starts with phase 3, maxValue 99 and maxDigits 2.
	 */
	public int phase = 3;
	public int maxValue = 99;
	public int maxDigits = 2;
	
	Preset(TimerCanvas2 tC, String t, int m, int a, int v, int p) {
		this.title = t;
		this.mode = m;
	}
}
