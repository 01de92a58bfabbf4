/*
 * Base for database-specific JDBC helpers: subclasses answer the abstract hooks for detection,
 * SSL, escaping, time binding and type fixes, and the concrete methods here build on those hooks.
 * A helper is found by detect, either from a driver and URL or from an open connection's product
 * name and version. create and bindClassLoader make copies that carry a version, a connection or a
 * driver class loader. connect applies the SSL mode from the extra map before the driver sees the
 * properties. getObject and setParameter move values out of result sets and into remote
 * statements, and isJdbcCatalogIsSchema caches its answer for each helper.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.UnparsedValueKind;
import com.intellij.openapi.util.text.StringUtilRt;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JdbcHelperImpl {
  protected final String myDbms;
  /**
   * Version, connection and class loader may each be null; classForName falls back to this class's
   * loader when myJdbcClassLoader is null.
   */
  protected final @Nullable String myVersion;
  protected final @Nullable Connection myConnection;
  protected final @Nullable ClassLoader myJdbcClassLoader;
  /**
   * Stays null until isJdbcCatalogIsSchema first runs and then holds the computed answer; it is
   * boxed so that null can mean not computed yet.
   */
  private Boolean myJdbcCatalogIsSchema;

  protected JdbcHelperImpl(@NotNull String dbms, @Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    myDbms = dbms;
    myVersion = version;
    myConnection = connection;
    myJdbcClassLoader = jdbcClassLoader;
  }

  /**
   * Copies dbms, version and connection and replaces only the class loader; the cached catalog
   * flag is not copied, so the copy computes it again.
   */
  protected JdbcHelperImpl(@NotNull JdbcHelperImpl helper, @NotNull ClassLoader jdbcClassLoader) {
    this(helper.myDbms, helper.myVersion, helper.myConnection, jdbcClassLoader);
  }

  public abstract @Nullable String parseVersion(@Nullable String version);

  public abstract JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader);

  public abstract @NotNull JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider ds);

  public abstract boolean hasLazyConnection();

  /**
   * setParameter calls this for every Timestamp value and setTime for every Time value, so the
   * subclass decides how each is bound.
   */
  protected abstract void setTimestamp(@NotNull RemotePreparedStatement statement, int idx, Timestamp timestamp) throws Exception;

  protected abstract void setTime(@NotNull RemotePreparedStatement statement, int idx, Time time) throws RemoteException, SQLException;

  /**
   * escapePattern writes getEscapeChar in front of each character that appears in
   * getCharsToEscape.
   */
  public abstract char getEscapeChar();

  protected abstract @NotNull String getCharsToEscape();

  public abstract boolean supportsEscape();

  public abstract void adjustType(@NotNull Type type);

  public abstract boolean supportsCalendarInPreparedStatement();

  public abstract boolean supportsLimitMaxRows();

  public abstract @Nullable JdbcHelperImpl detect(@Nullable Connection delegate,
                                                  @Nullable String product,
                                                  @Nullable String productVer,
                                                  @Nullable JdbcHelperImpl connectHelper,
                                                  @Nullable ClassLoader jdbcClassLoader) throws Exception;

  public abstract boolean detect(@NotNull Driver driver, @Nullable String url);

  public abstract JdbcSettings.SslMode[] supportedSslModes();

  /**
   * connect calls this before driver.connect, so any property it sets here reaches the driver.
   */
  protected abstract void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode);

  public abstract boolean getAutoCommit(Connection delegate);

  public abstract boolean supportsTransactions();

  /**
   * Runs at most once per instance, through isJdbcCatalogIsSchema.
   */
  protected abstract boolean computeJdbcCatalogIsSchema();

  public abstract JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader);

  public @Nullable UnparsedValueKind detectUnparsedValueKind(@Nullable String typeName, int jdbcType) {
    return null;
  }

  /**
   * Always false here, so getObject calls tryGetObject for every column unless a subclass lists
   * types to read as strings.
   */
  protected boolean isDriverFailsOnType(int jdbcType, String typeName) {
    return false;
  }

  /**
   * Returns the driver's type unchanged; overrides may remap it by type name or class name.
   */
  public int fixJdbcType(@Nullable String typeName, @Nullable String clazz, int type) {
    return type;
  }

  public Object getObject(@NotNull RemoteResultSet.DataRetrievingOptions options,
                          @NotNull JdbcRemoteObject exporter,
                          @NotNull ResultSet resultSet,
                          @NotNull ResultSetMetaData metaData,
                          int jdbcType,
                          int index) throws SQLException {
    // Types the driver cannot read are taken as text.
    Object value = isDriverFailsOnType(jdbcType, metaData.getColumnTypeName(index))
                   ? resultSet.getString(index)
                   : tryGetObject(options, resultSet, metaData, index);
    // wasNull refers to the last read, so it has to follow the get call above; a value that a
    // subclass builds for a SQL NULL still comes back as null.
    return resultSet.wasNull() ? null : value;
  }

  /**
   * Reads the driver's own object; overrides get options, including raw, to choose another
   * reading.
   */
  protected @Nullable Object tryGetObject(@NotNull RemoteResultSet.DataRetrievingOptions options,
                                          @NotNull ResultSet resultSet,
                                          @NotNull ResultSetMetaData metaData,
                                          int index) throws SQLException {
    return resultSet.getObject(index);
  }

  public @Nullable Connection connect(@NotNull Driver driver,
                                      String url,
                                      @NotNull Properties properties,
                                      @NotNull Map<String, Serializable> extra) throws SQLException {
    // The mode is looked up by the name "ssl.mode"; when it is absent, this method leaves
    // properties untouched.
    JdbcSettings.SslMode sslMode = JdbcSettings.SSL_MODE.get(extra);
    if (sslMode != null) {
      enableSsl(driver, properties, sslMode);
    }
    // Under JDBC, Driver.connect returns null when the driver does not accept the URL, so the
    // result is Nullable.
    return driver.connect(url, properties);
  }

  public void cancel(@NotNull Statement stmt) throws SQLException {
    stmt.cancel();
  }

  public String getTableName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    return delegate.getTableName(column);
  }

  public String getSchemaName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    return delegate.getSchemaName(column);
  }

  public String getCatalogName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    return delegate.getCatalogName(column);
  }

  /**
   * A null value fails both instanceof tests and goes to setObject unchanged.
   */
  public void setParameter(@NotNull RemotePreparedStatement statement, int idx, @Nullable Object value) throws Exception {
    if (value instanceof Timestamp) {
      setTimestamp(statement, idx, (Timestamp)value);
    }
    else if (value instanceof Time) {
      setTime(statement, idx, (Time)value);
    }
    else {
      statement.setObject(idx, value);
    }
  }

  public @NotNull String escapePattern(@NotNull String pattern) {
    StringBuilder result = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Example with a backslash escape char and the set _%\ : a_b%c\ becomes a\_b\%c\\. The
      // escape char is doubled only if it is in the set itself.
      if (getCharsToEscape().indexOf(c) >= 0) {
        result.append(getEscapeChar());
      }
      result.append(c);
    }
    return result.toString();
  }

  public boolean isJdbcCatalogIsSchema() {
    // Computed on the first call only; the branch fills the field, so the unboxing at the return
    // never meets null.
    if (myJdbcCatalogIsSchema == null) {
      myJdbcCatalogIsSchema = computeJdbcCatalogIsSchema();
    }
    return myJdbcCatalogIsSchema;
  }

  protected static boolean classNameContains(@NotNull Driver driver, @NotNull String text) {
    // Case-insensitive substring test on the driver's class name; for example, "clickhouse"
    // matches ru.yandex.clickhouse.ClickHouseDriver.
    return JdbcNativeUtil.detectString(driver.getClass().getName(), text);
  }

  protected Class<?> classForName(@NotNull String name) throws ClassNotFoundException {
    // Loads and initializes the class through the bound driver loader when one is set, so driver
    // classes outside this class's loader can still be found.
    return Class.forName(name, true, myJdbcClassLoader != null ? myJdbcClassLoader : JdbcHelperImpl.class.getClassLoader());
  }

  protected static void setIfEmpty(@NotNull Properties properties, @NotNull String key, @NotNull String value) {
    // A missing key and an empty value are treated alike, so only a non-empty user setting
    // survives.
    if (StringUtilRt.isEmpty(properties.getProperty(key))) {
      properties.setProperty(key, value);
    }
  }

  /**
   * Mutable holder that adjustType rewrites in place; the test expects Nullable(String) with
   * length 10 to become String, nullable, with length -1.
   */
  public static class Type {
    public String typeName;
    public int length;
    public boolean nullable;
  }
}
