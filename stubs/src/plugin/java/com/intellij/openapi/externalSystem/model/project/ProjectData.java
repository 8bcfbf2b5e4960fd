// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.ProjectData
// (external-system API, not in kotlin-compiler): the data of an imported project, which the callers
// only pass on as the type of the refresh result's root node.
package com.intellij.openapi.externalSystem.model.project;

public class ProjectData {
}
