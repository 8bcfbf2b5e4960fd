// Stand-in for IntelliJ's com.intellij.ide.structureView.StructureViewTreeElement (not in kotlin-compiler): an element of a structure view: its value and child elements.
package com.intellij.ide.structureView;

public interface StructureViewTreeElement {
    Object getValue();

    StructureViewTreeElement[] getChildren();
}
