// Stand-in for IntelliJ's com.intellij.openapi.roots.OrderEnumerator (IDE platform, not in
// kotlin-compiler): only forEachLibrary, which the callers use to visit a module's libraries.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public abstract class OrderEnumerator {
    /** Passes each library to the processor until it returns false. */
    public abstract void forEachLibrary(@NotNull Processor<? super Library> processor);
}
