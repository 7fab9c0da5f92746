/*
 * Checks the class-file listing end to end. It runs from the editor's menu on a copied class,
 * directly through ClassFileReader on the nested Sample class, by opening a .dis file from the
 * browser, and on a file that is not a class file. The expected line texts and offsets are those
 * ClassFileReader prints for these compiled classes.
 */
package pellarel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.ClassFileReader;
import unnamed.HexEditorCanvas;

public class DisassemblerTest extends PhoneTest {

    /** Compiled into a class file that holds the instructions with unusual operands. */
    static class Sample implements Runnable {
        static final long BIG = 1234567890123L;

        public void run() {
        }

        static int[][] shapes(int k) {
            int[][] grid = new int[2][3];
            switch (k) {
                // Adding 1000 does not fit iinc's signed byte, so it takes wide iinc.
                case 1: k += 1000; break;
                case 1000: k = 7; break;
                default: k = (int) BIG;
            }
            switch (k) {
                case 1: case 2: case 3: grid[0] = new int[k]; break;
                default: grid[1] = null;
            }
            return grid;
        }
    }

    /**
     * Copies a compiled class into the folder the phone sees as c/, so it can be opened as "c/" +
     * name.
     */
    static File copyClass(String from, String name) throws Exception {
        File file = new File(root, name);
        Files.copy(Paths.get(from), file.toPath());
        return file;
    }

    static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(root, name).toPath());
    }

    @Test
    public void disassemblesAClassFileFromTheMenuAndShowsTheListing() throws Exception {
        copyClass("target/classes/unnamed/Initializer.class", "Init.class");
        restart();
        pick("c/");
        pick("Init.class");
        keys(48);
        menu(8);
        List<String> listing = lines("Init.class.dis");
        // The class's 0x20 access bit is masked out, leaving only "public".
        assertEquals("public class unnamed/Initializer extends java/lang/Object", listing.get(0));
        assertTrue(listing.contains("field public static textHeight I"));
        assertTrue(listing.contains("method public static drawText (Ljavax/microedition/lcdui/Graphics;Ljava/lang/String;II)V"));
        assertTrue(listing.contains("1: invokevirtual javax/microedition/lcdui/Graphics.getFont ()Ljavax/microedition/lcdui/Font;"));
        // The written listing has become the editor's data, shown in view 2 with the cursor at 0.
        assertArrayEquals(read("Init.class.dis"), data());
        assertEquals(2, HexEditorCanvas.viewMode);
        assertEquals(0, csl.cursor);
        keys(-6, -5);   // Save writes the listing, and the class file stays
        assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/unnamed/Initializer.class")), read("Init.class"));
    }

    @Test
    public void listsSwitchesWideAndArrayOperands() throws Exception {
        copyClass("target/test-classes/pellarel/DisassemblerTest$Sample.class", "Sample.class");
        new ClassFileReader("c/Sample.class");
        List<String> listing = lines("Sample.class.dis");
        assertEquals("class pellarel/DisassemblerTest$Sample extends java/lang/Object implements java/lang/Runnable",
            listing.get(0));
        assertTrue(listing.contains("field static final BIG J"));
        int at = listing.indexOf("method static shapes (I)[[I");
        // The lookupswitch at 8 pads to 12 and holds a default plus two pairs, so the next
        // instruction is at 36. Its targets are 8 plus each stored offset. wide iinc takes six
        // bytes, which puts the goto at 42.
        assertEquals(Arrays.asList("0: iconst_2", "1: iconst_3", "2: multianewarray [[I 2", "6: astore_1",
            "7: iload_0", "8: lookupswitch", "    1: 36", "    1000: 45", "    default: 51", "36: wide iinc 0 1000",
            "42: goto 54"), listing.subList(at + 1, at + 12));
        // The tableswitch at 55 reads its operands from 56; the three offsets for keys 1 to 3 end
        // at 80.
        assertTrue(listing.containsAll(Arrays.asList("55: tableswitch", "    3: 80", "    default: 89", "83: newarray int")));
    }

    @Test
    public void opensAListingFromTheBrowser() throws Exception {
        open("x.dis", "0: nop\n".getBytes("UTF-8"));
        assertEquals(2, HexEditorCanvas.viewMode);
        assertArrayEquals("0: nop\n".getBytes("UTF-8"), data());
    }

    @Test
    public void aFileThatIsNoClassFileLeavesTheDataAsItWas() throws Exception {
        // Three bytes fail the magic-number check, so no listing is written, the data stays and
        // the canvas stays current.
        open("bad.class", new byte[] {1, 2, 3});
        menu(8);
        assertFalse(new File(root, "bad.class.dis").exists());
        assertArrayEquals(new byte[] {1, 2, 3}, data());
        assertSame(csl, current());
    }
}
