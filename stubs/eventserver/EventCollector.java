// Stand-in for the event server that LyEventsReporter posts to, which can't be had here: a small
// working collector on 127.0.0.1:8095 only. It takes POST /event/report with a gzip-compressed
// body, prints each report as one line on standard output, keeps the reports it got for the tests
// of the same JVM, and answers 200; a body that is not gzip gets 400.
// Run it alone with: java stubs/eventserver/EventCollector.java
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class EventCollector {
    public static final int PORT = 8095;

    private static final List<String> reports = new ArrayList<String>();

    private HttpServer server;

    public EventCollector() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        this.server.createContext("/event/report", this::handle);
    }

    public void start() {
        synchronized (reports) {
            reports.clear();
        }
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    /** The bodies of the reports received since start, oldest first. */
    public static List<String> reports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "ok";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST only";
        } else {
            try {
                String report = new String(readAll(new GZIPInputStream(exchange.getRequestBody())), "UTF-8");
                System.out.println(report);
                synchronized (reports) {
                    reports.add(report);
                }
            } catch (IOException e) {
                status = 400;
                answer = "body is not gzip";
            }
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new EventCollector().start();
        System.out.println("EventCollector listening on 127.0.0.1:" + PORT);
    }
}
