/*
 * Reads and writes a Tree's caption property on its "treechildren" child tag rather than on the
 * tree tag itself. The parent's attribute logic is reused by handing it that child tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;

public class TreeCaptionPropertyComponentProperty extends CaptionPropertyComponentProperty {

    public TreeCaptionPropertyComponentProperty() {
        super(Tree.class);
    }

    public static final String TAG = "treechildren";

    @Override
    public List<String> usedXmlTags() {
        // Only "treechildren" is reported; the parent's tags are not included.
        return Arrays.asList(TAG);
    }

    @Override
    public String fromXml(XmlTag tag) {
        XmlTag treechildrenTag = tag.findFirstSubTag(TAG);
        return treechildrenTag == null ? null : super.fromXml(treechildrenTag);
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {
        XmlTag treechildrenTag = tag.findFirstSubTag(TAG);
        // Writing creates the child tag when it is missing, while reading a tree with no such
        // child gives null.
        if (treechildrenTag == null)
            treechildrenTag = CubaXmlUtil.addSubTag(tag, TAG);
        super._toXml(treechildrenTag, value);
    }
}
