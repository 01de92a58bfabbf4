/*
 * Command-line example that runs one query against ClickHouse and prints each column's label,
 * adjusted type name, fixed JDBC type and value. It checks the driver with detect and connects
 * through helper.connect, so the helper can edit the properties it is given. It then asks detect
 * on the open connection for a server helper and reads every column through that helper's
 * adjustType, fixJdbcType and getObject. With no arguments it uses a local URL and a query that
 * mixes UInt8, a UInt64 at its maximum, a NULL string and a UUID.
 */
package com.intellij.database.remote.jdbc.example;

import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.helpers.CHouseJdbcHelper;
import com.intellij.database.remote.jdbc.helpers.JdbcHelperImpl;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

/**
 * Does a JDBC layer's part: detects the driver, connects through the helper and prints a query's values.
 * Arguments: a JDBC URL and one SQL query.
 */
public class CHouseExample {
  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "jdbc:clickhouse://127.0.0.1:8123/default";
    // 18446744073709551615 is 2^64-1, beyond the range of Java's long, so this column shows how
    // the helper returns a value that no long can hold.
    String sql = args.length > 1 ? args[1] : "select toUInt8(200) a, toUInt64(18446744073709551615) b, CAST(NULL AS Nullable(String)) c, " +
                                             "toUUID('61f0c404-5cb3-11e7-907b-a6006ad3dba0') d";
    Driver driver = new ru.yandex.clickhouse.ClickHouseDriver();
    CHouseJdbcHelper helper = new CHouseJdbcHelper();
    // A false answer ends the run with exit code 1 before any connection is attempted.
    if (!helper.detect(driver, url)) {
      System.err.println("Not a ClickHouse driver: " + driver.getClass().getName());
      System.exit(1);
    }
    Properties properties = new Properties();
    properties.setProperty("user", "default");
    // connect may add further keys to this same object, which the session_id line below reads
    // back.
    properties.setProperty("compress", "false");
    try (Connection connection = helper.connect(driver, url, properties, new HashMap<>());
         Statement statement = connection.createStatement()) {
      // Reads a key that connect added; the rules test expects this driver to get a session_id
      // unless the caller already supplied one.
      System.out.println("session_id: " + properties.getProperty("session_id"));
      DatabaseMetaData dmd = connection.getMetaData();
      // With null connectHelper and class loader, the server helper comes only from the
      // connection's product name and version.
      JdbcHelperImpl server = helper.detect(connection, dmd.getDatabaseProductName(), dmd.getDatabaseProductVersion(), null, null);
      ResultSet rs;
      try {
        rs = statement.executeQuery(sql);
      }
      catch (SQLException e) {
        System.err.println(e.getMessage());
        System.exit(1);
        // System.exit never returns, but Java's definite-assignment rule needs this return so that
        // rs counts as assigned below.
        return;
      }
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        for (int i = 1; i <= md.getColumnCount(); i++) {
          // nullable starts false; adjustType may rewrite the name, length and nullable flag, for
          // example turning Nullable(String) into String with nullable set.
          JdbcHelperImpl.Type type = new JdbcHelperImpl.Type();
          type.typeName = md.getColumnTypeName(i);
          type.length = md.getPrecision(i);
          server.adjustType(type);
          // The fixed type, not the raw one, is passed to getObject, so a remap such as UUID to
          // VARCHAR decides how the value is read.
          int jdbcType = server.fixJdbcType(md.getColumnTypeName(i), md.getColumnClassName(i), md.getColumnType(i));
          // A fresh default options object leaves raw false.
          Object value = server.getObject(new RemoteResultSet.DataRetrievingOptions(), new JdbcRemoteObject(), rs, md, jdbcType, i);
          System.out.println(md.getColumnLabel(i) + " " + type.typeName + " " + jdbcType + ": " + value);
        }
      }
    }
  }
}
