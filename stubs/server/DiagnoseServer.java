/*
 * Stand-in for the SDK's server, which is not part of this project: a small HTTP server on
 * 127.0.0.1 that prints each diagnose upload it receives. It answers 200 for a JSON body that holds
 * a report type and 400 otherwise. Start: java stubs/server/DiagnoseServer.java [port] (default 8106)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class DiagnoseServer {
    private static final Pattern REPORT_TYPE = Pattern.compile("\"report_type\"\\s*:\\s*\"[^\"]+\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8106;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String trimmed = body.trim();
            boolean accepted = trimmed.startsWith("{") && trimmed.endsWith("}") && REPORT_TYPE.matcher(body).find();
            int status = accepted ? 200 : 400;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            System.out.println(body);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("diagnose server stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
