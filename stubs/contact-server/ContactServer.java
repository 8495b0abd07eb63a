// Stand-in for the app's contact server (the maker's contact script can't be had): a small
// working server on the address that R.string.mobileContact names in
// src/main/res/values/strings.xml. It takes the form that ContactActivity posts (Name, Email,
// Reason, Message), appends each message it accepts to a file, and answers {"success": true}
// when Name and Message are given, {"success": false} when not.
// Run from the project's root: java stubs/contact-server/ContactServer.java [messages file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactServer {

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher setting = Pattern.compile("<string name=\"mobileContact\">([^<]+)</string>").matcher(strings);
        if (!setting.find()) {
            throw new IllegalStateException("strings.xml names no mobileContact address");
        }
        URI address = URI.create(setting.group(1).trim());
        Path messages = Paths.get(args.length > 0 ? args[0] : "target/contact-messages.txt").toAbsolutePath();
        Files.createDirectories(messages.getParent());

        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> answer(exchange, messages));
        server.start();
        System.out.println("Contact server on " + address + ", messages go to " + messages);
    }

    private static void answer(HttpExchange exchange, Path messages) throws IOException {
        boolean success = false;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            success = !form.getOrDefault("Name", "").isBlank() && !form.getOrDefault("Message", "").isBlank();
            if (success) {
                String entry = "Name: " + form.get("Name") + "\nEmail: " + form.getOrDefault("Email", "")
                        + "\nReason: " + form.getOrDefault("Reason", "") + "\nMessage: " + form.get("Message") + "\n\n";
                synchronized (ContactServer.class) {
                    Files.write(messages, entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        }
        byte[] reply = ("{\"success\": " + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
