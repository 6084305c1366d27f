final class Tag {
	public int count;
	public int total;
	public String label;
	
	/**
	 * Stores the label with its count and total; all fields stay publicly mutable.
	 */
	Tag(TimerCanvas2 tC, String tag, int c, int t) {
		this.count = c;
		this.total = t;
		this.label = tag;
	}
}
