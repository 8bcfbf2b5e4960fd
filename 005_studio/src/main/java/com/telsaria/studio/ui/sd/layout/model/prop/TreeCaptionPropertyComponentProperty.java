/*
 * Reads and writes a Tree's caption property inside a treechildren child element, passing that
 * child to CaptionPropertyComponentProperty as the element to handle. usedXmlTags reports only
 * treechildren, replacing the base list rather than extending it.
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
        return Arrays.asList(TAG);
    }

    @Override
    public Object fromXml(Element element) {
        Element el = DomUtil.getChild(element, TAG);
        // Without a treechildren child there is no value, so null is returned and the base reader
        // is not called.
        return el == null ? null : super.fromXml(el);
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        Element el = DomUtil.getChild(element, TAG);
        if (el == null) {
            el = DomUtil.appendChild(element, TAG);
        }
        super._toXml(el, value, app);
    }
}
