// Stand-in for IntelliJ's com.intellij.util.containers.Predicate (IDE platform, not in
// kotlin-compiler): a test of one value, as the callers pass it (a lambda or method reference).
package com.intellij.util.containers;

@FunctionalInterface
public interface Predicate<T> {
    boolean apply(T input);
}
