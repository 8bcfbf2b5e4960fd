// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider
// (not served): its id, under which the code looks the Gradle before-run provider up; the provider
// itself comes with the Gradle plug-in, which this host does not have.
package org.jetbrains.plugins.gradle.execution;

import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask;
import com.intellij.openapi.util.Key;

public class GradleBeforeRunTaskProvider {
    public static final Key<ExternalSystemBeforeRunTask> ID = Key.create("Gradle.BeforeRunTask");

    private GradleBeforeRunTaskProvider() {
    }
}
