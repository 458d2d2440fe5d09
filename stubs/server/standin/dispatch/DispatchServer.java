// Dispatch-server stand-in: the company's NetCabAppServer.asmx as HTTPS on loopback, with its own self-signed key;
// in ekstra mode also a second company's host, the ekstra ws host and the intermediate host (plain HTTP).
package standin.dispatch;

import android.content.Context;

import com.galdavex.crveni.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * POST /NetCabAppServer.asmx/<Type> with a JSON body goes to the handler registered for <Type>
 * (GET PLACES with its query parameters as the body, to the handler registered for PLACES);
 * what it returns (a JSONObject, a JSONArray, or {"d": ...} made by d()) is the reply. An unknown
 * type or a failing handler gives HTTP 500. start() also makes this JVM trust the server's key.
 */
public class DispatchServer {
    public interface Handler {
        Object answer(JSONObject body) throws Exception;
    }

    private static final String PATH = "/NetCabAppServer.asmx/";
    static final String PLACES = "/maps/api/place/autocomplete/json"; // GoogleAutocomplete's GET, its type
    private static final Map<String, Handler> handlers = new HashMap<>();
    private static final Map<Integer, Integer> hostIds = new HashMap<>(); // port -> State.host answering there
    private static boolean started;

    public static void register(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** The ASP.NET reply envelope, for the parsers that read "d". */
    public static JSONObject d(Object value) throws Exception {
        return new JSONObject().put("d", value);
    }

    /** The account of the request's email and password; null when they do not log in. */
    static State.User account(JSONObject body) {
        String email = body.optString("email");
        return State.login(email, body.optString("password")) == 0 ? State.user(email) : null;
    }

    /**
     * Starts the server on loopback at the port of R.string.host (company host 1), and at the ports of
     * State.hosts[2], R.string.ekstra_ws_host and R.string.ekstra_intermediate_wcf_host (plain HTTP);
     * every call (the servers start once) gives the state as freshly loaded.
     */
    public static synchronized void start(Context context) throws Exception {
        State.reset();
        if (started) return;
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // the first provider's TLS (Conscrypt under Robolectric; the JDK's own TLS fails beside it)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        RideMessages.centreLat = Double.parseDouble(context.getString(R.string.default_lat));
        RideMessages.centreLon = Double.parseDouble(context.getString(R.string.default_lon));

        AccountMessages.register();
        RouteMessages.register();
        MapMessages.register();
        RideMessages.register();
        EkstraMessages.register();
        AdminMessages.register();
        SearchMessages.register();

        State.hosts[1] = context.getString(R.string.host);
        for (int id = 1; id < State.hosts.length; id++) serve(secure(ssl), State.hosts[id], id);
        serve(secure(ssl), context.getString(R.string.ekstra_ws_host), 0);
        serve(HttpServer.create(), context.getString(R.string.ekstra_intermediate_wcf_host), 0);
        started = true;
    }

    private static HttpServer secure(SSLContext ssl) throws IOException {
        HttpsServer s = HttpsServer.create();
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return s;
    }

    private static void serve(HttpServer s, String host, int id) throws IOException {
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        hostIds.put(port, id);
        s.createContext(PATH, DispatchServer::exchange);
        s.createContext(PLACES, DispatchServer::exchange);
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.start();
        } catch (BindException e) {
            // already running: started by this class as loaded in another Robolectric sandbox
        }
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String reply;
        try {
            Handler handler = handlers.get(type);
            if (handler == null) throw new IllegalArgumentException("Unknown web method name: " + type);
            synchronized (State.class) {
                State.host = hostIds.get(exchange.getLocalAddress().getPort());
                JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
                String query = exchange.getRequestURI().getRawQuery(); // a GET's parameters join the body
                if (query != null) for (String p : query.split("&")) {
                    String[] kv = p.split("=", 2);
                    if (kv.length == 2) request.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                reply = String.valueOf(handler.answer(request));
            }
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
