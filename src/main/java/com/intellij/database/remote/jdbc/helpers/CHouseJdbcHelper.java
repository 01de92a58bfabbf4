/*
 * Adapts the generic JDBC helper to ClickHouse: it recognises ClickHouse drivers and connections,
 * rewrites connection properties before connecting (empty password, generated session id, SSL
 * settings), and adjusts how ClickHouse column types are mapped, read and described. The driver
 * version is parsed once from connection metadata when the helper is built, and
 * isDriverFailsOnType uses it to decide which column types must not go through the driver.
 * bindClassLoader reuses that parsed version instead of reading metadata again. Result values and
 * metadata pass through the overrides below, which either post-process the base class result or
 * fall back to it.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdba.jdbc.dialects.CHouseIntermediateFacade;
import com.intellij.database.remote.jdba.jdbc.dialects.ExasolExceptionRecognizer;
import com.intellij.database.remote.jdba.util.Version;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.TypedKey;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.ReflectionHelper;
import com.intellij.database.remote.jdbc.impl.UnparsedValueKind;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.ReflectionUtilRt;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CHouseJdbcHelper extends JdbcHelperImpl {
  /**
   * Read from the extra map in routeProperties; only an explicit FALSE turns session generation
   * off, so an absent key or TRUE both produce a session id.
   */
  public static final TypedKey<Boolean> AUTO_SESSION = TypedKey.create("clickhouse.auto.session");
  private static final String DRIVER_VERSION_PREFIX = "clickhouse-jdbc ";
  /**
   * Null when there is no connection or reading or parsing the driver version failed; in that case
   * the version-dependent clause of isDriverFailsOnType never applies.
   */
  private final @Nullable Version myParsedDriverVersion;
  public CHouseJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super("CLICKHOUSE", version, connection, jdbcClassLoader);
    myParsedDriverVersion = getParsedDriverVersion(connection);
  }

  /**
   * Leaves version and connection null, so the parsed driver version is null too.
   */
  @SuppressWarnings("unused")
  public CHouseJdbcHelper() {
    this(null, null, null);
  }

  /**
   * Used by bindClassLoader; copies the already parsed driver version so no metadata call is made
   * for the new class loader.
   */
  private CHouseJdbcHelper(@NotNull CHouseJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
    myParsedDriverVersion = helper.myParsedDriverVersion;
  }

  private static @Nullable Version getParsedDriverVersion(@Nullable Connection connection) {
    if (connection == null) {
      return null;
    }
    try {
      DatabaseMetaData metadata = connection.getMetaData();
      String driverVersion = metadata.getDriverVersion();
      driverVersion = driverVersion.startsWith(DRIVER_VERSION_PREFIX)
                      ? driverVersion.substring(DRIVER_VERSION_PREFIX.length())
                      : driverVersion;
      // "0.2.3-patch1" -> "0.2.3.1"
      driverVersion = driverVersion.replace("-patch", ".");
      return Version.of(driverVersion);
    }
    catch (Throwable e) {
      return null;
    }
  }

  @Override
  public @Nullable String parseVersion(@Nullable String version) {
    return extractVersion(version);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new CHouseJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public @NotNull JdbcIntermediateFacade createFacade(@NotNull JdbcConnectionProvider ds) {
    return new CHouseIntermediateFacade(ds, ExasolExceptionRecognizer.INSTANCE, this);
  }

  @Override
  public boolean hasLazyConnection() {
    return true;
  }

  @Override
  public @Nullable UnparsedValueKind detectUnparsedValueKind(@Nullable String typeName, int jdbcType) {
    // DATE and TIMESTAMP columns map to their unparsed kinds whatever their type name; only other
    // JDBC types reach the base rule.
    if (jdbcType == Types.DATE) {
      return UnparsedValueKind.DATE;
    }
    if (jdbcType == Types.TIMESTAMP) {
      return UnparsedValueKind.TIMESTAMP;
    }
    return super.detectUnparsedValueKind(typeName, jdbcType);
  }

  @Override
  protected void setTimestamp(@NotNull RemotePreparedStatement statement, int idx, Timestamp timestamp) throws Exception {
    // Passes the value straight to the statement, with no calendar, in line with
    // supportsCalendarInPreparedStatement returning false.
    statement.setTimestamp(idx, timestamp);
  }

  @Override
  protected void setTime(@NotNull RemotePreparedStatement statement, int idx, Time time) throws RemoteException, SQLException {
    statement.setTime(idx, time);
  }

  @Override
  public char getEscapeChar() {
    return '\\';
  }

  @Override
  protected @NotNull String getCharsToEscape() {
    // The escape character itself is escaped too, so a literal backslash becomes a doubled
    // backslash.
    return "%_\\";
  }

  @Override
  public boolean supportsEscape() {
    return false;
  }

  /**
   * Entries are lower case because isDriverFailsOnType lowercases the column type name before the
   * lookup.
   */
  private final List<String> NUMBERS_THAT_ARE_TOO_LONG = Arrays.asList("uint64", "int128", "uint128", "int256", "uint256");

  private static final String IP4_AS_IP6_PREFIX = "0:0:0:0:0:ffff:";

  @Override
  protected boolean isDriverFailsOnType(int jdbcType, String typeName) {
    // The && clause binds tighter than ||, so the version test and the ARRAY or Map( test form one
    // alternative; typeName must be non-null because it is lowercased. Example: an Int128 column
    // always counts, and an ARRAY column counts only with a known driver version below 0.3.2.
    return super.isDriverFailsOnType(jdbcType, typeName) ||
           NUMBERS_THAT_ARE_TOO_LONG.contains(typeName.toLowerCase(Locale.ROOT)) ||
           myParsedDriverVersion != null && myParsedDriverVersion.less(0, 3, 2) &&
           (jdbcType == Types.ARRAY || jdbcType == Types.OTHER && typeName.startsWith("Map("));
  }

  @Override
  public int fixJdbcType(@Nullable String typeName, @Nullable String clazz, int type) {
    // A UUID reported as OTHER is remapped to VARCHAR so it is handled as text; the match ignores
    // case.
    if (type == Types.OTHER && "uuid".equalsIgnoreCase(typeName)) {
      return Types.VARCHAR;
    }

    return super.fixJdbcType(typeName, clazz, type);
  }

  @Override
  public Object getObject(@NotNull RemoteResultSet.DataRetrievingOptions options,
                          @NotNull JdbcRemoteObject exporter,
                          @NotNull ResultSet resultSet,
                          @NotNull ResultSetMetaData metaData,
                          int jdbcType,
                          int index) throws SQLException {
    String typeName = metaData.getColumnTypeName(index);
    boolean isIPv6 = "IPv6".equalsIgnoreCase(typeName);
    // Only IPv6 columns in non-raw mode are reformatted; raw mode keeps the driver's string
    // through the base path.
    if (isIPv6 && !options.raw) {
      return adjustIPv6(resultSet, index);
    }
    return super.getObject(options, exporter, resultSet, metaData, jdbcType, index);
  }

  @Override
  protected @Nullable Object tryGetObject(@NotNull RemoteResultSet.DataRetrievingOptions options,
                                          @NotNull ResultSet resultSet,
                                          @NotNull ResultSetMetaData metaData,
                                          int index) throws SQLException {
    String typeName = metaData.getColumnTypeName(index);
    // Names match exactly and case-sensitively, so a wrapped name such as Nullable(UInt8) goes to
    // the default branch. Each matched unsigned type is read into a wider Java type: UInt8 values
    // up to 255 do not fit a byte, and UInt16 values up to 65535 do not fit a short.
    switch (typeName) {
      case "UInt8":{
        return resultSet.getShort(index);
      }
      case "UInt16":{
        return resultSet.getInt(index);
      }
      case "UInt32":
      case "UInt64":{
        return resultSet.getLong(index);
      }
      default:{
        return super.tryGetObject(options, resultSet, metaData, index);
      }
    }
  }

  private static @NotNull CharSequence adjustIPv6(@NotNull ResultSet resultSet, int index) throws SQLException {
    // ipv4-mapped addresses like "0:0:0:0:0:ffff:cb00:7101" are turned into "::ffff:203.0.113.1"
    String addr = resultSet.getString(index);
    if (addr.startsWith(IP4_AS_IP6_PREFIX)) {
      StringBuilder result = new StringBuilder("::ffff:");
      int startLength = result.length();
      // Example: "0:0:0:0:0:ffff:cb00:7101" gives fields "cb00" and "7101"; 0xcb00 is 52992, and
      // 52992 >> 8 = 203 with 52992 & 0xff = 0, while 0x7101 gives 113 and 1.
      String[] ip4Fields = addr.substring(IP4_AS_IP6_PREFIX.length()).split(":");
      for (String ip4Field : ip4Fields) {
        // The separator is skipped for the first group only, because only then does the builder
        // still hold just the prefix.
        if (result.length() > startLength) {
          result.append('.');
        }
        int n = Integer.parseInt(ip4Field, 16);
        result.append(n >> 8);
        result.append('.');
        result.append(n & 0xff);
      }

      return result;
    }
    return addr;
  }

  @Override
  public void adjustType(@NotNull Type type) {
    String nullable = "Nullable(";
    // Example: "Nullable(String)" becomes "String" with nullable set; a name lacking the closing
    // parenthesis is left untouched.
    if (type.typeName != null && type.typeName.startsWith(nullable) && type.typeName.endsWith(")")) {
      type.nullable = true;
      type.typeName = type.typeName.substring(nullable.length(), type.typeName.length() - 1);
    }
    // only FixedString keeps its length
    if (!"fixedstring".equalsIgnoreCase(type.typeName)) {
      type.length = -1;
    }
  }

  @Override
  public boolean supportsCalendarInPreparedStatement() {
    return false;
  }

  @Override
  public boolean supportsLimitMaxRows() {
    return false;
  }

  @Override
  public @Nullable JdbcHelperImpl detect(@Nullable Connection delegate,
                                         @Nullable String product,
                                         @Nullable String productVer,
                                         @Nullable JdbcHelperImpl connectHelper,
                                         @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // Returns null for non-ClickHouse products so other helpers can be tried; otherwise the
    // private create builds the helper, querying the server version when a connection is given.
    if (!JdbcNativeUtil.detectString(product, "ClickHouse")) {
      return null;
    }
    JdbcNativeUtil.logInfo("getDatabaseProductName: " + product);
    return create(delegate, productVer, jdbcClassLoader);
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String __) {
    return classNameContains(driver, "clickhouse");
  }

  @Override
  public @Nullable Connection connect(@NotNull Driver driver,
                                      String url,
                                      @NotNull Properties properties,
                                      @NotNull Map<String, Serializable> extra) throws SQLException {
    // Properties are changed in place before the base connect, so the driver sees the added
    // password, session id and removed databaseTerm.
    routeProperties(driver.getClass().getCanonicalName(), driver.getMajorVersion(), driver.getMinorVersion(), url, properties, extra);
    return super.connect(driver, url, properties, extra);
  }

  public static void routeProperties(@NotNull String driverCanonicalName,
                                     int major, int minor,
                                     @Nullable String url,
                                     @NotNull Properties properties,
                                     @NotNull Map<String, Serializable> extra) {
    // The password is added only when a user is set and neither the properties nor the URL already
    // carry one.
    if (properties.containsKey("user") &&
        !properties.containsKey("password") &&
        (url == null || !url.contains("password="))) {
      // a user without a password gets an explicit empty one
      properties.setProperty("password", "");
    }

    if (!Boolean.FALSE.equals(AUTO_SESSION.get(extra))) {
      // bind the connection to a generated session unless one is already given
      if (shouldUseCustomHttpParams(driverCanonicalName, major, minor)) {
        String params = properties.getProperty("custom_http_params");
        if (params == null || !params.contains("session_id=")) {
          // Example: params "a=1" becomes "a=1,session_id=DataGrip_<uuid>", while null or empty
          // params become just "session_id=DataGrip_<uuid>"; an existing session_id entry leaves
          // params unchanged.
          String newParams = (StringUtilRt.isEmpty(params) ? "session_id=" : params + ",session_id=") + generateSessionId();
          properties.setProperty("custom_http_params", newParams);
        }
      }
      else if (!properties.containsKey("session_id")) {
        properties.setProperty("session_id", generateSessionId());
      }
    }
    // Runs whether or not a session id was added.
    if (isJdbcV2Client(driverCanonicalName, major, minor)) {
      properties.remove("databaseTerm");
    }
  }

  /**
   * Only com.clickhouse drivers qualify: versions 0.0 to 0.3 and the version 2 client (9.5 and
   * later) use custom_http_params, while 0.4 up to 9.4 fall back to the session_id property.
   */
  public static boolean shouldUseCustomHttpParams(@NotNull String driverCanonicalName, int major, int minor) {
    if (!driverCanonicalName.startsWith("com.clickhouse")) {
      return false;
    }
    if (major == 0 && minor < 4) {
      return true;
    }
    return isJdbcV2Client(driverCanonicalName, major, minor);
  }

  public static boolean isJdbcV2Client(@NotNull String driverCanonicalName, int major, int minor) {
    if (!driverCanonicalName.startsWith("com.clickhouse")) {
      return false;
    }
    // Example: 9.4 gives false, 9.5 and 10.0 give true.
    return major >= 10 || major == 9 && minor >= 5;
  }

  private static @NotNull String generateSessionId() {
    // A random UUID makes each generated id unique per connection; the id is logged so a session
    // can be traced.
    String sessionId = "DataGrip_" + UUID.randomUUID();
    JdbcNativeUtil.logInfo("Generated session_id: " + sessionId);
    return sessionId;
  }


  @Override
  public JdbcSettings.SslMode[] supportedSslModes() {
    // Only these two modes are offered; each maps to an sslmode value in enableSsl.
    return new JdbcSettings.SslMode[] {
      JdbcSettings.SslMode.REQUIRE,
      JdbcSettings.SslMode.VERIFY_FULL
    };
  }

  @Override
  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
    properties.setProperty("ssl", "true");
    // REQUIRE maps to "none" and any other mode to "strict"; drivers whose class name starts with
    // "com." get the upper-case form, e.g. "NONE".
    String sslModeStr = sslMode == JdbcSettings.SslMode.REQUIRE ? "none" : "strict";
    boolean isNew = driver.getClass().getName().startsWith("com.");
    setIfEmpty(properties, "sslmode", isNew ? sslModeStr.toUpperCase(Locale.ENGLISH) : sslModeStr);
  }

  private static @NotNull CHouseJdbcHelper create(@Nullable Connection delegate,
                                                  @Nullable String productVer,
                                                  @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // A live connection is asked for its version by query; without one the reported product
    // version is used, and either is reduced by the default version pattern.
    String versionStr = delegate == null ? productVer :
                        JdbcNativeUtil.getString(delegate, "select version()");
    JdbcNativeUtil.logInfo("version: " + versionStr);
    return new CHouseJdbcHelper(extractVersion(versionStr), delegate, jdbcClassLoader);
  }

  public static @Nullable String extractVersion(@Nullable String str) {
    return JdbcNativeUtil.findVersion(str, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  @Override
  public boolean getAutoCommit(Connection delegate) {
    return true;
  }

  @Override
  public boolean supportsTransactions() {
    return false;
  }

  @Override
  public void cancel(@NotNull Statement stmt) throws SQLException {
    try {
      // Clears the session id on the statement through reflection before cancelling; any failure,
      // e.g. when this class cannot be loaded, is only logged, so the base cancel always runs.
      Class<?> qpClass = classForName("ru.yandex.clickhouse.settings.ClickHouseQueryParam");
      Object sessionId = ReflectionUtilRt.getField(qpClass, null, qpClass, "SESSION_ID");
      ReflectionHelper.tryInvokeMethod(stmt, "addDbParam", new Class[] {qpClass, String.class}, new Object[] {sessionId, ""});
    }
    catch (Throwable th) {
      JdbcNativeUtil.logWarn("Failed to reset session id before cancel", th);
    }
    super.cancel(stmt);
  }

  @Override
  protected boolean computeJdbcCatalogIsSchema() {
    // False when there is no connection or either metadata call yields null; true only when the
    // driver reports false for schemas in procedure calls.
    DatabaseMetaData md = myConnection == null ? null : JdbcNativeUtil.computeSafe(myConnection::getMetaData);
    return md != null && Boolean.FALSE.equals(JdbcNativeUtil.computeSafe(md::supportsSchemasInProcedureCalls));
  }

  @Override
  public String getTableName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    String name = super.getTableName(delegate, column);
    // Strips one trailing semicolon that may follow the table name.
    if (name != null && name.endsWith(";")) return name.substring(0, name.length() - 1);
    return name;
  }

  @Override
  public String getSchemaName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    String schema = super.getSchemaName(delegate, column);
    // When the driver reports no schema, the catalog stands in for it; getCatalogName then returns
    // "" so the name is not shown twice. Example: schema "" and catalog "default" give schema
    // "default" and catalog "".
    return StringUtilRt.isEmpty(schema) ? super.getCatalogName(delegate, column) : schema;
  }

  @Override
  public String getCatalogName(@NotNull ResultSetMetaData delegate, int column) throws SQLException {
    return StringUtilRt.isEmpty(super.getSchemaName(delegate, column)) ? "" : super.getCatalogName(delegate, column);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    return new CHouseJdbcHelper(this, jdbcClassLoader);
  }
}
