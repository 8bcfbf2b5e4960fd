// Stand-in for IntelliJ's com.intellij.util.BooleanFunction (IDE platform, not in
// kotlin-compiler): a yes/no test on a value; the callers pass it as an optional filter.
package com.intellij.util;

@FunctionalInterface
public interface BooleanFunction<S> {
    boolean fun(S s);
}
