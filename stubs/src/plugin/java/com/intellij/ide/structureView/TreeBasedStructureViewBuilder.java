// Stand-in for IntelliJ's com.intellij.ide.structureView.TreeBasedStructureViewBuilder (not in kotlin-compiler): a structure view builder over the model the code creates.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
    public abstract StructureViewModel createStructureViewModel(Editor editor);
}
