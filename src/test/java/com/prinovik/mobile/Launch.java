/*
 * The start's launcher, run by start.sh (mvn test -Dtest=Launch; a plain mvn test passes it by).
 * It does the host's part, then uses MainActivity as a person would: types the server address and
 * the VIP code it is given into the app's fields, presses the app's buttons, starts the app again
 * so that the update check asks that server, and prints the screen, the dialog and what the
 * installer was asked to open.
 */
package com.prinovik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public final class Launch {
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.context(new File(System.getProperty("trust"))).getSocketFactory());
    // The host's part: the installed app carries the signing key's certificate, and the archive's
    // package, versions and certificate are read from the file the server offers.
    KeyStore key = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("key"))) { key.load(in, "changeit".toCharArray()); }
    PackageManager pm = app.getPackageManager();
    shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(key.getCertificate("app").getEncoded())};
    String apk = System.getProperty("apk");
    PackageInfo archive = pm.getPackageArchiveInfo(apk, 0);
    try (JarFile jar = new JarFile(apk)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      try (InputStream in = jar.getInputStream(manifest)) { in.readAllBytes(); }
      archive.signatures = new Signature[] {new Signature(manifest.getCertificates()[0].getEncoded())};
    }
    shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "update-download.apk").getPath(), archive);

    MainActivity first = Host.start();
    ((EditText) Host.view(first, 3)).setText(System.getProperty("base"));
    Host.view(first, 4).performClick();
    ((EditText) Host.view(first, 1)).setText(System.getProperty("code"));
    Host.view(first, 2).performClick();
    Host.settle();
    print("首次启动，输入服务器地址与兑换码后", first);
    first.finish();
    MainActivity second = Host.start();
    print("再次启动", second);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null) System.out.println("对话框：" + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
      + "\n  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    Intent install = shadowOf(second).getNextStartedActivity();
    if (install == null) return;
    try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
      System.out.println("安装程序：" + install.getAction() + " " + install.getData() + " " + install.getType() + "，可读 " + in.readAllBytes().length + " 字节");
    }
  }

  private static void print(String title, MainActivity activity) {
    System.out.println("== " + title);
    for (int i = 0; i < 8; i++) {
      TextView view = (TextView) Host.view(activity, i);
      System.out.println("  " + (view instanceof EditText ? "[输入框] " : "") + (view.getText().length() == 0 && view.getHint() != null ? view.getHint() : view.getText()));
    }
  }
}
