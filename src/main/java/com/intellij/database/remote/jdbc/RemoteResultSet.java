/*
 * Holds DataRetrievingOptions, a serializable options bag whose raw flag is passed to getObject.
 */
package com.intellij.database.remote.jdbc;

import java.io.Serializable;

public interface RemoteResultSet {
  class DataRetrievingOptions implements Serializable {
    public boolean raw;
  }
}
