import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet inside MicroEmulator's headless host the way a user does: soft-key commands,
 * keys and taps go through the emulator's display, and each call waits until the emulator's event
 * queue has handled them.
 */
final class Phone {

    /** Starts WorkoutTimer on a record store that lasts only for this start. */
    static WorkoutTimer start() throws Exception {
        return start("memory");
    }

    /** Starts WorkoutTimer on the file record store kept under user.home, as a restart would. */
    static WorkoutTimer start(String rms) throws Exception {
        return start(rms, DeviceImpl.DEFAULT_LOCATION);
    }

    /** Starts WorkoutTimer on the phone that the device file describes, made anew for this start. */
    static WorkoutTimer start(String rms, String device) throws Exception {
        end();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--device", device, "WorkoutTimer"});
        settle();
        return (WorkoutTimer) MIDletBridge.getCurrentMIDlet();
    }

    /** Removes the file record stores, as on a phone that never ran the MIDlet. */
    static void newPhone() throws Exception {
        end();
        delete(Config.getConfigPath());
    }

    /**
     * Ends a MIDlet that an earlier test left running, as the emulator would, before the next start
     * or a new phone: so it stores its state while its own record store is still the current one.
     */
    private static void end() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof WorkoutTimer) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();

        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }

        file.delete();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the emulator's event queue has handled everything put in it so far. */
    static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];

        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });

        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;

            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    static Displayable current() throws InterruptedException {
        settle();
        return display().getCurrent();
    }

    /** The text of the alert on screen, or null when no alert is shown. */
    static String alert() throws InterruptedException {
        Displayable shown = current();
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    static List commands() throws InterruptedException {
        settle();
        List labels = new ArrayList();

        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }

        return labels;
    }

    /** Picks the command with this label on the screen shown, as from the soft-key menu. */
    static void command(String label) throws InterruptedException {
        Displayable shown = current();

        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();

            if (command.getLabel().equals(label)) {
                display().commandAction(command, shown);
                settle();
                return;
            }
        }

        throw new AssertionError("no command " + label + " on " + shown + ", only " + commands());
    }

    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            display().keyPressed(codes[i]);
            display().keyReleased(codes[i]);
        }

        settle();
    }

    /** Presses the select key, which on a list gives its select command (Load on the presets). */
    static void select() throws InterruptedException {
        keys(-5);
    }

    /** Presses the key of a game action (Canvas.UP, Canvas.FIRE ...) on the canvas shown. */
    static void gameKey(int action) throws InterruptedException {
        keys(((Canvas) current()).getKeyCode(action));
    }

    /** Presses the digit keys of the text, for example "0005". */
    static void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            keys(digits.charAt(i));
        }
    }

    /** What the form shown says: each chosen option or checked box, and each gauge with its level. */
    static List form() throws InterruptedException {
        Form form = (Form) current();
        List state = new ArrayList();

        for (int item = 0; item < form.size(); item++) {
            if (form.get(item) instanceof Gauge) {
                state.add(form.get(item).getLabel() + " " + ((Gauge) form.get(item)).getValue());
            } else if (form.get(item) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(item);

                for (int i = 0; i < group.size(); i++) {
                    if (group.isSelected(i)) {
                        state.add(group.getString(i));
                    }
                }
            }
        }

        return state;
    }

    /** Sets the choice or gauge with this text on the form shown: a box, an option or a level. */
    static void set(String text, int value) throws InterruptedException {
        Form form = (Form) current();

        for (int item = 0; item < form.size(); item++) {
            if (form.get(item) instanceof Gauge && text.equals(form.get(item).getLabel())) {
                ((Gauge) form.get(item)).setValue(value);
                return;
            }

            if (form.get(item) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(item);

                for (int i = 0; i < group.size(); i++) {
                    if (group.getString(i).equals(text)) {
                        group.setSelectedIndex(i, value != 0);
                        return;
                    }
                }
            }
        }

        throw new AssertionError("no choice " + text);
    }

    /** Holds the key down for the time given before it is let go. */
    static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
        settle();
    }

    /** Gives the screen another size, as turning the phone does, and draws it anew. */
    static void resize(int width, int height) throws InterruptedException {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0, 22, width, height));
        display().sizeChanged();
        display().repaint();
        settle();
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Reads what a screen holds but does not offer through its API, such as the run screen's text. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
