/*
 * Orders two dotted numeric version strings part by part, returning negative, zero or positive
 * like compareTo.
 */
package com.prinovik.mobile;

import java.math.BigInteger;

final class Version {
  static int compare(String a, String b) {
    if (!a.matches("\\d+(\\.\\d+){1,5}") || !b.matches("\\d+(\\.\\d+){1,5}")) throw new IllegalArgumentException();
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    int count = Math.max(x.length, y.length);
    for (int i = 0; i < count; i++) {
      // Missing parts count as zero, so 1.2 equals 1.2.0; BigInteger avoids overflow on long digit
      // groups.
      BigInteger left = i < x.length ? new BigInteger(x[i]) : BigInteger.ZERO;
      BigInteger right = i < y.length ? new BigInteger(y[i]) : BigInteger.ZERO;
      int result = left.compareTo(right);
      if (result != 0) return result;
    }
    return 0;
  }
}
