/**
 * Mutable holder for a titled numeric setting with its row index, largest allowed value and digit
 * limit.
 */
final class Preset {
	public String title;
	public int value;
	public int row;
	public int maxValue;
	public int maxDigits;
	
	Preset(String title, int value, int row, int maxValue, int maxDigits) {
		this.title = title;
		this.value = value;
		this.row = row;
		this.maxValue = maxValue;
		this.maxDigits = maxDigits;
	}
}
