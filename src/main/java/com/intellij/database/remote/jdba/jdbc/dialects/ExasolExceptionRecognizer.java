/*
 * Singleton with no state or methods; the private constructor leaves INSTANCE as the only
 * instance.
 */
package com.intellij.database.remote.jdba.jdbc.dialects;

public final class ExasolExceptionRecognizer {
  public static final ExasolExceptionRecognizer INSTANCE = new ExasolExceptionRecognizer();

  private ExasolExceptionRecognizer() {
  }
}
