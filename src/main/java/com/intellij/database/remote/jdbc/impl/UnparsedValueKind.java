/*
 * Kinds that a helper's detectUnparsedValueKind may report; the test expects DATE for a today()
 * column.
 */
package com.intellij.database.remote.jdbc.impl;

public enum UnparsedValueKind {
  DATE, TIMESTAMP
}
