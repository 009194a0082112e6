package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the authorization server (auth-server.example:11110, the auth protocol):
 * device activation, company settings, logo, info-button icons and receipt templates.
 *
 * Frame, as AuthCommand writes it and AuthConnectedThread reads it: 0xBB 0xAA, the whole frame's
 * length as u32 little-endian (6 + payload), then the payload, which is UTF-8 text encrypted with
 * DESede/CBC/PKCS5Padding under the key and IV of belmeria.utils.DESedeEncryption. On connect it
 * sends "HELL0"; then it answers CMD 1 from the settings file (UID from the device list, 0 for an
 * id not listed), CMD 2 with logo.png, CMD 3 with icons/ICID.png and CMD 4 with templates/ID.tax,
 * all from the directory holding the settings file.
 */
public class AuthServer extends FramedServer {

    public static final int PORT = 11110;
    // the literals of belmeria.utils.DESedeEncryption
    private static final String KEY = "REPLACE_WITH_24_CHAR_KEY";
    private static final String IV = "asdfghjk";

    private final Path settings;
    private final Path devices;

    /** port 0 takes a free port (tests); the app connects to PORT. */
    public AuthServer(Path settings, Path devices, int port) throws IOException {
        super("auth", port);
        this.settings = settings;
        this.devices = devices;
        start();
    }

    @Override
    void serve(DataInputStream in, OutputStream out) throws Exception {
        send(out, "HELL0");
        while (true) {
            byte[] payload = readFrame(in);
            String request = new String(cipher(Cipher.DECRYPT_MODE, payload), StandardCharsets.UTF_8).trim();
            log("<- " + request);
            send(out, answer(JsonParser.parseString(request).getAsJsonObject()).toString());
        }
    }

    /**
     * The company settings of that file. A file naming "_base" (a settings file beside it) holds
     * only what differs from that one; a key it sets to null is left out.
     */
    public static JsonObject companySettings(Path file) throws IOException {
        JsonObject own = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonElement base = own.remove("_base");
        if (base == null) return own;
        JsonObject company = companySettings(file.resolveSibling(base.getAsString()));
        for (Map.Entry<String, JsonElement> e : own.entrySet()) {
            if (e.getValue().isJsonNull()) company.remove(e.getKey());
            else company.add(e.getKey(), e.getValue());
        }
        return company;
    }

    private JsonObject answer(JsonObject request) throws Exception {
        int cmd = request.get("CMD").getAsInt();
        String imei = request.has("IMEI") ? request.get("IMEI").getAsString() : "";
        Path dir = settings.toAbsolutePath().getParent();
        JsonObject company = companySettings(settings);
        JsonObject reply = new JsonObject();
        reply.addProperty("CMD", cmd);
        switch (cmd) {
            case 1:
                String uid = uidOf(imei);
                reply.addProperty("IMEI", imei);
                reply.addProperty("UID", uid);
                if (!uid.equals("0")) {
                    company.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
                }
                break;
            case 2:
                reply.addProperty("LOGO", base64(dir.resolve("logo.png")));
                break;
            case 3:
                String icid = request.get("ICID").getAsString();
                reply.addProperty("ICON", base64(dir.resolve("icons/" + icid + ".png")));
                reply.addProperty("ICID", icid);
                for (JsonElement b : JsonParser.parseString(company.get("IBTNS").getAsString()).getAsJsonArray()) {
                    if (b.getAsJsonObject().get("ICID").getAsString().equals(icid)) reply.add("ICV", b.getAsJsonObject().get("ICV"));
                }
                break;
            case 4:
                String id = request.get("ID").getAsString();
                reply.addProperty("TEMPLATE", base64(dir.resolve("templates/" + id + ".tax")));
                reply.addProperty("ID", id);
                for (String k : new String[] {"TAXTEMPLATE", "TRIPTEMPLATE", "CORPTEMPLATE", "RSOTEMPLATE"}) {
                    JsonObject t = JsonParser.parseString(company.get(k).getAsString()).getAsJsonObject();
                    if (t.get("ID").getAsString().equals(id)) reply.add("TAXV", t.get("TAXV"));
                }
                break;
        }
        return reply;
    }

    /** "<device id> <UID>" lines; "*" stands for any device. */
    private String uidOf(String imei) throws IOException {
        Map<String, String> uids = new HashMap<>();
        for (String line : Files.readAllLines(devices)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) uids.put(f[0], f[1]);
        }
        return uids.getOrDefault(imei, uids.getOrDefault("*", "0"));
    }

    private static String base64(Path file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }

    private void send(OutputStream out, String text) throws Exception {
        byte[] payload = cipher(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        writeFrame(out, payload);
        log("-> " + (text.length() > 100 ? text.substring(0, 100) + "..." : text));
    }

    private static byte[] cipher(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes(StandardCharsets.UTF_8))),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return c.doFinal(data);
    }
}
