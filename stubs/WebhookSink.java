// Stand-in for the webhook sink that "HTTP Webhook" notifies: an outside HTTP service that can't be had here.
// Prints the path and body of each notification it receives and answers 200.
// Run: java stubs/WebhookSink.java <port>   (listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WebhookSink {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("webhook sink listening on 127.0.0.1:" + args[0]);
    }
}
