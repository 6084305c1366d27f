/*
 * Runs short workouts and checks, second by second, what the run screen shows and when the run
 * returns to the main screen. The test stops the run's own ticking, so each call of task.run()
 * counts exactly one second. That makes every phase and round change land on a known step. The
 * same seconds are used to check Pause and Resume, Stop, FIRE, the left and right step keys, and
 * the star key's switch of count direction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Runs a workout. After Go! and its first second the test stops the task's clock and gives it each
 * further second itself.
 */
public class RunTest {
    /**
     * The MIDlet of the current start. A run's task and preset are read through it.
     */
    private WorkoutTimer midlet;
    /**
     * The run screen shown after Go!. The fields it draws are read from it by reflection.
     */
    private TimerCanvas view;

    private void go() throws Exception {
        Phone.command("Go!");
        view = (TimerCanvas) Phone.current();

        // prepTicks equals the preset's prep length until the task has counted its first second,
        // so the loop ends right after that second.
        while (midlet.preset.prepSeconds == ((Integer) Phone.field(midlet.task, "prepTicks")).intValue()) {
            Thread.sleep(10); // until the first second has been drawn and counted
        }

        // Ends the task's own scheduling, so from here on only seconds() moves the run forward.
        midlet.task.cancel();
    }

    private Object clock() throws Exception {
        // The number the run screen draws for the current phase.
        return Phone.field(view, "remaining");
    }

    /** Gives the run its next seconds; says for each what the screen then shows: phase and round. */
    private List seconds(int count) throws Exception {
        List seen = new ArrayList();

        for (int i = 0; i < count; i++) {
            midlet.task.run();
            Object shown = Phone.current();
            // Joins subtitle and round, for example "Workout " and 1 into "Workout round 1". Once
            // the run ends, the main screen appears as "main screen", and any other screen is
            // recorded as the screen object itself.
            seen.add(shown == view ? Phone.field(view, "subtitle") + "round " + Phone.field(view, "round")
                     : shown instanceof TimerCanvas2 ? "main screen" : shown);
        }

        return seen;
    }

    /** Prep 1, work 2, the rest and rounds given; the last rest on or off. */
    private void shortRun(String rest, String rounds, boolean lastRoundRest) throws Exception {
        midlet = Phone.start();
        // Each 4-digit group is mm:ss typed into the next row. For example
        // "0001"+"0002"+"0001"+"2" gives prep 1 s, work 2 s, rest 1 s and 2 rounds.
        Phone.type("0001" + "0002" + rest + rounds);
        Phone.command("Config");
        Phone.set("Last round rest", lastRoundRest ? 1 : 0);
        Phone.command("Apply");
        go();
    }

    @Test
    public void aRunGoesThroughItsPhasesAndRoundsAndEndsOnTheMainScreen() throws Exception {
        shortRun("0001", "2", false);

        // With work 2 and rest 1, a round takes five seconds: work shows 2, 1 and 0, then rest
        // shows 1 and 0. The round number changes during the last rest second, so the second of
        // those rest seconds already says round 2. No rest follows the last round, so ten seconds
        // end on the main screen.
        assertEquals(Arrays.asList("get ready...round 1",
                                   "Workout round 1", "Workout round 1", "Workout round 1",
                                   "Rest round 1", "Rest round 2",
                                   "Workout round 2", "Workout round 2", "Workout round 2",
                                   "main screen"),
                     seconds(10));
    }

