// Stand-in for IntelliJ's com.intellij.ide.structureView.StructureViewBuilder (not in kotlin-compiler): builds the structure view of a file; the callers only hand it out.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
