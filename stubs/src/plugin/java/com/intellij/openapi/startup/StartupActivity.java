// Stand-in for IntelliJ's com.intellij.openapi.startup.StartupActivity (not in kotlin-compiler): an activity the code runs for a project once it is open.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);
}
