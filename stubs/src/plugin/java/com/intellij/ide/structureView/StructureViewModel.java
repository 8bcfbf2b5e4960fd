// Stand-in for IntelliJ's com.intellij.ide.structureView.StructureViewModel (not in kotlin-compiler): the model of a structure view: its root element.
package com.intellij.ide.structureView;

public interface StructureViewModel {
    StructureViewTreeElement getRoot();
}
