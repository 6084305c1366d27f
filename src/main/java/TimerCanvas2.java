/*
 * Edits interval settings on a canvas with four rows: start delay, work time and rest time as
 * MM:SS values held in seconds, plus a round count. selected picks the row and editPart the
 * minutes or seconds part. Keys go through handleKey, which types digits with enterDigit and
 * combineDigits, steps values with incrementValue and decrementValue, moves focus with
 * confirmSelection and previousRow, and passes star, pound and fire to the WorkoutTimer owner.
 * Taps pick a row and part by position or hit the drawn step buttons. A held UP/DOWN key or button
 * schedules a TickTask that stopRepeat cancels on release. paint() fits the font and labels to the
 * width, draws every row into an off-screen image and copies the scrolled window that keeps the
 * selected row visible.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TimerCanvas2 extends Canvas {

    /**
     * Each Tag's count is in seconds, as formatTime reads it; its label is drawn on the left and
     * its row index is compared with selected.
     */
    public Tag startField;
    public Tag workField;
    public Tag restField;
    public Preset roundsField;
    /**
     * Null until the first paint; pointerPressed and fitsWidth read it, so they need a paint to
     * have run.
     */
    private Font font;
    /**
     * Start at 0, so the first paint always computes the layout.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * 0 edits minutes, 1 edits seconds; only the three time rows use it.
     */
    private int editPart = 0;
    private int selected = 0;
    /**
     * Digits typed into the current part; 0 means the next digit replaces the part. Every focus
     * change resets it.
     */
    private int digitCount = 0;
    /**
     * Highest selectable row; the constructor sets it to fieldCount, giving rows 0 to 3, with rows
     * below fieldCount being time rows and the rounds row last.
     */
    private int maxIndex = 4;
    private int fieldCount = 3;
    private int visibleRows = 5;
    private int padding = 4;
    private int margin = 4;
    private int fontHeight = 0;
    private int backgroundColor = 0xffffff;
    private int highlightColor = 0x00ACAC;
    /**
     * Top and bottom of the window, in image pixels, that paint copies from the off-screen image
     * to the canvas.
     */
    private int scrollY = 0;
    private int scrollBottom = 0;
    private WorkoutTimer workoutTimer;
    /**
     * Non-null while a hold repeat runs; keyPressed and pointerPressed test the task to avoid
     * starting a second one.
     */
    private Timer repeatTimer = null;
    private TickTask repeatTask = null;

    /**
     * The switches in handleKey and pointerPressed map selected 0, 1, 2 and 3 to these four fields
     * in this order. The labels set here are replaced by paint, and visibleRows 4 sizes the
     * off-screen image for exactly these rows.
     */
    TimerCanvas2(WorkoutTimer2 aSettings, WorkoutTimer aOwner) {
        workoutTimer = aOwner;

        startField = new Tag("Start in", aSettings.prepSeconds, 0);
        workField = new Tag("Workout time", aSettings.workSeconds, 1);
        restField = new Tag("Rest time", aSettings.restSeconds, 2);
        roundsField = new Preset("Max rounds", aSettings.rounds, 3, 99, 2);

        visibleRows = 4;
        maxIndex = fieldCount;
    }

    /**
     * Called on every key or pointer release; returns early when no repeat is running.
     */
    public final void stopRepeat() {
        if (repeatTask == null && repeatTimer == null) {
            return;
        }

        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }

        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }

        System.gc();
    }

    /**
     * On a time row this moves from minutes to seconds, or from seconds to the next row's minutes:
     * start minutes, then start seconds, then work minutes. On the rounds row, nextRow wraps back
     * to row 0 and minutes.
     */
    private void confirmSelection() {
        if (selected >= fieldCount) {
            nextRow();

            if (selected == 0) {
                editPart = 0;
            }

            repaint();
            return;
        }

        digitCount = 0;

        if (editPart == 0) {
            editPart++;
        } else {
            editPart = 0;
            nextRow();
        }

        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        // The canvas shows the image from scrollY down, so the offset is added: with row height 32
        // and scrollY 32, a tap at y 40 gives 72 / 32 = 2, the rest row.
        int targetSelected = (y + scrollY) / this.rowHeight();

        // taps below the last row select nothing
        if (targetSelected > maxIndex) {
            return;
        }

        boolean changed = targetSelected != this.selected;

        // A tap on another row or part starts a new value there, as moving focus by keys does.
        if (changed) {
            this.selected = targetSelected;
            digitCount = 0;
        }

        // Same text that drawRow and paint draw right-aligned, ending at width - margin / 2 -
        // padding, so these hit areas match the screen.
        String cur = "";
        switch (selected) {
            case 0 : cur = formatTime(startField.count); break;
            case 1 : cur = formatTime(workField.count); break;
            case 2 : cur = formatTime(restField.count); break;
            case 3 : cur = Integer.toString(roundsField.value); break;
        }

        if (selected != 3) {
            int width = font.stringWidth(cur);
            // substring(3, 5) is the SS of MM:SS; it needs two-digit minutes, which the 99-minute
            // caps in incrementValue and enterDigit keep.
            int fwidth = font.stringWidth(cur.substring(3, 5));
            int canvasWidth = getWidth();

            // Taps right of the seconds' left edge pick seconds, taps over the minutes or colon
            // pick minutes; switching part resets digitCount so typing starts afresh.
            if (x > canvasWidth - fwidth - (margin / 2) - padding) {
                if (editPart != 1) {
                    digitCount = 0;
                }
                editPart = 1;
                repaint();
                return;
            } else if (x > canvasWidth - width - (margin / 2) - padding) {
                if (editPart != 0) {
                    digitCount = 0;
                }
                editPart = 0;
                repaint();
                return;
            }
        }

        // Step buttons react only on a row already selected before this tap, as paint draws them
        // only on the selected row.
        if (!changed) {
            int width = font.stringWidth(cur);
            int iHeight = margin + fontHeight + 2 * padding;
            int iWidth = iHeight - padding * 2 - margin;
            int canvasWidth = getWidth();

            // The UP button sits next to the value, spanning padding plus iWidth left of it, where
            // iWidth is the same square size drawStepButtons uses; the next iWidth plus padding /
            // 2 further left is DOWN.
            if (x >= canvasWidth - width - (margin / 2) - padding - padding - iWidth) {
                if (repeatTask != null) {
                    return;
                }
                // One step at once, then a TickTask after 500 ms every 75 ms until pointerReleased
                // calls stopRepeat.
                handleKey(this.getKeyCode(UP));
                repeatTask = new TickTask(this, this.getKeyCode(UP));
                if (repeatTimer == null) {
                    repeatTimer = new Timer();
                }
                repeatTimer.scheduleAtFixedRate(repeatTask, 500, 75);
                return;
            } else if (x >= canvasWidth - width - (margin / 2) - padding - padding - iWidth - padding / 2 - iWidth) {
                if (repeatTask != null) {
                    return;
                }
                handleKey(this.getKeyCode(DOWN));
                repeatTask = new TickTask(this, this.getKeyCode(DOWN));
                if (repeatTimer == null) {
                    repeatTimer = new Timer();
                }
                repeatTimer.scheduleAtFixedRate(repeatTask, 500, 75);
                return;
            }
        }

        // Taps that hit no part or button only repaint the new selection.
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        stopRepeat();
    }

    /**
     * A press that arrives while a repeat runs is dropped. Only the UP and DOWN game actions start
     * an auto-repeat; other keys act once, and so do digit keys that the device maps to UP or DOWN.
     */
    protected final void keyPressed(int key) {
        if (repeatTask != null) {
            return;
        }

        handleKey(key);

        if (!(this.getGameAction(key) == UP || this.getGameAction(key) == DOWN) || (key >= KEY_NUM0 && key <= KEY_NUM9)) {
            return;
        }

        repeatTask = new TickTask(this, key);
        if (repeatTimer == null) {
            repeatTimer = new Timer();
        }
        repeatTimer.scheduleAtFixedRate(repeatTask, 500, 75);
    }

    protected final void keyReleased(int key) {
        stopRepeat();
    }

    protected final void handleKey(int key) {
        switch (key) {
            case KEY_NUM0 :
            case KEY_NUM1 :
            case KEY_NUM2 :
            case KEY_NUM3 :
            case KEY_NUM4 :
            case KEY_NUM5 :
            case KEY_NUM6 :
            case KEY_NUM7 :
            case KEY_NUM8 :
            case KEY_NUM9 :
                int iV = 0;

                switch (key) {
                    case KEY_NUM0 : iV = 0; break;
                    case KEY_NUM1 : iV = 1; break;
                    case KEY_NUM2 : iV = 2; break;
                    case KEY_NUM3 : iV = 3; break;
                    case KEY_NUM4 : iV = 4; break;
                    case KEY_NUM5 : iV = 5; break;
                    case KEY_NUM6 : iV = 6; break;
                    case KEY_NUM7 : iV = 7; break;
                    case KEY_NUM8 : iV = 8; break;
                    case KEY_NUM9 : iV = 9; break;
                }

                // Time rows go to enterDigit; the rounds row keeps its own digit count against
                // maxDigits.
                switch (selected) {
                    case 0 : enterDigit(startField, iV); break;
                    case 1 : enterDigit(workField, iV); break;
                    case 2 : enterDigit(restField, iV); break;
                    case 3 : {
                        // The first iV replaces the rounds value and later digits append,
                        // capped at maxValue. With maxDigits 2, typing 1 then 5 gives 15 and moves
                        // focus on.
                        int rounds = combineDigits(roundsField.value, iV);
                        roundsField.value = rounds > roundsField.maxValue ? roundsField.maxValue : rounds;
                        digitCount++;

                        if (digitCount == roundsField.maxDigits) {
                            confirmSelection();
                            return;
                        }

                        repaint();
                        break;
                    }
                }
                break;

            case KEY_STAR :
                // The screen's values are read before the config form is shown.
                workoutTimer.readMainScreen();
                workoutTimer.showScreen(workoutTimer.ensureConfigForm());
                break;

            case KEY_POUND :
                workoutTimer.showSavePresetBox();
                // falls through to the game action handling

            default :
                if (this.getGameAction(key) == Canvas.DOWN) {
                    switch (selected) {
                        case 0 : decrementValue(startField); break;
                        case 1 : decrementValue(workField); break;
                        case 2 : decrementValue(restField); break;
                        // DOWN stops at 0 rounds; UP below is capped at maxValue.
                        case 3 : if (roundsField.value != 0) { roundsField.value--; repaint(); } break;
                    }
                } else if (this.getGameAction(key) == Canvas.UP) {
                    switch (selected) {
                        case 0 : incrementValue(startField); break;
                        case 1 : incrementValue(workField); break;
                        case 2 : incrementValue(restField); break;
                        case 3 : roundsField.value++; if (roundsField.value > roundsField.maxValue) roundsField.value = roundsField.maxValue; repaint(); break;
                    }
                } else if (this.getGameAction(key) == Canvas.RIGHT) {
                    confirmSelection();
                } else if (this.getGameAction(key) == Canvas.LEFT) {
                    // From the rounds row LEFT lands on the rest row's seconds, so moving
                    // backwards enters a time row at its last part.
                    if (selected >= fieldCount) {
                        previousRow();
                        if (selected == fieldCount - 1) {
                            editPart = 1;
                        }

                        repaint();
                        return;
                    }

                    digitCount = 0;

                    // LEFT moves seconds to minutes, or minutes to the previous row's seconds;
                    // from row 0 previousRow wraps to the rounds row.
                    if (editPart == 1) {
                        editPart--;
                    } else {
                        editPart = 1;
                        previousRow();
                    }

                    repaint();
                } else if (this.getGameAction(key) == Canvas.FIRE) {
                    workoutTimer.startTimer();
                }
                break;
        }
    }

    /**
     * From the last row, selected 3 becomes 4, which is above maxIndex, so it wraps to 0.
     */
    private void nextRow() {
        digitCount = 0;

        selected++;

        if (selected > maxIndex) {
            selected = 0;
        }
    }

    private void previousRow() {
        digitCount = 0;

        selected--;

        if (selected < 0) {
            selected = maxIndex;
        }
    }

    /**
     * Seconds stop at 59 without carrying: 1:59 is 119, +1 gives 120 with 120 % 60 == 0, so it
     * goes back to 119 and returns without a repaint. Minutes stop at 99: 99:10 is 5950, +60 gives
     * 6010 and 100 minutes, so 60 is taken off again.
     */
    private void incrementValue(Tag field) {
        digitCount = 0;

        if (editPart == 1) {
            field.count++;

            if (field.count % 60 == 0) {
                field.count--;
                return;
            }
        }

        if (editPart == 0) {
            field.count += 60;

            if (field.count / 60 > 99) {
                field.count -= 60;
            }
        }

        repaint();
    }

    /**
     * No borrowing: seconds stay at :00 and minutes stay at 0, so 2:00 with seconds selected and
     * 0:45 with minutes selected are both left unchanged.
     */
    private void decrementValue(Tag field) {
        digitCount = 0;

        if (editPart == 1) {
            if (field.count % 60 == 0) {
                return;
            }

            field.count--;
        }

        if (editPart == 0) {
            if (field.count < 60) {
                return;
            }

            field.count -= 60;
        }

        repaint();
    }

    /**
     * Pads both parts to two digits: 125 gives "02:05". More than 99 minutes would give three
     * minute digits.
     */
    private static String formatTime(int seconds) {
        int min = seconds / 60;
        int sec = seconds - (min * 60);

        String bMin = Integer.toString(min);

        if (min < 10 && min >= 0) {
            bMin = "0" + bMin;
        }

        String bSec = Integer.toString(sec);

        if (sec < 10) {
            bSec = "0" + bSec;
        }

        bMin = bMin + ":" + bSec;
        return bMin;
    }

    /**
     * The value text " 00:00" plus margin and both paddings, added to each of the four labels,
     * must be strictly narrower than the width for all four to fit.
     */
    private boolean fitsWidth(int availableWidth) {
        int width = font.stringWidth(" 00:00") + margin + padding * 2;

        boolean fitsWidth = width + font.stringWidth(startField.label) < availableWidth;

        if (fitsWidth) {
            fitsWidth = width + font.stringWidth(workField.label) < availableWidth;
        }

        if (fitsWidth) {
            fitsWidth = width + font.stringWidth(restField.label) < availableWidth;
        }

        if (fitsWidth) {
            fitsWidth = width + font.stringWidth(roundsField.title) < availableWidth;
        }

        return fitsWidth;
    }

    /**
     * Only the rounds title differs between this set and the short one.
     */
    private void useLongLabels() {
        startField.label = "Start delay";
        workField.label = "Workout time";
        restField.label = "Rest time";
        roundsField.title = "Max rounds";
    }

    private void useShortLabels() {
        startField.label = "Start delay";
        workField.label = "Workout time";
        restField.label = "Rest time";
        roundsField.title = "Rounds";
    }

    /**
     * The first digit replaces the part and later ones append: 4 with digitCount 1, then 5, gives
     * 45.
     */
    private int combineDigits(int current, int digit) {
        if (digitCount == 0) {
            return digit;
        }

        return current * 10 + digit;
    }

    /**
     * Editing minutes of 90 (01:30): typing 2 gives 02:30 = 150, then 5 gives 25:30 = 1530.
     * Editing seconds of 90: 7 gives 01:07, then 5 gives 75, clamped to 59, so 01:59 = 119.
     */
    private void enterDigit(Tag field, int digit) {
        int min = field.count / 60;
        int sec = field.count - (min * 60);

        if (editPart == 0) {
            min = combineDigits(min, digit);
        } else {
            sec = combineDigits(sec, digit);
        }

        if (min > 99) {
            min = 99;
        }

        if (sec > 59) {
            sec = 59;
        }

        field.count = min * 60 + sec;
        digitCount++;

        // Two digits fill a part, and focus then moves on as RIGHT would.
        if (digitCount == 2) {
            confirmSelection();
            return;
        }

        repaint();
    }

    /**
     * x is the value's left edge, with y and sHeight the top and bottom of its area; iWidth =
     * sHeight - y makes the buttons square. The right one gets a horizontal and a vertical bar
     * (plus), the left one only the horizontal bar (minus), matching the UP and DOWN hit tests in
     * pointerPressed.
     */
    private void drawStepButtons(Graphics g, int x, int y, int sHeight) {
        g.setColor(0xcccccc);
        int iWidth = sHeight - y;
        g.drawRect(x - (iWidth + padding), y, iWidth, sHeight - y);
        g.fillRect(x - (iWidth + padding) + margin / 2 + 1, y + iWidth / 2 - margin / 2 + 1, iWidth - margin - 1, margin - 1);
        g.fillRect(x - (iWidth + padding) + iWidth / 2 - margin / 2 + 1, y + margin / 2 + 1, margin - 1, iWidth - margin - 1);

        g.drawRect(x - (iWidth * 2) - padding - padding / 2, y, iWidth, sHeight - y);
        g.fillRect(x - (iWidth * 2) - padding - padding / 2 + margin / 2 + 1, y + iWidth / 2 - margin / 2 + 1, iWidth - margin - 1, margin - 1);
    }

    private void drawRow(Graphics g, int aWidth, Tag row) {
        boolean rowSelected = row.row == selected;
        String cur = formatTime(row.count);
        int width = font.stringWidth(cur);
        int fWidth = font.stringWidth(cur.substring(3, 5));
        int mWidth = font.stringWidth(cur.substring(0, 2));
        int sWidth = 0;
        // After one typed digit the highlight narrows to the part's second digit: the last seconds
        // digit, or the second minutes digit, moved right by sWidth. For minutes in "02:30" it
        // covers the "2".
        if (digitCount == 1) {
            fWidth = font.stringWidth(cur.substring(4, 5));
            mWidth = font.stringWidth(cur.substring(1, 2));
            sWidth = font.stringWidth(cur.substring(0, 1));
        }
        int iHeight = margin + fontHeight + 2 * padding;
        // The frame is four strips margin / 2 thick along the row's edges.
        if (rowSelected) {
            g.setColor(highlightColor);
            g.fillRect(margin / 2, padding + row.row * iHeight + margin / 2,
                    aWidth - margin, margin / 2);
            g.fillRect(margin / 2, padding + row.row * iHeight + iHeight - margin,
                    aWidth - margin, margin / 2);
            g.fillRect(margin / 2, padding + row.row * iHeight + margin / 2,
                    margin / 2, iHeight - margin);
            g.fillRect(aWidth - margin, padding + row.row * iHeight + margin / 2,
                    margin / 2, iHeight - margin);
            if (editPart == 1) {
                g.setColor(highlightColor);
                g.fillRoundRect(aWidth - fWidth - (margin / 2) - padding, padding + row.row * iHeight + padding + margin / 2, fWidth, iHeight - (padding * 2) - margin, 5, 5);
            }
            if (editPart == 0) {
                g.setColor(highlightColor);
                g.fillRoundRect(aWidth - width + sWidth - (margin / 2) - padding, padding + row.row * iHeight + padding + margin / 2, mWidth, iHeight - (padding * 2) - margin, 5, 5);
            }
        }
        int y = padding + row.row * iHeight + margin / 2 + padding;
        g.setColor(0x000000);
        g.drawString(row.label, margin / 2 + padding, y, Graphics.TOP | Graphics.LEFT);
        if (!rowSelected) {
            // Unselected zero values read "Off", and width is measured again so it stays
            // right-aligned; the selected row keeps 00:00 so its parts can be edited.
            if (row.count == 0) {
                cur = "Off";
                width = font.stringWidth(cur);
            }
        }
        g.drawString(cur, aWidth - width - (margin / 2) - padding, y, Graphics.TOP | Graphics.LEFT);
        // Step buttons are drawn only on devices that report pointer motion events.
        if (hasPointerMotionEvents()) {
            if (rowSelected) {
                drawStepButtons(g, aWidth - width - (margin / 2) - padding,
                        padding + row.row * iHeight + margin / 2 + padding,
                        padding + row.row * iHeight + margin / 2 + padding + iHeight - (padding * 2) - margin);
            }
        }
    }

    /**
     * With margin 4, fontHeight 20 and padding 4 a row is 4 + 20 + 8 = 32 pixels.
     */
    private int rowHeight() {
        return margin + fontHeight + 2 * padding;
    }

    protected final void paint(Graphics graphics) {
        int aWidth = this.getWidth();
        int aHeight = this.getHeight();

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, aWidth, aHeight);

        if (aWidth != lastWidth || aHeight != lastHeight) {
            int availableWidth = aWidth;
            padding = 4;
            // Tries large, then medium with padding 2, then small fonts, each first with the long
            // labels and then with the short ones.
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            useLongLabels();

            if (!fitsWidth(availableWidth)) {
                useShortLabels();

                if (!fitsWidth(availableWidth)) {
                    padding = 2;
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    useLongLabels();

                    if (!fitsWidth(availableWidth)) {
                        useShortLabels();

                        if (!fitsWidth(availableWidth)) {
                            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            useLongLabels();

                            if (!fitsWidth(availableWidth)) {
                                useShortLabels();

                                // The last labels are applied without checking whether they fit.
                                if (!fitsWidth(availableWidth)) {
                                    startField.label = "Start in";
                                    workField.label = "Workout";
                                    restField.label = "Rest";
                                    roundsField.title = "Rounds";
                                }
                            }
                        }
                    }
                }
            }

            fontHeight = font.getHeight();
            lastWidth = aWidth;
            lastHeight = aHeight;
            scrollBottom = scrollY; // the window of the old size is set anew below
        }

        int iH = rowHeight();
        // Image height: the rows plus the top padding, 4 * 32 + 4 = 132 with 32-pixel rows.
        int tH = visibleRows * iH + padding;

        // Equal bounds, as at start when both are 0 or after a size change, mean no window is set
        // yet. The window is reset to the top with height min(aHeight, tH).
        if (scrollY == scrollBottom) {
            scrollY = 0;
            scrollBottom = aHeight > tH ? tH : aHeight;
        }

        // The image is sized by the rows, not the screen; only the window between scrollY and
        // scrollBottom reaches the canvas.
        Image img = Image.createImage(aWidth, tH);
        Graphics g = img.getGraphics();
        g.setFont(font);
        g.setColor(backgroundColor);
        int selectedTop = selected * iH + padding;

        // Selecting row 0 (top 4) while the window starts at 32 moves it back to 0 to 100 on a
        // 100-pixel screen.
        if (scrollY > selectedTop) {
            scrollY = selectedTop - padding;
            scrollBottom = scrollY + aHeight;
        }

        // With 32-pixel rows and a 100-pixel screen, row 3 has top 100 and bottom 132, past the
        // first window 0 to 100, so the window becomes 32 to 132.
        if (scrollBottom < selectedTop + iH) {
            scrollBottom = selectedTop + iH;
            scrollY = scrollBottom - aHeight;
        }

        // Only the screen-sized area gets backgroundColor; the rest of a new mutable MIDP image is
        // already white.
        g.fillRect(0, 0, aWidth, aHeight);
        drawRow(g, aWidth, startField);
        drawRow(g, aWidth, workField);
        drawRow(g, aWidth, restField);

        // the rounds row shows a plain number instead of a time
        // The rounds row has one part, so the whole number is highlighted.
        boolean rowSelected = roundsField.row == selected;
        String cur = Integer.toString(roundsField.value);
        int width = font.stringWidth(cur);
        int iHeight = margin + fontHeight + 2 * padding;

        if (rowSelected) {
            g.setColor(highlightColor);
            g.fillRect(margin / 2, padding + roundsField.row * iHeight + margin / 2,
                    aWidth - margin, margin / 2);
            g.fillRect(margin / 2, padding + roundsField.row * iHeight + iHeight - margin,
                    aWidth - margin, margin / 2);
            g.fillRect(margin / 2, padding + roundsField.row * iHeight + margin / 2,
                    margin / 2, iHeight - margin);
            g.fillRect(aWidth - margin, padding + roundsField.row * iHeight + margin / 2,
                    margin / 2, iHeight - margin);
            g.setColor(highlightColor);
            g.fillRoundRect(aWidth - width - (margin / 2) - padding, padding + roundsField.row * iHeight + padding + margin / 2, width, iHeight - (padding * 2) - margin, 5, 5);
        }

        int y = padding + roundsField.row * iHeight + margin / 2 + padding;
        g.setColor(0x000000);
        g.drawString(roundsField.title, margin / 2 + padding, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(cur, aWidth - width - (margin / 2) - padding, y, Graphics.TOP | Graphics.LEFT);

        if (hasPointerMotionEvents()) {
            if (rowSelected) {
                drawStepButtons(g, aWidth - width - (margin / 2) - padding,
                        padding + roundsField.row * iHeight + margin / 2 + padding,
                        padding + roundsField.row * iHeight + margin / 2 + padding + iHeight - (padding * 2) - margin);
            }
        }

        // Copies the image's rows scrollY to scrollBottom to the top of the canvas.
        graphics.drawRegion(img, 0, scrollY, aWidth, scrollBottom - scrollY, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);

        System.gc();
    }
}
