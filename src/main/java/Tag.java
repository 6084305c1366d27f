final class Tag {
	public int count;
	public int row;
	public String label;
	
	/**
	 * Stores the label with its count of seconds and row index; all fields stay publicly mutable.
	 */
	Tag(String label, int count, int row) {
		this.count = count;
		this.row = row;
		this.label = label;
	}
}
