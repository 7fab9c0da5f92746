/*
 * Drives the edit, search and clipboard jobs through key presses, menu entries and input-box
 * commands, and checks the editor's data, cursor and selection after each. Key codes 48 to 57 are
 * MIDP's number keys; 35 is '#' and 42 is '*'.
 */
package pellarel;

import static org.junit.Assert.*;

import org.junit.Test;

public class EditJobsTest extends PhoneTest {

    @Test
    public void hexBoxWritesTheByteAndTakesOtherCharactersAsZero() throws Exception {
        open("hex.bin", new byte[] {0x11, 0x22});
        menu(0);
        assertEquals("11", midlet.inputBox.getString());
        ok("3F");
        keys(51);
        // Characters that are not hex digits count as zero: "F" gives 0x0F, "" gives 0, "G7" gives
        // 0x07 and "3:" gives 0x30.
        ok("F");
        assertEquals(0x0F, data()[0]);
        keys(51);
        ok("");
        assertEquals(0, data()[0]);
        keys(51);
        ok("G7");
        assertEquals(0x07, data()[0]);
        keys(51);
        ok("3:");
        assertEquals(0x30, data()[0]);
        assertSame(csl, current());
    }

    @Test
    public void decBoxWritesTheByte() throws Exception {
        open("dec.bin", new byte[] {0});
        keys(49);
        // 65 decimal is 0x41.
        ok("65");
        assertEquals(0x41, data()[0]);
        keys(54, 49);   // no byte to edit at the append position
        assertSame(csl, current());
        menu(2);
        assertSame(midlet.csd, current());
    }

    @Test
    public void characterBoxPutsTheCharactersBytesAtTheCursor() throws Exception {
        open("char.bin", new byte[] {'a', (byte) 0xD0});
        menu(1);
        assertEquals("a", midlet.inputBox.getString());
        ok("\u042f");
        // The two UTF-8 bytes of U+042F, D0 AF, go in before the cursor's byte and nothing is
        // overwritten.
        assertArrayEquals(new byte[] {(byte) 0xD0, (byte) 0xAF, 'a', (byte) 0xD0}, data());
        keys(54, 54, 54);   // a lead byte with no byte after it
        menu(1);
        // A lead byte D0 with no byte after it shows as U+FFD0 rather than a decoded character.
        assertEquals("\uFFD0", midlet.inputBox.getString());
    }

    @Test
    public void textBoxRewritesATextBlockAndItsLength() throws Exception {
        // Bytes 0, 5 hold the length of "hello" just before it; with the cursor on 'h', the box
        // edits the whole block.
        open("text.bin", new byte[] {1, 0, 5, 'h', 'e', 'l', 'l', 'o', 9});
        keys(54, 54, 54);
        menu(3);
        assertEquals("hello", midlet.inputBox.getString());
        ok("hi");
        // Replacing the text with "hi" shortens the block and rewrites its length to 2.
        assertArrayEquals(new byte[] {1, 0, 2, 'h', 'i', 9}, data());
        menu(3);
        command(midlet.backCommand);
        keys(54, 54);   // off the block, whose length stays as it is
        menu(3);
        ok("x");
        // With the cursor past the block, 'x' goes in as plain bytes and the length stays 2.
        assertArrayEquals(new byte[] {1, 0, 2, 'h', 'i', 'x', 9}, data());
    }

    @Test
    public void textBoxInsertsOffABlockClearsAndTransliterates() throws Exception {
        open("text2.bin", new byte[] {9});
        pellarel_2.advancedFlags[1] = true;
        menu(3);
        midlet.inputBox.setString("privet");
        command(midlet.abcToCyrCommand);
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442", midlet.inputBox.getString());
        command(midlet.cyrToAbcCommand);
        assertEquals("privet", midlet.inputBox.getString());
        command(midlet.clearCommand);
        assertEquals("", midlet.inputBox.getString());
        ok("ab");
        // Off any block, the text's bytes are inserted before the cursor's byte.
        assertArrayEquals(new byte[] {'a', 'b', 9}, data());
    }

