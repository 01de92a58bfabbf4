/*
 * Names the connection settings carried in the extra map passed to connect, and the SSL modes a
 * helper may enable.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.TypedKey;

public final class JdbcSettings {
  /**
   * Looked up in the extra map passed to connect; a mode there turns on SSL.
   */
  public static final TypedKey<SslMode> SSL_MODE = TypedKey.create("ssl.mode");

  public enum SslMode {
    REQUIRE, VERIFY_FULL
  }
}
