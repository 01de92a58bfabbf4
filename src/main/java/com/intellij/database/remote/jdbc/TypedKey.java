/*
 * Pairs a string name with a result type, so callers can read a value of a serializable map by
 * that name already cast to the type.
 */
package com.intellij.database.remote.jdbc;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class TypedKey<T> {
  private final String myName;

  private TypedKey(String name) {
    myName = name;
  }

  public static <T> TypedKey<T> create(String name) {
    return new TypedKey<>(name);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T get(Map<String, ? extends Serializable> map) {
    // The cast is unchecked, so a value of another type only fails where the caller uses it as T;
    // a missing name gives null.
    return (T)map.get(myName);
  }
}
