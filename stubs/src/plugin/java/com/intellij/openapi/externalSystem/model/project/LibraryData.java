// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.LibraryData (not in
// kotlin-compiler): the data of an imported library; the callers read its group id.
package com.intellij.openapi.externalSystem.model.project;

import org.jetbrains.annotations.Nullable;

public class LibraryData {
    private final String groupId;

    public LibraryData(@Nullable String groupId) {
        this.groupId = groupId;
    }

    @Nullable
    public String getGroupId() {
        return groupId;
    }
}
