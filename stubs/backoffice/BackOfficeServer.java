/*
 * Stand-in for the back-office servers the app talks to: the config API (policy, app actions, app lists,
 * reports, review requests, uninstall check), the group API (app config), the file server (certificate list,
 * downloads), the update key server, the region lookup (ip-api.com), the walled-garden probe and the log upload.
 * It answers from the files of a data folder (read at each request, so a tester can edit them while it runs)
 * and appends what the app sends to <out>/<kind>.log. Binds 127.0.0.1 only; JDK only.
 * Run: java stubs/backoffice/BackOfficeServer.java [--port 5001] [--https-port 5002|-1] [--data DIR] [--out DIR]
 * Served JSON may name this server: ${http_port}, ${https_port}, ${cfg_port} (the port the app's rule
 * "http iff port 5001" reaches: the http port if it is 5001, else the https port).
 */
package backoffice;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class BackOfficeServer implements Closeable {
    public static final String STORE_PASS = "changeit";
    private static final String API = "/pelmerio/api/android/";
    private final Path data, out;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backoffice"); t.setDaemon(true); return t; });
    private HttpServer http;
    private HttpsServer https;
    private SSLContext ssl;

    private BackOfficeServer(Path data, Path out) { this.data = data; this.out = out; }

    public static BackOfficeServer start(int port, Path data, Path out) throws Exception { return start(port, 0, data, out); }

    /** httpsPort < 0: no https listener; 0: any free port. */
    public static BackOfficeServer start(int port, int httpsPort, Path data, Path out) throws Exception {
        BackOfficeServer s = new BackOfficeServer(data, out);
        Files.createDirectories(out);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        s.serve(s.http);
        if (httpsPort >= 0) {
            s.ssl = s.tls();
            s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(s.ssl));
            s.serve(s.https);
        }
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }
    /** PKCS12 store (password STORE_PASS) holding only the server certificate, for javax.net.ssl.trustStore. */
    public Path trustStore() { return out.resolve("backoffice-trust.p12"); }
    public SSLContext sslContext() { return ssl; }

    @Override public void close() {
        http.stop(0);
        if (https != null) https.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i], a[i + 1]);
        BackOfficeServer s = start(Integer.parseInt(o.getOrDefault("--port", "5001")), Integer.parseInt(o.getOrDefault("--https-port", "5002")),
                Path.of(o.getOrDefault("--data", "stubs/backoffice/data")), Path.of(o.getOrDefault("--out", "target/backoffice-out")));
        System.out.println("back office on http://127.0.0.1:" + s.port() + (s.https == null ? "" : " and https://127.0.0.1:" + s.httpsPort()
                + " (trust " + s.trustStore().toAbsolutePath() + ", password " + STORE_PASS + ")") + ", writing to " + s.out.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void serve(HttpServer srv) {
        srv.createContext("/", x -> {
            try { handle(x); } catch (Exception e) { e.printStackTrace(); send(x, 500, e.toString()); } finally { x.close(); }
        });
        srv.setExecutor(pool);
        srv.start();
    }

    private void handle(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath(), ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        byte[] raw = x.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> f = ct.contains("urlencoded") ? form(body) : Map.of();
        Map<String, String> q = form(String.valueOf(x.getRequestURI().getRawQuery()));
        boolean auth = basic().equals(x.getRequestHeaders().getFirst("Authorization"));
        if (p.endsWith("/android-alive.html")) {
            String pa = x.getRequestHeaders().getFirst("Proxy-Authorization");
            record("alive", x, "Proxy-Authorization " + (pa == null ? "none" : basic().equals(pa) ? "ok" : "wrong"));
            if (pa != null && !basic().equals(pa)) { x.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"filtering\""); send(x, 407, ""); }
            else send(x, 200, text("alive.txt").trim());
        } else if (p.startsWith(API)) {
            String kind = p.substring(API.length());
            record(kind, x, (auth ? "auth ok\n" : "auth wrong\n") + (f.isEmpty() ? body : String.join("\n", f.entrySet().stream().map(String::valueOf).toList())));
            if (!auth) { send(x, 401, "Unauthorized"); return; }
            switch (kind) {
                case "get-configuration" -> send(x, 200, text("policy.json"));
                case "app-action" -> {
                    Object apk = ((Map<?, ?>) json(body)).get("apk");
                    Object rules = ((Map<?, ?>) json(text("policy.json"))).get("apps_management");
                    for (Object r : rules instanceof List<?> l ? l : List.of()) {
                        Map<?, ?> m = (Map<?, ?>) r;
                        if (Objects.equals(m.get("apk"), apk)) { send(x, 200, "{\"apk\":" + quote(apk) + ",\"rule\":" + ((Number) m.get("rule")).intValue() + "}"); return; }
                    }
                    send(x, 404, "No rule for " + apk);
                }
                case "requested-review-apps", "apps", "report" -> send(x, 200, "");
                case "check-disableable-imei" -> send(x, lines("uninstall-approved.txt").contains(q.get("imei")) ? 200 : 403, "");
                default -> send(x, 404, "Not found");
            }
        } else if (p.equals("/api/group_api.php")) {
            record("app-config", x, body);
            send(x, 200, "{\"data\":" + text("appconfig.json") + "}");
        } else if (p.equals("/dl/mdm/list.php")) {
            record("cert-list", x, body);
            Map<?, ?> r = (Map<?, ?>) json(body);
            Path dir = file("files/dl/mdm/" + r.get("provider") + "/" + r.get("build"));
            if (dir == null || !Files.isDirectory(dir)) { send(x, 404, "No such directory"); return; }
            String base = (x instanceof HttpsExchange ? "https://" : "http://") + x.getRequestHeaders().getFirst("Host") + "/dl/mdm/" + r.get("provider") + "/" + r.get("build") + "/";
            StringJoiner files = new StringJoiner(",");
            try (var s = Files.list(dir)) {
                for (Path e : s.sorted().toList()) {
                    Instant t = Files.getLastModifiedTime(e).toInstant();
                    files.add("{\"download\":" + quote(base + e.getFileName()) + ",\"file\":" + quote(e.getFileName()) + ",\"timestamp\":" + t.getEpochSecond() + ",\"timestamp_format\":" + quote(t) + "}");
                }
            }
            send(x, 200, "{\"build\":" + quote(r.get("build")) + ",\"files\":[" + files + "],\"provider\":" + quote(r.get("provider")) + "}");
        } else if (p.startsWith("/dl/") && x.getRequestMethod().equals("GET")) {
            record("downloads", x, auth ? "auth ok" : "auth wrong");
            Path fp = file("files" + p);
            if (!auth) send(x, 401, "Unauthorized");
            else if (fp == null || !Files.isRegularFile(fp)) send(x, 404, "File not found");
            else { x.getResponseHeaders().add("Content-Type", "application/octet-stream"); send(x, 200, Files.readAllBytes(fp)); }
        } else if (p.equals("/api/test_api.php")) {
            record("update-version", x, String.valueOf(f));
            Object v = ((Map<?, ?>) json(text("updates.json"))).get(f.get("key_name"));
            if (v == null) send(x, 404, "No key " + f.get("key_name")); else send(x, 200, "{\"result\":[" + quote(v) + "]}");
        } else if (p.equals("/json")) {
            record("location", x, "");
            // Every caller gets the same data file here, whatever its address, whereas the region
            // lookup's /json answers with the location of the address the request comes from.
            send(x, 200, text("location.json"));
        } else if (p.equals("/logs/upload") && x.getRequestMethod().equals("POST")) {
            Map<String, String> m = multipart(new String(raw, StandardCharsets.ISO_8859_1), ct);
            Map<?, ?> cfg = (Map<?, ?>) json(text("appconfig.json"));
            boolean ok = Objects.equals(m.get("username"), cfg.get("logs_user")) && Objects.equals(m.get("password"), cfg.get("logs_pass"));
            Path saved = null;
            if (ok && m.containsKey("file")) {
                saved = Files.createDirectories(out.resolve("logs")).resolve(System.currentTimeMillis() + "-" + Path.of(m.getOrDefault("filename", "log.txt")).getFileName());
                Files.write(saved, m.get("file").getBytes(StandardCharsets.ISO_8859_1));
            }
            record("logs", x, "user " + m.get("username") + (ok ? " ok" : " wrong") + ", file " + m.get("filename") + " saved to " + saved);
            send(x, ok ? 200 : 401, "{\"success\":" + ok + "}");
        } else {
            record("unknown", x, body);
            send(x, 404, "Not found");
        }
    }

    private String basic() throws IOException {
        Map<?, ?> u = (Map<?, ?>) json(text("user.json"));
        return "Basic " + Base64.getEncoder().encodeToString((u.get("username") + ":" + u.get("password")).getBytes(StandardCharsets.ISO_8859_1));
    }

    private Path file(String rel) {
        Path p = data.resolve(rel).normalize();
        return p.startsWith(data.normalize()) ? p : null;
    }

    private String text(String name) throws IOException {
        int h = port(), s = httpsPort();
        return Files.readString(data.resolve(name)).replace("${http_port}", "" + h).replace("${https_port}", "" + s)
                .replace("${cfg_port}", "" + (h == 5001 || s < 0 ? h : s));
    }

    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(data.resolve(name)).stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
    }

    private synchronized void record(String kind, HttpExchange x, String what) throws IOException {
        Files.writeString(out.resolve(kind + ".log"), Instant.now() + " " + x.getRequestMethod() + " " + x.getRequestURI() + "\n" + what + "\n\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange x, int code, String s) throws IOException { send(x, code, s.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange x, int code, byte[] b) throws IOException {
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Fields of a multipart body (bytes kept as ISO-8859-1 chars); a file field also gives "filename". */
    private static Map<String, String> multipart(String body, String ct) {
        Map<String, String> m = new HashMap<>();
        for (String part : body.split("--" + ct.substring(ct.indexOf("boundary=") + 9))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), v = part.substring(h + 4);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) m.put("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            m.put(name, v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v);
        }
        return m;
    }

    private static String quote(Object o) {
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Minimal JSON reader: Map, List, String, Double, Boolean, null. */
    static Object json(String s) {
        return new Object() {
            int i;
            Object v() {
                ws();
                char c = s.charAt(i);
                if (c == '{' || c == '[') {
                    Map<String, Object> m = new LinkedHashMap<>();
                    List<Object> l = new ArrayList<>();
                    i++;
                    ws();
                    if (s.charAt(i) == (c == '{' ? '}' : ']')) { i++; return c == '{' ? m : l; }
                    do {
                        if (c == '{') { String k = (String) v(); ws(); i++; m.put(k, v()); } else l.add(v());
                        ws();
                    } while (s.charAt(i++) == ',');
                    return c == '{' ? m : l;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; (c = s.charAt(i++)) != '"'; ) b.append(c != '\\' ? c : esc());
                    return b.toString();
                }
                int j = i;
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                String t = s.substring(j, i);
                return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : (Object) Double.valueOf(t);
            }
            char esc() {
                char e = s.charAt(i++);
                if (e == 'u') { i += 4; return (char) Integer.parseInt(s.substring(i - 4, i), 16); }
                int k = "nrtbf".indexOf(e);
                return k < 0 ? e : "\n\r\t\b\f".charAt(k);
            }
            void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        }.v();
    }

    /** Self-signed key for 127.0.0.1, localhost and the names in data/hosts.txt, made once in the out folder by keytool. */
    private SSLContext tls() throws Exception {
        Path ks = out.resolve("backoffice.p12");
        if (!Files.exists(ks)) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String h : lines("hosts.txt")) san.append(",dns:").append(h);
            Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", STORE_PASS, "-keypass", STORE_PASS, "-alias", "backoffice", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", san.toString()).redirectErrorStream(true).start();
            String msg = new String(k.getInputStream().readAllBytes());
            if (k.waitFor() != 0) throw new IOException("keytool: " + msg);
        }
        KeyStore key = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { key.load(in, STORE_PASS.toCharArray()); }
        Certificate cert = key.getCertificate("backoffice");
        trust.load(null, null);
        trust.setCertificateEntry("backoffice", cert);
        try (OutputStream o = Files.newOutputStream(trustStore())) { trust.store(o, STORE_PASS.toCharArray()); }
        Files.writeString(out.resolve("backoffice.crt"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, STORE_PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }
}
