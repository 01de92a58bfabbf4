// Stand-in for the platform's string utilities: only the members this project calls.
package com.intellij.openapi.util.text;

public final class StringUtilRt {
  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }
}
