/*
 * Maps a root window element to and from XML. On reading, a child tag becomes a child model only
 * if its local name is in a fixed list and not in the includes list. On writing under a parent tag
 * that already carries the window's XML name, a new window tag gets the ordered properties, copies
 * of the parent's unlisted sub-tags, and then each child model's XML. Under any other parent tag,
 * writing falls back to the base _toXml.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@ForComponent(
    classes = {RootWindow.class},
    name = "window"
)
public class RootWindowModel extends ComponentModel {


    // Local names of the window's sub-tags that are modelled as child components; any other
    // sub-tag is carried over unchanged when writing.
    private static final List<String> KNOWN_CHILD_TAG_NAMES =
            Arrays.asList("data", "dsContext", "timers", "actions", "dialogMode", "layout", "facets");

    @Nullable
    @Override
    public XmlTag toXml(XmlTag parentTag) {
        // The custom path runs only when the parent tag is itself a window tag, because it reads
        // that tag's existing sub-tags.
        if (!getXmlName().equals(parentTag.getLocalName())) {
            return _toXml(parentTag);
        }

        // A null or empty namespaceUri is passed as null, so the tag is created without a
        // namespace.
        XmlTag tag = parentTag.createChildTag(getQualifiedName(),
                Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, null, false);

        for (ComponentProperty key : getOrderedPropertyKeys()) {
            propertyToXml(tag, key);
        }

        // Sub-tags with unlisted names are copied so they survive the rewrite; tags with listed
        // names are not copied but regenerated from the child models below.
        for (XmlTag childTag : parentTag.getSubTags()) {
            String localName = childTag.getLocalName();
            if (!KNOWN_CHILD_TAG_NAMES.contains(localName)) {
                tag.addSubTag((XmlTag) childTag.copy(), false);
            }
        }

        for (ComponentModel component : childComponents) {
            component.toXml(tag);
        }
        return tag;
    }

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory factory, List<String> includes) {
        // A sub-tag is skipped if its name is in includes or missing from the known list.
        // setParent runs before fromXml, so the parent link is already in place while the child
        // loads.
        for (XmlTag childTag : tag.getSubTags()) {
            String localName = childTag.getLocalName();
            if (!includes.contains(localName)) {
                if (KNOWN_CHILD_TAG_NAMES.contains(localName)) {
                    ComponentModel model = factory._createModel(childTag);
                    childComponents.add(model);
                    model.setParent(this);
                    model.fromXml(childTag, factory);
                }
            }
        }
    }


}
