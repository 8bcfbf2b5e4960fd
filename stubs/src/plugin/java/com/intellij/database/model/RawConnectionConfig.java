// Stand-in for the IDE's database plug-in's com.intellij.database.model.RawConnectionConfig (not in
// kotlin-compiler): a data source's connection settings, its URL and driver class.
package com.intellij.database.model;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public interface RawConnectionConfig {
    @Nullable
    String getEffectiveUrl(@Nullable Project project);

    @Nullable
    String getDriverClass();
}
