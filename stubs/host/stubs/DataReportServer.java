package stubs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vivo.analytics.util.LocalConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the data report collector and config server (the report hosts of ReportConfig), on
 * 127.0.0.1 only, over TLS with a certificate made for the run (the JDK's keytool) that the run
 * trusts. It takes the four upload paths, keeps what it received (the count, the ids and the
 * data, gunzipped where it can read it) and answers "1"; it answers /conf/query with the config
 * that a test gives it (setConfig), else {}. install points the SDK's hosts at it through the
 * LocalConfig settings, and drops what the SDK's singletons kept from an earlier test: Robolectric
 * gives each test a new application and data folder but keeps static state.
 */
public final class DataReportServer {
    public static final String SINGLE_IMD = "/client/upload/reportSingleImd";
    public static final String SINGLE_DELAY = "/client/upload/reportSingleDelay";
    public static final String TRACE_IMD = "/client/upload/reportTraceImd";
    public static final String TRACE_DELAY = "/client/upload/reportTraceDelay";
    public static final String CONFIG = "/conf/query";
    private static final List<String> UPLOAD_PATHS = List.of(SINGLE_IMD, SINGLE_DELAY, TRACE_IMD, TRACE_DELAY);
    private static final String[] HOST_KEYS = {"com.vivo.analytics_onrt_key", "com.vivo.analytics_ort_key",
            "com.vivo.analytics_pnrt_key", "com.vivo.analytics_prt_key", "com.vivo.analytics_cfg_key"};

    /** One request as the collector received it. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final int bodySize;
        /** The body, gunzipped, when it could read it (not when it was encrypted). */
        public final String data;

        Received(String path, Map<String, String> params, int bodySize, String data) {
            this.path = path;
            this.params = params;
            this.bodySize = bodySize;
            this.data = data;
        }

        public String appId() {
            return params.get("appId");
        }

        public int count() {
            return Integer.parseInt(params.getOrDefault("reportCount", "0"));
        }

        public String ids() {
            return params.get("idList");
        }

        @Override
        public String toString() {
            if (CONFIG.equals(path)) {
                return path + " appId=" + appId();
            }
            return path + " appId=" + appId() + " count=" + count() + " ids=" + ids() + " bytes=" + bodySize
                    + (data != null ? " data=" + data : " (encrypted)");
        }
    }

    private static DataReportServer instance;
    private final HttpsServer server;
    /** Every upload and config request, in order. */
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    /** What the upload paths answer; "1" is success. */
    public volatile String uploadAnswer = "1";

    private DataReportServer() throws Exception {
        setUpTlsWithoutConscrypt();
        char[] pass = "collector".toCharArray();
        KeyStore keys = generateKeyStore(pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("collector", keys.getCertificate("collector"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Robolectric puts Conscrypt first among the security providers; the JDK's TLS classes set
     * themselves up once per run and fail with it (it refuses binary curves), so they are set up
     * while it is out of the list.
     */
    private static void setUpTlsWithoutConscrypt() throws Exception {
        Provider[] providers = Security.getProviders();
        int position = 0;
        for (int i = 0; i < providers.length && position == 0; i++) {
            if ("Conscrypt".equals(providers[i].getName())) {
                position = i + 1;
                Security.removeProvider("Conscrypt");
            }
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.createSSLEngine();
        } finally {
            if (position > 0) {
                Security.insertProviderAt(providers[position - 1], position);
            }
        }
    }

    private static KeyStore generateKeyStore(char[] pass) throws Exception {
        File file = File.createTempFile("collector", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "collector", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        file.delete();
        return keys;
    }

    /** Starts the collector once per run, clears it and points the SDK of app at it. */
    public static synchronized DataReportServer install(Application app) {
        try {
            if (instance == null) {
                instance = new DataReportServer();
            }
        } catch (Exception e) {
            throw new IllegalStateException("collector stand-in", e);
        }
        instance.received.clear();
        instance.configs.clear();
        instance.uploadAnswer = "1";
        SharedPreferences.Editor editor = app.getSharedPreferences(LocalConfig.PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (String key : HOST_KEYS) {
            editor.putString(key, "127.0.0.1:" + instance.port());
        }
        editor.commit();
        resetSdkSingletons();
        return instance;
    }

    public static DataReportServer get() {
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The answer to the next config requests of appId: a JSON object of config keys. */
    public void setConfig(String appId, String json) {
        configs.put(appId, json);
    }

    public List<Received> receivedAt(String path) {
        List<Received> at = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    at.add(r);
                }
            }
        }
        return at;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        int status = 200;
        if (CONFIG.equals(path)) {
            Map<String, String> form = parse(new String(body, StandardCharsets.ISO_8859_1));
            received.add(new Received(path, form, body.length, null));
            answer = configs.getOrDefault(form.get("appId"), "{}");
        } else if (UPLOAD_PATHS.contains(path)) {
            received.add(new Received(path, parse(exchange.getRequestURI().getRawQuery()), body.length, gunzip(body)));
            answer = uploadAnswer;
        } else {
            status = 404;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            Uri uri = Uri.parse("x://x/?" + query);
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }

    private static String gunzip(byte[] body) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the SDK's database helpers and configs that still belong to an earlier test. */
    private static void resetSdkSingletons() {
        try {
            setStatic("com.vivo.analytics.database.SingleDbAdapter", "sInstance");
            setStatic("com.vivo.analytics.database.DbHelper", "sInstance");
            setStatic("com.vivo.analytics.storage.SelfDataDbAdapter", "instance");
            setStatic("com.vivo.analytics.storage.SelfDataDbHelper", "instance");
            Object manager = com.vivo.analytics.util.ReportConfigManager.getInstance();
            for (String name : new String[]{"configMap", "refreshStates"}) {
                Field field = manager.getClass().getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(manager)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
