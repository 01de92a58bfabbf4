/*
 * Calls a public method found by name and parameter types through reflection. It returns null when
 * no such method exists and rethrows the method's own exception instead of the reflection wrapper.
 */
package com.intellij.database.remote.jdbc.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public final class ReflectionHelper {
  public static @Nullable Object tryInvokeMethod(Object target, String name, Class<?>[] types, Object[] args) throws Throwable {
    Method method;
    try {
      method = target.getClass().getMethod(name, types);
    }
    catch (NoSuchMethodException e) {
      // This null cannot be told apart from a void method or from one that returned null.
      return null;
    }
    try {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