    @Test
    public void insertsAndDeletesBytesAtTheCursor() throws Exception {
        open("ins.bin", new byte[] {1, 2, 3});
        keys(54);
        menu(4);
        ok("2");
        // With the cursor on byte 2, two zero bytes go in before it.
        assertArrayEquals(new byte[] {1, 0, 0, 2, 3}, data());
        menu(5);
        ok("3");
        // Three bytes are removed from the cursor on: 0, 0 and 2.
        assertArrayEquals(new byte[] {1, 3}, data());
        menu(4);
        ok("");
        menu(5);
        ok("");
        // Empty counts insert and delete nothing.
        assertArrayEquals(new byte[] {1, 3}, data());
        assertSame(csl, current());
    }

    @Test
    public void goesToAPosition() throws Exception {
        open("goto.bin", new byte[10]);
        keys(55);
        // Positions in the box count from 1: it shows 1 for cursor 0, and entering 5 moves the
        // cursor to index 4.
        assertEquals("1", midlet.inputBox.getString());
        ok("5");
        assertEquals(4, csl.cursor);
        keys(55);
        ok("99");
        // A position past the end stops at the last byte, index 9.
        assertEquals(9, csl.cursor);
        keys(55);
        ok("");
        assertEquals(9, csl.cursor);
    }

    @Test
    public void searchesTextAndFindsTheNextHit() throws Exception {
        open("find.bin", "a lo b lo l".getBytes("UTF-8"));
        keys(57);
        midlet.textInput.setString("lo");
        command(midlet.okCommand);
        assertEquals(2, csl.cursor);
        // selectionEnd is the last matched byte, so a two-byte hit at 2 ends at 3.
        assertEquals(3, csl.selectionEnd);
        keys(35);
        assertEquals(7, csl.cursor);
        keys(35);
        // With no later hit the cursor stays where it is and matchLength becomes 0.
        assertEquals(7, csl.cursor);
        assertEquals(0, midlet.matchLength);
        keys(57);
        midlet.textInput.setString("");
        command(midlet.okCommand);
        assertEquals(0, midlet.matchLength);
    }

    @Test
    public void textHexDecFillsTheOtherFieldsAndDecSearchTakesEveryNumber() throws Exception {
        open("find2.bin", "xHiHi".getBytes("UTF-8"));
        keys(57);
        midlet.textInput.setString("");
        midlet.hexInput.setString("4869");
        command(midlet.hexCommand);
        assertEquals("Hi", midlet.textInput.getString());
        // Each decimal value is written as three digits followed by a space.
        assertEquals("072 105 ", midlet.decInput.getString());
        midlet.textInput.setString("");
        midlet.hexInput.setString("41D0");
        command(midlet.hexCommand);
        assertEquals("065 208 ", midlet.decInput.getString());
        midlet.textInput.setString("");
        midlet.hexInput.setString("");
        midlet.decInput.setString("72 105");
        command(midlet.okCommand);
        // Decimal search takes each number as one byte and finds 'H' 'i' at 1.
        assertEquals(1, csl.cursor);
        assertEquals(2, csl.selectionEnd);
    }

    @Test
    public void clipboardCutsCopiesPastesDeletesAndAppends() throws Exception {
        open("cb.bin", new byte[] {1, 2, 3, 4, 5});
        keys(42, 54, 54, 53, 54, 53);   // select 1 2, Copy
        assertArrayEquals(new byte[] {1, 2}, csl.clipboard);
        keys(42, 53, 54, 53);           // nothing selected, Paste at the cursor
        // The two copied bytes go in before the cursor at the start.
        assertArrayEquals(new byte[] {1, 2, 1, 2, 3, 4, 5}, data());
        keys(42, 54, 53, 52, 52, 53);   // select one byte, Cut
        assertArrayEquals(new byte[] {1}, csl.clipboard);
        assertArrayEquals(new byte[] {2, 1, 2, 3, 4, 5}, data());
        keys(42, 54, 54, 53, 54, 54, 54, 54, 53);   // select 2 1, +Buffer
        // +Buffer appends the selection, 2 1, to the clipboard's 1.
        assertArrayEquals(new byte[] {1, 2, 1}, csl.clipboard);
        keys(-3, 53);                   // Delete the selection
        assertArrayEquals(new byte[] {2, 3, 4, 5}, data());
    }
}
