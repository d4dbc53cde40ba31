/*
 * Stand-in for the incoming-webhook servers (Slack-style, and Microsoft Teams / Power Automate)
 * that cannot be had here. Listens on 127.0.0.1 at the port given as its argument, prints the
 * method, the path and the body of each request on standard output, and answers 200.
 */
package webhook;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class WebhookReceiver {

    public static void main(String[] args) throws IOException {
        // UTF-8 whatever the locale, so the severity emoji in the payloads print as sent.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
