// Stand-in for the game's age-check server, which is not part of this module: JDK only, for the
// example and the tests. Each answer is computed from the request; nothing is stored.

package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run: java stubs/server/MinorServer.java [port, 8080] [first page: birthday or delay_birthday].
 * Answers a form post with windows_type and input_data by the page that follows.
 */
public class MinorServer {
    private static final Pattern AGE = Pattern.compile("\"age\"\\s*:\\s*(-?\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "birthday");
        System.out.println("age-check stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String firstPage) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer(parse(form), firstPage).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String answer(Map<String, String> params, String firstPage) {
        String type = params.getOrDefault("windows_type", "");
        Matcher age = AGE.matcher(params.getOrDefault("input_data", ""));
        switch (type) {
            case "":
                return "delay_birthday".equals(firstPage)
                        ? page("delay_birthday", "", "Birthday missing",
                        "You have not told us your birthday yet. Fill it in before you play on.",
                        ",\"red_body\":\"Fill it in before you play on.\"", "Confirm")
                        : birthday("");
            case "birthday":
            case "delay_birthday": {
                if (!age.find()) {
                    return birthday("");
                }
                long seconds = Long.parseLong(age.group(1));
                return page("birthday_double_check", ",\"age\":" + seconds, "Is this your birthday?",
                        "Your birthday: " + date(seconds), ",\"tip_text\":\"It cannot be changed later.\"",
                        "Back\"},{\"text\":\"Confirm");
            }
            case "birthday_double_check":
                if (age.find() && !date(Long.parseLong(age.group(1))).plusYears(18).isAfter(LocalDate.now())) {
                    return page("is_adult", "", "Age confirmed", "Thank you. Have fun!", "", "Play");
                }
                return page("third_review", "", "Verify your age",
                        "Players under 18 need a parent's consent to play.", "", "Verify");
            case "third_review":
                return page("third_review_failed", "", "Not verified",
                        "Your age could not be verified.", "", "OK");
            case "third_review_failed":
                return birthday(",\"ban_time\":" + (System.currentTimeMillis() / 1000 + 90)
                        + ",\"ban_text\":\"You can try again in {X3}:{X4}.\"");
            default:
                return "{}";
        }
    }

    private static String birthday(String ban) {
        return page("birthday", ban, "Your birthday",
                "Tell us your birthday so that the game suits your age.", "", "Confirm");
    }

    private static LocalDate date(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static String page(String type, String top, String title, String body, String windows, String buttons) {
        return "{\"windows_type\":\"" + type + "\"" + top + ",\"windows\":{\"title\":\"" + title + "\",\"body\":\""
                + body + "\"" + windows + ",\"button\":[{\"text\":\"" + buttons + "\"}]}}";
    }
}
