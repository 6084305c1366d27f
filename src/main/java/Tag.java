final class Tag {
	public int seconds;
	public int row;
	public String label;
	
	/**
	 * Stores the label with its seconds and row index; all fields stay publicly mutable.
	 */
	Tag(String label, int seconds, int row) {
		this.seconds = seconds;
		this.row = row;
		this.label = label;
	}
}
