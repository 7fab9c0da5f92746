package pellarel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import unnamed.HexEditorCanvas;

/**
 * Runs the MIDlet in MicroEmulator's headless device in this JVM, with the phone's root c/ in a
 * temporary folder; tests press keys through the canvas and answer its screens through
 * commandAction.
 */
public abstract class PhoneTest {

    static File root;
    static pellarel_2 midlet;
    static HexEditorCanvas csl;

    @BeforeClass
    public static void startPhone() throws Exception {
        // midlet is static and shared by every subclass, so the phone starts once per JVM and
        // later @BeforeClass calls reuse it.
        if (midlet != null) {
            return;
        }
        File home = Files.createTempDirectory("phone").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        // user.home is set before Headless.main so the phone's c/ resolves to root inside the
        // temporary folder.
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
            "pellarel.pellarel_2"});
        // Polls for up to 200 × 50 ms = 10 s. If the canvas never appears, the cast on the next
        // line fails.
        for (int i = 0; i < 200 && !(pellarel_2.disp != null && pellarel_2.disp.getCurrent() instanceof HexEditorCanvas); i++) {
            Thread.sleep(50);
        }
        csl = (HexEditorCanvas) pellarel_2.disp.getCurrent();
        midlet = csl.midlet;
    }

    /** A new start of the editor, as startApp makes it the first time. */
    static void restart() throws Exception {
        // Clearing started makes startApp run as it does the first time.
        midlet.started = 0;
        midlet.startApp();
        // csl is read again from the midlet after startApp.
        csl = midlet.csl;
    }

    static void keys(int... codes) {
        for (int code : codes) {
            csl.keyPressed(code);
        }
    }

    /** Moves down the browser's list to the entry and picks it. */
    static void pick(String entry) {
        // Never ends if entry is not in the list, so each press of 56 has to move the selection
        // down.
        while (!csl.entries[csl.selections[csl.depth]].equals(entry)) {
            keys(56);
        }
        keys(-5);
    }

    /** Writes the file under c/ and opens it from the browser of a new start. */
    static File open(String name, byte[] bytes) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), bytes);
        restart();
        pick("c/");
        pick(name);
        return file;
    }

    /** The current screen, once the screens asked for so far are shown. */
    static Displayable current() throws InterruptedException {
        // await's result is ignored, so after 5 s the current screen is returned anyway.
        CountDownLatch shown = new CountDownLatch(1);
        pellarel_2.disp.callSerially(shown::countDown);
        shown.await(5, TimeUnit.SECONDS);
        return pellarel_2.disp.getCurrent();
    }

    static void command(Command cmd) throws InterruptedException {
        midlet.commandAction(cmd, current());
    }

    /** Types into the current text box and presses OK. */
    static void ok(String text) throws InterruptedException {
        // The current screen must be midlet.inputBox, or the text goes to a box that is not shown.
        midlet.inputBox.setString(text);
        command(midlet.okCommand);
    }

    /** Chooses an entry of the data view's menu (key 5). */
    static void menu(int entry) throws InterruptedException {
        keys(53);
        // The menu opened by key 53 must have more than entry entries.
        midlet.csd.setSelectedIndex(entry, true);
        command(List.SELECT_COMMAND);
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    static byte[] data() {
        return HexEditorCanvas.data;
    }
}
