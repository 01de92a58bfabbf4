// Stand-in for the annotations library: marks what may be null.
package org.jetbrains.annotations;

/**
 * Lacks the library annotation's optional value string.
 */
public @interface Nullable {
}
