/*
 * Unit tests that check CHouseJdbcHelper rules without a server. fake builds JDBC objects from
 * proxies that answer by method name; route runs the static property routing on a fresh
 * Properties; read pushes one text value through getObject; onDriver builds a helper on a
 * connection that reports a given driver version. The tests pin which session, databaseTerm and
 * password properties are set for each driver and version, and how IPv6, Int128 and Array values
 * come back.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class CHouseJdbcHelperRulesTest {
  /**
   * Driver class names passed to routeProperties; the expected properties differ between the two
   * drivers.
   */
  static final String YANDEX = "ru.yandex.clickhouse.ClickHouseDriver";
  static final String COM = "com.clickhouse.jdbc.ClickHouseDriver";

  /** A JDBC object of the given type whose methods answer by name from the given pairs. */
  static <T> T fake(Class<T> type, Object... answers) {
    Map<Object, Object> byName = new HashMap<>();
    // answers alternates method names and replies, and an odd count throws
    // ArrayIndexOutOfBoundsException. Any method not named, including hashCode, returns null, so a
    // method with a primitive return type fails on unboxing.
    for (int i = 0; i < answers.length; i += 2) {
      byName.put(answers[i], answers[i + 1]);
    }
    // Arguments are ignored, so getString(1) and getString(2) give the same answer.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> byName.get(method.getName())));
  }

  /**
   * pairs seed the properties in key, value order before routing, so each case sets only what it
   * needs.
   */
  static Properties route(String driver, int major, int minor, String url, Map<String, Serializable> extra, String... pairs) {
    Properties properties = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      properties.setProperty(pairs[i], pairs[i + 1]);
    }
    CHouseJdbcHelper.routeProperties(driver, major, minor, url, properties, extra);
    return properties;
  }

  @Test
  public void routesSessionProperties() {
    Map<String, Serializable> none = Map.of();
    // For the com driver, an existing custom_http_params gets a generated session_id appended
    // after a comma.
    assertTrue(route(COM, 0, 3, null, none, "custom_http_params", "a=1").getProperty("custom_http_params").startsWith("a=1,session_id=DataGrip_"));
    // A session_id already present in custom_http_params is kept as it is.
    assertEquals("session_id=s", route(COM, 0, 3, null, none, "custom_http_params", "session_id=s").getProperty("custom_http_params"));
    // The yandex driver gets session_id as a property of its own and keeps one that was given.
    assertNotNull(route(YANDEX, 0, 3, null, none).getProperty("session_id"));
    assertEquals("s", route(YANDEX, 0, 3, null, none, "session_id", "s").getProperty("session_id"));
    // clickhouse.auto.session set to false adds nothing at all, so the properties stay empty.
    assertEquals(Set.of(), route(COM, 0, 3, null, Map.of("clickhouse.auto.session", false)).keySet());
    // databaseTerm=schema is removed at 9.5 and 10.0 but kept at 9.4, so the cut falls between
    // minors 4 and 5 of major 9.
    assertNull(route(COM, 9, 5, null, none, "databaseTerm", "schema").getProperty("databaseTerm"));
    assertNull(route(COM, 10, 0, null, none, "databaseTerm", "schema").getProperty("databaseTerm"));
    assertEquals("schema", route(COM, 9, 4, null, none, "databaseTerm", "schema").getProperty("databaseTerm"));
    // A user without a password gets an empty password, unless the URL itself carries password=.
    assertEquals("", route(YANDEX, 0, 3, null, none, "user", "u").getProperty("password"));
    assertNull(route(YANDEX, 0, 3, "jdbc:clickhouse://h/db?password=p", none, "user", "u").getProperty("password"));
  }

  static Object read(JdbcHelperImpl helper, boolean raw, String typeName, int jdbcType, String text) throws SQLException {
    RemoteResultSet.DataRetrievingOptions options = new RemoteResultSet.DataRetrievingOptions();
    options.raw = raw;
    // getObject answers with a one-item list and getString with plain text, so the result shows
    // which path the helper took: a list means getObject, and text means getString or a
    // conversion.
    ResultSet rs = fake(ResultSet.class, "getString", text, "getObject", List.of(text), "wasNull", false);
    ResultSetMetaData md = fake(ResultSetMetaData.class, "getColumnTypeName", typeName);
    Object value = helper.getObject(options, new JdbcRemoteObject(), rs, md, jdbcType, 1);
    // CharSequence results become String so that assertEquals compares content.
    return value instanceof CharSequence ? value.toString() : value;
  }

  /**
   * Only getMetaData().getDriverVersion() is answered, so the helper can choose its rules only by
   * the driver version.
   */
  static JdbcHelperImpl onDriver(String driverVersion) {
    Connection connection = fake(Connection.class, "getMetaData", fake(DatabaseMetaData.class, "getDriverVersion", driverVersion));
    return new CHouseJdbcHelper().create(null, connection, null);
  }

  @Test
  public void readsTypesTheServerCannotShow() throws Exception {
    CHouseJdbcHelper helper = new CHouseJdbcHelper();
    // Expanded IPv6 text comes back in short ::ffff: form; with raw set, the helper returns the
    // list from getObject instead.
    assertEquals("::ffff:203.0.113.1", read(helper, false, "IPv6", Types.VARCHAR, "0:0:0:0:0:ffff:cb00:7101"));
    assertEquals(List.of("0:0:0:0:0:ffff:cb00:7101"), read(helper, true, "IPv6", Types.VARCHAR, "0:0:0:0:0:ffff:cb00:7101"));
    assertEquals("::ffff:1.2.3.4", read(helper, false, "IPv6", Types.VARCHAR, "::ffff:1.2.3.4"));
    // Int128 under Types.OTHER comes back as text.
    assertEquals("1", read(helper, false, "Int128", Types.OTHER, "1"));
    // Under driver 0.3.1 arrays come back as text, including after bindClassLoader; under 0.3.2
    // the list from getObject is returned, so the version picks the path.
    JdbcHelperImpl old = onDriver("clickhouse-jdbc 0.3.1-patch");
    assertEquals("[1]", read(old, false, "Array(UInt8)", Types.ARRAY, "[1]"));
    assertEquals("[1]", read(old.bindClassLoader(getClass().getClassLoader()), false, "Array(UInt8)", Types.ARRAY, "[1]"));
    assertEquals(List.of("[1]"), read(onDriver("clickhouse-jdbc 0.3.2 (revision: 567e14d)"), false, "Array(UInt8)", Types.ARRAY, "[1]"));
  }
}
