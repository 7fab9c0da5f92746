/*
 * Runs a byte editor whose bytes live in the static array HexEditorCanvas.data, shown and
 * navigated on the HexEditorCanvas field csl. startApp builds a nine-entry command list (csd) and
 * shows the canvas. Sprav turns a list label into an input screen and marks that entry as
 * selected. commandAction later reads that selection to decide whether the entry overwrites a
 * byte, moves the cursor, inserts, removes or replaces bytes, searches, or stores settings. Text
 * can be converted between Latin and Cyrillic through parallel tables, or sent over HTTP on a
 * separate thread.
 */
package pellarel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FileStore;
import unnamed.SettingsStore;
import unnamed.IconDrawer;
import unnamed.Initializer;
import unnamed.HexEditorCanvas;

/**
 * This object is the command listener for every screen it creates. It holds the shared input
 * widgets and edit state that Sprav and commandAction pass between each other.
 */
public class pellarel_2 extends MIDlet implements CommandListener {

    /**
     * Type -1 plays the error sound and 1 the info sound. Any other value plays nothing and
     * returns false. The result is whatever playSound reports for the shared Display.
     */
    public boolean zvuk(int type) {
        boolean played = false;
        if (type == -1) {
            played = AlertType.ERROR.playSound(disp);
        } else if (type == 1) {
            played = AlertType.INFO.playSound(disp);
        }
        return played;
    }
    /**
     * byteCount is the text-block length last found by decodeText, and zamenitj replaces that many
     * bytes. started makes startApp build the UI on the first call only, so resuming after a pause
     * keeps the current state.
     */
    public int byteCount, started;
    /**
     * Set by decodeText when the cursor follows a type-1 header. commandAction then rewrites the
     * two length bytes before the block and clears the flag.
     */
    public boolean editingTextBlock = false;
    /**
     * Static so that the static showAlert can reach it. It is filled in the constructor, before
     * startApp runs.
     */
    public static Display disp;
    public HexEditorCanvas csl;
    public List csd;
    /**
     * One TextBox field is reused for every single-value screen. commandAction does not tell them
     * apart by the box but by which csd entry Sprav last selected.
     */
    public TextBox inputBox;
    public Form searchForm;
    public TextField textInput, hexInput, decInput;
    /**
     * data receives the UTF-8 bytes of the last confirmed text entry. rawBytes is the search
     * pattern that syncFromInput builds.
     */
    public byte[] data, rawBytes;
    /**
     * After searchBytes this is either 0 or the full pattern length. Every failed candidate resets
     * it to 0, so a partial match never survives the loop.
     */
    public int matchLength;
    /**
     * These keep the search fields between openings, because the search form is rebuilt from them
     * each time it is shown.
     */
    public String textValue = "", hexValue = "", decValue = "";
    public Form settingsForm;
    public ChoiceGroup fontSizeGroup, fontStyleGroup, advancedGroup;
    /**
     * Index i names the entry fontSizes[i]. fontStyleNames is paired with fontStyles in the same
     * way.
     */
    public String[] fontSizeNames = {
                "Nho\u0309", "V\u01b0\u0300a", "L\u01a1\u0301n"
            };
    public String[] fontStyleNames = {
                "Ch\u01b0\u0303 \u0111\u00e2\u0323m", "Ch\u01b0\u0303 nghi\u00eang",
                "Ch\u01b0\u0303 th\u01b0\u01a1\u0300ng", "Ch\u01b0\u0303 ga\u0323ch ch\u00e2n"
            };
    /**
     * The values coincide with MIDP Font.SIZE_SMALL (8), SIZE_MEDIUM (0) and SIZE_LARGE (16).
     * fontStyles below matches Font.STYLE_BOLD (1), STYLE_ITALIC (2), STYLE_PLAIN (0) and
     * STYLE_UNDERLINED (4).
     */
    public static int[] fontSizes = {
        8, 0, 16
    };
    public static int[] fontStyles = {
        1, 2, 0, 4
    };
    /**
     * These are the ChoiceGroup indexes last chosen in the settings form. They pre-select the
     * groups the next time the form is built and are passed to SettingsStore.saveSettings.
     */
    public static int fontStyleIndex,
            fontSizeIndex;
    /**
     * Flag 0 adds the Eng/Rus translation commands to the text box. Flag 1 adds the
     * transliteration commands to the text box and the search form. getSelectedFlags writes into
     * this very array when settings are confirmed.
     */
    public static boolean[] advancedFlags = {
        false, false
    };
    /**
     * text is the text-box content and status is its title. decodeText sets both from the block
     * under the cursor, and the transliterate, translate and clear commands replace text.
     */
    public String text = "", name = "", path = "", status = "Che\u0300n v\u0103n ba\u0309n";
    /**
     * commandAction identifies these commands by object, not by type. The unusual types (OK, HELP,
     * STOP, EXIT) only affect how the device places them.
     */
    public Command okCommand = new Command("OK", Command.SCREEN, 1),
            backCommand = new Command("Quay la\u0323i", Command.BACK, 1),
            saveCommand = new Command("L\u01b0u la\u0323i", Command.CANCEL, 1),
            abcToCyrCommand = new Command("Abc->\u0410\u0431\u0446", Command.OK, 1),
            cyrToAbcCommand = new Command("\u0410\u0431\u0446->Abc", Command.HELP, 1),
            engToRusCommand = new Command("Eng->Rus", Command.STOP, 1),
            rusToEngCommand = new Command("Rus->Eng", Command.EXIT, 1),
            hexCommand = new Command("Text-HEX-DEC", Command.ITEM, 1),
            clearCommand = new Command("Xo\u0301a", Command.ITEM, 1);
    private SettingsStore settings;

