// Stand-in for the feed sites and the app's parameters server: a static file server on
// 127.0.0.1:8765 serving stubs/www. The tests and the start use it.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubServer {
    private static HttpServer sServer;

    /** Starts the server once; a server already bound by another test sandbox serves the same files. */
    public static synchronized void start() throws IOException {
        if (sServer != null) return;
        Path root = Paths.get("stubs/www").toAbsolutePath();
        try {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        sServer.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sServer.start();
    }
}