    @Test
    public void eachSecondIsDrawnWithItsOwnValueAndAPhaseCountsDownToZero() throws Exception {
        shortRun("0001", "1", false);
        final List drawn = new ArrayList();
        // The emulator context is read by reflection from the device display, so a listener can be
        // told of each repaint.
        EmulatorContext emulator = (EmulatorContext) Phone.field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        emulator.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage screen) {
                try {
                    drawn.add(Phone.field(view, "subtitle") + "" + clock()); // what this paint has just drawn
                } catch (Exception e) {
                    drawn.add(e);
                }
            }
        });

        seconds(4);
        // Exactly one paint per second, each with that second's value. Every phase ends on 0
        // before the next begins.
        assertEquals(Arrays.asList("get ready...0", "Workout 2", "Workout 1", "Workout 0"), drawn);
    }

    @Test
    public void lastRoundRestRunsTheLastRestBeforeTheEnd() throws Exception {
        shortRun("0001", "1", true);

        assertEquals(Arrays.asList("get ready...round 1", "Workout round 1", "Workout round 1", "Workout round 1",
                                   "Rest round 1", "main screen"),
                     seconds(6));

        // Rest 0 means no rest second at all, even between the rounds, although the last rest is
        // turned on.
        shortRun("0000", "2", true); // a last rest with no length
        assertEquals(Arrays.asList("get ready...round 1", "Workout round 1", "Workout round 1", "Workout round 1",
                                   "Workout round 2", "Workout round 2", "Workout round 2", "main screen"),
                     seconds(8));
    }

    @Test
    public void zeroRoundsGoOnUntilStopped() throws Exception {
        shortRun("0001", "0", false);

        // With rounds 0 the cycle of three work and two rest seconds goes on. Index 29 is the
        // first rest second of round 6, because round k's first rest second is at index 5k+4.
        assertEquals("Rest round 6", seconds(30).get(29));
        Phone.command("Stop");
        assertTrue(Phone.current() instanceof TimerCanvas2);
    }

    @Test
    public void pauseResumeStopFireAndTheStepKeysControlTheRun() throws Exception {
        midlet = Phone.start();
        // The defaults give prep 5, so after Resume the clock counts on from the prep.
        go(); // prep 5, work 20, rest 10, 8 rounds

        Phone.command("Pause");
        assertTrue(Phone.commands().contains("Resume") && !Phone.commands().contains("Pause"));
        Object frozen = clock();
        seconds(2);
        // Seconds given while the run is paused do not move the clock.
        assertEquals(frozen, clock());
        Phone.command("Resume");
        assertTrue(Phone.commands().contains("Pause") && !Phone.commands().contains("Resume"));
        seconds(1);
        // The single second after Resume brings the prep clock down to 4.
        assertEquals(4, clock());

        Phone.gameKey(Canvas.RIGHT);
        // RIGHT skips the rest of the prep and goes to the work phase. LEFT goes back to the prep.
        assertEquals(Arrays.asList("Workout round 1"), seconds(1));
        Phone.gameKey(Canvas.LEFT);
        assertEquals(Arrays.asList("get ready...round 1"), seconds(1));

        Phone.keys(Canvas.KEY_STAR);
        assertEquals(1, midlet.preset.countDirection); // the clock shows the elapsed time
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(0, midlet.preset.countDirection);

        Phone.command("Stop");
        assertTrue(Phone.current() instanceof TimerCanvas2);
        go();
        // FIRE ends the run just as Stop does.
        Phone.gameKey(Canvas.FIRE);
        assertTrue(Phone.current() instanceof TimerCanvas2);
    }

    @Test
    public void theStepKeysKeepTheRoundCountAndTheRunStillEndsAfterTheLastRound() throws Exception {
        shortRun("0001", "2", false);
        // Five seconds in, the rest of round 1 has just begun and still shows round 1.
        seconds(5); // prep, round 1's work and the first second of its rest

        Phone.gameKey(Canvas.RIGHT);
        assertEquals(Arrays.asList("Workout round 2"), seconds(1));
        Phone.gameKey(Canvas.LEFT); // back to the rest before round 2
        // Stepping back to the rest keeps the round count. The run then continues through round 2
        // and ends after it, as an unstepped run would.
        assertEquals(Arrays.asList("Rest round 1", "Rest round 2",
                                   "Workout round 2", "Workout round 2", "Workout round 2",
                                   "main screen"),
                     seconds(6));

        shortRun("0001", "1", true);
        seconds(5); // prep, the work and the first second of the last rest
        // RIGHT from the last round's rest has no next work phase to go to, so the run ends at
        // once.
        Phone.gameKey(Canvas.RIGHT);
        assertTrue(Phone.current() instanceof TimerCanvas2);
    }
}
