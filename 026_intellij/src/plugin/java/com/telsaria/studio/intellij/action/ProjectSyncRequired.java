package com.telsaria.studio.intellij.action;

/**
 * Marks a project action that needs the Gradle project imported and in step with its build files:
 * CubaProjectAction runs such an action only through CubaProjectSyncManager.checkSyncedAndRun.
 */
public interface ProjectSyncRequired {
}
