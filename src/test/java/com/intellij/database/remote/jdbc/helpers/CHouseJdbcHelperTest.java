/*
 * Integration tests that need a ClickHouse server on the host named by the clickhouse.host
 * property, with HTTP on 8123 and TLS on 8443, reached through the yandex driver. Every connection
 * goes through connect, which sets user and compress and then calls helper.connect, so a test can
 * see what the helper added to the same Properties. The tests cover detection, sessions, value
 * reading, column metadata, SSL modes, cancelling, parameter binding and pattern escaping.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.UnparsedValueKind;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class CHouseJdbcHelperTest {
  /**
   * Falls back to the local host when the property is not set.
   */
  static final String HOST = System.getProperty("clickhouse.host", "127.0.0.1");
  static final String URL = "jdbc:clickhouse://" + HOST + ":8123/default";
  final CHouseJdbcHelper helper = new CHouseJdbcHelper();
  final Driver driver = new ru.yandex.clickhouse.ClickHouseDriver();

  /**
   * Writes into the caller's properties, so the caller can inspect what helper.connect added
   * afterwards.
   */
  Connection connect(String url, Properties properties, Map<String, Serializable> extra) throws SQLException {
    properties.setProperty("user", "default");
    properties.setProperty("compress", "false");
    return helper.connect(driver, url, properties, extra);
  }

  @Test
  public void detectsDriverAndServerAndConnectsWithSession() throws Exception {
    assertTrue(helper.detect(driver, URL));
    Properties properties = new Properties();
    try (Connection connection = connect(URL, properties, new HashMap<>()); Statement statement = connection.createStatement()) {
      // No password was given, so an empty one was added.
      assertEquals("", properties.getProperty("password"));
      assertNotNull(properties.getProperty("session_id"));
      // The temporary table is visible to the separate statement that getString opens only if
      // session_id keeps both statements in one server session.
      statement.execute("create temporary table t (x UInt8)");
      statement.execute("insert into t values (7)");
      assertEquals("7", JdbcNativeUtil.getString(connection, "select x from t"));
      DatabaseMetaData md = connection.getMetaData();
      // Detection on a live connection gives a helper for ClickHouse and null for another product
      // name.
      assertNotNull(helper.detect(connection, md.getDatabaseProductName(), md.getDatabaseProductVersion(), null, null));
      assertNull(helper.detect(connection, "PostgreSQL", "15.1", null, null));
    }
  }

  @Test
  public void readsClickHouseValues() throws Exception {
    // Each unsigned value is at its type's maximum, to test how far each Java type reaches.
    try (Connection connection = connect(URL, new Properties(), new HashMap<>()); Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery("select toUInt8(255), toUInt16(65535), toUInt32(4294967295), toUInt64(18446744073709551615)," +
                                               " CAST(NULL AS Nullable(UInt8)), toUUID('61f0c404-5cb3-11e7-907b-a6006ad3dba0'), today()")) {
      DatabaseMetaData dmd = connection.getMetaData();
      JdbcHelperImpl server = helper.detect(connection, dmd.getDatabaseProductName(), dmd.getDatabaseProductVersion(), null, null);
      ResultSetMetaData md = rs.getMetaData();
      assertTrue(rs.next());
      List<Object> values = new ArrayList<>();
      // Only six columns are read; the seventh, today(), is checked only through
      // detectUnparsedValueKind.
      for (int i = 1; i <= 6; i++) {
        values.add(server.getObject(new RemoteResultSet.DataRetrievingOptions(), new JdbcRemoteObject(), rs, md, md.getColumnType(i), i));
      }
      // Each unsigned type comes back as the next wider Java type: 255 as short, 65535 as int and
      // 4294967295 as long. 18446744073709551615 comes back as a string because 2^64-1 exceeds
      // long, and the NULL comes back as null.
      assertEquals(Arrays.asList((short)255, 65535, 4294967295L, "18446744073709551615", null,
                                 UUID.fromString("61f0c404-5cb3-11e7-907b-a6006ad3dba0")), values);
      // The UUID column remaps to VARCHAR even though its value came back as a UUID above, because
      // the loop passed getColumnType and not the fixed type.
      assertEquals(Types.VARCHAR, server.fixJdbcType(md.getColumnTypeName(6), md.getColumnClassName(6), md.getColumnType(6)));
      assertEquals(UnparsedValueKind.DATE, server.detectUnparsedValueKind(md.getColumnTypeName(7), md.getColumnType(7)));
    }
  }

  @Test
  public void reportsColumnMetadata() throws Exception {
    try (Connection connection = connect(URL, new Properties(), new HashMap<>()); Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery("select 1")) {
      // For a query with no table, the schema is the database from the URL and the catalog is
      // empty.
      assertEquals("default", helper.getSchemaName(rs.getMetaData(), 1));
      assertEquals("", helper.getCatalogName(rs.getMetaData(), 1));
    }
    // A trailing semicolon is stripped from the table name.
    assertEquals("events", helper.getTableName(CHouseJdbcHelperRulesTest.fake(ResultSetMetaData.class, "getTableName", "events;"), 1));
    JdbcHelperImpl.Type type = new JdbcHelperImpl.Type();
    type.typeName = "Nullable(String)";
    type.length = 10;
    // Nullable(String) is unwrapped into nullable set and length -1; FixedString below keeps its
    // length 10.
    helper.adjustType(type);
    assertEquals("String", type.typeName);
    assertTrue(type.nullable);
    assertEquals(-1, type.length);
    type.typeName = "FixedString";
    type.length = 10;
    helper.adjustType(type);
    assertEquals(10, type.length);
  }

  @Test
  public void connectsOverSsl() throws Exception {
    String url = "jdbc:clickhouse://" + HOST + ":8443/default";
    Properties properties = new Properties();
    // The map key is the same string name that JdbcSettings.SSL_MODE reads.
    try (Connection connection = connect(url, properties, Map.of("ssl.mode", JdbcSettings.SslMode.REQUIRE))) {
      assertEquals("1", JdbcNativeUtil.getString(connection, "select 1"));
      // REQUIRE sets ssl=true and sslmode=none, and the connection is expected to work without
      // checking certificates.
      assertEquals("true", properties.getProperty("ssl"));
      assertEquals("none", properties.getProperty("sslmode"));
    }
    Properties strict = new Properties();
    // Under VERIFY_FULL either connect or the query may throw, and either one passes.
    assertThrows(SQLException.class, () -> {
      try (Connection connection = connect(url, strict, Map.of("ssl.mode", JdbcSettings.SslMode.VERIFY_FULL))) {
        JdbcNativeUtil.getString(connection, "select 1");
      }
    });
    // strict is set even though the connection failed, because the properties were edited before
    // driver.connect.
    assertEquals("strict", strict.getProperty("sslmode"));
  }

  @Test
  public void cancelsRunningQuery() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try (Connection connection = connect(URL, new Properties(), new HashMap<>()); Statement statement = connection.createStatement()) {
      // A count over system.numbers does not end on its own, so only cancel can stop it.
      Future<?> query = executor.submit(() -> statement.executeQuery("select count() from system.numbers"));
      // Gives the query time to start before the cancel; the 30-second bound on get keeps a failed
      // cancel from hanging the test.
      Thread.sleep(1000);
      helper.cancel(statement);
      ExecutionException e = assertThrows(ExecutionException.class, () -> query.get(30, TimeUnit.SECONDS));
      assertTrue(e.getCause().getMessage().contains("Query was cancelled"));
    }
    finally {
      // shutdownNow interrupts the worker in case the query still runs after an assertion failed.
      executor.shutdownNow();
    }
  }

  @Test
  public void bindsParametersAndEscapesPatterns() throws Exception {
    try (Connection connection = connect(URL, new Properties(), new HashMap<>());
         PreparedStatement statement = connection.prepareStatement("select ?, ?, ?")) {
      // Adapts the JDBC statement to RemotePreparedStatement by calling the method with the same
      // name and parameter types, so setParameter's routing runs against the real driver.
      RemotePreparedStatement remote = (RemotePreparedStatement)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[]{RemotePreparedStatement.class},
        (proxy, method, args) -> PreparedStatement.class.getMethod(method.getName(), method.getParameterTypes()).invoke(statement, args));
      // Timestamp goes through setTimestamp, Time through setTime and the string through
      // setObject.
      helper.setParameter(remote, 1, Timestamp.valueOf("2024-01-02 03:04:05"));
      helper.setParameter(remote, 2, Time.valueOf("03:04:05"));
      helper.setParameter(remote, 3, "text");
      try (ResultSet rs = statement.executeQuery()) {
        assertTrue(rs.next());
        // All three values come back as text in the form they were given.
        assertEquals(Arrays.asList("2024-01-02 03:04:05", "03:04:05", "text"), Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3)));
      }
    }
    // _, % and \ each get a backslash in front: a_b%c\ (6 chars) becomes a\_b\%c\\ (9 chars).
    assertEquals("a\\_b\\%c\\\\", helper.escapePattern("a_b%c\\"));
  }
}
