// Stand-in for IntelliJ's com.intellij.openapi.roots.OrderRootType (IDE platform, not in
// kotlin-compiler): only the two root kinds the callers ask a library for, classes and sources.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public class OrderRootType {
    public static final OrderRootType CLASSES = new OrderRootType("CLASSES");
    public static final OrderRootType SOURCES = new OrderRootType("SOURCES");

    private final String name;

    protected OrderRootType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
