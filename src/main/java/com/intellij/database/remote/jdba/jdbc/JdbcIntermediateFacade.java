/*
 * Base facade that only keeps the connection provider given to its constructor, for subclasses to
 * use.
 */
package com.intellij.database.remote.jdba.jdbc;

public class JdbcIntermediateFacade {
  protected final JdbcConnectionProvider myDs;

  public JdbcIntermediateFacade(JdbcConnectionProvider ds) {
    myDs = ds;
  }
}
