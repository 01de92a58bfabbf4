/*
 * Facade subclass that keeps an exception recognizer and a CHouseJdbcHelper next to the connection
 * provider stored by JdbcIntermediateFacade. All three are stored exactly as passed, and the class
 * adds no behavior of its own.
 */
package com.intellij.database.remote.jdba.jdbc.dialects;

import com.intellij.database.remote.jdba.jdbc.JdbcConnectionProvider;
import com.intellij.database.remote.jdba.jdbc.JdbcIntermediateFacade;
import com.intellij.database.remote.jdbc.helpers.CHouseJdbcHelper;

public class CHouseIntermediateFacade extends JdbcIntermediateFacade {
  protected final ExasolExceptionRecognizer myRecognizer;
  protected final CHouseJdbcHelper myHelper;

  public CHouseIntermediateFacade(JdbcConnectionProvider ds, ExasolExceptionRecognizer recognizer, CHouseJdbcHelper helper) {
    super(ds);
    myRecognizer = recognizer;
    myHelper = helper;
  }
}
