// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameJavaMemberProcessor (Java plug-in, not in kotlin-compiler): renames members of the core's Java PSI.
package com.intellij.refactoring.rename;

public abstract class RenameJavaMemberProcessor extends RenamePsiElementProcessor {
}
