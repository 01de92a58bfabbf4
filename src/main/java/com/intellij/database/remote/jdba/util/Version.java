/*
 * Parses the leading dotted number of a string into int parts and compares that number with
 * another list of parts, treating missing parts as zero.
 */
package com.intellij.database.remote.jdba.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {
  private static final Pattern LEADING_NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");
  private final int[] myParts;

  private Version(int[] parts) {
    myParts = parts;
  }

  public static Version of(String str) {
    Matcher matcher = LEADING_NUMBERS.matcher(str);
    // lookingAt anchors at the start but not the end, so "8.0.3-beta" gives 8, 0, 3, while "v8"
    // throws.
    if (!matcher.lookingAt()) {
      throw new IllegalArgumentException("Not a version: " + str);
    }
    // A part too large for an int makes parseInt throw NumberFormatException.
    return new Version(Arrays.stream(matcher.group().split("\\.")).mapToInt(Integer::parseInt).toArray());
  }

  public boolean less(int... parts) {
    // For 1.2 against 1.10, index 1 compares 2 with 10 and returns true; 1.2 against 1.2.0 finds
    // no difference and returns false.
    for (int i = 0; i < Math.max(myParts.length, parts.length); i++) {
      int mine = i < myParts.length ? myParts[i] : 0;
      int other = i < parts.length ? parts[i] : 0;
      if (mine != other) {
        return mine < other;
      }
    }
    return false;
  }
}
