/*
 * Stand-in for the HTTPS audio server (the VPS behind the HUB panel): it serves one receiver's
 * audio, read from a 16 kHz mono 16-bit WAV or raw PCM file, at GET /api/mobile/audio on a free
 * localhost port, with a self-signed certificate for localhost made by keytool at run time. It
 * records each request's query and Authorization header.
 */
package pl.telnoro.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioServer {
    static final char[] PASSWORD = "localhost".toCharArray();
    static KeyStore certificate;
    final String token;
    final String device;
    final List<String> sources;
    final List<byte[]> chunks = new ArrayList<>();
    final HttpsServer server;
    public final String epoch = Long.toHexString(System.nanoTime());
    /** Each request's query parameters, with its Authorization header under "authorization". */
    public final List<Map<String, String>> seen = new CopyOnWriteArrayList<>();

    public AudioServer(String token, String device, List<String> sources, File audio) throws Exception {
        this.token = token;
        this.device = device;
        this.sources = sources;
        byte[] pcm = pcm(Files.readAllBytes(audio.toPath()));
        for (int from = 0; from < pcm.length; from += 32000) chunks.add(Arrays.copyOfRange(pcm, from, Math.min(pcm.length, from + 32000)));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificate(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/mobile/audio", this::answer);
        server.start();
    }

    /** The sample data of a WAV file (its "data" chunk); any other file is raw PCM already. */
    static byte[] pcm(byte[] file) {
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || !new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(file, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return file;
        for (int at = 12; at + 8 <= file.length; ) {
            String id = new String(file, at, 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(at + 4);
            if (id.equals("data")) return Arrays.copyOfRange(file, at + 8, (int) Math.min(file.length, at + 8L + size));
            at += 8 + size + (size & 1);
        }
        return new byte[0];
    }

    /** One self-signed certificate for localhost per run, made by the JDK's keytool. */
    static synchronized KeyStore certificate() throws Exception {
        if (certificate != null) return certificate;
        Path file = Files.createTempFile("audio-server", ".p12");
        Files.delete(file);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(file.toFile())) { store.load(input, PASSWORD); }
        Files.delete(file);
        return certificate = store;
    }

    /** The address to pair with. */
    public String address() { return "https://localhost:" + server.getAddress().getPort(); }

    /** Makes HTTPS connections trust this server's certificate, as a device trusts its CA. */
    public void trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(certificate());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() { server.stop(0); }

    void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body = new byte[0];
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
            query.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            seen.add(query);
            if (!("Bearer " + token).equals(query.get("authorization"))) code = 401;
            else if (!device.equals(query.get("device"))) code = 403;
            else {
                String source = sources.contains(query.get("source")) ? query.get("source") : sources.get(0);
                // Within its own epoch only the chunks after "after"; otherwise all from the first,
                // at most 20 a reply, which keeps a reply under the service's 1,000,000 bytes.
                long after = epoch.equals(query.get("epoch")) ? Long.parseLong(query.get("after")) : -1;
                JSONArray list = new JSONArray();
                for (long id = after + 1; id < chunks.size() && list.length() < 20; id++) {
                    list.put(new JSONObject().put("id", id).put("pcm", Base64.getEncoder().encodeToString(chunks.get((int) id))));
                }
                body = new JSONObject().put("epoch", epoch).put("online", !chunks.isEmpty()).put("source", source).put("chunks", list)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception error) {
            code = 500;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
