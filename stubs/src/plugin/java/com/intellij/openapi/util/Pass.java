// Stand-in for IntelliJ's com.intellij.openapi.util.Pass (not in kotlin-compiler): a callback handed one value.
package com.intellij.openapi.util;

public abstract class Pass<T> {
    public abstract void pass(T t);
}
