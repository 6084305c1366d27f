/*
 * Runs an interval workout timer as a MIDlet. One current preset object holds the times, rounds
 * and alarm options: the main canvas edits the times, a config form built on first use edits the
 * options, and a run canvas shows the countdown driven by an IntervalTimerTask on a one-second
 * Timer. Every screen and alert that carries commands sends them to commandAction, which matches
 * the command by reference and switches screens. The current preset, a registration code and a
 * usage counter persist in the record store "SportTimer", which is rewritten in full on each
 * storeSettings. Named presets are kept in a name-sorted Vector and stored in "SportTimerPresets",
 * read back as blocks of twelve records.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class WorkoutTimer extends MIDlet implements CommandListener {
    private TimerCanvas2 mainScreen;
    private Form configForm;
    private Form registerForm;
    private List presetList;
    private TextBox saveBox;
    private TimerCanvas runCanvas;
    private Command goCommand;
    private Command stopCommand;

    private Command pauseCommand;
    private Command resumeCommand;

    private Command configCommand;
    private Command applyCommand;
    private Command cancelCommand;
    private Command presetsCommand;
    private Command saveCommand;
    private Command cancelSaveCommand;
    private Command loadCommand;
    private Command savePresetCommand;
    private Command deleteCommand;
    private Command yesCommand;
    private Command yesDeleteCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command cancelExitCommand;
    private Command aboutCommand;

    private Command registerCommand;
    private Command applyRegisterCommand;
    private Command cancelRegisterCommand;

    /**
     * The settings shown and run right now. Load and save replace this object, and the overwrite
     * path points it at an entry inside presets, so edits then land in that entry directly.
     */
    WorkoutTimer2 preset = new WorkoutTimer2();
    /**
     * Holds the existing preset with the typed name while the overwrite alert waits for an answer;
     * it is cleared once Yes is handled.
     */
    private WorkoutTimer2 pendingPreset = null;
    /**
     * Saved presets, kept in ascending name order by insertPreset. buildPresetList shows them in
     * this same order, so a list index is also an index here.
     */
    private Vector presets = new Vector();

    private Gauge volumeGauge;
    private ChoiceGroup vibraGroup;
    private ChoiceGroup lastRestGroup;
    private ChoiceGroup directionGroup;
    private ChoiceGroup soundGroup;
    private ChoiceGroup flashGroup;

    private Gauge backlightGauge;
    private TextField codeField;

    /**
     * Loaded from record 13 of the settings store and set from the registration form; 0 counts as
     * no code.
     */
    private int registrationCode;
    /**
     * Loaded from record 14 and written back on each storeSettings. The value -1 marks a
     * registered install, and a value of 10 or more blocks starting the timer.
     */
    private int usageCount;

    /**
     * The Timer and task of the latest run; startTimer replaces both, while pauseTimer and
     * destroyApp act on them.
     */
    private Timer tickTimer;
    IntervalTimerTask task;

    /**
     * Sums the decimal digits of the code by subtracting 48, the character code of '0', from each
     * char, and passes only when the sum is exactly 25. For example, 12345 gives 1+2+3+4+5 = 15
     * and fails, and a leading minus sign would add 45 - 48 = -3. A zero code is rejected before
     * the loop runs.
     */
    private boolean isCodeValid() {
        int i;
        char c;
        int checkSum;

        if (registrationCode == 0) {
            return false;
        }

        String codeString = "" + registrationCode;

        // Check the code
        checkSum = 0;

        for (i = 0; i < codeString.length(); i++) {
            c = codeString.charAt(i);
            checkSum += (int) c - 48;
        }

        // Sum of digits should be 25
        if (checkSum == 25) {
            return true;
        }

        // Invalid registration code
        return false;
    }

    /**
     * Loads a bundled resource and builds a Player for the given MIME type, then realizes and
     * prefetches it so an unsupported format shows up now as an exception. An IOException or
     * MediaException yields null, which ensureConfigForm uses to decide whether a sound is
     * offered.
     */
    private Player createPlayer(String fileName, String type) {
        Player player = null;
        InputStream is = this.getClass().getResourceAsStream(fileName);

        try {
            player = Manager.createPlayer(is, type);

            // Player is not allocated yet, so let's do it now!
            if (player != null) {
                player.realize();
                player.prefetch();
            }
        } catch (IOException e) {
            e.printStackTrace();
            player = null;
        } catch (MediaException e) {
            e.printStackTrace();
            player = null;
        }

        return player;
    }

    /**
     * Pushes the current preset into both the main canvas and the config widgets; each side skips
     * itself if it has not been built yet.
     */
    private void loadPresetView() {
        this.updateMainScreen();
        this.refreshConfigView();
    }

    /**
     * Counterpart of readMainScreen: copies the three durations and the round count of preset into
     * the canvas fields and shows the preset name as the title.
     */
    private void updateMainScreen() {
        if (mainScreen != null) {
            mainScreen.startField.count = preset.prepSeconds;
            mainScreen.workField.count = preset.workSeconds;
            mainScreen.restField.count = preset.restSeconds;
            mainScreen.roundsField.value = preset.rounds;
            mainScreen.setTitle(preset.name);
        }
    }

    // Refresh fields in config form
    final void refreshConfigView() {
        // Each widget exists only after ensureConfigForm has run, and backlightGauge only when
        // backlight control is available, so every update is guarded by a null check. The
        // multiple-choice groups each hold a single box at index 0.
        int index;

        // Update UI
        if (volumeGauge != null) {
            volumeGauge.setValue(preset.volume);
        }

        if (backlightGauge != null) {
            backlightGauge.setValue(preset.backlight);
        }

        if (vibraGroup != null) {
            if (preset.vibraOn) {
                vibraGroup.setSelectedIndex(0, true);
            } else {
                vibraGroup.setSelectedIndex(0, false);
            }
        }

        if (flashGroup != null) {
            if (preset.flashOn) {
                flashGroup.setSelectedIndex(0, true);
            } else {
                flashGroup.setSelectedIndex(0, false);
            }
        }

        if (lastRestGroup != null) {
            if (preset.lastRoundRest) {
                lastRestGroup.setSelectedIndex(0, true);
            } else {
                lastRestGroup.setSelectedIndex(0, false);
            }
        }

        if (soundGroup != null) {
            // Selects the entry whose label equals soundName exactly, and in an exclusive group
            // that clears the other entries. If no label matches, the previous selection stays.
            for (index = 0; index < soundGroup.size(); index++) {
                if (soundGroup.getString(index).compareTo(preset.soundName) == 0) {
                    soundGroup.setSelectedIndex(index, true);
                }
            }
        }

        if (directionGroup != null) {
            // A countDirection of 1 ticks the box and any other value clears it, matching
            // storeSettings, which writes back only 0 or 1.
            if (preset.countDirection == 1) {
                directionGroup.setSelectedIndex(0, true);
            } else {
                directionGroup.setSelectedIndex(0, false);
            }
        }
    }

    /**
     * Reads one preset from twelve consecutive records whose IDs start at index + 1, in this
     * order: prep, work and rest seconds, volume, backlight, rounds, name, vibra, last-round rest,
     * sound name, count direction and flash. Numbers are decimal text, and a boolean is true only
     * when its text parses to 1. With index 0 this reads records 1 to 12; loadPresets passes 0,
     * 12, 24 and so on. A record-store failure returns false and leaves local partly filled.
     */
    private boolean readPreset(RecordStore dataStore, int index, WorkoutTimer2 local) {
        try {
            byte[] itemData = null;

            if ((itemData = dataStore.getRecord(index + 1)) != null) {
                local.prepSeconds = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 2)) != null) {
                local.workSeconds = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 3)) != null) {
                local.restSeconds = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 4)) != null) {
                local.volume = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 5)) != null) {
                local.backlight = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 6)) != null) {
                local.rounds = Integer.parseInt(new String(itemData));
            }
            if ((itemData = dataStore.getRecord(index + 7)) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(itemData);
                DataInputStream dis = new DataInputStream(bais);
                // The name is first read as a length-prefixed modified UTF-8 string. If the bytes
                // do not form one, readUTF throws and the raw bytes are decoded with the platform
                // charset instead.
                try{
                    local.name = dis.readUTF();
                }
                catch (IOException e) {
                    local.name = new String(itemData);
                }
            }

            if ((itemData = dataStore.getRecord(index+8))!=null) {
                local.vibraOn = Integer.parseInt(new String(itemData)) == 1;
            }

            if ((itemData = dataStore.getRecord(index+9))!=null) {
                local.lastRoundRest = Integer.parseInt(new String(itemData)) == 1;
            }

            if ((itemData = dataStore.getRecord(index+10))!=null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(itemData);
                DataInputStream dis = new DataInputStream(bais);

                try{
                    // Same two-step decoding as the name: length-prefixed UTF first, raw bytes as
                    // a fallback.
                    local.soundName = dis.readUTF();
                }
                catch (IOException e) {
                    local.soundName = new String(itemData);
                }
            }

            if ((itemData = dataStore.getRecord(index+11))!=null) {
                local.countDirection = Integer.parseInt(new String(itemData));
            }

            if ((itemData = dataStore.getRecord(index+12))!=null) {
                local.flashOn = Integer.parseInt(new String(itemData)) == 1;
            }
            // After the stored fields are read, copyFlagsFrom takes flags from the current preset,
            // so whatever it copies reflects this session rather than the stored record.
            local.copyFlagsFrom(preset);
        } catch (RecordStoreNotOpenException rsnoe) {
            return false;
        } catch (InvalidRecordIDException irie) {
            return false;
        } catch (RecordStoreException rse) {
            return false;
        }

        return true;
    }

    /**
     * Restores the current preset, registration code and usage count from "SportTimer", then
     * refreshes the views. Only a store of exactly 14 records is read: records 1 to 12 through
     * readPreset, record 13 as the code and record 14 as the usage count. Any other count returns
     * false without reading anything, and record-store exceptions return true. startApp ignores
     * the result and calls storeSettings next, which rewrites the store in the 14-record layout.
     */
    private boolean loadSettings() {
        RecordStore dataStore = null;
        int itemCount = 0;

        try {
            dataStore = RecordStore.openRecordStore("SportTimer", true);
            if (dataStore == null) {
                return true; // first run
            }
            itemCount = dataStore.getNumRecords();
            if (itemCount == 14) {
                boolean result = readPreset(dataStore, 0, preset);
                byte[] itemData = null;

                if ((itemData = dataStore.getRecord(13)) != null) {
                    registrationCode = Integer.parseInt(new String(itemData));
                }

                if ((itemData = dataStore.getRecord(14)) != null) {
                    usageCount = Integer.parseInt(new String(itemData));
                }

                dataStore.closeRecordStore();

                if (result == true) {
                    loadPresetView();
                    return true;
                }
            } else {
                dataStore.closeRecordStore();

                return false;
            }
        } catch (RecordStoreFullException e) {
            return true;
        } catch (RecordStoreNotFoundException e) {
            return true; // record store not found
        } catch (RecordStoreException rse) {
            return true; // other error
        }

        return false;
    }

    /**
     * Inserts before the first entry whose name sorts after the new one by String.compareTo, which
     * keeps the Vector in ascending, case-sensitive order; an equal name goes after its twin. For
     * example, the defaults added as Tabata, Boxing, Rope Skipping, Stretching, Yoga end up as
     * Boxing, Rope Skipping, Stretching, Tabata intervals, Yoga.
     */
    private void insertPreset(WorkoutTimer2 local) {
        int index;
        WorkoutTimer2 existing = null;

        for (index = 0; index < presets.size(); index++) {
            existing = (WorkoutTimer2) presets.elementAt(index);
            if (local.name.compareTo(existing.name) < 0) {
                presets.insertElementAt(local, index);
                return;
            }
        }

        presets.addElement(local);
    }

    /**
     * Rewrites "SportTimerPresets" from scratch. Deleting first makes the new store hand out
     * record IDs from 1 again, so preset n (counting from 0) lands at IDs 12n + 1 to 12n + 12 when
     * each preset yields twelve records, which is the layout loadPresets reads. An empty presets
     * Vector leaves an empty store, which then loads as zero presets rather than the defaults.
     */
    private boolean savePresets() {
        try {
            // A missing store is the normal case on the first save, so both exceptions are ignored
            // and the open below creates the store.
            RecordStore.deleteRecordStore("SportTimerPresets");
        } catch (RecordStoreNotFoundException e) {
            // nothing to delete yet
        } catch (RecordStoreException e) {
        }

        try {
            RecordStore dataStore = RecordStore.openRecordStore("SportTimerPresets", true);

            WorkoutTimer2 local = null;
            byte[][] data;
            int index = 0;

            for (index = 0; index < presets.size(); index++) {
                local = (WorkoutTimer2) presets.elementAt(index);
                data = local.toByteArrays();

                for (int recordIndex = 0; recordIndex < data.length; recordIndex++) {
                    dataStore.addRecord(data[recordIndex], 0, data[recordIndex].length);
                }
            }

            dataStore.closeRecordStore();
        } catch (RecordStoreFullException rsfe) {
            return false;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the in-memory preset list from "SportTimerPresets". When the store does not exist
     * yet, five built-in presets are added in memory only and true is returned; they reach storage
     * on the next savePresets. A record count that is not a multiple of twelve, or a preset that
     * fails to read, returns false after closing the store, and the list then holds only the
     * presets read so far.
     */
    private boolean loadPresets() {
        RecordStore dataStore = null;

        presets.removeAllElements();

        try {
            dataStore = RecordStore.openRecordStore("SportTimerPresets", false);
        } catch (RecordStoreFullException e) {
            return false;
        } catch (RecordStoreNotFoundException rsnf) {
            // This local preset hides the field, so the defaults take their flags from the field
            // through this.preset.
            WorkoutTimer2 preset = new WorkoutTimer2();

            preset.name = "Tabata intervals";
            preset.workSeconds = 20;
            preset.restSeconds = 10;
            preset.prepSeconds = 5;
            preset.rounds = 8;
            preset.copyFlagsFrom(this.preset);
            insertPreset(preset);

            preset = new WorkoutTimer2();
            preset.name = "Boxing";
            preset.workSeconds = 180;
            preset.restSeconds = 60;
            preset.prepSeconds = 10;
            preset.rounds = 4;
            preset.copyFlagsFrom(this.preset);
            insertPreset(preset);

            preset = new WorkoutTimer2();
            preset.name = "Rope Skipping";
            preset.workSeconds = 600;
            preset.restSeconds = 0;
            preset.prepSeconds = 5;
            preset.rounds = 1;
            preset.copyFlagsFrom(this.preset);
            insertPreset(preset);

            preset = new WorkoutTimer2();
            preset.name = "Stretching";
            preset.workSeconds = 60;
            preset.restSeconds = 0;
            preset.prepSeconds = 5;
            preset.rounds = 0;
            preset.copyFlagsFrom(this.preset);
            insertPreset(preset);

            preset = new WorkoutTimer2();
            preset.name = "Yoga";
            preset.workSeconds = 120;
            preset.restSeconds = 60;
            preset.prepSeconds = 10;
            preset.rounds = 3;
            preset.flashOn = false;
            preset.vibraOn = false;
            preset.soundName = "Chinese gong";
            preset.volume = 4;
            preset.backlight = 1;
            preset.lastRoundRest = true;
            preset.copyFlagsFrom(this.preset);
            insertPreset(preset);

            return true;
        } catch (RecordStoreException rse) {
            return false;
        }

        if (dataStore == null) {
            return false;
        }

        int itemCount = 0;

        try {
            itemCount = dataStore.getNumRecords();
        } catch (RecordStoreNotOpenException e) {
            return false;
        }

        // Each preset spans twelve records. For example, 36 records give three presets read from
        // offsets 0, 12 and 24, while 30 records are rejected.
        if (itemCount % 12 != 0) {
            try {
                dataStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            return false;
        }

        for (int index = 0; index < itemCount / 12; index++) {
            WorkoutTimer2 workoutTimer = new WorkoutTimer2();

            boolean result = this.readPreset(dataStore, index * 12, workoutTimer);

            if (result == false) {
                try {
                    dataStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }

                return false;
            }

            insertPreset(workoutTimer);
        }

        try {
            dataStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        }

        return true;
    }

    // Read values of main screen into the preset member.
    final void readMainScreen() {
        if (mainScreen == null) {
            return;
        }

        // Copies only the durations and the round count; the other settings come from the config
        // form in storeSettings. The title is reset to the preset name, which matters after a save
        // gives the preset a new name.
        preset.prepSeconds = mainScreen.startField.count;
        preset.workSeconds = mainScreen.workField.count;
        preset.restSeconds = mainScreen.restField.count;
        preset.rounds = mainScreen.roundsField.value;

        mainScreen.setTitle(preset.name);
    }

    // Stores the current user settings into the persistent
    // store
    private void storeSettings() {
        this.readMainScreen(); // Update preset from screen, in case of using soft buttons

        // Each config widget is read only if ensureConfigForm has built it; otherwise preset keeps
        // the values loaded from storage.
        if (volumeGauge != null) {
            preset.volume = volumeGauge.getValue();
        }

        if (preset.backlightControl) {
            // Returns the backlight to full brightness; startTimer sets it to the preset level
            // when a run starts.
            DeviceControl.setLights(0, 100);
        }

        if (backlightGauge != null) {
            preset.backlight = backlightGauge.getValue();
        }

        if (vibraGroup != null) {
            preset.vibraOn = false;

            if (vibraGroup.isSelected(0)) {
                preset.vibraOn = true;
            }
        }

        if (flashGroup != null) {
            preset.flashOn = false;

            if (flashGroup.isSelected(0)) {
                preset.flashOn = true;
            }
        }

        if (lastRestGroup != null) {
            preset.lastRoundRest = false;

            if (lastRestGroup.isSelected(0)) {
                preset.lastRoundRest = true;
            }
        }

        if (soundGroup != null) {
            if (soundGroup.size() > 0) {
                // The label of the selected exclusive entry becomes soundName, which
                // refreshConfigView later matches as an exact string.
                preset.soundName = soundGroup.getString(soundGroup.getSelectedIndex());
            }
        }

        if (directionGroup != null) {
            preset.countDirection = 0;

            if (directionGroup.isSelected(0)) {
                preset.countDirection = 1;
            }
        }

        try {
            // The store is deleted and recreated so record IDs restart at 1. The preset records
            // come first, then the code and the usage count, because loadSettings reads the code
            // from record 13 and the count from record 14.
            RecordStore.deleteRecordStore("SportTimer");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        byte[][] data = preset.toByteArrays();

        try {
            RecordStore dataStore = RecordStore.openRecordStore("SportTimer", true);

            if (dataStore != null) {
                // Save the preset
                for (int index = 0; index < data.length; index++) {
                    dataStore.addRecord(data[index], 0, data[index].length);
                }

                // Save registration code
                String codeString = "" + registrationCode;
                // Both values are stored as decimal text, the form loadSettings parses with
                // Integer.parseInt; -1 is written as the text "-1".
                byte[] codeData = codeString.getBytes();

                dataStore.addRecord(codeData, 0, codeData.length);

                // Save usage count
                codeString = "" + usageCount;
                codeData = codeString.getBytes();
                dataStore.addRecord(codeData, 0, codeData.length);

                dataStore.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        }

        // Asks the VM to collect the arrays and stores just used; the call is only a request.
        System.gc();
    }

    // Process application menu commands
    public void commandAction(Command command, Displayable displayable) {
        // Each branch below is a separate if that matches by reference, so a command runs only the
        // branches for its own field. cancelCommand is shared by the config form, the preset list
        // and the alerts, and its branch chooses the next screen from the displayable alone.
        int index = 0;
        WorkoutTimer2 existing = null;

        if (command == configCommand) {
            // Saves the edited times into preset first, so the config form and a later Apply see
            // the values that were on screen.
            this.readMainScreen();
            this.showScreen(this.ensureConfigForm());
        }

        if (command == applyCommand) {
            // Apply writes the form values into preset and persists everything before returning to
            // the main canvas.
            this.storeSettings();
            this.showScreen(this.ensureMainScreen());
        }

        if (command == cancelCommand) {
            this.refreshConfigView(); // the form drops what was not applied

            // A null displayable returns to the config form. Any real screen, including the alerts
            // and the preset list that share this command, goes back to the main canvas.
            if (displayable == null) {
                this.showScreen(this.ensureConfigForm());
            } else {
                this.showScreen(this.ensureMainScreen());
            }
        }

        if (command == goCommand) {
            this.startTimer();
        }

        if (command == stopCommand) {
            // The Stop command ends the running task through pauseTimer.
            this.pauseTimer();
        }

        if (command == pauseCommand) {
            // Pause and Resume replace each other on the run canvas, so only the one that applies
            // is offered.
            if (task != null) {
                task.pause();
            }

            if (runCanvas != null) {
                runCanvas.removeCommand(pauseCommand);
                runCanvas.addCommand(resumeCommand);
            }
        }

        if (command == resumeCommand) {
            if (task != null) {
                task.resume();
            }

            if (runCanvas != null) {
                runCanvas.removeCommand(resumeCommand);
                runCanvas.addCommand(pauseCommand);
            }
        }

        if (command == presetsCommand) {
            // The current settings are stored before the list is built, so nothing edited is lost
            // while browsing. With no saved presets, the user goes straight to the save box.
            this.storeSettings();
            this.presetList = this.buildPresetList();

            if (this.presetList.size() == 0) {
                this.showSavePresetBox();
                System.gc();
            } else {
                System.gc();
                this.showScreen(this.presetList);
            }
        }

        if (command == cancelSaveCommand) {
            this.showScreen(this.ensureMainScreen());
        }

        if (command == saveCommand) {
            // Names are compared exactly, so Boxing and boxing count as two different presets.
            String newName = saveBox.getString();
            WorkoutTimer2 matchPreset = null;

            for (index = 0; index < presets.size(); index++) {
                existing = (WorkoutTimer2) presets.elementAt(index);
                if (newName.compareTo(existing.name) == 0) {
                    matchPreset = existing;
                    break;
                }
            }

            if (matchPreset != null) {
                Alert alert = new Alert("Warning!", "Preset already exists! Overwrite?", null,
                                        AlertType.WARNING);

                alert.setCommandListener(this);

                // These commands may not exist yet if the config form and the preset list were
                // never opened, so they are created here when needed.
                if (this.yesCommand == null) {
                    this.yesCommand = new Command("Yes", Command.OK, 10);
                }

                if (this.cancelCommand == null) {
                    this.cancelCommand = new Command("Cancel", Command.CANCEL, 10);
                }

                alert.addCommand(this.yesCommand);
                alert.addCommand(this.cancelCommand);
                // The match waits here until the user answers; when the alert is dismissed, the
                // main canvas is shown.
                this.pendingPreset = matchPreset;
                Display.getDisplay(this).setCurrent(alert, this.mainScreen);
            } else {
                // A new object built from the current preset becomes preset, so renaming it does
                // not rename whichever list entry preset came from. readMainScreen then fills it
                // from the canvas.
                preset = new WorkoutTimer2(preset);
                preset.name = newName;
                this.readMainScreen();
                TimerCanvas2 timerCanvas = this.ensureMainScreen();
                timerCanvas.setTitle(newName);
                this.insertPreset(preset);

                // Persists both the current settings and the whole preset list, then returns to
                // the main canvas.
                this.storeSettings();
                this.savePresets();
                this.showScreen(this.ensureMainScreen());
            }
        }

        if ((command == this.yesCommand)) {
            // Pointing preset at the existing list entry lets storeSettings write the screen and
            // form values straight into that entry, which savePresets then persists. From here on,
            // the current preset and the list entry are the same object until the next load or
            // save.
            if (this.pendingPreset != null) {
                preset = this.pendingPreset;
                this.pendingPreset = null;
                this.storeSettings();
                this.savePresets();
            }

            this.showScreen(this.ensureMainScreen());
        }

        if (command == savePresetCommand) {
            this.showSavePresetBox();
        }

        if (command == deleteCommand) {
            // The list index is also an index into presets because buildPresetList appends the
            // names in Vector order.
            int selected = presetList.getSelectedIndex();
            String name = presetList.getString(selected);
            String message = "Do you wish to delete preset " + name;
            Alert alert = new Alert("Warning!", message, null,
                                    AlertType.CONFIRMATION);

            alert.setCommandListener(this);

            if (yesDeleteCommand == null) {
                yesDeleteCommand = new Command("Yes", Command.OK, 10);
            }

            alert.addCommand(this.yesDeleteCommand);
            alert.addCommand(this.cancelCommand);
            // If the confirmation is dismissed without a command, the main canvas is shown.
            Display.getDisplay(this).setCurrent(alert, mainScreen);
        }

        if ((command == this.yesDeleteCommand)) {
            // Removes the entry still selected in the list, rewrites the store and rebuilds the
            // list. Once the last preset is gone, the rebuilt list has no Delete command.
            int selected = presetList.getSelectedIndex();

            presets.removeElementAt(selected);
            this.savePresets();
            System.gc();
            this.presetList = this.buildPresetList();
            this.showScreen(this.presetList);
        }

        if ((command == loadCommand)) {
            int selected = presetList.getSelectedIndex();

            // Loading copies the chosen entry into a fresh object, so edits on screen leave the
            // saved preset unchanged until it is saved again.
            preset = new WorkoutTimer2();
            preset.copyFrom((WorkoutTimer2) presets.elementAt(selected));
            TimerCanvas2 timerCanvas = this.ensureMainScreen();

            timerCanvas.setTitle(preset.name);
            this.loadPresetView();
            this.showScreen(timerCanvas);
        }

        if ((command == helpCommand)) {
            Alert alert = new Alert("How to use WorkoutTimer",
                                    "Press LEFT and RIGHT for navigation, UP and DOWN for adjusting "
                                    + "time and max round values, * for config window, # for saving preset.",
                                    null, AlertType.INFO);

            Display.getDisplay(this).setCurrent(alert, mainScreen);
        }

        if ((command == exitCommand)) {
            Alert alert = new Alert("Close application",
                                    "Exit WorkoutTimer?", null, AlertType.CONFIRMATION);

            // exitCommand is added only to the main canvas, and ensureMainScreen also creates
            // okCommand and cancelExitCommand, so both exist whenever this alert opens.
            alert.addCommand(this.okCommand);
            alert.addCommand(this.cancelExitCommand);
            alert.setCommandListener(this);
            Display.getDisplay(this).setCurrent(alert, mainScreen);
        }

        if ((command == okCommand)) {
            try {
                // Passing true makes destroyApp save and shut down instead of throwing.
                destroyApp(true);
            } catch (MIDletStateChangeException e) {
                e.printStackTrace();
            }
        }

        if ((command == cancelExitCommand)) {
            this.showScreen(mainScreen);
        }

        if ((command == aboutCommand)) {
            Alert alert = new Alert("About WorkoutTimer",
                                    "Interval training timer for your mobile. "
                                    + "Visit www.intervals.example for information.",
                                    null, AlertType.INFO);

            Display.getDisplay(this).setCurrent(alert, mainScreen);
        }

        if (command == this.registerCommand) {
            // The form is built once and reused. Its commands are created with it, so the Apply
            // and Cancel branches below can match only after the first visit.
            if (this.registerForm == null) {
                this.registerForm = new Form("Registration");
                this.codeField = new TextField("Enter your code", "", 9, TextField.DECIMAL);

                // Apply button
                this.applyRegisterCommand = new Command("Apply", Command.OK, 10);
                registerForm.addCommand(applyRegisterCommand);

                // Cancel button
                this.cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 10);
                registerForm.addCommand(cancelRegisterCommand);
                registerForm.setCommandListener(this);

                // Text fields and UI components.
                this.registerForm.append(this.codeField);

                StringItem stringItem = new StringItem("",
                                                       "Get your registration code at http://www.intervals.example",
                                                       Item.PLAIN);

                stringItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.registerForm.append(stringItem);
            }

            // The field is cleared on every visit, so an earlier entry is never shown again.
            this.codeField.setString("");
            this.showScreen(this.registerForm);
        }

        if (command == this.applyRegisterCommand) {
            // The typed text, limited to nine characters by the field, replaces the stored code
            // whether or not it passes; storeSettings later persists it.
            registrationCode = Integer.parseInt(this.codeField.getString());

            if (this.isCodeValid()) {
                // A usage count of -1 keeps the Register command off the main canvas and skips the
                // demo message on the next launch.
                this.usageCount = -1; // Reset the usage count
                Alert alert = new Alert("Registration", "Thank you for registering!", null,
                                        AlertType.INFO);

                Display.getDisplay(this).setCurrent(alert, mainScreen);
            } else {
                Alert alert = new Alert("Registration", "Registration code is invalid!", null,
                                        AlertType.ERROR);

                Display.getDisplay(this).setCurrent(alert, mainScreen);
            }
        }

        if (command == this.cancelRegisterCommand) {
            this.showScreen(mainScreen);
        }
    }

    /**
     * Checks the registration state, persists the settings, then opens the run canvas and starts a
     * fresh IntervalTimerTask that ticks once per second.
     */
    final void startTimer() {
        // Here a code counts only when it is nonzero and divisible by 121; for example, 243 leaves
        // a remainder of 1 and fails.
        boolean codeChecked = (registrationCode != 0) && ((registrationCode % 121) == 0);

        // A registered usage count needs a code that also passes this check
        if ((usageCount == -1) && (codeChecked == false)) {
            // Setting the count to 10 makes the demo-limit check below show the expiry alert and
            // return before the run starts.
            usageCount = 10;
        }

        // Saving before the limit check persists any count change made above, as well as the
        // current screen values.
        storeSettings();

        if (usageCount >= 10) {
            Alert alert = new Alert("Registration",
                                    "Demo period expired. Please register! "
                                    + "Visit www.intervals.example to get your registration code.",
                                    null, AlertType.INFO);

            Display.getDisplay(this).setCurrent(alert, mainScreen);

            return;
        }

        if (preset.backlightControl) {
            // The gauge runs from 0 to 10, so a value of 7 sets the lights to 70.
            DeviceControl.setLights(0, preset.backlight * 10);
        }

        TimerCanvas canvas = this.ensureRunCanvas();

        canvas.setTitle(preset.name);
        this.showScreen(canvas);

        TimerCanvas2 mainCanvas = this.ensureMainScreen();

        // Stops any key repeat still running on the main canvas before control passes to the run.
        mainCanvas.stopRepeat();

        // Frees the audio resources held by the previous run's player before a new task is made.
        if (task != null) {
            Player player;

            if ((player = task.getPlayer()) != null) {
                player.deallocate();
            }
        }

        // A new Timer is made for each run. The task receives it along with both canvases, the
        // display and the preset, and is scheduled with no delay and a 1000 ms period.
        tickTimer = new Timer();
        task = new IntervalTimerTask(this.ensureRunCanvas(), mainCanvas, Display.getDisplay(this),
                                     tickTimer, preset);
        tickTimer.schedule(task, 0, 1000);
    }

    /**
     * Ends the current run by calling finish on the task; nothing happens when no run has started
     * yet.
     */
    final void pauseTimer() {
        if (task != null) {
            task.finish();
        }
    }

    /**
     * Reuses one TextBox, refilled with the current preset name on each call. Its maximum size is
     * the larger of 20 and the name length, fixed when the box is first made: a 25-character name
     * gives 25 and a shorter one gives 20.
     */
    final void showSavePresetBox() {
        TextBox controlBox;

        if (this.saveBox != null) {
            this.saveBox.setString(this.preset.name);
            controlBox = this.saveBox;
        } else {
            this.saveBox = new TextBox("Save preset as", this.preset.name,
                                       20 > preset.name.length() ? 20
                                       : preset.name.length(), TextField.ANY);
            saveCommand = new Command("Save", Command.OK, 10);
            this.saveBox.addCommand(this.saveCommand);
            this.cancelSaveCommand = new Command("Cancel", Command.CANCEL, 10);
            this.saveBox.addCommand(this.cancelSaveCommand);
            this.saveBox.setCommandListener(this);
            controlBox = this.saveBox;
        }

        this.showScreen(controlBox);
    }

    /**
     * Builds a new IMPLICIT list on each call, in presets order, so an index in the list is the
     * same index in the Vector. Selecting an item fires loadCommand. Delete is added only when
     * there is something to delete, and Cancel is always added.
     */
    private List buildPresetList() {
        List presetList = new List("Timer presets", List.IMPLICIT);
        WorkoutTimer2 workoutPreset = null;
        int index = 0;

        for (index = 0; index < presets.size(); index++) {
            workoutPreset = (WorkoutTimer2) presets.elementAt(index);
            presetList.append(workoutPreset.name, null);
        }

        if (deleteCommand == null) {
            deleteCommand = new Command("Delete", Command.SCREEN, 10);
        }

        if (loadCommand == null) {
            loadCommand = new Command("Load", Command.OK, 10);
        }

        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 10);
        }

        presetList.setCommandListener(this);
        presetList.setSelectCommand(this.loadCommand);

        if (presetList.size() > 0) {
            presetList.addCommand(this.deleteCommand);
        }

        presetList.addCommand(this.cancelCommand);

        return presetList;
    }

    /**
     * Creates the main canvas and its menu once, then refreshes it from preset on every call.
     * registerCommand is always created but shown only when usageCount is not -1. okCommand and
     * cancelExitCommand are created here but only ever added to the exit alert.
     */
    private TimerCanvas2 ensureMainScreen() {
        if (mainScreen == null) {
            mainScreen = new TimerCanvas2(preset, this);

            this.goCommand = new Command("Go!", Command.OK, 10);
            mainScreen.addCommand(goCommand);

            this.configCommand = new Command("Config", Command.SCREEN, 20);
            mainScreen.addCommand(configCommand);

            this.registerCommand = new Command("Register", Command.SCREEN, 20);

            if (this.usageCount != -1) {
                mainScreen.addCommand(this.registerCommand);
            }

            this.savePresetCommand = new Command("Save preset", Command.SCREEN, 20);
            mainScreen.addCommand(savePresetCommand);

            this.helpCommand = new Command("Help", Command.HELP, 20);
            mainScreen.addCommand(helpCommand);

            this.aboutCommand = new Command("About", Command.SCREEN, 20);
            mainScreen.addCommand(aboutCommand);

            this.exitCommand = new Command("Exit", Command.SCREEN, 20);
            mainScreen.addCommand(exitCommand);

            this.okCommand = new Command("Ok", Command.OK, 20);
            this.cancelExitCommand = new Command("Cancel", Command.CANCEL, 20);

            this.presetsCommand = new Command("Presets", Command.BACK, 20);
            mainScreen.addCommand(presetsCommand);

            mainScreen.setCommandListener(this);
        }

        this.updateMainScreen();

        return mainScreen;
    }

    /**
     * Builds the config form once, then syncs its widgets from preset on every call. The sound
     * choices are found by trying to create a player for each bundled file, so only formats that
     * load are offered.
     */
    public final Displayable ensureConfigForm() {
        Player gongPlayer = null;
        Player cgongPlayer = null;
        Player tingshaPlayer = null;
        Player beepPlayer = null;

        if (configForm == null) {
            applyCommand = new Command("Apply", Command.OK, 10);

            if (cancelCommand == null) {
                cancelCommand = new Command("Cancel", Command.CANCEL, 10);
            }

            configForm = new Form("Timer config");
            this.soundGroup = new ChoiceGroup("Alarm sound", Choice.EXCLUSIVE);

            // The second MIME type is tried only when the first fails, so the sound is listed at
            // most once.
            if ((gongPlayer = createPlayer("/gong.wav", "audio/wav")) == null) {
                // Try alternative MIME type
                gongPlayer = createPlayer("/gong.wav", "audio/x-wav");
            }

            if (gongPlayer != null) {
                this.soundGroup.append("Gong", null);
                // Each probe player is deallocated right away; only its success decides whether
                // the label is added.
                gongPlayer.deallocate();
            }

            if (gongPlayer != null) {
                System.gc();
            }

            if ((cgongPlayer = createPlayer("/cgong.mp3", "audio/mp3")) != null) {
                this.soundGroup.append("Chinese gong", null);
                cgongPlayer.deallocate();
            }

            if (cgongPlayer != null) {
                System.gc();
            }

            if ((tingshaPlayer = createPlayer("/tingsha.mp3", "audio/mp3")) != null) {
                this.soundGroup.append("Tingsha", null);
                tingshaPlayer.deallocate();
            }

            if (tingshaPlayer != null) {
                System.gc();
            }

            if ((beepPlayer = createPlayer("/alert.mid", "audio/midi")) != null) {
                this.soundGroup.append("Beep", null);
                beepPlayer.deallocate();
            }

            if (beepPlayer != null) {
                System.gc();
            }

            // The sound group is shown only when there are at least two sounds to choose from.
            // With one or none it stays off the form but still exists, so storeSettings still
            // reads its selection when it has an entry.
            if (this.soundGroup.size() > 1) {
                configForm.append(this.soundGroup);
            }

            // The gauges run from 0 to 10 and start at the preset's stored values.
            volumeGauge = new Gauge("Sound volume", true, 10, preset.volume);
            configForm.append(volumeGauge);

            this.directionGroup = new ChoiceGroup("", Choice.MULTIPLE);
            this.directionGroup.append("Revert count direction", null);
            configForm.append(this.directionGroup);

            this.lastRestGroup = new ChoiceGroup("", Choice.MULTIPLE);
            this.lastRestGroup.append("Last round rest", null);
            configForm.append(this.lastRestGroup);

            this.vibraGroup = new ChoiceGroup("", Choice.MULTIPLE);
            this.vibraGroup.append("Use vibra", null);
            configForm.append(this.vibraGroup);

            this.flashGroup = new ChoiceGroup("", Choice.MULTIPLE);
            this.flashGroup.append("Use flashing", null);
            configForm.append(this.flashGroup);

            // Without backlight control, the backlight gauge is never created and stays null,
            // which the null checks elsewhere rely on.
            if (preset.backlightControl) {
                backlightGauge = new Gauge("Backlight", true, 10, preset.backlight);
                configForm.append(backlightGauge);
            }

            configForm.addCommand(applyCommand);
            configForm.addCommand(cancelCommand);

            configForm.setCommandListener(this);
        }

        this.refreshConfigView();

        return configForm;
    }

    /**
     * Creates the pause and resume commands and the run canvas once. Removing both commands and
     * adding Pause on every call means each run starts with Pause shown, whatever state the last
     * run ended in.
     */
    private TimerCanvas ensureRunCanvas() {
        if (this.pauseCommand == null) {
            this.pauseCommand = new Command("Pause", Command.BACK, 10);
        }

        if (this.resumeCommand == null) {
            this.resumeCommand = new Command("Resume", Command.BACK, 10);
        }

        if (this.runCanvas == null) {
            runCanvas = new TimerCanvas(this);
            this.stopCommand = new Command("Stop", Command.OK, 10);
            runCanvas.addCommand(stopCommand);

            runCanvas.setCommandListener(this);
        }

        this.runCanvas.removeCommand(this.resumeCommand);
        this.runCanvas.removeCommand(this.pauseCommand);
        this.runCanvas.addCommand(this.pauseCommand);

        return runCanvas;
    }

    /*
     * Main entry point in the MIDlet environment.
     */
    protected void startApp() {
        // Detects optional device features, restores saved data and rewrites the settings store,
        // then shows either a registration alert or the main canvas.
        String supportsMixing = null;

        // Check if the Nokia device control API (backlight control) is available
        try {
            // Loading the DeviceControl class succeeds only where that API is present; any failure
            // turns backlight control off.
            Class.forName("com.nokia.mid.ui.DeviceControl");

            preset.backlightControl = true;
        } catch (Exception exception) {
            preset.backlightControl = false;
        }

        // Check whether the device supports audio mixing
        if ((supportsMixing = System.getProperty("supports.mixing")) != null) {
            if (supportsMixing.equalsIgnoreCase("true")) {
                preset.mixingSupported = true;
            }
        }

        // The order matters here. loadSettings fills preset first, loadPresets copies flags from
        // it, and storeSettings then rewrites the settings store in the full layout.
        loadSettings();
        loadPresets();
        storeSettings(); // Fill unset values with defaults

        this.ensureMainScreen();

        // At 10 or more, the expiry alert is shown over the main canvas. From 1 to 9 the remaining
        // count is shown, for example 7 executions left for a count of 3. A count of 0 or -1 goes
        // straight to the main canvas.
        if (this.usageCount >= 10) {
            Alert alert = new Alert("Registration", "Demo period expired. Please register!",
                                    null, AlertType.INFO);

            Display.getDisplay(this).setCurrent(alert, mainScreen);

            return;
        }

        if ((usageCount > 0) && (usageCount < 10)) {
            String message = "Demo version, " + (10 - usageCount) + " executions left.";
            Alert alert = new Alert("Registration", message, null, AlertType.INFO);

            Display.getDisplay(this).setCurrent(alert, mainScreen);

            return;
        }

        this.showScreen(this.mainScreen);
    }

    /**
     * Refuses a conditional destroy by throwing, so the platform keeps the MIDlet running.
     * Otherwise it counts this session, saves, ends any run and tells the platform it is done.
     */
    protected void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException("");
        }

        // The usage count grows by one per exit unless the code is nonzero and a multiple of 2048;
        // a stored -1 would then move to 0.
        if ((registrationCode == 0) || ((registrationCode % 2048) != 0)) {
            usageCount++;
        }

        // Saving here writes the updated usage count along with the current preset.
        this.storeSettings();

        if (task != null) {
            task.finish();
        }

        if (this.tickTimer != null) {
            this.tickTimer.cancel();
        }

        this.notifyDestroyed();
    }

    /**
     * Nothing is released or saved on pause; settings are stored when the user applies, saves,
     * starts a run or exits.
     */
    protected void pauseApp() {
    }

    /**
     * Every screen change in this class goes through here except the alerts, which call setCurrent
     * with the main canvas as the screen to show afterwards.
     */
    public final void showScreen(Displayable form) {
        Display.getDisplay(this).setCurrent(form);
    }
}
