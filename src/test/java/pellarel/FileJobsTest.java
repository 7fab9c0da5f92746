/*
 * Starts the midlet and drives the file browser, the view switch, saving, settings and exit,
 * checking the canvas's state and the files under the test root.
 */
package pellarel;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.HexEditorCanvas;

public class FileJobsTest extends PhoneTest {

    @Test
    public void startShowsTheRootsInTheBrowser() throws Exception {
        restart();
        assertSame(csl, current());
        assertTrue(csl.browsing);
        assertArrayEquals(new String[] {"c/"}, csl.entries);
        // With no settings record, the canvas's text colour 0 and background 0xFFFFFF stay in
        // force.
        assertEquals(0, HexEditorCanvas.textColor);
        assertEquals(0xFFFFFF, HexEditorCanvas.backgroundColor);
    }

    @Test
    public void browsesIntoFoldersAndBackAndOpensAFile() throws Exception {
        new File(root, "dir/sub").mkdirs();
        new File(root, "empty").mkdirs();
        java.nio.file.Files.write(new File(root, "dir/sub/a.bin").toPath(), new byte[] {1, 2, 3});
        restart();
        pick("c/");
        pick("empty/");
        keys(-5, -3);
        pick("dir/");
        assertArrayEquals(new String[] {"sub/"}, csl.entries);
        // -3 goes up to the parent folder, whose listing holds dir/.
        keys(-3);
        assertTrue(Arrays.asList(csl.entries).contains("dir/"));
        pick("dir/");
        pick("sub/");
        pick("a.bin");
        assertTrue(csl.viewing);
        assertArrayEquals(new byte[] {1, 2, 3}, data());
        // The path keeps its trailing '/' and the file name is held separately.
        assertEquals("c/dir/sub/", midlet.path);
        assertEquals("a.bin", midlet.name);
    }

    @Test
    public void zeroSwitchesTheViewAndTheRightSoftKeyGoesBack() throws Exception {
        open("view.bin", new byte[] {65});
        assertEquals(2, HexEditorCanvas.viewMode);
        keys(48);
        // Each press of 0 steps the view: from 2 to 0, and two more presses return it to 2.
        assertEquals(0, HexEditorCanvas.viewMode);
        assertTrue(csl.hexX > 0);
        keys(48, 48);
        assertEquals(2, HexEditorCanvas.viewMode);
        keys(-7);
        assertTrue(csl.browsing);
        assertFalse(csl.viewing);
    }

    @Test
    public void savesTheFile() throws Exception {
        File file = open("save.bin", new byte[] {1, 2});
        // Changes the data in place, so saving writes the current bytes over the file.
        data()[0] = 9;
        keys(-6, -5);
        assertArrayEquals(new byte[] {9, 2}, read(file.getName()));
    }

    @Test
    public void savesUnderANewNameButNeverOverAnExistingFile() throws Exception {
        open("old.bin", new byte[] {7});
        keys(-6, 56, -5);
        assertEquals("old.bin", midlet.inputBox.getString());
        midlet.inputBox.setString("");
        command(midlet.saveCommand);
        // An empty name is refused and the box stays open.
        assertSame(midlet.inputBox, current());
        midlet.inputBox.setString("new.bin");
        command(midlet.saveCommand);
        assertArrayEquals(new byte[] {7}, read("new.bin"));
        assertSame(csl, current());

        data()[0] = 8;
        keys(-5);
        midlet.inputBox.setString("new.bin");
        command(midlet.saveCommand);
        // An existing file is not overwritten, so new.bin still holds 7.
        assertArrayEquals(new byte[] {7}, read("new.bin"));
    }

    @Test
    public void savesTheClipboardUnderAPrefixedName() throws Exception {
        open("clip.bin", new byte[] {1, 2, 3});
        keys(-6, 56, 56, -5);
        // Before anything is copied, no clipboard file is written.
        assertFalse(new File(root, "Lambkpro_clip.bin").exists());
        csl.clipboard = new byte[] {2, 3};
        keys(-5);
        assertArrayEquals(new byte[] {2, 3}, read("Lambkpro_clip.bin"));
    }

    @Test
    public void settingsAreStoredAndInForceAtTheNextStart() throws Exception {
        try {
            open("set.bin", new byte[] {1});
            keys(-6, 56, 56, 56, -5);
            assertSame(midlet.settingsForm, current());
            midlet.hexInput.setString("FF0000");
            // "zz" is not a number, so the background becomes 0.
            midlet.decInput.setString("zz");
            midlet.fontSizeGroup.setSelectedIndex(2, true);
            midlet.fontStyleGroup.setSelectedIndex(0, true);
            midlet.advancedGroup.setSelectedIndex(1, true);
            command(midlet.okCommand);
            assertEquals(2, HexEditorCanvas.viewMode);
            // Size choice 2 maps to font size 16.
            assertEquals(16, HexEditorCanvas.fontSize);
            assertEquals(0, HexEditorCanvas.backgroundColor);

            // Zeroing these statics first shows that the values after the restart come from the
            // stored record.
            HexEditorCanvas.fontSize = HexEditorCanvas.fontStyle = 0;
            pellarel_2.advancedFlags[1] = false;
            restart();
            assertEquals(0xFF0000, HexEditorCanvas.textColor);
            assertEquals(0, HexEditorCanvas.backgroundColor);
            // Style choice 0 is stored and gives font style 1.
            assertEquals(1, HexEditorCanvas.fontStyle);
            assertEquals(Font.getFont(0x20, 1, 16).getHeight(), csl.charHeight);
            assertTrue(pellarel_2.advancedFlags[1]);
        } finally {
            // Deleting the record lets later starts fall back to the defaults.
            RecordStore.deleteRecordStore("settings");
        }
    }

    @Test
    public void exitsFromTheFileMenu() throws Exception {
        open("exit.bin", new byte[] {1});
        keys(-6, 50, -5);
        // Exit destroys the midlet; startPhone brings up a fresh one for later tests.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        midlet = null;
        startPhone();
    }
}
