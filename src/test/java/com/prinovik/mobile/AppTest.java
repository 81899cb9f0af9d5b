/*
 * Jobs 1 to 4 through MainActivity as the program starts it (the trial, redeeming a code against the
 * stand-in server, the server line), and the rules they rest on.
 */
package com.prinovik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class AppTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Before public void serve() throws Exception { Host.serve(); }

  /**
   * Indexes follow the screen order given in Host.view: 0 is the status line, 1 the code field and
   * 7 the message line.
   */
  private static String text(MainActivity activity, int index) { return ((TextView) Host.view(activity, index)).getText().toString(); }

  @Test public void startShowsAccountAndTrial() throws Exception {
    MainActivity activity = Host.start();
    String account = app.getSharedPreferences("mobile_vip", 0).getString("account", "");
    assertEquals(36, account.length());
    // Two texts are accepted because time passes between the trial starting and the status being
    // read: exactly 30 days, or up to ten seconds less.
    assertTrue(text(activity, 0), text(activity, 0).matches("账号：" + account + "\nVIP 剩余 (30天 0时 0分 0秒|29天 23时 59分 5\\d秒)"));
  }

  @Test public void trialStartedThirtyOneDaysAgoHasRunOut() throws Exception {
    // A creation time 31 days back is a day past the 30 days that a fresh start shows, so the
    // status must switch to the used-up text.
    app.getSharedPreferences("mobile_vip", 0).edit().putLong("created", System.currentTimeMillis() - 31 * VipDays.DAY_MS).putString("account", "a1").commit();
    assertEquals("账号：a1\nVIP 时间已用完，请兑换 VIP 码", text(Host.start(), 0));
  }

  @Test public void refusedCodeShowsServerMessageAndKeepsTrial() throws Exception {
    MainActivity activity = Host.start();
    ((EditText) Host.view(activity, 1)).setText("VIP-2026");
    Host.view(activity, 2).performClick();
    // The redeem request runs on Api.requests and its answer arrives on the main looper, so the
    // message line only changes after settle.
    Host.settle();
    assertEquals("兑换码无效：授权服务拒绝了此兑换码", text(activity, 7));
    assertEquals(VipDays.DEFAULT, new Vip(app).days());
    assertTrue(text(activity, 0).contains("VIP 剩余 "));
  }

  @Test public void serverLineKeepsOnlyValidAddresses() throws Exception {
    MainActivity activity = Host.start();
    EditText field = (EditText) Host.view(activity, 3);
    field.setText("https://mirror.test:8443/");
    Host.view(activity, 4).performClick();
    // The trailing slash of the typed address is stripped before Api.base returns it.
    assertEquals("https://mirror.test:8443", Api.base(activity));
    field.setText("http://mirror.test");
    Host.view(activity, 4).performClick();
    assertEquals("服务器地址无效，需要 https:// 开头的地址，未保存", text(activity, 7));
    // A refused address leaves the kept line as it was.
    assertEquals("https://mirror.test:8443", Api.base(activity));
    Host.view(activity, 6).performClick();
    assertEquals(Api.BACKUP_BASE, Api.base(activity));
    Host.view(activity, 5).performClick();
    assertEquals(Api.DEFAULT_BASE, Api.base(activity));
    // Writing the preference directly skips the check in choose, so currentBase must refuse the
    // ftp address itself and fall back to the primary line.
    app.getSharedPreferences("mobile_server", 0).edit().putString("base", "ftp://mirror.test").commit();
    assertEquals(Api.DEFAULT_BASE, activity.currentBase());
  }

  @Test public void validBaseRules() {
    assertTrue(Api.validBase("https://mirror.test"));
    // The scheme check ignores case, and a lone trailing slash is allowed.
    assertTrue(Api.validBase("HTTPS://mirror.test:8443/"));
    // Each of these fails: a plain http scheme, user info, a path, a query, a fragment, an empty
    // host, a space, and null.
    for (String bad : new String[] {"http://mirror.test", "https://user@mirror.test", "https://mirror.test/api", "https://mirror.test/?a=1",
        "https://mirror.test#top", "https:///", "https://mirror test", null}) assertFalse(bad, Api.validBase(bad));
  }

  @Test public void versionCompareRules() {
    // Parts compare as numbers, not as text, so 10 beats 9.
    assertTrue(Version.compare("1.10", "1.9") > 0);
    assertTrue(Version.compare("1.0", "1.0.1") < 0);
    // Missing parts count as zero.
    assertEquals(0, Version.compare("1.0", "1.0.0"));
    // A part too large for a long still compares.
    assertTrue(Version.compare("1.99999999999999999999", "1.2") > 0);
    // Each of these must throw: a single part, a suffix, seven parts, or an empty string.
    for (String bad : new String[] {"1", "1.0-beta", "1.2.3.4.5.6.7", ""}) assertThrows(IllegalArgumentException.class, () -> Version.compare(bad, "1.0"));
  }

  @Test public void vipDaysFormatRules() {
    assertEquals("30天 0时 0分 0秒", VipDays.format(0, 0, 30));
    // With 29 days and 1.5 s gone out of 30 days, 23 h 59 min 58.5 s remain and show as 59 s, so a
    // part second rounds up.
    assertEquals("0天 23时 59分 59秒", VipDays.format(0, 29 * VipDays.DAY_MS + 1500, 30));
    // Past the end, the result stays at zero and never turns negative.
    assertEquals("0天 0时 0分 0秒", VipDays.format(0, 31 * VipDays.DAY_MS, 30));
    assertEquals("1天 0时 0分 0秒", VipDays.format(VipDays.DAY_MS, 0, 1));
  }

  @Test public void redeemMakesVipPermanent() {
    Vip vip = new Vip(app);
    // An addition of 0 still counts as a successful redeem and sets the days to TOTAL.
    assertTrue(vip.redeem(0));
    assertEquals(VipDays.TOTAL, vip.days());
    assertTrue(vip.remainingText(), vip.remainingText().startsWith("369845"));
  }
}
