package stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vivo.seckeysdk.utils.HexUtils;
import com.vivo.seckeysdk.utils.ProtocolPackageV3;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Stand-in for the key server that issues the keys of the device keystore's TEE. It listens on
 * 127.0.0.1 at a port chosen at run time; install points SDKCipherConfig.keyServerUrl (the SDK has
 * no built-in address) at it, and its url is what a business server would be for
 * updateKeyFromBusinessServer.
 * GET /key?uid=..&kt=..&ktp=..&pkh=.., or ?ukparam=<fixed-key package of that query> as a business
 * server forwards it. The answer is {"code":0,"keys":"<hex key blob>"} with the current keys of
 * package kt of the types in the mask ktp (all for 0), in SecurityKeystore's blob form; code 1 for a
 * request without uid, kt or pkh, code 2 for a ukparam that does not decrypt.
 */
public final class KeyServer {
    private static HttpServer server;
    private static final Map<String, Object[]> KEYS = new HashMap<String, Object[]>();

    /**
     * The decrypted query of each request, in order.
     */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private KeyServer() {
    }

    public static synchronized String install() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/key", KeyServer::handle);
            server.start();
        }
        SDKCipherConfig.keyServerUrl = url();
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
    }

    /**
     * Issues new keys, one version up, for the package.
     */
    public static synchronized void rotate(String packageName) throws GeneralSecurityException {
        Object[] old = KEYS.get(packageName);
        KEYS.put(packageName, new Object[]{old == null ? 1 : (Integer) old[0] + 1, StandInCrypto.newAesKey(),
                StandInCrypto.newRsaKeys()});
    }

    public static synchronized int version(String packageName) throws GeneralSecurityException {
        return (Integer) keys(packageName)[0];
    }

    private static Object[] keys(String packageName) throws GeneralSecurityException {
        if (!KEYS.containsKey(packageName)) {
            rotate(packageName);
        }
        return KEYS.get(packageName);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getRawQuery());
        } catch (Exception e) {
            answer = "{\"code\":2}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String query) throws Exception {
        Map<String, String> params = UrlUtils.parseParams("?" + query);
        if (params.containsKey("ukparam")) {
            ProtocolPackageV3 pkg = ProtocolPackageV3.buildProtocolPackage(Base64.decode(params.get("ukparam"), Base64.URL_SAFE));
            query = new String(ShadowSDKCipherNative.decryptFixed(pkg.getExtend1(), pkg.getData()), StandardCharsets.UTF_8);
            params = UrlUtils.parseParams("?" + query);
        }
        requests.add(query);
        String packageName = params.get("kt");
        if (isEmpty(params.get("uid")) || isEmpty(packageName) || isEmpty(params.get("pkh"))) {
            return "{\"code\":1}";
        }
        int mask = Integer.parseInt(params.get("ktp"));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        synchronized (KeyServer.class) {
            Object[] keys = keys(packageName);
            KeyPair pair = (KeyPair) keys[2];
            byte[][] material = {null, ((SecretKey) keys[1]).getEncoded(), pair.getPrivate().getEncoded(), null,
                    pair.getPublic().getEncoded()};
            for (int type : new int[]{1, 2, 4}) {
                if (mask == 0 || (mask & type) != 0) {
                    blob.write(type);
                    blob.write((Integer) keys[0]);
                    blob.write(material[type].length >> 8);
                    blob.write(material[type].length);
                    blob.write(material[type]);
                }
            }
        }
        return "{\"code\":0,\"keys\":\"" + HexUtils.encode(blob.toByteArray()) + "\"}";
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
