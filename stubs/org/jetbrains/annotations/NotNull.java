// Stand-in for the annotations library: marks what is never null.
package org.jetbrains.annotations;

/**
 * Lacks the library annotation's optional value string.
 */
public @interface NotNull {
}
