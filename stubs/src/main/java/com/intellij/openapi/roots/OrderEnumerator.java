// Stand-in for IntelliJ's com.intellij.openapi.roots.OrderEnumerator (IDE platform, not in
// kotlin-compiler): written from the callers, which walk a module's library dependencies until the
// processor answers false.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class OrderEnumerator {
    private final OrderEntry[] entries;

    public OrderEnumerator(@NotNull OrderEntry[] entries) {
        this.entries = entries;
    }

    public void forEachLibrary(@NotNull Processor<? super Library> processor) {
        for (OrderEntry entry : entries) {
            if (entry instanceof LibraryOrderEntry) {
                Library library = ((LibraryOrderEntry) entry).getLibrary();
                if (library != null && !processor.process(library)) {
                    return;
                }
            }
        }
    }
}
