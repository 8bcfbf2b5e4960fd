/*
 * Remembers a selected hierarchy node so it can be matched again later. A tagged node is matched
 * through a smart pointer to its XML tag, and an untagged node through the comma-joined path id
 * from ComponentHierarchy.getTreePathId.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.xml.XmlTag;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

class SelectionInfo {

    String path;
    @Nullable
    SmartPsiElementPointer<XmlTag> pointer;
    final ComponentHierarchy hierarchy;

    SelectionInfo(ComponentHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * A tagged path never matches by path id, and an untagged one never matches by pointer.
     */
    public boolean isSuitable(TreePath path) {
        XmlTag tag = hierarchy.getXmlTag(path);
        if (tag == null) {
            return this.path != null && this.path.equals(hierarchy.getTreePathId(path));
        } else {
            if (pointer != null) {
                XmlTag tag2 = pointer.getElement();
                return tag2 != null && hierarchy.psiManager.areElementsEquivalent(tag2, tag);
            }
        }
        return false;
    }
}
