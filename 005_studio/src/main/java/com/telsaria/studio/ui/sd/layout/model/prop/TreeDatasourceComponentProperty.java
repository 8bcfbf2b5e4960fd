/*
 * Handles a Tree's datasource inside a treechildren child element. fromXml and _toXml locate that
 * child, writing appends it when it is missing, and DatasourceComponentProperty then processes the
 * child as if it were the component element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class TreeDatasourceComponentProperty extends DatasourceComponentProperty {
    public static final String TAG = "treechildren";

    public TreeDatasourceComponentProperty() {
        super("datasource", null, Tree.class);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }

    @Override
    public Object fromXml(Element element) {
        Element el = DomUtil.getChild(element, TAG);
        // Without a treechildren child there is nothing to read, so null is returned without
        // calling the base class.
        return el == null ? null : super.fromXml(el);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element el = DomUtil.getChild(element, TAG);
        if (el == null) {
            el = DomUtil.appendChild(element, TAG);
        }
        super._toXml(el, value, app);
    }

    @Override
    public boolean isValid(Class componentClass) {
        return Tree.class.isAssignableFrom(componentClass);
    }
}
