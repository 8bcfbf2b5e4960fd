// Stand-in for IntelliJ's com.intellij.util.ThrowableConvertor (not in kotlin-compiler): a conversion that may throw.
package com.intellij.util;

public interface ThrowableConvertor<U, V, T extends Throwable> {
    V convert(U u) throws T;
}
