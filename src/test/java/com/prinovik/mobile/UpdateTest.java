/*
 * Job 5, the mandatory update, through MainActivity against the stand-in server, with its branches,
 * and job 6, UpdateProvider as the manifest registers it. The host's part (package info and
 * certificates that Robolectric's package manager can't read from an archive) is set here.
 */
package com.prinovik.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public final class UpdateTest {
  /**
   * These same three bytes are given to both the installed app and a matching archive;
   * mismatchedCertificatesFail uses different bytes.
   */
  private static final Signature KEY = new Signature(new byte[] {1, 2, 3});
  /**
   * The installer is expected to get this content URI, which names the package file in the cache.
   */
  private static final Uri PACKAGE = Uri.parse("content://com.matecinema.mobile.updates/MateCinema-1.1.apk");
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * The bytes are not a real archive; what the package manager reports about them is set by offer.
   */
  private final byte[] apk = "package 1.1 one".getBytes(UTF_8);

  @Before public void serve() throws Exception { Host.serve(); }

  /** Offers apk as 1.1 and tells the package manager what the download holds and what is installed. */
  private void offer(String packageName, Signature signature) throws IOException {
    // Placed in the server folder under this name, the file is offered as version 1.1 with its
    // hash and size.
    Files.write(new File(Host.FOLDER, "MateCinema-1.1.apk").toPath(), apk);
    PackageManager pm = app.getPackageManager();
    shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {KEY};
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.versionName = "1.1";
    archive.versionCode = 2;
    archive.signatures = new Signature[] {signature};
    // The shadow package manager answers only for this path, so the reported package name, version
    // and certificate apply to the download kept there before it is checked.
    shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "update-download.apk").getPath(), archive);
  }

  /**
   * A stored required update is used on start in place of asking the server.
   */
  private void store(String update) { app.getSharedPreferences("mobile_update", 0).edit().putString("required", update).commit(); }

  private static String message(AlertDialog dialog) { return shadowOf(dialog).getMessage().toString(); }

  private void assertInstallerOpens(MainActivity activity) throws IOException {
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(PACKAGE, install.getData());
    // Without the read grant the installer could not read the file through the provider.
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the URI through the resolver must give back exactly the offered bytes.
    try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
  }

  @Test public void newerPackageIsDownloadedCheckedAndHandedToInstaller() throws Exception {
    offer("com.matecinema.mobile", KEY);
    MainActivity activity = Host.start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("必须更新至 1.1", shadowOf(dialog).getTitle().toString());
    // The dialog can't be dismissed, so the only ways on are the installer or its buttons.
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals("更新已下载，请安装新版本后继续使用。", message(dialog));
    // The checked download is kept in the cache under the package's own name, which is what the
    // provider serves.
    assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "MateCinema-1.1.apk").toPath()));
    assertInstallerOpens(activity);
  }

  @Test public void storedUpdateIsShownWithoutAskingServer() throws Exception {
    // This stored entry has a version but no url, sha256 or size. It is shown without a server
    // request and fails as invalid update information.
    store("{\"version\":\"9.9\"}");
    Host.start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("必须更新至 9.9", shadowOf(dialog).getTitle().toString());
    assertEquals("更新失败：更新信息无效\n请检查网络后重试。", message(dialog));
  }

  @Test public void versionThatIsNotNewerShowsNoDialog() throws Exception {
    store("{\"version\":\"1.0\"}");
    // The folder also offers 1.0, so asking the server would find nothing newer either.
    Files.write(new File(Host.FOLDER, "MateCinema-1.0.apk").toPath(), apk);
    Host.start();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // An entry that is not newer is removed, not kept.
    assertFalse(app.getSharedPreferences("mobile_update", 0).contains("required"));
  }

  @Test public void checksumMismatchFailsAndRetryDownloadsAgain() throws Exception {
    offer("com.matecinema.mobile", KEY);
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    // The stored hash is that of "package 1.1 one". The folder then serves "package 1.1 two",
    // which has the same length of 15 bytes, so the size matches and only the SHA-256 check fails.
    store("{\"version\":\"1.1\",\"url\":\"/api/mobile-apk?name=MateCinema-1.1.apk\",\"sha256\":\"" + sha + "\",\"size\":" + apk.length + "}");
    Files.write(new File(Host.FOLDER, "MateCinema-1.1.apk").toPath(), "package 1.1 two".getBytes(UTF_8));
    MainActivity activity = Host.start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("更新失败：文件校验失败\n请检查网络后重试。", message(dialog));
    Button retry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    assertTrue(retry.isEnabled());
    // Before the retry, the folder is put back to the bytes whose hash is stored.
    Files.write(new File(Host.FOLDER, "MateCinema-1.1.apk").toPath(), apk);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
    retry.performClick();
    // A second check while the retry is running must reuse the dialog and must not open a new one.
    Updater.check(activity);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    // settle waits for the retry's download to finish before the installer intent is looked for.
    Host.settle();
    assertInstallerOpens(activity);
  }

  @Test public void archiveOfAnotherPackageLeadsToGroupDownload() throws Exception {
    // An archive that reports another package name turns the positive button into a link out and
    // not an install.
    offer("com.other.player", KEY);
    MainActivity activity = Host.start();
    Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("前往QQ群下载", button.getText().toString());
    button.performClick();
    assertEquals("qun.qq.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    // That download is not kept in the cache.
    assertFalse(new File(activity.getCacheDir(), "MateCinema-1.1.apk").exists());
  }

  @Test public void mismatchedCertificatesFail() throws Exception {
    offer("com.matecinema.mobile", new Signature(new byte[] {4, 5, 6}));
    MainActivity activity = Host.start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("更新失败：安装包版本或签名不匹配\n请检查网络后重试。", message(dialog));
    // No installer is started when the certificates differ.
    assertNull(shadowOf(activity).getNextStartedActivity());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Host.settle();
    // The negative button closes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test public void providerServesOnlyUpdatePackagesReadOnly() throws Exception {
    Files.write(new File(app.getCacheDir(), "MateCinema-1.1.apk").toPath(), apk);
    ContentResolver resolver = app.getContentResolver();
    // The query returns one row, with the file name in column 0 and its size in bytes in column 1.
    try (Cursor cursor = resolver.query(PACKAGE, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("MateCinema-1.1.apk", cursor.getString(0));
      assertEquals(apk.length, cursor.getLong(1));
    }
    assertEquals("application/vnd.android.package-archive", resolver.getType(PACKAGE));
    try (ParcelFileDescriptor file = resolver.openFileDescriptor(PACKAGE, "r")) {
      assertEquals(apk.length, file.getStatSize());
      // The descriptor opened with "r" is read-only, so writing through it fails.
      assertThrows(IOException.class, () -> new FileOutputStream(file.getFileDescriptor()).write(1));
    }
    // Asking for write access is refused outright.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(PACKAGE, "rw"));
    // The raw download in the cache is not served; only the checked update packages are.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://com.matecinema.mobile.updates/update-download.apk"), "r"));
    // The provider supports no changes: insert, delete and update all throw.
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(PACKAGE, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(PACKAGE, null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(PACKAGE, new ContentValues(), null, null));
  }
}
