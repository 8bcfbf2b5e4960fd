// Stand-in for IntelliJ's com.intellij.util.ConstantFunction (not in kotlin-compiler): a function that answers the same value for every argument.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class ConstantFunction<Param, Result> implements NotNullFunction<Param, Result> {
    private final Result value;

    public ConstantFunction(@NotNull Result value) {
        this.value = value;
    }

    @NotNull
    @Override
    public Result fun(Param param) {
        return value;
    }
}
