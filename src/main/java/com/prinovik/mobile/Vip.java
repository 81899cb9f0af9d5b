/*
 * Stores a VIP start time and duration choice in private preferences; VipDays derives the time
 * left from them.
 */
package com.prinovik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class Vip {
  private final SharedPreferences prefs;
  Vip(Context context) {
    prefs = context.getSharedPreferences("mobile_vip", Context.MODE_PRIVATE);
    // Seeded only on first run, so later instances keep the original start time and account id.
    if (!prefs.contains("created")) prefs.edit().putLong("created", System.currentTimeMillis()).putString("account", UUID.randomUUID().toString()).apply();
  }
  /**
   * Any stored duration other than TOTAL, or none at all, means the 30-day default.
   */
  long days() { return prefs.getLong("duration", VipDays.DEFAULT) == VipDays.TOTAL ? VipDays.TOTAL : VipDays.DEFAULT; }
  boolean expired() { long now = System.currentTimeMillis(); return VipDays.remainingMillis(prefs.getLong("created", now), now, days()) == 0; }
  String remainingText() { long now = System.currentTimeMillis(); return VipDays.format(prefs.getLong("created", now), now, days()); }
  String account() { return prefs.getString("account", ""); }
  /**
   * commit reports whether the write took effect; a negative addition is clamped to zero, leaving
   * the start at now.
   */
  boolean redeem(long addition) { long now = System.currentTimeMillis(); return prefs.edit().putLong("created", now - Math.max(0L, addition)).putLong("duration", VipDays.TOTAL).commit(); }
}