    /**
     * The Display is obtained here, so disp is ready before startApp or any static helper uses it.
     */
    public pellarel_2() {
        disp = Display.getDisplay(this);
    }

    /**
     * The menu list is built before the canvas because the canvas receives this MIDlet and may
     * open the menu through Sprav.
     */
    public void startApp() throws MIDletStateChangeException {
        if (started != 1) {
            started = 1;

            // The entry order fixes the indexes 0 to 8 that Sprav passes to setSelectedIndex.
            // Reordering entries means updating those calls.
            csd = new List("Che\u0300n:", List.IMPLICIT);
            csd.append("HEX", null);
            csd.append("Ki\u0301 t\u01b0\u0323", null);
            csd.append("DEC", null);
            csd.append("V\u0103n ba\u0309n", null);
            csd.append("Th\u00eam byte", null);
            csd.append("Xo\u0301a byte", null);
            csd.append("Vi\u0323 tri\u0301", null);
            csd.append("Ti\u0300m ki\u00ea\u0301m", null);
            csd.append("Dissasembler", null);

            csd.addCommand(okCommand);
            csd.addCommand(backCommand);

            // If any constructor here throws IOException, the trace is printed and the display is
            // not switched to the canvas.
            try {
                new Initializer();
                csl = new HexEditorCanvas(this);
                new IconDrawer();
                settings = new SettingsStore();
                csl.initView(0);
                disp.setCurrent(csl);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Probes two FileConnection class names by reflection and returns true if either loads. A
     * class that is missing or fails to load just leaves the result false.
     */
    public static boolean hasFileConnection() {
        boolean found = false;
        try {
            Class.forName("com.siemens.mp.io.file.FileConnection");
            found = true;
        } catch (Exception e) {
        }
        if (!found) {
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                found = true;
            } catch (Exception e) {
            }
        }
        return found;
    }

    /**
     * Only asks for garbage collection, twice. No editor state is saved on pause.
     */
    public void pauseApp() {
        System.gc();
        Runtime.getRuntime().gc();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * "Menu" shows the list and registers this object as its listener. "Oznac" selects the entry
     * whose index is given as text in k and dispatches its label to the one-argument Sprav.
     */
    public void Sprav(String where, String k) {
        if (where == "Menu") {
            csd.setCommandListener(this);
            disp.setCurrent(csd);
        } else if (where == "Oznac") {
            try {
                // A non-numeric k or an index outside the list throws, and the exception is
                // swallowed, so no screen opens.
                csd.setSelectedIndex(Integer.parseInt(k), true);
                Sprav(csd.getString(csd.getSelectedIndex()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each branch first selects its own entry in csd. commandAction relies on that selection to
     * route the entered value back to the right edit.
     */
    public void Sprav(String where) {
        if (where == "HEX") {
            csd.setSelectedIndex(0, true);
            // Two characters at most, pre-filled with the current byte in hex.
            inputBox = new TextBox("HEX (00-FF)",
                    HexEditorCanvas.toHexByte(HexEditorCanvas.data[csl.cursor]),
                    2, TextField.ANY);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "Ki\u0301 t\u01b0\u0323") {
            // The title gains "(rus)" when the cursor byte is a lead byte. The box then shows the
            // character that decodeCharPair forms from it and the next byte. Any other byte is
            // shown as that byte cast to char.
            csd.setSelectedIndex(1, true);
            // a lead byte 0xD0/0xD1 starts a two-byte Cyrillic character
            inputBox = new TextBox("Ki\u0301 t\u01b0\u0323" + (((HexEditorCanvas.data[csl.cursor] == (byte) 0xD0) | (HexEditorCanvas.data[csl.cursor] == (byte) 0xD1)) ? "(rus)" : ""),
                    "" + ((HexEditorCanvas.data[csl.cursor] == (byte) 0xD0 | HexEditorCanvas.data[csl.cursor] == (byte) 0xD1) & csl.cursor + 1 < HexEditorCanvas.data.length ? HexEditorCanvas.decodeCharPair(HexEditorCanvas.data[csl.cursor], HexEditorCanvas.data[csl.cursor + 1]) : (char) HexEditorCanvas.data[csl.cursor]),
                    1, TextField.ANY);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "DEC") {
            csd.setSelectedIndex(2, true);
            // The value is later cast to byte, so typing 300 stores 44 (300 - 256).
            inputBox = new TextBox("DEC (0-255)",
                    HexEditorCanvas.toDecimalByte(HexEditorCanvas.data[csl.cursor]),
                    5, TextField.NUMERIC);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "V\u0103n ba\u0309n") {
            csd.setSelectedIndex(3, true);
            // Up to 1000 characters. The title and content come from status and text, so a block
            // decoded by decodeText appears here for editing.
            inputBox = new TextBox(status, text, 1000, TextField.ANY);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            if (advancedFlags[1]) {
                inputBox.addCommand(abcToCyrCommand);
                inputBox.addCommand(cyrToAbcCommand);
            }
            if (advancedFlags[0]) {
                inputBox.addCommand(engToRusCommand);
                inputBox.addCommand(rusToEngCommand);
            }
            inputBox.addCommand(clearCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "Th\u00eam byte") {
            csd.setSelectedIndex(4, true);
            // Four digits cap one insertion at 9999 bytes. The remove entry below uses the same
            // limit.
            inputBox = new TextBox("Input Amount", "1", 4, TextField.NUMERIC);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "Xo\u0301a byte") {
            csd.setSelectedIndex(5, true);
            inputBox = new TextBox("Input Amount", "1", 4, TextField.NUMERIC);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "Vi\u0323 tri\u0301") {
            csd.setSelectedIndex(6, true);
            // Shows the cursor 1-based, so cursor 0 appears as "1".
            inputBox = new TextBox("Cho\u0323n vi\u0323 tri\u0301", "" + (csl.cursor + 1), 8, TextField.NUMERIC);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            inputBox.setCommandListener(this);
            disp.setCurrent(inputBox);
        } else if (where == "Ti\u0300m ki\u00ea\u0301m") {
            csd.setSelectedIndex(7, true);
            // The form is recreated on each call from textValue, hexValue and decValue. That is
            // how the converted values from the Text-HEX-DEC command become visible.
            searchForm = new Form("Ti\u0300m ki\u00ea\u0301m");
            textInput = new TextField("V\u0103n ba\u0309n:", "" + textValue, 512, TextField.ANY);
            hexInput = new TextField("HEX:", "" + hexValue, 512, TextField.ANY);
            decInput = new TextField("DEC:", "" + decValue, 512, TextField.ANY);

            searchForm.append(textInput);
            searchForm.append(hexInput);
            searchForm.append(decInput);
            searchForm.addCommand(okCommand);
            searchForm.addCommand(backCommand);
            if (advancedFlags[1]) {
                searchForm.addCommand(abcToCyrCommand);
                searchForm.addCommand(cyrToAbcCommand);
            }
            searchForm.addCommand(hexCommand);
            searchForm.setCommandListener(this);
            disp.setCurrent(searchForm);
        } else if (where == "Dissasembler") {
            // openCurrentFile failures are printed, and the canvas is still shown after
            // handleViewKey(0).
            csd.setSelectedIndex(8, true);
            try {
                csl.openCurrentFile();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            csl.handleViewKey(0);
            disp.setCurrent(csl);
        } else if (where == "n") {
            settingsForm = new Form("Tu\u0300y cho\u0323n");
            hexInput = new TextField("V\u0103n ba\u0309n", "" + Integer.toHexString(HexEditorCanvas.textColor).toUpperCase(), 6, TextField.ANY);
            decInput = new TextField("Ma\u0300u ch\u01b0\u0303:", "" + Integer.toHexString(HexEditorCanvas.backgroundColor).toUpperCase(), 6, TextField.ANY);

            fontSizeGroup = new ChoiceGroup("C\u01a1\u0303 ch\u01b0\u0303",
                    ChoiceGroup.EXCLUSIVE, fontSizeNames, null);
            fontSizeGroup.setSelectedIndex(fontSizeIndex, true);

            fontStyleGroup = new ChoiceGroup("Ki\u00ea\u0309u ch\u01b0\u0303",
                    ChoiceGroup.EXCLUSIVE, fontStyleNames, null);
            fontStyleGroup.setSelectedIndex(fontStyleIndex, true);

            advancedGroup = new ChoiceGroup("N\u00e2ng cao", ChoiceGroup.MULTIPLE);
            advancedGroup.append("Thay \u0111\u00f4\u0309i vi\u0323 tri\u0301", null);
            advancedGroup.append("Di\u0323ch", null);
            // The order of the two appended options matches the indexes of advancedFlags, which
            // setSelectedFlags maps one to one.
            advancedGroup.setSelectedFlags(advancedFlags);

            settingsForm.append(hexInput);
            settingsForm.append(decInput);
            settingsForm.append(fontSizeGroup);
            settingsForm.append(fontStyleGroup);
            settingsForm.append(advancedGroup);

            settingsForm.addCommand(okCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);
            disp.setCurrent(settingsForm);
        }
    }

    /**
     * Back is tested first, so on any screen it returns to the canvas without reading input. Next
     * come the search and settings forms, then the commands that only the text box carries, then
     * the generic input box (routed by csd's selected entry), and finally the menu list.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd.equals(backCommand)) {
            disp.setCurrent(csl);
        } else if (d.equals(searchForm)) {
            if (cmd.equals(hexCommand)) {
                // Converts the first non-empty field, fills the other two, and rebuilds the form
                // so all three show the same bytes.
                syncFromInput(true);
                Sprav("Ti\u0300m ki\u00ea\u0301m");
            } else if (cmd.equals(abcToCyrCommand)) {
                textValue = transliterate(true, textInput.getString());
                Sprav("Ti\u0300m ki\u00ea\u0301m");
            } else if (cmd.equals(cyrToAbcCommand)) {
                textValue = transliterate(false, textInput.getString());
                Sprav("Ti\u0300m ki\u00ea\u0301m");
            } else if (cmd.equals(okCommand)) {
                // Builds the pattern without filling the other fields. The search starts after the
                // cursor, so pressing OK again finds the next hit.
                syncFromInput(false);
                searchBytes(rawBytes);
                searchForm = null;
                disp.setCurrent(csl);
            }
        } else if (d.equals(settingsForm)) {
            // Colours are read as hex. "FF0000" gives 16711680, and a bad entry gives 0 after an
            // alert.
            HexEditorCanvas.textColor = parseRadix(hexInput.getString(), 16);
            HexEditorCanvas.backgroundColor = parseRadix(decInput.getString(), 16);
            fontSizeIndex = fontSizeGroup.getSelectedIndex();
            // The stored index selects an entry in fontSizes. The same happens for
            // fontStyleIndex below, so these arrays must stay the same length as their name arrays.
            HexEditorCanvas.fontSize = fontSizes[fontSizeIndex];
            fontStyleIndex = fontStyleGroup.getSelectedIndex();
            HexEditorCanvas.fontStyle = fontStyles[fontStyleIndex];

            // The ChoiceGroup writes straight into the shared static array. The two flags are then
            // turned into 0 or 1 for storage.
            advancedGroup.getSelectedFlags(advancedFlags);
            int firstFlag = 0,
                    secondFlag = 0;
            if (advancedFlags[0]) {
                firstFlag = 1;
            }
            if (advancedFlags[1]) {
                secondFlag = 1;
            }
            SettingsStore.saveSettings(HexEditorCanvas.textColor, HexEditorCanvas.backgroundColor, fontSizeIndex, fontStyleIndex, firstFlag, secondFlag);
            // The canvas is laid out again with the new style and size before it is shown.
            csl.setFontAndLayout(HexEditorCanvas.viewMode, HexEditorCanvas.fontStyle, HexEditorCanvas.fontSize);
            disp.setCurrent(csl);
        } else if (cmd.equals(saveCommand)) {
            if (inputBox.getString().length() > 0) {
                if (FileStore.fileExists(path + inputBox.getString())) {
                    csl.showMessage("\u0110a\u0303 t\u00f4\u0300n ta\u0323i!", 0xFF0000);
                    zvuk(-1);
                } else if (FileStore.writeFile(path + inputBox.getString(), HexEditorCanvas.data)) {
                    csl.showMessage("File m\u01a1\u0301i \u0111a\u0303 \u0111\u01b0\u01a1\u0323c ta\u0323o!", 0xFF0000);
                }
                disp.setCurrent(csl);
            }
        } else if (cmd.equals(engToRusCommand)) {
            // The Eng->Rus command requests direction 2 and Rus->Eng requests direction 1, as
            // translator maps its boolean.
            translateInBackground(false);
        } else if (cmd.equals(rusToEngCommand)) {
            translateInBackground(true);
        } else if (cmd.equals(abcToCyrCommand)) {
            // The text box content is converted and the box rebuilt through Sprav, so it shows the
            // result with the same commands.
            text = transliterate(true, inputBox.getString());
            Sprav("V\u0103n ba\u0309n");
        } else if (cmd.equals(cyrToAbcCommand)) {
            text = transliterate(false, inputBox.getString());
            Sprav("V\u0103n ba\u0309n");
        } else if (cmd.equals(clearCommand)) {
            // Clearing empties text only; the bytes are untouched until OK.
            text = "";
            Sprav("V\u0103n ba\u0309n");
        } else if (d.equals(inputBox)) {
            inputBox.removeCommand(backCommand);

            if (csd.getString(csd.getSelectedIndex()) == "HEX") {
                String hexString = inputBox.getString().toUpperCase();
                // characters outside '0'..'F' become '0'
                for (int i = 0; i <= 47; i++) {
                    // The string is upper-cased first, so 'a'..'f' survive as 'A'..'F'. For
                    // example "7z" becomes "7Z" (Z is 90) and then "70". Characters above 255 are
                    // not replaced.
                    hexString = hexString.replace((char) i, '0');
                }
                for (int i = 71; i <= 255; i++) {
                    hexString = hexString.replace((char) i, '0');
                }
                // ':' to '@', between the digits and 'A', become '0' as well.
                for (int i = 58; i <= 64; i++) {
                    hexString = hexString.replace((char) i, '0');
                }
                // A single digit is padded on the left, so "A" becomes "0A", and an empty box
                // means "00".
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                } else if (hexString.length() == 0) {
                    hexString = "00";
                }
                // The byte is the first digit's hexDigitValue times 16 plus the second's. Only the
                // first two characters count.
                byte newValue = (byte) (HexEditorCanvas.hexDigitValue(hexString.charAt(0)) * 16 + HexEditorCanvas.hexDigitValue(hexString.charAt(1)));
                HexEditorCanvas.data[csl.cursor] = newValue;
            } else if (csd.getString(csd.getSelectedIndex()) == "Vi\u0323 tri\u0301") {
                // The 1-based input is made 0-based and clamped to 0..length-1. An empty input keeps
                // the cursor where it is.
                int off = csl.cursor;
                try {
                    off = Integer.parseInt(inputBox.getString()) - 1;
                } catch (Exception e) {
                }
                // For a length of 100, input 0 gives -1 and is clamped to 0, and input 99999 is
                // clamped to 99.
                if (off < 0) {
                    off = 0;
                } else if (off > HexEditorCanvas.data.length - 1) {
                    off = HexEditorCanvas.data.length - 1;
                }
                csl.cursor = off;
                HexEditorCanvas.lastDrawnRow = -1;
                // The row that holds the cursor goes to the top. Offset 37 with 16 bytes per row
                // gives row 2.
                csl.topRow = off / csl.bytesPerRow;
            } else if ((csd.getString(csd.getSelectedIndex()) == "V\u0103n ba\u0309n") | (csd.getString(csd.getSelectedIndex()) == "Ki\u0301 t\u01b0\u0323")) {
                if (cmd.equals(okCommand)) {
                    // The entry is stored as UTF-8, so one Cyrillic character takes two bytes. An
                    // empty entry leaves the data unchanged.
                    data = toUtf8Bytes(inputBox.getString());
                    if (!(data.length == 0)) {
                        if (editingTextBlock) {
                            // rewrite the two-byte length header in front of the text block
                            int lengthHigh = data.length / 256;
                            // A length of 300 gives a high byte of 1 and a low byte of 44 (300 -
                            // 256). This is the big-endian pair that decodeText reads back.
                            HexEditorCanvas.data[csl.cursor - 2] = (byte) lengthHigh;
                            HexEditorCanvas.data[csl.cursor - 1] = (byte) (data.length - lengthHigh * 256);
                            editingTextBlock = false;
                        }
                        // With byteCount 0 the new bytes are inserted before the cursor byte.
                        // Otherwise they replace byteCount bytes, and the array grows or shrinks
                        // by the difference.
                        zamenitj(csl.cursor, byteCount, data);
                        // The new bytes become the selection. Cursor 10 with three bytes selects
                        // 10 to 12.
                        csl.selectionEnd = csl.cursor + data.length - 1;
                        csl.selectionAnchor = csl.cursor;
                        HexEditorCanvas.lastDrawnRow = -1;
                        csl.inSelection = true;
                    }
                }
            } else if (csd.getString(csd.getSelectedIndex()) == "DEC") {
                try {
                    // Values wrap to a byte, so 256 stores 0. Text that does not parse leaves the
                    // byte as it was.
                    byte theData = (byte) Integer.parseInt(inputBox.getString());
                    HexEditorCanvas.data[csl.cursor] = theData;
                } catch (Exception e) {
                }
            } else if (csd.getString(csd.getSelectedIndex()) == "Th\u00eam byte") {
                // Inserts the entered number of zero bytes at the cursor. An empty amount is ignored.
                try {
                    dobavitj(csl.cursor, Integer.parseInt(inputBox.getString()));
                } catch (Exception e) {
                }
            } else {
                // Any other selected entry falls through to removal of the entered count at the
                // cursor. A count that does not parse removes nothing.
                try {
                    udalitj(csl.cursor, Integer.parseInt(inputBox.getString()));
                } catch (Exception e) {
                }
            }
            // After any input-box value the canvas is shown again.
            disp.setCurrent(csl);
        } else if (d.equals(csd)) {
            // Through "Oznac", as keys 3, 7 and 9 go: an entry that has no byte to show at the
            // append position leaves the menu open.
            Sprav("Oznac", "" + csd.getSelectedIndex());
        }
    }

    /**
     * The request runs in a thread of its own, so the event thread stays free for the phone's
     * network permission prompt; the text screen comes back with the reply.
     */
    public void translateInBackground(final boolean direction) {
        // The box content is read here, on the calling thread, before the worker starts.
        final String source = inputBox.getString();
        new Thread() {
            public void run() {
                // The reply is stored in text and the text box is rebuilt from the worker thread.
                text = translator(direction, source);
                Sprav("V\u0103n ba\u0309n");
            }
        }.start();
    }

    /**
     * direction true first transliterates the input to Latin and requests direction 1. Otherwise
     * direction 2 is requested and the reply is transliterated to Cyrillic. Spaces are sent as
     * '+', and other characters but letters and digits as %XX escapes of their UTF-8 bytes.
     */
    public String translator(boolean direction, String text) {
        // For example, 'ж' is U+0436 with UTF-8 bytes D0 B6, so it is appended as "%D0" and "%B6"
        // through toHexByte. Direction true sends the Latin form produced by transliterate.
        String paramd = "";
        String numdir = "2";
        if (direction) {
            numdir = "1";
            text = transliterate(false, text);
        }
        for (int i = 0; i < text.length(); i++) {
            char B;
            if ((B = text.charAt(i)) == ' ') {
                paramd += '+';
            } else if ((B >= 'a' & B <= 'z') | (B >= 'A' & B <= 'Z') | (B >= '0' & B <= '9')) {
                paramd += B;
            } else {
                byte[] utf8 = toUtf8Bytes("" + B);
                for (int k = 0; k < utf8.length; k++) {
                    paramd += "%" + HexEditorCanvas.toHexByte(utf8[k]);
                }
            }
        }
        String lastResult;
        try {
            StreamConnection c = null;
            InputStream s = null;
            lastResult = "";
            try {
                // The request goes to a fixed HTTP address with v set to the direction number and
                // t set to the encoded text. The reply is read byte by byte until end of stream.
                c = (StreamConnection) Connector.open("http://ph.m.yahoo.com@translator.example/t/?v=" + numdir + "&t=" + paramd);
                s = ((InputConnection) c).openInputStream();
                int ch;
                while ((ch = s.read()) != -1) {
                    // Each byte becomes a String of its own through the platform default encoding,
                    // so a multi-byte character in the reply is decoded one byte at a time.
                    lastResult += new String(new byte[]{(byte) ch});
                }
            } finally {
                // Stream and connection are closed in that order, whether or not the read
                // finished.
                if (s != null) {
                    s.close();
                }
                if (c != null) {
                    c.close();
                }
            }
            // Only a complete reply gets here; a failed one goes to the catch below. The first
            // character of the reply is dropped.
            lastResult = lastResult.substring(1, lastResult.length());
            // Only direction 2 converts the reply to Cyrillic.
            if (numdir == "2") {
                lastResult = transliterate(true, lastResult);
            }
            // A reply containing "&#" is discarded in favour of the text that was sent, which for
            // direction true is the transliterated form.
            if (lastResult.indexOf("&#") != -1) {
                lastResult = text;
            }
        } catch (IOException e) {
            // Any IOException while connecting or reading gives an error string with the error
            // sound instead of a translation.
            lastResult = "L\u00f4\u0303i!";
            zvuk(-1);
        }
        return lastResult;
    }

    /**
     * The three bytes before the cursor form a header: a type byte of 1, then a big-endian length.
     * Bytes 01 01 2C give 256 + 44 = 300. Lead bytes 0xD0 and 0xD1 are decoded with the following
     * byte. Any other byte is cast to char, which sign-extends values above 0x7F. A cursor below 3
     * throws, and the exception is swallowed, leaving byteCount 0 and text unchanged.
     */
    public final void decodeText() {
        byteCount = 0;
        editingTextBlock = false;
        try {
            if (HexEditorCanvas.data[csl.cursor - 3] == 1) { //текст
                byteCount = (256 * (HexEditorCanvas.data[csl.cursor - 2] & 255)) + (HexEditorCanvas.data[csl.cursor - 1] & 255);
                text = "";
                for (int i = 0; i < byteCount; i++) {
                    char char1 = (char) HexEditorCanvas.data[csl.cursor + i];
                    if (((HexEditorCanvas.data[csl.cursor + i] == (byte) 0xD0) | (HexEditorCanvas.data[csl.cursor + i] == (byte) 0xD1))) {
                        char1 = HexEditorCanvas.decodeCharPair(HexEditorCanvas.data[csl.cursor + i], HexEditorCanvas.data[csl.cursor + i + 1]);
                        i++;
                    }
                    text += char1;
                }
                // The title shows the block length in bytes, which is also how many bytes a
                // confirmed edit will replace.
                status = "Chu\u00f4\u0303i" + byteCount + " b";
                editingTextBlock = true;
            } else {
                text = "";
                status = "Che\u0300n v\u0103n ba\u0309n";
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if the runtime rejects the encoding name, because the exception is swallowed.
     */
    public static byte[] toUtf8Bytes(String input) {
        byte[] msg = null;
        try {
            msg = input.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return msg;
    }

    /**
     * The first non-empty field wins: text, then HEX, then DEC. The other two are cleared and,
     * when fillOthers is true, filled from rawBytes.
     */
    public final void syncFromInput(boolean fillOthers) {
        // rawBytes is cleared first, so when all three fields are empty the search gets null and
        // finds nothing.
        rawBytes = null;
        textValue = textInput.getString();
        hexValue = hexInput.getString().toUpperCase();
        decValue = decInput.getString();
        if (textValue.length() != 0) {
            // Each byte adds one toHexByte result to hexValue and one toDecimalByte result plus a
            // space to decValue.
            rawBytes = toUtf8Bytes(textValue);
            hexValue = "";
            decValue = "";
            if (fillOthers) {
                for (int i = 0; i < rawBytes.length; i++) {
                    hexValue += HexEditorCanvas.toHexByte(rawBytes[i]);
                }
                for (int i = 0; i < rawBytes.length; i++) {
                    decValue += HexEditorCanvas.toDecimalByte(rawBytes[i]) + " ";
                }
            }
        } else if (hexValue.length() != 0) {
            textValue = "";
            decValue = "";
            int g = 0;
            // Each pair of characters at g and g+1 forms one byte, and a trailing odd digit is
            // dropped. "41424" yields two bytes.
            rawBytes = new byte[hexValue.length() / 2];
            for (int i = 0; i <= rawBytes.length; i++) {
                try {
                    rawBytes[i] = (byte) (HexEditorCanvas.hexDigitValue(hexValue.charAt(g)) * 16 + HexEditorCanvas.hexDigitValue(hexValue.charAt(g + 1)));
                } catch (Exception e) {
                    System.out.println("" + e);
                }
                g += 2;
            }
            if (fillOthers) {
                for (int i = 0; i < rawBytes.length; i++) {
                    char char1 = (char) rawBytes[i];
                    // A lead byte is decoded together with the next byte only when that byte
                    // exists. Otherwise it is added as a single char.
                    if (((rawBytes[i] == (byte) 0xD0) | (rawBytes[i] == (byte) 0xD1)) & i + 1 < rawBytes.length) {
                        char1 = HexEditorCanvas.decodeCharPair(rawBytes[i], rawBytes[i + 1]);
                        i++;
                    }
                    textValue += char1;
                }
                for (int i = 0; i < rawBytes.length; i++) {
                    decValue += HexEditorCanvas.toDecimalByte(rawBytes[i]) + " ";
                }
            }
        } else if (decValue.length() != 0) {
            textValue = "";
            hexValue = "";
            String zstr = "";
            int zlen = 0;
            // Up to 500 numbers are collected.
            byte[] zint = new byte[500];
            // A number is stored when a space follows it, so one more space ends the last number.
            decValue += " ";
            for (int i = 0; i < decValue.length(); i++) {
                try {
                    if (decValue.charAt(i) != ' ') {
                        zstr = zstr + decValue.substring(i, i + 1);
                    } else {
                        // Each token is cast to byte. Tracing "65 66  300" gives 65, 66 and 44.
                        // The empty token between the two spaces fails to parse, is skipped, and
                        // does not advance zlen.
                        zint[zlen] = (byte) Integer.parseInt(zstr);
                        zlen++;
                        zstr = "";
                    }
                } catch (Exception e) {
                }
            }
            rawBytes = new byte[zlen];
            for (int i = 0; i < zlen; i++) {
                rawBytes[i] = zint[i];
            }

            // The decimal field is rewritten from the parsed bytes, so wrapped or skipped values
            // show as they will be searched.
            decValue = "";
            for (int i = 0; i < rawBytes.length; i++) {
                decValue += HexEditorCanvas.toDecimalByte(rawBytes[i]) + " ";
            }

            if (fillOthers) {
                for (int i = 0; i < rawBytes.length; i++) {
                    char char1 = (char) rawBytes[i];
                    if (((rawBytes[i] == (byte) 0xD0) | (rawBytes[i] == (byte) 0xD1)) & i + 1 < rawBytes.length) {
                        char1 = HexEditorCanvas.decodeCharPair(rawBytes[i], rawBytes[i + 1]);
                        i++;
                    }
                    textValue += char1;
                }
                for (int i = 0; i < rawBytes.length; i++) {
                    hexValue += HexEditorCanvas.toHexByte(rawBytes[i]);
                }
            }
        }
    }

    /**
     * The scan starts one byte after the cursor. The last start tried is length minus pattern
     * length: with 10 bytes and a 3-byte pattern, that is 7. A hit moves the cursor, scrolls to
     * its row and selects the match. A miss clears the selection end and leaves the cursor where
     * it was.
     */
    public final void searchBytes(byte[] bytes) {
        matchLength = 0;
        // An empty pattern finds nothing, and a hit has to end within the data.
        for (int i = csl.cursor + 1; bytes != null && bytes.length > 0 && i <= HexEditorCanvas.data.length - bytes.length; i++) {
            matchLength = 0;
            if (HexEditorCanvas.data[i] == bytes[0]) {
                for (int t = 0; t < bytes.length; t++) {
                    if (HexEditorCanvas.data[i + t] != bytes[t]) {
                        matchLength = 0;
                        break;
                    } else {
                        matchLength++;
                    }
                }
            }
            if (matchLength == bytes.length) {
                csl.cursor = i;
                break;
            }
        }
        if (matchLength > 0) {
            csl.topRow = csl.cursor / csl.bytesPerRow;
            csl.selectionEnd = csl.cursor + matchLength - 1;
            csl.selectionAnchor = csl.cursor;
            csl.inSelection = true;
        } else {
            csl.selectionEnd = -1;
        }
        HexEditorCanvas.lastDrawnRow = -1;
    }

    /**
     * The region is resized first, then overwritten from offset. delcount 5 with 3 new bytes
     * removes 2. delcount 1 with 4 new bytes inserts 3. A copy that would run past the end is
     * swallowed, keeping the resized array.
     */
    public void zamenitj(int offset, int delcount, byte[] newbytes) {
        if (delcount > newbytes.length) {
            udalitj(offset, delcount - newbytes.length);
        } else if (delcount < newbytes.length) {
            dobavitj(offset, newbytes.length - delcount);
        }
        try {
            System.arraycopy(newbytes, 0, HexEditorCanvas.data, offset, newbytes.length);
        } catch (Exception e) {
        }
    }

    /**
     * Drops the bytes from offset to offset + count - 1 into a shorter copy. For a length of 10,
     * offset 4 and count 3, the result has 7 bytes: old 0..3, then 7..9. If the range runs past
     * the end, arraycopy throws and data is left as it was.
     */
    public void udalitj(int offset, int count) {
        try {
            byte[] zstr = new byte[HexEditorCanvas.data.length - count];
            System.arraycopy(HexEditorCanvas.data, 0, zstr, 0, offset);
            System.arraycopy(HexEditorCanvas.data, offset + count, zstr, offset, HexEditorCanvas.data.length - (offset + count));
            HexEditorCanvas.data = zstr;
        } catch (Exception e) {
        }
    }

    /**
     * Inserts count zero bytes before offset into a longer copy. For a length of 10, offset 4 and
     * count 2, old bytes 4..9 move to 6..11 and positions 4 and 5 become 0.
     */
    public void dobavitj(int offset, int count) {
        try {
            byte[] zstr = new byte[HexEditorCanvas.data.length + count];
            System.arraycopy(HexEditorCanvas.data, 0, zstr, 0, offset);
            System.arraycopy(HexEditorCanvas.data, offset, zstr, offset + count, HexEditorCanvas.data.length - offset);
            HexEditorCanvas.data = zstr;
        } catch (Exception e) {
        }
    }

    /**
     * The input is trimmed and parsed as a long, then narrowed to int. A value that does not parse
     * returns 0 after an error alert.
     */
    public final int parseRadix(String input, int radix) {
        int value = 0;
        try {
            value = (int) Long.parseLong(input.trim(), radix);
        } catch (NumberFormatException ex) {
            showAlert("L\u00f4\u0303i!", "Nh\u00e2\u0323p sai s\u00f4\u0301 cu\u0309a ha\u0300ng", AlertType.ERROR);
        }
        return value;
    }

    /**
     * The alert is followed by whatever screen was current when it was raised.
     */
    private static void showAlert(String title, String message, AlertType type) {
        Alert alert = new Alert(title, message, null, type);
        disp.setCurrent(alert, disp.getCurrent());
    }

    /**
     * The two tables are parallel: entry i of one converts to entry i of the other, and the first
     * match in table order wins. Both ъ and Ъ map to "''", so "''" converts back to lowercase ъ.
     * Each two-letter Latin entry sits before the single letter it starts with, so "zh" becomes ж
     * rather than з followed by h.
     */
    public static String transliterate(boolean toCyrillic, String source) {
        String result = "",
                ce = "";
        String[] rus_utf8_lc = {
            "\u0430", "\u0431", "\u0432", "\u0433", "\u0434", "\u044d", "\u0435", "\u0451", "\u0436", "\u0437",
            "\u0438", "\u0439", "\u0445", "\u043a", "\u043b", "\u043c", "\u043d", "\u043e", "\u043f", "\u0440",
            "\u0448", "\u0441", "\u0442", "\u0443", "\u0444", "\u0447", "\u0446",
            "\u0449", "\u044a", "\u044b", "\u044c", "\u044e", "\u044f", "\u0410", "\u0411", "\u0412",
            "\u0413", "\u0414", "\u042d", "\u0415", "\u0401", "\u0416", "\u0417", "\u0418", "\u0419", "\u0425",
            "\u041a", "\u041b", "\u041c", "\u041d", "\u041e", "\u041f", "\u0420",
            "\u0428", "\u0421", "\u0422", "\u0423", "\u0424", "\u0427", "\u0426",
            "\u0429", "\u042a", "\u042b", "\u042c", "\u042e", "\u042f"},
                lat_utf8_lc = {
            "a", "b", "v", "g", "d", "eh", "e", "jo", "zh", "z",
            "i", "jj", "kh", "k", "l", "m", "n", "o", "p", "r",
            "sh", "s", "t", "u", "f", "ch", "c",
            "hh", "''", "y", "'", "ju", "ja", "A", "B", "V",
            "G", "D", "EH", "E", "JO", "ZH", "Z", "I", "JJ", "KH",
            "K", "L", "M", "N", "O", "P", "R",
            "SH", "S", "T", "U", "F", "CH", "C",
            "HH", "''", "Y", "'", "JU", "JA"};
//Access the source string character by character
        for (int x = 0; x < source.length(); x++) {
//Check whether character appears in the table
            int i;
            if (toCyrillic) {
                try {
                    // This reads a two-character window. At the last character it throws, and the
                    // window shrinks to that one character.
                    ce = source.substring(x, x + 2);
                } catch (Exception e) {
                    if (x == source.length() - 1) {
                        ce = source.substring(x, x + 1);
                    }
                }
                // "zhuk" traces as: "zh" gives ж and x skips one, "u" gives у, and the lone "k"
                // gives к, producing "жук".
                for (i = 0; i < lat_utf8_lc.length; i++) {
                    if (ce.equals(lat_utf8_lc[i])) {
                        result += rus_utf8_lc[i];
                        // The extra step past the second character keeps it from being converted
                        // again on the next pass.
                        x++;
                        break;
                    }
                    if (source.substring(x, x + 1).equals(lat_utf8_lc[i])) {
                        result += rus_utf8_lc[i];
                        break;
                    }
                }
            } else {
                for (i = 0; i < lat_utf8_lc.length; i++) {
                    // Cyrillic to Latin goes one character at a time, so "жук" becomes "zhuk".
                    if ((ce = source.substring(x, x + 1)).equals(rus_utf8_lc[i])) {
                        result += lat_utf8_lc[i];
                        break;
                    }
                }
            }
            // characters without a table entry are copied unchanged
            if (i == lat_utf8_lc.length) {
                // After a full scan with no match, i equals the table length. The same test serves
                // both directions because the tables are equally long.
                result += source.substring(x, x + 1);
            }
        }
        return result;
    }
}
