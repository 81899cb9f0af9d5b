/*
 * Enforces a mandatory update. check asks the server for the latest version, stores a newer one in
 * shared preferences and shows a non-cancelable dialog. That dialog downloads, verifies and
 * installs the package. On later checks a stored update is shown again without contacting the
 * server, until the installed version catches up. The checking flag is set before any work and
 * cleared on every outcome, on the UI thread. Installation goes through UpdateProvider's content
 * URI.
 */
package com.prinovik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class Updater {
  /**
   * Suppresses overlapping checks for 120 seconds from startedAt, after which a flag left set no
   * longer blocks. Example: a check starting at uptime 10000 ms blocks calls until 130000 ms.
   */
  private static boolean checking = false;
  private static long startedAt = 0;

  static void check(Activity a) {
    if (checking && SystemClock.uptimeMillis() - startedAt < 120000) return;
    checking = true;
    startedAt = SystemClock.uptimeMillis();
    try {
      SharedPreferences stored = a.getSharedPreferences("mobile_update", Context.MODE_PRIVATE);
      String cached = stored.getString("required", "");
      // A stored update still newer than the installed versionName is shown at once. Once the
      // installed version reaches it, the record is removed and the server is asked again.
      if (!cached.isEmpty()) {
        JSONObject update = new JSONObject(cached);
        String current = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        if (Version.compare(update.optString("version"), current) > 0) {
          showRequired(a, update);
          return;
        }
        stored.edit().remove("required").commit();
      }
    } catch (Exception ignored) {
      // A corrupt stored record or a failed package lookup ends this check without querying the
      // server.
      checking = false;
      return;
    }
    Api.get(a, "/api/mobile-update?app=com.matecinema.mobile", (j, error) -> {
      if (error != null || j.optString("version").isEmpty()) { checking = false; return; }
      try {
        String current = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        if (Version.compare(j.optString("version"), current) <= 0) {
          checking = false;
          return;
        }
      } catch (Exception ignored) { checking = false; return; }
      // Stored before the dialog appears, so a restart brings the same required dialog back.
      a.getSharedPreferences("mobile_update", Context.MODE_PRIVATE)
        .edit().putString("required", j.toString()).commit();
      if (a.isFinishing() || a.isDestroyed()) { checking = false; return; }
      showRequired(a, j);
    });
  }

  /**
   * The user can only leave this dialog by exiting the app, and a download starts immediately. The
   * retry listener is set on the button itself after show, which replaces the builder's handling.
   * A press therefore starts a new download without dismissing the dialog, using the base read
   * once here.
   */
  private static void showRequired(Activity a, JSONObject u) {
    AlertDialog d = new AlertDialog.Builder(a)
      .setTitle("必须更新至 " + u.optString("version"))
      .setMessage("请安装新版本后继续使用，覆盖安装会保留本机记录。正在下载更新…")
      .setPositiveButton("重试", null)
      .setNegativeButton("退出", (dialog, which) -> a.finishAffinity()).create();
    d.setCancelable(false);
    d.setCanceledOnTouchOutside(false);
    d.show();
    d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    String base = Api.base(a);
    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      d.setMessage("正在下载更新…");
      checking = true;
      startedAt = SystemClock.uptimeMillis();
      Api.requests.execute(() -> download(a, base, u, d));
    });
    Api.requests.execute(() -> download(a, base, u, d));
  }

  /**
   * Runs on a worker thread. It streams the APK into a fixed temporary file while hashing it, then
   * checks length, SHA-256, package name, version and signing certificates. Only then does it
   * rename the file to the versioned name the provider serves. On any failure it deletes the
   * temporary file and re-enables retry, showing the error.
   */
  private static void download(Activity a, String base, JSONObject u, AlertDialog d) {
    File temp = new File(a.getCacheDir(), "update-download.apk");
    try {
      String apiUrl = u.optString("url");
      String version = u.optString("version");
      String expectedHash = u.optString("sha256");
      long size = u.optLong("size");
      // The metadata must point at the mobile-apk endpoint and carry a 64-character lowercase hex
      // digest. The size must be between 1 byte and 104857600 bytes.
      if (!apiUrl.startsWith("/api/mobile-apk?name=") || !expectedHash.matches("[a-f0-9]{64}") || size <= 0 || size > 100 * 1024 * 1024) throw new IOException("更新信息无效");
      String name = "MateCinema-" + version + ".apk";
      if (!UpdateProvider.isUpdateName(name)) throw new IOException("更新版本无效");
      File file = new File(a.getCacheDir(), name);
      HttpURLConnection c = (HttpURLConnection) new URL(base + apiUrl).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      MessageDigest hash = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try {
        if (c.getResponseCode() != 200) throw new IOException("下载失败");
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
          byte[] b = new byte[8192];
          int n;
          while ((n = in.read(b)) != -1) {
            total += n;
            // Counting before writing stops a body longer than declared. A shorter one is caught
            // below by total != size.
            if (total > size) throw new IOException("文件过大");
            hash.update(b, 0, n);
            out.write(b, 0, n);
          }
        }
      } finally { c.disconnect(); }
      StringBuilder actual = new StringBuilder();
      for (byte value : hash.digest()) actual.append(String.format(Locale.ROOT, "%02x", value));
      if (total != size || !expectedHash.equals(actual.toString())) throw new IOException("文件校验失败");
      PackageManager pm = a.getPackageManager();
      PackageInfo current = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
      // The temporary name fails isUpdateName, so the provider never serves the file before these
      // checks pass.
      PackageInfo pending = pm.getPackageArchiveInfo(temp.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      // An archive for another package cannot be installed over this app; point the user to a manual download.
      if (pending != null && !a.getPackageName().equals(pending.packageName)) {
        temp.delete();
        a.runOnUiThread(() -> {
          checking = false;
          if (a.isFinishing() || a.isDestroyed()) return;
          d.setMessage("请前往 QQ 群 100000001，在群文件中下载并手动安装新版玛特影视。");
          // The retry button is repurposed to open an external group page. If no app can handle
          // the link, the message text is the fallback.
          Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
          button.setText("前往QQ群下载");
          button.setEnabled(true);
          button.setOnClickListener(v -> {
            Uri group = Uri.parse("https://qun.qq.com/universal-share/share?ac=1&svctype=5&tempid=h5_group_info&busi_data=eyJncm91cENvZGUiOiIxMDAwMDAwMDEifQ%3D%3D");
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, group)); }
            catch (ActivityNotFoundException ignored) { d.setMessage("请打开 QQ 搜索群号 100000001，在群文件中下载新版玛特影视。"); }
          });
        });
        return;
      }
      // The archive must declare exactly the advertised version, a higher versionCode than the
      // installed app, and the same set of signing certificates.
      if (pending == null || Version.compare(pending.versionName, version) != 0 || pending.versionCode <= current.versionCode || !sameSignatures(current.signatures, pending.signatures)) throw new IOException("安装包版本或签名不匹配");
      if (file.exists() && !file.delete()) throw new IOException("无法准备更新文件");
      if (!temp.renameTo(file)) throw new IOException("无法保存更新文件");
      a.runOnUiThread(() -> {
        checking = false;
        if (a.isFinishing() || a.isDestroyed()) return;
        d.setMessage("更新已下载，请安装新版本后继续使用。");
        d.getButton(AlertDialog.BUTTON_POSITIVE).setText("安装更新");
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> install(a, d, name));
        // The installer opens at once, and the button can reopen it if the user backs out.
        install(a, d, name);
      });
    } catch (Exception error) {
      temp.delete();
      a.runOnUiThread(() -> {
        checking = false;
        if (a.isFinishing() || a.isDestroyed()) return;
        d.setMessage("更新失败：" + error.getMessage() + "\n请检查网络后重试。");
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
      });
    }
  }

  /**
   * Points the system installer at the file name that UpdateProvider.openFile resolves in the
   * cache directory, granting read access to that one URI. If the activity cannot start, the
   * dialog stays open and asks the user to allow unknown-app installs.
   */
  private static void install(Activity a, AlertDialog d, String name) {
    try {
      Intent install = new Intent(Intent.ACTION_VIEW);
      Uri content = Uri.parse("content://" + a.getPackageName() + ".updates/" + name);
      install.setDataAndType(content, "application/vnd.android.package-archive");
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      a.startActivity(install);
    } catch (Exception ignored) {
      d.setMessage("无法打开安装界面，请在系统设置中允许安装未知应用，然后重试。");
    }
  }

  /**
   * Compares certificates as sets of their string forms, so order is ignored. Null, empty or
   * unequal-length arrays fail first.
   */
  private static boolean sameSignatures(Signature[] a, Signature[] b) {
    if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
    Set<String> one = new HashSet<>();
    Set<String> two = new HashSet<>();
    for (Signature s : a) one.add(s.toCharsString());
    for (Signature s : b) two.add(s.toCharsString());
    return one.equals(two);
  }
}
