// Stand-in for IntelliJ's com.intellij.openapi.util.Pass (IDE platform, not in kotlin-compiler),
// borrowed by family f for the Kotlin rename processor: a callback that is handed one value.
package com.intellij.openapi.util;

public abstract class Pass<T> {
    public abstract void pass(T t);
}
