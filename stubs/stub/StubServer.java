/*
 * Stand-in for the app's server, which can't be had here: a JDK HttpsServer on 127.0.0.1 with a
 * self-signed localhost certificate made by keytool. It offers the newest MateCinema-<version>.apk
 * of a folder as the mobile update, serves that folder's packages, and stands in for the licence
 * service by refusing every VIP code. Run: java stubs/stub/StubServer.java <folder> <port> <keystore>
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
  private static final String PACKAGE = "MateCinema-([0-9]+(?:\\.[0-9]+){1,5})\\.apk";

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
    System.out.println("stand-in server on https://localhost:" + server.getAddress().getPort());
  }

  /** Port 0 takes a free one. The keystore is made when missing; it is also the clients' trust store. */
  public static HttpsServer start(File folder, int port, File keystore) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context(keystore)));
    server.createContext("/api/mobile-update", x -> {
      File apk = newest(folder);
      if (apk == null) { send(x, 200, "{}"); return; }
      byte[] data = Files.readAllBytes(apk.toPath());
      String hash;
      try { hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
      catch (Exception e) { throw new IOException(e); }
      send(x, 200, "{\"version\":\"" + apk.getName().replaceAll(PACKAGE, "$1") + "\",\"url\":\"/api/mobile-apk?name="
        + apk.getName() + "\",\"sha256\":\"" + hash + "\",\"size\":" + data.length + "}");
    });
    server.createContext("/api/mobile-apk", x -> {
      String query = String.valueOf(x.getRequestURI().getQuery());
      File apk = new File(folder, query.replaceFirst("^name=", ""));
      if (!query.startsWith("name=") || !apk.getName().matches(PACKAGE) || !apk.isFile()) { send(x, 404, "{\"error\":\"文件不存在\"}"); return; }
      byte[] data = Files.readAllBytes(apk.toPath());
      x.sendResponseHeaders(200, data.length);
      try (var out = x.getResponseBody()) { out.write(data); }
    });
    server.createContext("/api/vip/redeem", x -> {
      x.getRequestBody().readAllBytes();
      send(x, 403, "{\"error\":\"兑换码无效：授权服务拒绝了此兑换码\"}");
    });
    server.start();
    return server;
  }

  public static SSLContext context(File keystore) throws Exception {
    if (!keystore.exists() && new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
        "-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) { store.load(in, "changeit".toCharArray()); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }

  private static File newest(File folder) {
    File best = null;
    File[] files = folder.listFiles((dir, name) -> name.matches(PACKAGE));
    for (File f : files == null ? new File[0] : files) if (best == null || compare(f.getName().replaceAll(PACKAGE, "$1"), best.getName().replaceAll(PACKAGE, "$1")) > 0) best = f;
    return best;
  }

  private static int compare(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = new BigInteger(i < x.length ? x[i] : "0").compareTo(new BigInteger(i < y.length ? y[i] : "0"));
      if (c != 0) return c;
    }
    return 0;
  }

  private static void send(HttpExchange x, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(status, body.length);
    try (var out = x.getResponseBody()) { out.write(body); }
  }
}
