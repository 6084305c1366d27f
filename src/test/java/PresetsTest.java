/*
 * Covers the presets list: the built-in presets, loading one onto the main screen, saving under an
 * existing or a new name, and deleting. Presets opens the list and the select key loads the
 * highlighted entry. The '#' key opens a name box whose Save stores the four values currently on
 * the main screen. Overwriting and deleting each ask through an alert first. With the file store,
 * saved presets last across an exit and a new start.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PresetsTest {

    /**
     * Returns the entries of the shown list in the order the list displays them, so tests can
     * check sorting and find an entry's index.
     */
    private static List presetNames() throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.current();
        List names = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }

        return names;
    }

    /** Opens Presets and loads the named one onto the main screen. */
    private static TimerCanvas2 load(String name) throws Exception {
        Phone.command("Presets");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.current();
        // Highlights the entry by its position in the shown list. Phone.select then presses the
        // select key, which runs the list's select command.
        list.setSelectedIndex(presetNames().indexOf(name), true);
        Phone.select();
        return (TimerCanvas2) Phone.current();
    }

    /** '#' and Save under the name given. */
    private static void saveAs(String name) throws Exception {
        // '#' on the main screen opens a text box for the preset's name. Its text is set directly
        // before Save is given.
        Phone.keys(Canvas.KEY_POUND);
        ((TextBox) Phone.current()).setString(name);
        Phone.command("Save");
    }

    @Test
    public void presetsListTheBuiltInOnesByNameAndLoadPutsOneOnTheMainScreen() throws Exception {
        Phone.start();

        Phone.command("Presets");
        assertEquals(Arrays.asList("Boxing", "Rope Skipping", "Stretching", "Tabata intervals", "Yoga"), presetNames());
        Phone.command("Cancel");
        TimerCanvas2 screen = load("Boxing");
        assertEquals("Boxing", screen.getTitle());
        // Boxing's prep, work and rest in seconds and its rounds: 10, 180 (03:00), 60 and 4.
        assertEquals(Arrays.asList(10, 180, 60, 4),
                     Arrays.asList(screen.startField.count, screen.workField.count, screen.restField.count, screen.roundsField.value));
    }

    @Test
    public void savingUnderAnExistingNameAsksBeforeItOverwrites() throws Exception {
        Phone.start();

        // Four digits fill the Start delay's minutes and seconds, 00:30, on the default main
        // screen.
        Phone.type("0030"); // Start delay
        saveAs("Tabata intervals");
        assertEquals("Preset already exists! Overwrite?", Phone.alert());
        Phone.command("Cancel");
        // Cancel left the preset as it was: Tabata's start delay is still 5, not the 30 just
        // typed.
        assertEquals(5, load("Tabata intervals").startField.count);

        Phone.type("0040"); // the focus has moved on to Workout time
        saveAs("Tabata intervals");
        Phone.command("Yes");
        assertEquals(40, load("Tabata intervals").workField.count);
    }

    @Test
    public void deleteAsksAndLoadThenTakesTheSelectionOfTheListShown() throws Exception {
        Phone.start();

        Phone.command("Presets");
        // Delete acts on the highlighted entry, which on a newly opened list is the first one,
        // Boxing.
        Phone.command("Delete");
        assertEquals("Do you wish to delete preset Boxing", Phone.alert());
        Phone.command("Yes");
        assertEquals(Arrays.asList("Rope Skipping", "Stretching", "Tabata intervals", "Yoga"), presetNames());
        ((javax.microedition.lcdui.List) Phone.current()).setSelectedIndex(3, true);
        Phone.select();
        assertEquals("Yoga", Phone.current().getTitle());
    }

    @Test
    public void aPresetSavedUnderANewNameIsListedInOrderAndLastsAfterExit() throws Exception {
        // A new phone, so Tabata starts from its built-in values and the store holds no other
        // saved preset.
        Phone.newPhone();
        Phone.start("file");

        Phone.type("0030"); // Start delay
        saveAs("Tabata intervals");
        Phone.command("Yes");
        // The 30-second start delay stays on screen, so Circuit is saved with 30 and 45.
        Phone.type("0045"); // Workout time
        saveAs("Circuit");
        Phone.command("Exit");
        Phone.command("Ok");

        Phone.start("file");
        // This start on a used store opens with the demo alert.
        Phone.command("OK");
        Phone.command("Presets");
        // Circuit is placed between Boxing and Rope Skipping, so the list stays alphabetical and
        // not in the order presets were saved.
        assertEquals(Arrays.asList("Boxing", "Circuit", "Rope Skipping", "Stretching", "Tabata intervals", "Yoga"),
                     presetNames());
        Phone.command("Cancel");
        TimerCanvas2 circuit = load("Circuit");
        assertEquals(Arrays.asList(30, 45), Arrays.asList(circuit.startField.count, circuit.workField.count));
        assertEquals(20, load("Tabata intervals").workField.count); // overwritten just before, not changed by the new one
    }
}
