/*
 * Draws a workout timer screen: a two-coloured pie that fills clockwise from twelve o'clock as
 * elapsed approaches duration, round and subtitle text, and a shadowed seven-segment clock.
 * Setters store state for paint, and only setSubtitle forces an immediate repaint. Keys drive the
 * owning WorkoutTimer, and '*' flips the preset's countDirection, which paint reads to choose
 * between remaining and elapsed time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimerCanvas extends Canvas {
	private String subtitle;
	private String roundText;
	private Font font;
	private int duration;
	private int elapsed;
	private int fontHeight;
	private int subtitleWidth;
	private int roundTextWidth;
	private int round;
	private int progressColor;
	private int remainderColor;
	private int remaining;
	private int initialTime;
	private WorkoutTimer timer;
	
	TimerCanvas(WorkoutTimer timer) {
		this.timer = timer;
		// Measured once for all text layout.
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		this.fontHeight = this.font.getHeight();
		this.subtitle = "";
		this.roundText = "";
		// Starting at 1 keeps paint's integer division by duration defined before setDuration
		// runs; a duration of 0 would make paint throw ArithmeticException.
		this.duration = 1;
		this.elapsed = 0;
	}
	
	/**
	 * Also updates remaining time and both arc colours, then repaints and waits for that paint, so
	 * the value is drawn before a setter changes it again; the other setters wait for the next repaint.
	 */
	public final void setSubtitle(String text, int remaining, int progressColor, int remainderColor) {
		this.remaining = remaining;
		this.subtitle = text;
		this.subtitleWidth = this.font.stringWidth(this.subtitle);
		this.progressColor = progressColor;
		this.remainderColor = remainderColor;
		this.repaint();
		this.serviceRepaints();
	}
	
	public final int getDuration() {
		return this.duration;
	}
	
	public final void setDuration(int seconds) {
		this.duration = seconds;
	}
	
	public final void setElapsed(int elapsedSeconds) {
		this.elapsed = elapsedSeconds;
	}
	
	/**
	 * Both fields are set because elapsed mode shows initialTime minus remaining, so a total of 90
	 * with 30 left shows 1:00.
	 */
	public final void setTotalTime(int totalSeconds) {
		remaining = totalSeconds;
		initialTime = totalSeconds;
	}
	
	public final void setRound(int value) {
		this.round = value;
		// For round 3 this gives "Round 3"; its width is cached for paint's centring.
		this.roundText = new StringBuffer("Round ").append(Integer.toString(this.round)).toString();
		this.roundTextWidth = this.font.stringWidth(this.roundText);
	}
	
	/**
	 * Builds one bar from four triangles: a pointed cap of depth step at each end and two
	 * triangles filling the 2*step-wide rectangle between them, running down from (x, y) when
	 * vertical and right otherwise. With size 40, step is 5 and the bar is 10 pixels thick.
	 */
	private static void drawSegment(Graphics g, boolean vertical, int x, int y, int size) {
		int step = size / 8;
		
		if (vertical) {
			g.fillTriangle(x, y, x - step, y + step, x + step, y + step);
			g.fillTriangle(x - step, y + step, x + step, y + step, x + step, (y + size) - step);
			g.fillTriangle(x - step, y + step, x - step, (y + size) - step, x + step, (y + size) - step);
			g.fillTriangle(x, y + size, x - step, (y + size) - step, x + step, (y + size) - step);
		} else {
			g.fillTriangle(x, y, x + step, y - step, x + step, y + step);
			g.fillTriangle(x + step, y - step, x + step, y + step, (x + size) - step, y + step);
			g.fillTriangle(x + step, y - step, (x + size) - step, y - step, (x + size) - step, y + step);
			g.fillTriangle(x + size, y, (x + size) - step, y - step, (x + size) - step, y + step);
		}
	}
	
	private void drawDigit(Graphics g, int digit, int segmentSize, int x, int y) {
		int mask = 0;
		
		// Seven-segment masks: bit 0 top, 1 upper right, 2 lower right, 3 bottom,
		// 4 lower left, 5 upper left, 6 middle.
		switch (digit) {
			case 0:
				mask = 63;
				break;
			case 1:
				mask = 6;
				break;
			case 2:
				// For example 91 is 1+2+8+16+64: top, upper right, bottom, lower left and middle,
				// which form a 2.
				mask = 91;
				break;
			case 3:
				mask = 79;
				break;
			case 4:
				mask = 102;
				break;
			case 5:
				mask = 109;
				break;
			case 6:
				mask = 125;
				break;
			case 7:
				mask = 7;
				break;
			case 8:
				mask = 127;
				break;
			case 9:
				mask = 111;
				break;
			// Values outside 0 to 9 draw nothing.
			default:
				return;
		}
		
		// The cell is segmentSize wide and twice that tall; horizontal bars sit at y,
		// y+segmentSize and y+2*segmentSize.
		if ((mask & 1) != 0) {
			drawSegment(g, false, x, y, segmentSize);
		}
		
		if ((mask & 2) != 0) {
			drawSegment(g, true, x + segmentSize, y, segmentSize);
		}
		
		if ((mask & 4) != 0) {
			drawSegment(g, true, x + segmentSize, y + segmentSize, segmentSize);
		}
		
		if ((mask & 8) != 0) {
			drawSegment(g, false, x, y + segmentSize + segmentSize, segmentSize);
		}
		
		if ((mask & 16) != 0) {
			drawSegment(g, true, x, y + segmentSize, segmentSize);
		}
		
		if ((mask & 32) != 0) {
			drawSegment(g, true, x, y, segmentSize);
		}
		
		if ((mask & 64) != 0) {
			drawSegment(g, false, x, y + segmentSize, segmentSize);
		}
	}
	
	/**
	 * A zero minute-tens digit is hidden, and both minute digits when minutes are zero, so 7:05
	 * and :05 are drawn; the colon always appears. Each digit advances x by segmentSize plus four
	 * gaps and the colon by five gaps, matching paint's width formula.
	 */
	private void drawTime(Graphics g, int left, int top, int gap, int segmentSize, int offsetX, int offsetY, int minuteTens, int minuteOnes, int secondTens, int secondOnes) {
		int currentY = top + gap + offsetY;
		int currentX = left + offsetX;
		int colonSpacing;
		int dotRadius;
		
		if (minuteTens != 0) {
			colonSpacing = segmentSize + (gap << 1) + gap;
			drawDigit(g, minuteTens, segmentSize, currentX + gap, currentY);
			currentX += colonSpacing + gap;
		}
		
		if (minuteTens != 0 || minuteOnes != 0) {
			colonSpacing = segmentSize + (gap << 1) + gap;
			drawDigit(g, minuteOnes, segmentSize, currentX + gap, currentY);
			currentX += colonSpacing + gap;
		}
		
		dotRadius = gap;
		// Colon dots are 2*gap squares with rounded corners, placed roughly a third of a segment
		// in from the top and bottom of the digit height.
		g.fillRoundRect(currentX + gap, currentY + segmentSize / 3, dotRadius << 1, dotRadius << 1, dotRadius, dotRadius);
		g.fillRoundRect(currentX + gap, currentY + segmentSize * 2 - segmentSize / 3 - dotRadius, dotRadius << 1, dotRadius << 1, dotRadius, dotRadius);
		currentX += gap + (gap << 2);
		
		colonSpacing = segmentSize + (gap << 1) + gap;
		drawDigit(g, secondTens, segmentSize, currentX + gap, currentY);
		currentX += colonSpacing + gap;
		
		drawDigit(g, secondOnes, segmentSize, currentX + gap, currentY);
	}
	
	protected final void paint(Graphics g) {
		int width = this.getWidth();
		// One font line is reserved at the bottom for the round text; the fill adds it back to
		// clear the whole canvas.
		int height = this.getHeight() - this.fontHeight;
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height + this.fontHeight);
		
		int size = width > height ? height : width;
		int offsetX = (width - size) / 2;
		int offsetY = (height - size) / 2;
		
		// Integer arithmetic: elapsed 15 of duration 60 gives 90 degrees, and 7 of 60 gives 42.
		int sweep = (int) (360 * this.elapsed / this.duration + 0.5);
		
		if (sweep > 0) {
			g.setColor(progressColor);
			// The box is three times the area and centred on it, lowered by half a font line, so
			// the circle overflows every edge and shows as a full-screen wedge; 90 is twelve
			// o'clock and a negative sweep runs clockwise.
			g.fillArc(-width, -height + fontHeight / 2, width * 3, height * 3, 90, -sweep);
		}
		
		if (sweep < 360) {
			g.setColor(remainderColor);
			// The remainder colour covers the remaining clockwise part of the circle.
			g.fillArc(-width, -height + fontHeight / 2, width * 3, height * 3, 90 - sweep, sweep - 360);
		}
		
		g.setColor(0);
		g.setFont(this.font);
		
		if (this.roundTextWidth <= width) {
			// Text is centred on the full width and omitted when wider.
			g.drawString(this.roundText, offsetX + (size - this.roundTextWidth) / 2, height - offsetY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (this.subtitleWidth <= width) {
			g.drawString(this.subtitle, offsetX + (size - this.subtitleWidth) / 2, offsetY, Graphics.TOP | Graphics.LEFT);
		}
		
		int availableWidth = width;
		// The clock gets the height left after the subtitle line and is shifted down by that line.
		int availableHeight = height - this.fontHeight;
		int offsetTop = this.fontHeight;
		int offsetLeft = 0;
		
		int minutes = this.remaining / 60;
		int seconds = this.remaining - minutes * 60;
		
		// countDirection 1 shows time elapsed since setTotalTime instead of time remaining.
		if (timer.preset.countDirection == 1) {
			minutes = (this.initialTime - this.remaining) / 60;
			seconds = this.initialTime - this.remaining - minutes * 60;
		}
		
		int secondTens = seconds / 10;
		int secondOnes = seconds % 10;
		int minuteTens = minutes / 10;
		int minuteOnes = minutes % 10;
		
		int digitCount = 4;
		
		if (minuteTens == 0) {
			digitCount = 3;
		}
		
		if (minuteTens == 0 && minuteOnes == 0) {
			digitCount = 2;
		}
		
		// A digit with its spacing is 1.5 segments wide, the colon 0.625, and the clock about 3
		// segments tall. With width 240 and 3 digits, scaleX is 240/5.125 = 46; with 180 available
		// height scaleY is 60, so segmentSize is 46 and gap 5.
		int scaleX = (int) (availableWidth / (1.5 * digitCount + 0.625));
		int scaleY = (int) (availableHeight / 3.0);
		int segmentSize = scaleX < scaleY ? scaleX : scaleY;
		int gap = segmentSize / 8;
		// Here that gives 3*(46+20)+25 = 223 pixels wide and 92+20 = 112 tall.
		int timeWidth = digitCount * (segmentSize + (gap << 2)) + (gap * 5);
		int timeHeight = (segmentSize << 1) + (gap << 2);
		
		int startX = (availableWidth - timeWidth) / 2;
		int startY = (availableHeight - timeHeight) / 2;
		
		// A grey copy offset one gap right and down is drawn first as a shadow, then the black
		// copy on top.
		g.setColor(0x777777);
		drawTime(g, startX, startY, gap, segmentSize, gap, gap + offsetTop, minuteTens, minuteOnes, secondTens, secondOnes);
		
		g.setColor(0);
		drawTime(g, startX, startY, gap, segmentSize, 0, offsetTop, minuteTens, minuteOnes, secondTens, secondOnes);
	}
	
	protected final void keyPressed(int keyCode) {
		// Game actions are tested separately, and stepping the task is skipped while timer.task is
		// null.
		if (getGameAction(keyCode) == FIRE) {
			timer.pauseTimer();
		}
		
		if (getGameAction(keyCode) == RIGHT && timer.task != null) {
			timer.task.advance();
		}
		
		if (getGameAction(keyCode) == LEFT && timer.task != null) {
			timer.task.rewind();
		}
		
		// '*' toggles between remaining and elapsed time display
		if (keyCode == KEY_STAR) {
			if (timer.preset.countDirection == 0) {
				timer.preset.countDirection = 1;
			} else {
				timer.preset.countDirection = 0;
			}
			timer.refreshConfigView();
		}
	}
}
