/*
 * Places a Tree's caption property on its treechildren child tag instead of the tree tag, passing
 * the attribute handling to the parent class with that child tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TreeCaptionPropertyComponentProperty extends CaptionPropertyComponentProperty {

    public static final String TAG = "treechildren";

    public TreeCaptionPropertyComponentProperty() {
        super(Tree.class);
    }

    @Override
    public List<String> usedXmlTags() {
        // Replaces the parent's tag list instead of extending it, so only treechildren is
        // reported.
        return Collections.singletonList(TAG);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag child = element.findFirstSubTag(TAG);

        // No treechildren child gives null.
        return (child != null) ? super.fromXml(child) : null;
    }

    @Override
    public void _toXml(XmlTag element, Object newValue) {
        XmlTag child = element.findFirstSubTag(TAG);
        if (child == null) {
            // Adds treechildren on first write so the parent class has a target tag.
            child = CubaXmlUtil.addSubTag(element, TAG);
        }

        super._toXml(child, newValue);
    }
}
