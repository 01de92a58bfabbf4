/*
 * Marker interface with no members that JdbcIntermediateFacade takes as its connection source.
 */
package com.intellij.database.remote.jdba.jdbc;

public interface JdbcConnectionProvider {
}
