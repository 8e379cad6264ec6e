// Stand-in for the app's servers (replacement server of stubs/): transport, TLS tunnel, book files and covers.
package stubs;

import app.store.XorCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's servers (rental.bookstore.example, server.example, api.example, books.example, ...):
 * a small HTTP proxy-style server on 127.0.0.1. The JVM's http.proxyHost/http.proxyPort point the app's own
 * URLs at it, so requests arrive with absolute URLs and are answered by path: /appcoin_v2/{name}.asp (bodies and
 * replies ciphered with app.store.XorCipher, replies EUC-KR; writelog.asp is plain), /book/{book_num} (book files
 * in the container format com.belritra.xmlreader.DictionaryReader reads) and /cover/{product_id}[_b].png.
 * https.proxyHost/https.proxyPort point at a CONNECT tunnel beside it that ends TLS with the self-signed
 * certificate of stubs/data/tls.p12 and pipes the plain HTTP to the same handler.
 * Logic and state are in StubStore; data in stubs/data.
 */
public final class StubServer {
    /** The content key string xmlBookMain hands to BookContent; book entries are ciphered with it. */
    static final String CONTENT_KEY = "CONTENT_KEY_PLACEHOLDER";
    private static HttpServer server;
    private static int tunnelPort;
    private static StubStore store;
    private static final Map<String, byte[]> books = new HashMap<>();

    /** Starts the server once per JVM on a free loopback port and points the JVM's HTTP proxy at it; returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            store = new StubStore(new File(dataDir(), "catalog.txt"));
            for (StubStore.Volume v : store.volumes.values()) books.put(v.bookNum, buildBook(v));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.start();
            tunnelPort = startTunnel(server.getAddress().getPort());
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort));
        System.setProperty("http.nonProxyHosts", "");
        return port;
    }

    /** Restores the seeded state of stubs/data/catalog.txt. */
    public static synchronized void reset() throws IOException {
        store = new StubStore(new File(dataDir(), "catalog.txt"));
    }

    /** App money of a user (-1 if unknown), for tests. */
    public static synchronized int money(String userId) {
        StubStore.Account a = store.accounts.get(userId);
        return a == null ? -1 : a.money;
    }

    /** Gift count of a user (-1 if unknown), for tests. */
    public static synchronized int gifts(String userId) {
        StubStore.Account a = store.accounts.get(userId);
        return a == null ? -1 : a.gifts;
    }

    /** Whether the user has bought the volume, for tests. */
    public static synchronized boolean owns(String userId, String bookNum) {
        StubStore.Account a = store.accounts.get(userId);
        return a != null && a.owned.contains(bookNum);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stub server on 127.0.0.1:" + start() + " (use it as the HTTP proxy), https proxy 127.0.0.1:" + tunnelPort);
    }

    /**
     * The https proxy: a CONNECT tunnel on loopback that answers "200 Connection established", ends TLS with the
     * self-signed certificate of data/tls.p12 (keytool; CN api.example, SAN *.example, *.bookstore.example, store
     * password "stubpass") and pipes the decrypted HTTP to the plain port. This JVM's HttpsURLConnection defaults
     * then trust that certificate alone, for the *.example hosts.
     */
    private static int startTunnel(int plainPort) throws IOException {
        SSLContext tls;
        try (InputStream in = new FileInputStream(new File(dataDir(), "tls.p12"))) {
            char[] pw = "stubpass".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
            keys.load(in, pw);
            trust.load(null, null);
            trust.setCertificateEntry("stub", keys.getCertificate("stub"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pw);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.endsWith(".example"));
        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket c = tunnel.accept();
                    daemon(() -> tunnel(c, tls, plainPort));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return tunnel.getLocalPort();
    }

    private static void tunnel(Socket c, SSLContext tls, int plainPort) {
        try {
            InputStream in = c.getInputStream();
            for (int b, n = 0; n < 4 && (b = in.read()) >= 0; ) n = b == '\r' || b == '\n' ? n + 1 : 0; // CONNECT ... up to the empty line
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
            s.setUseClientMode(false);
            Socket plain = new Socket(InetAddress.getLoopbackAddress(), plainPort);
            daemon(() -> pipe(plain, s));
            pipe(s, plain);
        } catch (IOException e) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies from's input to to's output until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-tunnel");
        t.setDaemon(true);
        t.start();
    }

    static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        try {
            byte[] body = readAll(ex);
            if (path.startsWith("/book/")) {
                reply = books.get(name);
            } else if (path.startsWith("/cover/")) {
                File f = new File(dataDir(), "covers/" + name.replace("_b.png", ".png"));
                reply = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            } else if (name.endsWith(".asp")) {
                name = name.substring(0, name.length() - 4);
                boolean plain = name.equals("writelog");
                if (!plain) body = XorCipher.decodeWithKey(body, body.length, null);
                Charset cs = Charset.forName(plain || name.equals("serial_down") || name.equals("contact") ? "EUC-KR" : "UTF-8");
                String answer;
                synchronized (StubServer.class) {
                    answer = store.answer(name, fields(new String(body, cs), cs));
                }
                reply = answer == null ? null : answer.getBytes("EUC-KR");
                if (reply != null && !plain) reply = XorCipher.decodeWithKey(reply, reply.length, null);
            } else {
                reply = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = null;
            ex.sendResponseHeaders(500, -1);
        }
        if (reply == null) {
            if (ex.getResponseCode() < 0) ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, reply.length); // Content-Length: the app reads exactly that many bytes
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        }
        ex.close();
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits k=v&k=v (values raw, or URL-encoded where they hold a %). */
    static Map<String, String> fields(String body, Charset cs) {
        Map<String, String> q = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            String v = pair.substring(i + 1);
            try {
                if (v.contains("%")) v = URLDecoder.decode(v, cs.name());
            } catch (Exception ignored) {
            }
            q.put(pair.substring(0, i), v);
        }
        return q;
    }

    /** A book file: 25 ignored bytes, int32 LE entry count, per entry (u8 name length, CP949 name, int32 LE size), then the payloads. */
    static byte[] buildBook(StubStore.Volume v) throws IOException {
        File dir = new File(dataDir(), "books");
        String xml = new String(Files.readAllBytes(new File(dir, v.p.xml).toPath()), "UTF-8")
                .replaceAll("(?s)<!--.*?-->\n?", "").replace("{title}", v.p.title).replace("{vol}", v.vol + (v.p.kind.equals("BOOK") ? "권" : "화"));
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        entries.put("book.ebk", xml.getBytes("x-windows-949"));
        Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(xml);
        while (m.find()) {
            String src = m.group(1);
            File f = src.equals("cover.png") ? new File(dataDir(), "covers/" + v.p.id + ".png") : new File(dir, src);
            entries.put(src, Files.readAllBytes(f.toPath()));
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        head.write(new byte[25]);
        head.write(le(entries.size()));
        byte[] key = CONTENT_KEY.getBytes();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] n = e.getKey().getBytes("x-windows-949"), d = e.getValue().clone();
            head.write(n.length);
            head.write(n);
            head.write(le(d.length));
            data.write(XorCipher.decodeInPlace(d, d.length, key, 40));
        }
        head.write(data.toByteArray());
        return head.toByteArray();
    }

    private static byte[] le(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }
}
