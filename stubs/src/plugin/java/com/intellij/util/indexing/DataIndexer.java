// Stand-in for IntelliJ's com.intellij.util.indexing.DataIndexer (IDE platform, not in
// kotlin-compiler): maps one input (a file's content) to its index keys and values.
package com.intellij.util.indexing;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface DataIndexer<Key, Value, Data> {
    @NotNull
    Map<Key, Value> map(@NotNull Data inputData);
}
