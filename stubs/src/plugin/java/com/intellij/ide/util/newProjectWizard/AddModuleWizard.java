// Stand-in for IntelliJ's com.intellij.ide.util.newProjectWizard.AddModuleWizard (IDE platform, not in kotlin-compiler): the project import wizard (borrowed minimal: only the type ImportModuleAction names).
package com.intellij.ide.util.newProjectWizard;

public class AddModuleWizard {
}
