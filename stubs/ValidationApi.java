// Stand-in for the validation API that "Create User If Validated" asks: an outside HTTP service that can't be had here.
// Reads the posted {"validationField": ..., "actualValue": ...}, answers 204 when actualValue is one of the
// approved values given on the command line and 403 otherwise, and prints what it received and decided.
// Run: java stubs/ValidationApi.java <port> [approved value ...]   (listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationApi {

    private static final Pattern ACTUAL_VALUE = Pattern.compile("\"actualValue\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        List<String> approved = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher value = ACTUAL_VALUE.matcher(body);
            boolean valid = value.find() && approved.contains(value.group(1).replaceAll("\\\\(.)", "$1"));
            int status = valid ? 204 : 403;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("validation API listening on 127.0.0.1:" + args[0] + ", approving " + approved);
    }
}
