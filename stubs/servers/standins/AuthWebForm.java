package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the device-registration web form (https://auth-service.example/xjs_standart),
 * which AuthRequestActivity posts {"Request":"{\"CMD\":6,\"Info\":{...}}"} to. It
 * answers {"Response":"{\"ErrorCode\":0}"}, or ErrorCode 666 when Info has no UUID.
 *
 * HTTPS with a self-signed key that keytool makes on the first start in keyDir (auth-service.p12);
 * the certificate alone goes to keyDir/truststore.p12, which the app's JVM trusts through
 * -Djavax.net.ssl.trustStore (pom.xml, robolectric.argLine).
 */
public class AuthWebForm {

    public static final int PORT = 443;
    public static final String PASSWORD = "changeit";

    private final HttpsServer server;

    public AuthWebForm(Path keyDir, int port) throws Exception {
        Path keys = keyDir.resolve("auth-service.p12");
        if (!Files.exists(keys)) makeKeys(keyDir, keys);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/xjs_standart", this::handle);
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    /** Serves another path of the fixed host names on this HTTPS server (PaytailorServer). */
    public void addContext(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[auth-service] <- " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        int errorCode = 666;
        try {
            String request = JsonParser.parseString(body).getAsJsonObject().get("Request").getAsString();
            JsonObject info = JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("Info");
            if (info.has("UUID") && !info.get("UUID").getAsString().isEmpty()) errorCode = 0;
        } catch (RuntimeException e) {
            System.out.println("[auth-service] bad request: " + e);
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("ErrorCode", errorCode);
        JsonObject reply = new JsonObject();
        reply.addProperty("Response", inner.toString());
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println("[auth-service] -> " + reply);
    }

    private static void makeKeys(Path keyDir, Path keys) throws Exception {
        Files.createDirectories(keyDir);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "auth-service", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=auth-service.example",
                "-ext", "SAN=dns:auth-service.example,dns:auth.example,dns:auth-server.example,dns:paytailor.eu,dns:tile.openstreetmap.org,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("auth-service", ks.getCertificate("auth-service"));
        try (OutputStream out = Files.newOutputStream(keyDir.resolve("truststore.p12"))) {
            trust.store(out, PASSWORD.toCharArray());
        }
    }
}
