// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.DataNode (external-system API,
// not in kotlin-compiler): a node of the project data that an external-system refresh hands to
// its callback; the callers read its children to import them.
package com.intellij.openapi.externalSystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DataNode<T> {
    private final List<DataNode<?>> children = new ArrayList<>();

    @NotNull
    public Collection<DataNode<?>> getChildren() {
        return children;
    }
}
