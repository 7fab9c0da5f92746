package pellarel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text screen's Eng->Rus and Rus->Eng against the stand-in service of stubs/. */
public class TranslatorTest extends PhoneTest {

    static Process service;
    static int port;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        port = freePort();
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TranslatorStub.java",
            "" + port).start();
        // Blocks on the line the service prints once it is listening, so no request is sent before
        // the server is bound.
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        // Only the host is set here; each test sets the port, since the last test points it at a
        // different socket.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    static void textScreen(String text) throws Exception {
        open("tr.bin", new byte[] {0});
        pellarel_2.advancedFlags[0] = true;
        menu(3);
        midlet.inputBox.setString(text);
    }

    /** Gives the command, then waits for the text screen that the reply brings back. */
    static String translated(Command cmd) throws Exception {
        TextBox box = midlet.inputBox;
        command(cmd);
        return reply(box);
    }

    static String reply(TextBox box) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds; on timeout it returns the old box's
        // text.
        for (int i = 0; i < 200 && midlet.inputBox == box; i++) {
            Thread.sleep(50);
        }
        return midlet.inputBox.getString();
    }

    @Test
    public void englishToRussian() throws Exception {
        System.setProperty("http.proxyPort", "" + port);
        textScreen("hello world");
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", translated(midlet.engToRusCommand));
    }

    @Test
    public void russianToEnglish() throws Exception {
        System.setProperty("http.proxyPort", "" + port);
        textScreen("\u043f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440");
        assertEquals("hello world", translated(midlet.rusToEngCommand));
    }

    @Test(timeout = 20000)
    public void theCommandReturnsBeforeTheReplyAndAFailedRequestGivesTheErrorText() throws Exception {
        ServerSocket proxy = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        textScreen("hello");
        TextBox box = midlet.inputBox;
        command(midlet.engToRusCommand);
        // The box is still the same right after the command, which shows the request runs off the
        // calling thread.
        assertSame(box, midlet.inputBox);
        // Accepting and closing at once gives the request a dropped connection with no HTTP
        // response.
        proxy.accept().close();
        proxy.close();
        assertEquals("L\u00f4\u0303i!", reply(box));
    }
}
