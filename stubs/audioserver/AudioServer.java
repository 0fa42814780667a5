// Stand-in for the audio servers audio-primary.example and audio-mirror.example, which can't be had
// here: a small HTTPS static-file server over a folder of this machine, on the JDK's HttpsServer. Its
// key comes from the javax.net.ssl.keyStore setting, and jdk.net.hosts.file points both names here.
package audioserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class AudioServer {
    private AudioServer() {}

    /** Serves the files under root at https://audio-primary.example:port/NAME (and the mirror). */
    public static HttpsServer start(File root, int port) throws Exception {
        Path base = root.getCanonicalFile().toPath();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", ex -> {
            Path f = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!f.startsWith(base) || !Files.isRegularFile(f)) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, Files.size(f));
                try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
            }
            ex.close();
        });
        server.start();
        return server;
    }
}
