// Stand-in for the vendor's update server, which can't be reached from here: it offers one build and
// its archive to UpdateChecker, on 127.0.0.1. Run with: java stubs/UpdateServer.java <port> <build> <archive.zip>
// A GET under /update/ answers with the headers Build, Update (the archive's URL here) and MD5 (of the
// archive); a GET of /archive/<name> sends the archive.

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String build = args[1];
        File archive = new File(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update/", exchange -> {
            byte[] bytes = Files.readAllBytes(archive.toPath());
            String md5;
            try {
                md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().set("Build", build);
            exchange.getResponseHeaders().set("Update", "http://127.0.0.1:" + port + "/archive/" + archive.getName());
            exchange.getResponseHeaders().set("MD5", md5);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/archive/" + archive.getName(), exchange -> {
            byte[] bytes = Files.readAllBytes(archive.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Update server on http://127.0.0.1:" + port + "/update/, build " + build);
    }
}
