/*
 * Stand-in: the log server and the profile package server, one HTTPS server on 127.0.0.1 with the
 * self-signed key pair stubs/logserver.p12 (the certificate that res/raw/keystore holds).
 * POST /register checks owner and password against the account it was started with and issues a
 * new random key for the serial_no; POST /uploadLogs takes one multipart block, checks the key
 * issued for the serial_no and appends the block to <store>/<reason>/<zip name>; a block sent with
 * Last=true marks that zip as finished. Any other GET or HEAD serves a file of the package folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LogServer {
    private static final String KEY_STORE = "stubs/logserver.p12";
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    private final String user;
    private final String password;
    private final File store;
    private final File packages;
    private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
    /** The file name of each block received, in order. */
    public final List<String> blocks = new CopyOnWriteArrayList<String>();
    /** The zip name of each block sent as the last one, in order. */
    public final List<String> finished = new CopyOnWriteArrayList<String>();
    private HttpsServer server;

    public LogServer(String user, String password, File store, File packages) {
        this.user = user;
        this.password = password;
        this.store = store;
        this.packages = packages;
    }

    /** Starts on a free port of 127.0.0.1 and returns the server's URL. */
    public String start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEY_STORE);
        keyStore.load(in, KEY_PASSWORD);
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String keyOf(String serialNo) {
        return keys.get(serialNo);
    }

    /**
     * Makes the JVM's default HTTPS trust the server's certificate, as the device's trust store
     * would.
     */
    public static void trustCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEY_STORE);
        keyStore.load(in, KEY_PASSWORD);
        in.close();
        Certificate certificate = keyStore.getCertificate("logserver");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("logserver", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod()) && "/register".equals(path)) {
            reply(exchange, 200, register(form(new String(body, StandardCharsets.UTF_8))));
        } else if ("POST".equals(exchange.getRequestMethod()) && "/uploadLogs".equals(path)) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            reply(exchange, 200, upload(type.substring(type.indexOf("boundary=") + 9), body));
        } else {
            File file = new File(packages, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(packages.getCanonicalPath())) {
                reply(exchange, 404, "not found");
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content);
                exchange.close();
            }
        }
    }

    private String register(Map<String, String> form) {
        if (!user.equals(form.get("owner")) || !password.equals(form.get("password"))) {
            return "wrong username or password";
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder key = new StringBuilder();
        for (byte b : random) {
            key.append(String.format("%02x", b));
        }
        keys.put(form.get("serial_no"), key.toString());
        return "Successfully Registered: " + key;
    }

    /** Fields as form-data parts; the last part is the block, named by its file name. */
    private String upload(String boundary, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, String> fields = new HashMap<String, String>();
        byte[] block = null;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith(delimiter + "--", at)) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                return "error: malformed form";
            }
            String headers = text.substring(at, headersEnd);
            String content = text.substring(headersEnd + 4, next);
            if (headers.contains("filename=\"")) {
                block = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                String name = headers.substring(headers.indexOf("name=\"") + 6);
                fields.put(name.substring(0, name.indexOf('"')), content);
            }
            at = next + 2;
        }
        String serialNo = fields.get("serial_no");
        if (serialNo == null || fields.get("key") == null || !fields.get("key").equals(keys.get(serialNo))) {
            return "error: key not registered for this device";
        }
        String fileName = fields.get("filename");
        if (block == null || fileName == null || fileName.lastIndexOf('.') < 0) {
            return "error: no block";
        }
        String zipName = fileName.substring(0, fileName.lastIndexOf('.'));
        int index = Integer.parseInt(fileName.substring(fileName.lastIndexOf('.') + 1));
        File target = new File(new File(store, new File(fields.get("reason")).getName()), zipName);
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target, index > 0);
        out.write(block);
        out.close();
        blocks.add(fileName);
        if ("true".equals(fields.get("Last"))) {
            finished.add(zipName);
        }
        return "success";
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }
}
