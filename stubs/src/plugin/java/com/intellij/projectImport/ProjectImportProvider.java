// Stand-in for IntelliJ's com.intellij.projectImport.ProjectImportProvider (IDE platform, not in kotlin-compiler): a kind of project import (borrowed minimal: only the type ImportModuleAction names).
package com.intellij.projectImport;

public abstract class ProjectImportProvider {
}
