// Stand-in for the platform's reflection utilities: only the members this project calls.
package com.intellij.util;

import java.lang.reflect.Field;

import org.jetbrains.annotations.Nullable;

public final class ReflectionUtilRt {
  @SuppressWarnings("unchecked")
  public static @Nullable <T> T getField(Class<?> objectClass, @Nullable Object object, @Nullable Class<T> fieldType, String fieldName) {
    for (Class<?> c = objectClass; c != null; c = c.getSuperclass()) {
      try {
        // Ignores fieldType, unlike the platform utility, which also matches the field's type.
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return (T)field.get(object);
      }
      catch (NoSuchFieldException ignored) {
      }
      catch (IllegalAccessException e) {
        return null;
      }
    }
    return null;
  }
}
