// Stand-in for IntelliJ's com.intellij.testFramework.TestDataProvider (not in kotlin-compiler): a data
// context built from a project alone: it answers the project.
package com.intellij.testFramework;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestDataProvider implements DataContext {
    private final Project project;

    public TestDataProvider(@NotNull Project project) {
        this.project = project;
    }

    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        return CommonDataKeys.PROJECT.is(dataId) ? project : null;
    }
}
