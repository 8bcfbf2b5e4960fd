// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.DataNode (external-system API,
// not in kotlin-compiler): a node of the project data that an external-system refresh hands to
// its callback: its key, its data and its children, which the callers read and add.
package com.intellij.openapi.externalSystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataNode<T> {
    private final Key<T> key;
    private final T data;
    private final DataNode<?> parent;
    private final List<DataNode<?>> children = new ArrayList<>();

    public DataNode(@NotNull Key<T> key, @NotNull T data, @Nullable DataNode<?> parent) {
        this.key = key;
        this.data = data;
        this.parent = parent;
    }

    @NotNull
    public Key<T> getKey() {
        return key;
    }

    @NotNull
    public T getData() {
        return data;
    }

    @Nullable
    public DataNode<?> getParent() {
        return parent;
    }

    @NotNull
    public <C> DataNode<C> createChild(@NotNull Key<C> key, @NotNull C data) {
        DataNode<C> child = new DataNode<>(key, data, this);
        children.add(child);
        return child;
    }

    @NotNull
    public Collection<DataNode<?>> getChildren() {
        return children;
    }
}
