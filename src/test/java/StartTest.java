/*
 * Covers the main screen after a start: its default rows and commands, key and tap editing of the
 * four values, and drawing after a screen turn. It also covers the help, about, exit and
 * registration alerts and the demo use count kept in the file store. Each test begins with its own
 * start through Phone. A test that counts uses or reads stored values first clears the store with
 * newPhone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /**
     * Prep, work and rest are in seconds; rounds is the plain count.
     */
    private static void assertMainScreen(TimerCanvas2 screen, int prep, int work, int rest, int rounds) {
        assertEquals(prep, screen.startField.count);
        assertEquals(work, screen.workField.count);
        assertEquals(rest, screen.restField.count);
        assertEquals(rounds, screen.roundsField.value);
    }

    @Test
    public void firstStartShowsTheDefaultIntervals() throws Exception {
        Phone.start();

        // The defaults: prep 5 s, work 20 s, rest 10 s and 8 rounds.
        assertMainScreen((TimerCanvas2) Phone.current(), 5, 20, 10, 8);
        assertEquals(Arrays.asList("Go!", "Config", "Register", "Save preset", "Help", "About", "Exit", "Presets"),
                     Phone.commands());
    }

    @Test
    public void keysMoveBetweenPartsAndRowsAndEditValues() throws Exception {
        Phone.start();
        TimerCanvas2 screen = (TimerCanvas2) Phone.current();

        Phone.gameKey(Canvas.UP); // minutes of "Start delay"
        // UP on the minutes adds one minute: 5 becomes 65 (01:05).
        assertEquals(65, screen.startField.count);
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN); // under a minute stays
        assertEquals(5, screen.startField.count);

        Phone.gameKey(Canvas.RIGHT); // seconds
        Phone.type("75"); // above 59 becomes 59, then focus moves to the next row
        // Two digits typed into the seconds are clamped: 75 becomes 59.
        assertEquals(59, screen.startField.count);
        Phone.gameKey(Canvas.UP); // now the minutes of "Workout time"
        // Work goes from 20 to 80 seconds: one minute added to 00:20.
        assertEquals(80, screen.workField.count);

        Phone.gameKey(Canvas.LEFT); // back to the seconds of "Start delay"
        Phone.gameKey(Canvas.UP); // seconds do not roll over into the minutes
        assertEquals(59, screen.startField.count);

        Phone.gameKey(Canvas.LEFT); // minutes
        Phone.type("99");
        // Typing 99 moved the focus on to the seconds, so LEFT returns to the minutes.
        Phone.gameKey(Canvas.LEFT);
        Phone.gameKey(Canvas.UP); // minutes stop at 99
        // 99:59 is the largest value, which is 5999 seconds.
        assertEquals(99 * 60 + 59, screen.startField.count);

        Phone.gameKey(Canvas.LEFT); // from the first row to "Max rounds"
        Phone.type("99"); // two digits move the focus on, back to the first row
        Phone.gameKey(Canvas.LEFT);
        Phone.gameKey(Canvas.UP); // rounds stop at 99
        assertEquals(99, screen.roundsField.value);
        Phone.gameKey(Canvas.DOWN);
        // Rounds step down by one from the 99 limit.
        assertEquals(98, screen.roundsField.value);
    }

    @Test
    public void tapOnPlusOrMinusStepsTheSelectedRow() throws Exception {
        Phone.start();
        TimerCanvas2 screen = (TimerCanvas2) Phone.current();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Rows are the large font's height plus 12 pixels. The second row, Workout time, is
        // centred at 1.5 row heights from the top.
        int rowHeight = font.getHeight() + 12;
        int y = rowHeight + rowHeight / 2; // "Workout time"
        // The value's text starts here, 6 pixels from the right edge after "00:20". The two step
        // buttons sit to its left.
        int valueLeft = screen.getWidth() - font.stringWidth("00:20") - 6;

        Phone.tap(10, y); // selects the row
        // The button just left of the value adds a minute: 20 becomes 80.
        Phone.tap(valueLeft - 4 - font.getHeight() / 2, y);
        assertEquals(80, screen.workField.count);
        // The button one font height further left takes the minute back off: 80 becomes 20.
        Phone.tap(valueLeft - 6 - font.getHeight() * 3 / 2, y);
        assertEquals(20, screen.workField.count);

        Phone.type("1"); // minutes
        Phone.tap(screen.getWidth() - 8, y); // seconds: a digit typed there starts a new value
        Phone.type("5");
        // One minute and the newly typed 5 seconds make 65.
        assertEquals(65, screen.workField.count);
        Phone.tap(screen.getWidth() - 8, y + rowHeight); // the seconds of "Rest time"
        Phone.type("4");
        // Rest was 00:10. The typed 4 replaces its seconds, leaving 4.
        assertEquals(4, screen.restField.count);
    }

    @Test
    public void aDigitKeyHeldDownIsTypedOnceWhereTheKeyIsAlsoUp() throws Exception {
        // This device file gives the phone a different key handling for the digit keys.
        Phone.start("memory", "device/numpad-up.xml");
        TimerCanvas2 screen = (TimerCanvas2) Phone.current();

        Phone.hold(Canvas.KEY_NUM2, 700);
        // A single 2 in the Start delay minutes gives 02:05, which is 125 seconds. Workout time
        // stays at 20, so holding the key typed nothing more.
        assertEquals(Arrays.asList(125, 20), Arrays.asList(screen.startField.count, screen.workField.count));
    }

    @Test
    public void theMainScreenIsDrawnAfterTheScreenTurnsWithAnotherFont() throws Exception {
        Phone.start();
        TimerCanvas2 screen = (TimerCanvas2) Phone.current();

        // A 60-pixel-high screen cannot show every row, so moving to Max rounds scrolls them.
        Phone.resize(176, 60);
        Phone.gameKey(Canvas.LEFT); // "Max rounds": the rows scroll up to show it
        Phone.resize(100, 176);
        // The test passes if painting at the new size completes without an exception.
        screen.paint(Image.createImage(100, 176).getGraphics()); // with the old scroll window it throws
    }

    @Test
    public void helpAndAboutOpenTheirAlerts() throws Exception {
        Phone.start();

        Phone.command("Help");
        assertTrue(Phone.alert().startsWith("Press LEFT and RIGHT for navigation"));
        Phone.command("OK");
        Phone.command("About");
        assertTrue(Phone.alert().startsWith("Interval training timer for your mobile."));
    }

    @Test
    public void exitAsksThenEndsTheMidletAndCountsOneDemoUse() throws Exception {
        Phone.newPhone();
        WorkoutTimer midlet = Phone.start("file");
        TimerCanvas2 screen = (TimerCanvas2) Phone.current();
        // Typed before the exit, so the restart shows whether the value was stored.
        Phone.type("0012"); // Start delay 00:12

        Phone.command("Exit");
        assertEquals("Exit WorkoutTimer?", Phone.alert());
        Phone.command("Cancel");
        // Cancel returns to the same main screen object, not to a new one.
        assertSame(screen, Phone.current());

        Phone.command("Exit");
        Phone.command("Ok");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        Phone.start("file");
        // One finished use leaves 9 of the demo's 10.
        assertEquals("Demo version, 9 executions left.", Phone.alert());
        Phone.command("OK");
        // The start delay of 12 seconds was stored at the exit and is shown again.
        assertMainScreen((TimerCanvas2) Phone.current(), 12, 20, 10, 8);
    }

    @Test
    public void anInvalidRegistrationCodeIsRefused() throws Exception {
        Phone.start();

        Phone.command("Register");
        ((TextField) ((Form) Phone.current()).get(0)).setString("12345");
        Phone.command("Apply");
        assertEquals("Registration code is invalid!", Phone.alert());
    }

    @Test
    public void tenUsesEndTheDemo() throws Exception {
        Phone.newPhone();

        for (int use = 0; use < 10; use++) {
            Phone.start("file");

            // The first start on a new phone shows no demo alert. Each later start needs OK.
            if (use > 0) {
                Phone.command("OK");
            }

            Phone.command("Exit");
            Phone.command("Ok");
        }

        Phone.start("file");
        // The eleventh start reports that the demo has expired.
        assertEquals("Demo period expired. Please register!", Phone.alert());
        Phone.command("OK");
        Phone.command("Go!");
        // Go! is refused by a longer version of the same alert.
        assertTrue(Phone.alert().startsWith("Demo period expired. Please register! Visit"));
    }
}
