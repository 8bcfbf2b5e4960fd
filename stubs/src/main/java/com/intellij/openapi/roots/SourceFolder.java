// Stand-in for IntelliJ's com.intellij.openapi.roots.SourceFolder (IDE platform, not in
// kotlin-compiler): a content folder holding sources; the callers only read its file.
package com.intellij.openapi.roots;

public interface SourceFolder extends ContentFolder {
}
