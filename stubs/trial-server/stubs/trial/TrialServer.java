/*
 * Stands in for the registration server behind https://tv.example/api/trial that Trial.Post posts
 * to. A POST of 84 bytes keeps bytes 32-84 under the first 32 and answers 204; a POST of 32 bytes
 * answers 200 with the 52 bytes kept under them and forgets them; anything else is refused (400).
 * Serves HTTPS on 127.0.0.1:443 (tv.example in /etc/hosts) with the default SSL context, whose
 * key is the one in javax.net.ssl.keyStore; the 002 build generates it and trusts it.
 */
package stubs.trial;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class TrialServer {
    private static final Map<String, byte[]> kept = new ConcurrentHashMap<>();

    public static HttpsServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/trial", x -> {
            byte[] body = x.getRequestBody().readAllBytes(), answer = null;
            String key = "POST".equals(x.getRequestMethod()) && body.length >= 32 ? Arrays.toString(Arrays.copyOf(body, 32)) : null;
            int code = 400;
            if (key != null && body.length == 84) { kept.put(key, Arrays.copyOfRange(body, 32, 84)); code = 204; }
            else if (key != null && body.length == 32 && (answer = kept.remove(key)) != null) code = 200;
            x.sendResponseHeaders(code, answer == null ? -1 : answer.length);
            if (answer != null) x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        return server;
    }
}
