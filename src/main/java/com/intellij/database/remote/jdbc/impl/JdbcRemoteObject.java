/*
 * Empty class; getObject takes an instance of it as its exporter argument.
 */
package com.intellij.database.remote.jdbc.impl;

public class JdbcRemoteObject {
}
