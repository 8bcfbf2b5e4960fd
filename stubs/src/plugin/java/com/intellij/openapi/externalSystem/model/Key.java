// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.Key (not in kotlin-compiler): the
// kind of data a project data node holds, by its class name, and the order in which it is imported
// (its processing weight).
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

public class Key<T> {
    private final String dataType;
    private final int processingWeight;

    public Key(@NotNull String dataType, int processingWeight) {
        this.dataType = dataType;
        this.processingWeight = processingWeight;
    }

    @NotNull
    public static <T> Key<T> create(@NotNull Class<T> dataClass, int processingWeight) {
        return new Key<>(dataClass.getName(), processingWeight);
    }

    public int getProcessingWeight() {
        return processingWeight;
    }

    @NotNull
    public String getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key<?>) o).dataType.equals(dataType);
    }

    @Override
    public int hashCode() {
        return dataType.hashCode();
    }

    @Override
    public String toString() {
        return dataType;
    }
}
