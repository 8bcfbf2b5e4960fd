/*
 * Reads and writes a Tree's caption property inside a "treechildren" child element, leaving the
 * attribute handling itself to the superclass.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TreeCaptionPropertyComponentProperty extends CaptionPropertyComponentProperty {

    public static final String TAG = "treechildren";

    public TreeCaptionPropertyComponentProperty() {
        super(Tree.class);
    }

    @Override
    public List<String> usedXmlTags() {
        // Only "treechildren" is reported; the superclass's own tags are not added.
        return Arrays.asList(TAG);
    }

    @Override
    public Object fromXml(Element xml) {
        final Element ch = DomUtil.getChild(xml, TAG);
        // Null when the Tree has no treechildren child.
        return ch == null ? null: super.fromXml(ch);
    }

    @Override
    public void _toXml(Element root, Object value, App app) {
        Element e = DomUtil.getChild(root, TAG);
        if (e == null) {
            // Created when absent so the superclass writes into the child, not into the Tree
            // element.
            e = DomUtil.appendChild(root, TAG);
        }
        super._toXml(e, value, app);
    }
}
