/*
 * Computes remaining VIP time from a start time, the current time and a day count, as
 * milliseconds, whole days or a days-hours-minutes-seconds string.
 */
package com.prinovik.mobile;

final class VipDays {
  static final long DAY_MS = 86_400_000L;
  static final long DEFAULT = 30;
  static final long TOTAL = 3_698_457;
  static long remainingMillis(long created, long now) { return remainingMillis(created, now, TOTAL); }
  /**
   * A clock earlier than the start counts as no time elapsed, and the result never drops below
   * zero.
   */
  static long remainingMillis(long created, long now, long days) { return Math.max(0, days * DAY_MS - (now > created ? now - created : 0)); }
  static long remaining(long created, long now) { return (remainingMillis(created, now) + DAY_MS - 1) / DAY_MS; }
  static String format(long created, long now) { return format(created, now, TOTAL); }
  static String format(long created, long now, long days) {
    // Seconds round up, so 1,500 ms left shows as 2 seconds.
    long seconds = (remainingMillis(created, now, days) + 999) / 1000;
    return seconds / 86_400 + "天 " + seconds % 86_400 / 3_600 + "时 " + seconds % 3_600 / 60 + "分 " + seconds % 60 + "秒";
  }
}
