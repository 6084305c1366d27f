/*
 * Runs a prep, work and rest interval sequence as a TimerTask. Each run() call is one tick: it
 * counts the current phase's counter down, updates the canvas through showProgress, showLabel,
 * setPhase and showRound, and changes phase once the counter passes zero. phase is 0 for prep, 1
 * for work and 2 for rest. roundNo rises when work ends, so during rest it already names the next
 * round. pause(), resume(), advance() and rewind() change the same fields that run() reads.
 * Counted phase ends in run() sound an alert through a Player loaded from a resource picked by the
 * settings, and finish() cancels the Timer and returns to the screen given to the constructor.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class IntervalTimerTask extends TimerTask {

    /**
     * May be null; every helper that draws checks it first, so ticks still count without a canvas.
     */
    private TimerCanvas view;
    private WorkoutTimer2 settings;
    /**
     * 0 prep, 1 work, 2 rest; only setPhase writes it, so the canvas's total time follows every
     * change.
     */
    private int phase;
    /**
     * Each counter runs from its phase length down to 0 and is refilled when the phase ends. The
     * switch happens only once the counter drops below 0, so a phase of N seconds takes N + 1
     * ticks, showing N down to 0.
     */
    private int prepTicks;
    private int workTicks;
    private int restTicks;
    /**
     * Starts at 1 and rises when a work phase ends or is skipped, so rounds + 1 means every
     * round's work is done; finish() and the rest branch test for that value.
     */
    private int roundNo;
    private Display display;
    private Displayable screen;
    private Timer timer;
    /**
     * While set, run() returns before touching any counter, so resume() continues from the same
     * tick.
     */
    private boolean paused = false;
    /**
     * Stays null when no sound could be created; playAlert then shows an Alert instead.
     */
    private Player player;

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Jumps to the next phase with all counters full, as the end of the current phase does in run():
     * the same round count and next phase, and the end of the run after the last round. Zero-length
     * work after prep is skipped here; run() skips any other zero-length phase.
     */
    public final void advance() {
        prepTicks = settings.prepSeconds;
        workTicks = settings.workSeconds;
        restTicks = settings.restSeconds;

        switch (phase) {
            case 0 :
                if (settings.workSeconds > 0) {
                    setPhase(1);
                } else {
                    setPhase(2);
                    roundNo++;
                }
                break;

            case 1 :
                setPhase(2);
                roundNo++;
                break;

            case 2 :
                setPhase(1);

                // Leaving rest raises nothing, because roundNo already rose when work ended;
                // rounds + 1 therefore marks the rest after the last round.
                if (roundNo == settings.rounds + 1) {
                    finish();
                    return;
                }

                showRound(roundNo);
                break;
        }
    }

    /**
     * Counters are reset before the checks below, so they see full counters and the phase always
     * steps back. Work returns to the rest before it, which shows the previous round until it ends,
     * or to prep in round 1, and rest returns to the work of its round.
     */
    public final void rewind() {
        prepTicks = settings.prepSeconds;
        workTicks = settings.workSeconds;
        restTicks = settings.restSeconds;

        switch (phase) {
            case 1 :
                if (workTicks != settings.workSeconds && workTicks != settings.workSeconds - 1) {
                    break;
                }

                if (roundNo == 1) {
                    setPhase(0);
                    return;
                }

                // roundNo is not lowered, because during rest it already holds the round that
                // follows, which is the round being left here.
                setPhase(2);
                showRound(roundNo - 1);
                return;

            case 2 :
                if (restTicks == settings.restSeconds || restTicks == settings.restSeconds - 1) {
                    workTicks = settings.workSeconds;
                    restTicks = settings.restSeconds;
                    setPhase(1);
                    roundNo--;
                }

                restTicks = settings.restSeconds;
                break;

            // In prep only the refill above takes effect, so the prep countdown starts again from
            // prepSeconds.
            default :
                break;
        }
    }

    /**
     * Stops the timer. The final alert plays only when every round has completed (roundNo ==
     * rounds + 1). With backlight control the lights are restored before returning to the previous
     * screen.
     */
    public final void finish() {
        // Both run() and advance() can reach finish(); nulling timer makes a later call skip the
        // cancel, and the cancel stops further run() calls from being scheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (settings.rounds + 1 == roundNo) {
            playAlert(3);
        }

        if (settings.backlightControl) {
            DeviceControl.setLights(0, 100); // backlight back to full level
        }

        System.gc();
        display.setCurrent(screen);
    }

    IntervalTimerTask(TimerCanvas aView, Displayable aScreen, Display aDisplay, Timer aTimer, WorkoutTimer2 aSettings) {
        // settings must be set before loadSound, which reads soundName and volume.
        settings = aSettings;
        view = aView;
        screen = aScreen;
        display = aDisplay;
        loadSound();

        timer = aTimer;

        // Starts in prep with every counter full and round 1 on the canvas.
        setPhase(0);

        workTicks = settings.workSeconds;
        restTicks = settings.restSeconds;
        prepTicks = settings.prepSeconds;
        roundNo = 1;
        showRound(roundNo);
    }

    public final void run() {
        if (paused) {
            return;
        }

        switch (phase) {
            case 0 :
                // A zero-length prep moves to work and runs the work branch in the same tick
                // through the nested run(), so no tick is spent on a phase without length.
                if (settings.prepSeconds == 0) {
                    setPhase(1);
                    run();
                    return;
                }

                showProgress(settings.prepSeconds, prepTicks);
                showLabel("get ready...", prepTicks);
                prepTicks--;

                if (prepTicks < 0) {
                    prepTicks = settings.prepSeconds;
                    setPhase(1);

                    // The next phase's length is passed as the alert's start point; with zero work
                    // the rest length is used instead.
                    if (settings.workSeconds > 0) {
                        playAlert(settings.workSeconds);
                    } else if (settings.restSeconds > 0) {
                        playAlert(settings.restSeconds);
                    }
                }
                break;

            case 1 :
                // With zero work the round still counts, so roundNo rises before rest. When both
                // lengths are zero, the nested calls alternate until roundNo reaches rounds + 1
                // and the rest branch finishes.
                if (settings.workSeconds == 0) {
                    setPhase(2);
                    roundNo++;
                    run();
                    return;
                }

                // Three ticks into the phase (counter = seconds - 3), and only with backlight control
                // and flashing on, lights are set to level 10 * backlight.
                if (settings.workSeconds == workTicks + 3 && settings.backlightControl && settings.flashOn) {
                    DeviceControl.setLights(0, 10 * settings.backlight);
                }

                showProgress(settings.workSeconds, workTicks);
                showLabel("Workout ", workTicks);
                workTicks--;

                if (workTicks < 0) {
                    workTicks = settings.workSeconds;
                    setPhase(2);
                    roundNo++;

                    if (settings.restSeconds > 0) {
                        playAlert(settings.restSeconds);
                    } else if (settings.workSeconds > 0) {
                        playAlert(settings.workSeconds);
                    }
                }
                break;

            case 2 :
                // After the last round's work, roundNo is already rounds + 1, so the run can end
                // here as soon as rest begins, unless the last rest is on and has a length.
                if (roundNo == settings.rounds + 1 && (!settings.lastRoundRest || settings.restSeconds == 0)) {
                    finish();
                    return;
                }

                if (settings.restSeconds == 0) {
                    setPhase(1);
                    showRound(roundNo);
                    run();
                    return;
                }

                if (settings.restSeconds == restTicks + 3 && settings.backlightControl && settings.flashOn) {
                    DeviceControl.setLights(0, 10 * settings.backlight);
                }

                showProgress(settings.restSeconds, restTicks);
                showLabel("Rest ", restTicks);
                restTicks--;

                // Reached with roundNo == rounds + 1 only when the last rest is on and has a
                // length, since the check at the top of this branch ends the run otherwise.
                if (restTicks < 0) {
                    restTicks = settings.restSeconds;
                    setPhase(1);

                    if (roundNo == settings.rounds + 1) {
                        finish();
                        return;
                    }

                    showRound(roundNo);

                    if (settings.workSeconds > 0) {
                        playAlert(settings.workSeconds);
                    } else if (settings.restSeconds > 0) {
                        playAlert(settings.restSeconds);
                    }
                }
                break;
        }

        // Reached only by ticks that counted; the nested run() paths return before it.
        System.gc();
    }

    /**
     * Flashes the backlight for 2000 ms and vibrates for 1000 ms when those settings are on, then
     * plays the sound from a media time of startSecond * 1000, which Player counts in microseconds
     * (30 gives setMediaTime(30000)).
     */
    private void playAlert(int startSecond) {
        if (settings.flashOn) {
            display.flashBacklight(2000);
        }

        if (settings.vibraOn) {
            display.vibrate(1000);
        }

        // Loading failed at construction, so it is tried once more here.
        if (player == null) {
            loadSound();
        }

        Alert alert;

        if (player == null) {
            // Without a player the vibration is requested a second time, and an ALARM Alert is
            // shown for 500 ms, after which the display returns to view.
            if (settings.vibraOn) {
                display.vibrate(1000);
            }

            alert = new Alert("Time up!");
            alert.setType(AlertType.ALARM);
            alert.setTimeout(500);
            display.setCurrent(alert, view);
            return;
        } else {
            try {
                player.setMediaTime(startSecond * 1000);
                player.start();
            } catch (MediaException e) {
                alert = new Alert("Time up!");
                alert.setType(AlertType.ALARM);
                alert.setTimeout(500);
                display.setCurrent(alert, view);
                e.printStackTrace();
            }
        }
    }

    private void showProgress(int total, int remaining) {
        if (view == null) {
            return;
        }

        if (view.getDuration() != total) {
            view.setDuration(total);
        }

        // With work 30 and 25 left, elapsed is 5; on the phase's last tick remaining is 0 and
        // elapsed equals total.
        view.setElapsed(total - remaining);
    }

    private void showRound(int round) {
        if (view == null) {
            return;
        }

        view.setRound(round);
    }

    private void setPhase(int newPhase) {
        phase = newPhase;

        if (view == null) {
            return;
        }

        switch (phase) {
            case 0 :
                view.setTotalTime(settings.prepSeconds);
                break;

            case 1 :
                view.setTotalTime(settings.workSeconds);
                break;

            case 2 :
                view.setTotalTime(settings.restSeconds);
                break;
        }
    }

    private void showLabel(String text, int value) {
        if (view == null) {
            return;
        }

        // These first values apply in prep; only the first colour changes with the phase, as the
        // second is the same in all three.
        int color = 0x77ff77;
        int remainder = 0xffffff;

        if (phase == 1) {
            color = 0xff7777; // light red
            remainder = 0xffffff; // white
        }

        if (phase == 2) {
            color = 0x7777ff;
            remainder = 0xffffff;
        }

        view.setSubtitle(text, value, color, remainder);
    }

    private Player createPlayer(String name, String type) {
        Player aPlayer = null;
        InputStream in = getClass().getResourceAsStream(name);

        try {
            aPlayer = Manager.createPlayer(in, type);

            if (aPlayer != null) {
                // Realizing and prefetching here lets start() in playAlert run without that setup.
                // On IOException or MediaException null is returned, so loadSound moves on to its
                // next choice.
                aPlayer.realize();
                aPlayer.prefetch();
            }
        } catch (IOException e) {
            e.printStackTrace();
            aPlayer = null;
        } catch (MediaException e) {
            e.printStackTrace();
            aPlayer = null;
        }

        return aPlayer;
    }

    final Player getPlayer() {
        return player;
    }

    private void loadSound() {
        if (player != null) {
            return;
        }

        // Names are compared exactly; an unknown name, or a failed load, ends at the MIDI resource
        // below.
        if (settings.soundName.equals("Gong")) {
            player = createPlayer("/gong.wav", "audio/wav");

            // If creating the player with audio/wav fails, the same file is tried as audio/x-wav.
            if (player == null) {
                player = createPlayer("/gong.wav", "audio/x-wav");
            }
        }

        if (settings.soundName.equals("Chinese gong")) {
            player = createPlayer("/cgong.mp3", "audio/mp3");
        }

        if (settings.soundName.equals("Tingsha")) {
            player = createPlayer("/tingsha.mp3", "audio/mp3");
        }

        if (player == null) {
            player = createPlayer("/alert.mid", "audio/midi");
        }

        // With no player there is no volume to set; playAlert will try loading again.
        if (player == null) {
            return;
        }

        VolumeControl vc = null;
        Control[] controls = player.getControls();

        // Takes the first VolumeControl among the player's controls; a null array counts as none.
        for (int i = 0; controls != null && i < controls.length; i++) {
            if (controls[i] instanceof VolumeControl) {
                vc = (VolumeControl) controls[i];
                break;
            }
        }

        if (vc != null) {
            // setLevel takes 0 to 100, so a volume of 7 gives level 70.
            vc.setLevel(10 * settings.volume);
        }
    }
}
