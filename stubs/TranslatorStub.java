/*
 * Stand-in for the online translation service that pellarel_2.translator calls; the real one can't
 * be had here. It answers GET /t/?v=N&t=WORDS (v=2 English to Russian, v=1 Russian to English,
 * '+' for a space) from a small word table: Russian is written in the Latin letters that
 * pellarel_2.transliterate reads, and a word not in the table is passed through unchanged. The
 * reply is plain ASCII after one leading newline, the character the caller drops.
 *
 * Run: java stubs/TranslatorStub.java [port]   (127.0.0.1, port 8080 by default). The phone's JVM
 * reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class TranslatorStub {

    static final String[][] WORDS = {
        {"hello", "privet"}, {"world", "mir"}, {"good", "khoroshijj"}, {"day", "den'"},
        {"friend", "drug"}, {"yes", "da"}, {"no", "net"}, {"thanks", "spasibo"}, {"file", "fajjl"}
    };

    static String translate(boolean toRussian, String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            String translated = word;
            for (String[] pair : WORDS) {
                if (pair[toRussian ? 0 : 1].equals(word)) {
                    translated = pair[toRussian ? 1 : 0];
                }
            }
            out.append(out.length() > 0 ? " " : "").append(translated);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/t/", exchange -> {
            String direction = "", text = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query == null ? "" : query).split("&")) {
                String value = URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8");
                if (param.startsWith("v=")) {
                    direction = value;
                } else if (param.startsWith("t=")) {
                    text = value;
                }
            }
            byte[] reply = ("\n" + translate(direction.equals("2"), text)).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        System.out.println("translator stand-in listening on 127.0.0.1:" + port);
    }
}
