/*
 * Places a Tree's datasource attribute on its treechildren child tag, letting the parent class
 * read and write it there and creating the child when it is missing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.List;

public class TreeDatasourceComponentProperty extends DatasourceComponentProperty {

    public static final String TAG = "treechildren";

    public TreeDatasourceComponentProperty() {
        super("datasource", null, Tree.class, false);
    }

    @Override
    public List<String> usedXmlTags() {
        // Replaces the parent's list entirely, so treechildren is the only tag reported.
        return Collections.singletonList(TAG);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag child = element.findFirstSubTag(TAG);

        // A tree without treechildren has no datasource, and null is returned.
        return (child != null) ? super.fromXml(child) : null;
    }

    @Override
    protected void _toXml(XmlTag element, Object newValue) {
        XmlTag child = element.findFirstSubTag(TAG);
        if (child == null) {
            // Created on first write so super._toXml always receives a tag.
            child = CubaXmlUtil.addSubTag(element, TAG);
        }

        super._toXml(child, newValue);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Accepts Tree and its subclasses only.
        return Tree.class.isAssignableFrom(componentClass);
    }
}
