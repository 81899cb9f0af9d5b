/*
 * The tests' side of the host: starts the stand-in server from stubs/ in this JVM and trusts its
 * certificate, points the app's kept server line at it, starts MainActivity, and runs the main
 * looper until the app's network work is done.
 */
package com.prinovik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

final class Host {
  static final File FOLDER = new File("target/stub-packages");
  private static String base;

  /** Starts the server once, empties the folder that it serves and keeps its address as the server line. */
  static void serve() throws Exception {
    if (base == null) {
      File keystore = new File("target/stub.p12");
      HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.context(keystore).getSocketFactory());
      base = "https://localhost:" + StubServer.start(FOLDER, 0, keystore).getAddress().getPort();
    }
    FOLDER.mkdirs();
    for (File f : FOLDER.listFiles()) f.delete();
    RuntimeEnvironment.getApplication().getSharedPreferences("mobile_server", 0).edit().putString("base", base).commit();
  }

  static MainActivity start() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return activity;
  }

  /** Idles the main looper until the shared request pool has stayed empty for three rounds. */
  static void settle() throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) Api.requests;
    for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
    }
  }

  /** The screen's views in order: status, code, 兑换, server, 使用此地址, 主线路, 备用线路, message. */
  static View view(Activity activity, int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(index);
  }
}
