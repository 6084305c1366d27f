/*
 * Checks that the options form changes how the timer behaves and what the form shows. Changes take
 * effect only through Apply, and with the file record store they survive an exit and a new start.
 * The form is read and set through Phone's helpers. The alarm player's class, read during a run,
 * shows which alarm sound is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ConfigTest {
    private static final java.util.List DEFAULTS = Arrays.asList("Gong", "Sound volume 10", "Use vibra", "Use flashing",
                                                                 "Backlight 10");

    /** Exit, a new start on the same record store, and its demo alert dismissed. */
    private static WorkoutTimer restart() throws Exception {
        // Exit only asks first. Ok confirms, so the MIDlet ends and stores its state before the
        // next start reads the same store.
        Phone.command("Exit");
        Phone.command("Ok");
        WorkoutTimer midlet = Phone.start("file");
        // Every start on a used store after the first opens with the demo alert, and this
        // dismisses it.
        Phone.command("OK");
        return midlet;
    }

    /** Go! and the alarm player the run has made. */
    private static String player(WorkoutTimer midlet) throws Exception {
        Phone.command("Go!");
        // The player is read while the run is on. Stop then returns to the main screen, so the
        // next command finds its soft keys.
        String player = midlet.task.getPlayer().getClass().getSimpleName();
        Phone.command("Stop");
        return player;
    }

    @Test
    public void appliedOptionsAreUsedByTheNextRunAndShownAgainAfterARestart() throws Exception {
        // Deleting the file stores makes the first start show the defaults and no demo alert, so
        // no OK is needed here.
        Phone.newPhone();
        WorkoutTimer midlet = Phone.start("file");

        // On the main screen the star key opens the same options form as Config.
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(DEFAULTS, Phone.form());
        // Beep and Gong are alternatives: once Beep is chosen, Gong is no longer listed as
        // selected.
        Phone.set("Beep", 1);
        Phone.set("Sound volume", 3);
        Phone.set("Revert count direction", 1);
        Phone.set("Last round rest", 1);
        Phone.set("Use vibra", 0);
        Phone.set("Use flashing", 0);
        Phone.set("Backlight", 4);
        Phone.command("Apply");
        assertTrue(Phone.current() instanceof TimerCanvas2);
        assertEquals("MidiAudioPlayer", player(midlet));
        assertEquals(1, midlet.preset.countDirection); // the run screen counts up

        restart();
        Phone.command("Config");
        assertEquals(Arrays.asList("Beep", "Sound volume 3", "Revert count direction", "Last round rest", "Backlight 4"),
                     Phone.form());
        Phone.set("Gong", 1);
        Phone.command("Apply");

        assertEquals("SampledAudioPlayer", player(restart()));
    }

    @Test
    public void cancelLeavesTheOptionsAsTheyWere() throws Exception {
        // The memory store lasts only for this start, so options stored by other tests cannot show
        // up here.
        WorkoutTimer midlet = Phone.start();

        Phone.command("Config");
        Phone.set("Beep", 1);
        Phone.set("Revert count direction", 1);
        Phone.set("Use vibra", 0);
        Phone.command("Cancel");
        assertTrue(Phone.current() instanceof TimerCanvas2);
        assertEquals("SampledAudioPlayer", player(midlet));

        Phone.command("Config");
        // The form shows the defaults again, so Cancel stored none of the three changes.
        assertEquals(DEFAULTS, Phone.form());
    }
}
