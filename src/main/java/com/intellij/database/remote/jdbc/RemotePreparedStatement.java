/*
 * RMI view of a prepared statement that offers the three setters setParameter chooses between; a
 * call may fail with RemoteException from the transport or SQLException from the statement.
 */
package com.intellij.database.remote.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public interface RemotePreparedStatement extends Remote {
  void setTimestamp(int idx, Timestamp timestamp) throws RemoteException, SQLException;

  void setTime(int idx, Time time) throws RemoteException, SQLException;

  void setObject(int idx, Object value) throws RemoteException, SQLException;
}
