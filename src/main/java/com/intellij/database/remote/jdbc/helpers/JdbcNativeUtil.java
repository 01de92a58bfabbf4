/*
 * Static helpers for the JDBC layer: version and substring matching on strings that may be null, a
 * query that returns one value, a call that turns any exception into null, and logging through
 * java.util.logging.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class JdbcNativeUtil {
  private static final Logger LOG = Logger.getLogger(JdbcNativeUtil.class.getName());
  public static final Pattern DEFAULT_VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");

  public static @Nullable String findVersion(@Nullable String str, Pattern pattern) {
    Matcher matcher = str == null ? null : pattern.matcher(str);
    // find scans the whole string, so "clickhouse-jdbc 0.3.2" gives "0.3.2"; null input or no
    // match gives null.
    return matcher != null && matcher.find() ? matcher.group() : null;
  }

  public static boolean detectString(@Nullable String str, String what) {
    // Both sides are lower-cased with Locale.ROOT, so the result does not depend on the default
    // locale, for example the Turkish dotted i.
    return str != null && str.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT));
  }

  public static @Nullable String getString(Connection connection, String sql) throws SQLException {
    try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
      // Only the first column of the first row is read; both an empty result and a SQL NULL give
      // null.
      return resultSet.next() ? resultSet.getString(1) : null;
    }
  }

  public static @Nullable <T> T computeSafe(Callable<T> callable) {
    try {
      return callable.call();
    }
    catch (Exception e) {
      // Only Exception is caught, so errors still propagate; a failed call and a callable that
      // returns null look the same to the caller.
      return null;
    }
  }

  public static void logInfo(String message) {
    LOG.info(message);
  }

  public static void logWarn(String message, Throwable th) {
    LOG.log(Level.WARNING, message, th);
  }
}
