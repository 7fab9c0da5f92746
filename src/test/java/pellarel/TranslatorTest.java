package pellarel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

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
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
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

    @Test
    public void englishToRussian() throws Exception {
        System.setProperty("http.proxyPort", "" + port);
        textScreen("hello world");
        command(midlet.engToRusCommand);
        assertEquals("\u043f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", midlet.inputBox.getString());
    }

    @Test
    public void russianToEnglish() throws Exception {
        System.setProperty("http.proxyPort", "" + port);
        textScreen("\u043f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440");
        command(midlet.rusToEngCommand);
        assertEquals("hello world", midlet.inputBox.getString());
    }

    @Test
    public void aFailedConnectionGivesTheErrorText() throws Exception {
        System.setProperty("http.proxyPort", "" + freePort());
        textScreen("hello");
        command(midlet.engToRusCommand);
        assertEquals("L\u00f4\u0303i!", midlet.inputBox.getString());
    }
}
