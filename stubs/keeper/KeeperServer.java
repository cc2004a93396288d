// Stand-in for Keeper's server, which cannot be had here. It serves the records of a JSON vault
// file, encrypted as Keeper serves them, to the real KSM SDK over HTTPS on localhost, and hands
// back a KSM config that points at it. It runs in the caller's JVM: the SDK seals its transmission
// key for Keeper's own server key, so this sets that key through the SDK's TestStubs hook, and it
// makes the JVM's HTTPS connections trust its self-signed certificate.
package keeper;

import com.keepersecurity.secretsManager.core.CryptoUtils;
import com.keepersecurity.secretsManager.core.TestStubs;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;

public final class KeeperServer implements AutoCloseable {

    private static final char[] STORE_PASSWORD = "keeper".toCharArray();

    /** The base64 KSM config that points the client at this server. */
    public final String config;

    private final HttpsServer server;

    public KeeperServer(final Path vault) throws Exception {
        final JsonArray records = (JsonArray) Json.Default.parseToJsonElement(Files.readString(vault));
        final byte[] appKey = CryptoUtils.getRandomBytes(32);
        final byte[] transmissionKey = CryptoUtils.getRandomBytes(32);
        TestStubs.INSTANCE.setTransmissionKeyStub(() -> transmissionKey);

        final SSLContext ssl = sslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/rest/sm/v1/get_secret", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                in.readAllBytes();
                final byte[] body = CryptoUtils.encrypt(response(records, appKey), transmissionKey, false);
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        });
        server.start();

        final String json = String.format("{\"hostname\":\"localhost:%d\",\"clientId\":\"%s\",\"privateKey\":\"%s\","
                + "\"appKey\":\"%s\"}", server.getAddress().getPort(),
                CryptoUtils.bytesToBase64(CryptoUtils.getRandomBytes(32)),
                CryptoUtils.bytesToBase64(CryptoUtils.generateKeyPair().getPrivate().getEncoded()),
                CryptoUtils.bytesToBase64(appKey));
        config = CryptoUtils.bytesToBase64(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each record is sealed with a fresh record key, and that key with the application key.
     */
    private static byte[] response(final JsonArray records, final byte[] appKey) {
        final List<String> sealed = new ArrayList<>();
        for (final JsonElement record : records) {
            final byte[] recordKey = CryptoUtils.getRandomBytes(32);
            final byte[] data = CryptoUtils.encrypt(record.toString().getBytes(StandardCharsets.UTF_8), recordKey, false);
            sealed.add(String.format("{\"recordUid\":\"%s\",\"recordKey\":\"%s\",\"data\":\"%s\",\"revision\":1,"
                    + "\"isEditable\":false,\"files\":null,\"innerFolderUid\":null}",
                    CryptoUtils.webSafe64FromBytes(CryptoUtils.generateUid()),
                    CryptoUtils.bytesToBase64(CryptoUtils.encrypt(recordKey, appKey, false)),
                    CryptoUtils.bytesToBase64(data)));
        }
        final String json = "{\"encryptedAppKey\":null,\"folders\":null,\"records\":[" + String.join(",", sealed) + "]}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A self-signed EC certificate for localhost, made by the JDK's keytool, serves and is trusted.
     */
    private static SSLContext sslContext() throws Exception {
        final Path file = Files.createTempFile("keeper", ".p12");
        Files.delete(file);
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", String.valueOf(STORE_PASSWORD),
                "-alias", "keeper", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2").redirectErrorStream(true).start();
        final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, STORE_PASSWORD);
        }
        Files.delete(file);

        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
