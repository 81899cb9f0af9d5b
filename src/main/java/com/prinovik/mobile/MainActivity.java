/*
 * The start screen, built in code. It shows the install's VIP account and trial time, redeems a
 * VIP code through Api.redeem, and keeps the server line that Api.base reads through currentBase:
 * the primary line, the backup line or a typed address that Api.validBase accepts. Each start asks
 * Updater once for a mandatory update.
 */
package com.prinovik.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
  private Vip vip;
  private TextView status, message;
  private EditText code, server;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    vip = new Vip(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(32, 32, 32, 32);
    status = new TextView(this);
    root.addView(status);
    code = new EditText(this);
    code.setHint("VIP 兑换码");
    root.addView(code);
    button(root, "兑换", v -> redeem());
    server = new EditText(this);
    server.setHint("服务器地址，例如 https://example.com");
    server.setText(currentBase());
    root.addView(server);
    button(root, "使用此地址", v -> choose(server.getText().toString().trim()));
    button(root, "主线路", v -> choose(Api.DEFAULT_BASE));
    button(root, "备用线路", v -> choose(Api.BACKUP_BASE));
    message = new TextView(this);
    root.addView(message);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    showVip();
    Updater.check(this);
  }

  /** The kept server root without a trailing slash, or DEFAULT_BASE when none valid is kept. */
  String currentBase() {
    String base = getSharedPreferences("mobile_server", MODE_PRIVATE).getString("base", "");
    return Api.validBase(base) ? base.replaceAll("/$", "") : Api.DEFAULT_BASE;
  }

  private void choose(String base) {
    if (!Api.validBase(base)) { message.setText("服务器地址无效，需要 https:// 开头的地址，未保存"); return; }
    getSharedPreferences("mobile_server", MODE_PRIVATE).edit().putString("base", base).commit();
    String kept = currentBase();
    server.setText(kept);
    message.setText("已切换服务器：" + kept);
  }

  private void redeem() {
    message.setText("正在兑换…");
    Api.redeem(this, code.getText().toString().trim(), vip.account(), (json, error) -> {
      if (error != null) { message.setText(error); return; }
      vip.redeem(json.optLong("addition", 0));
      showVip();
      message.setText("兑换成功，VIP 剩余 " + vip.remainingText());
    });
  }

  private void showVip() {
    status.setText("账号：" + vip.account() + "\n" + (vip.expired() ? "VIP 时间已用完，请兑换 VIP 码" : "VIP 剩余 " + vip.remainingText()));
  }

  private void button(LinearLayout root, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    root.addView(button);
  }
}
