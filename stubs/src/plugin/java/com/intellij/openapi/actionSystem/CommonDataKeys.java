// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.CommonDataKeys (IDE platform, not in
// kotlin-compiler): only the PROJECT key, which a caller's data context answers.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class CommonDataKeys {
    public static final DataKey<Project> PROJECT = DataKey.create("project");
}
