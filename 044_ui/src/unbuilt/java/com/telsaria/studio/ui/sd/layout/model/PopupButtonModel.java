/*
 * Maps a popup button to and from XML, where its child component sits inside a nested popup
 * element instead of directly under the button tag. Loading reads only the first child of that
 * element and logs a warning when there are more. Saving writes the id, then the properties in
 * their ordered-key order, then wraps all children in a single popup sub-tag, and finally adds the
 * index attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ForComponent(classes = PopupButton.class, name ="popupButton")
public class PopupButtonModel extends ComponentModel {
    public static final String POPUP_TAG = "popup";

    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    protected void createChildrenFromXml(final XmlTag xml, final ComponentModelFactory customFactory, final Set<String> ids, final List<String> loadErrors) {
        XmlTag popup = xml.findFirstSubTag(POPUP_TAG);
        // Without a popup element the button simply gets no children.
        if(popup==null) return;
        XmlTag[] childTags = popup.getSubTags();
        if(childTags.length>1) {
            log.warn("PopupButton popup element has more than one child. Only first will be loaded");
        }
        if(childTags.length>=1) {
            // The first popup child is loaded here and gets the button as its parent.
            XmlTag tag = childTags[0];
            ComponentModel childModel = customFactory._createModel(tag);
            childComponents.add(childModel);
            childModel.setParent(this);
            childModel.fromXml(tag, customFactory, ids);
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parent){
        XmlTag res = appendChild(parent);
        // The id attribute is written only when an id is set and non-empty.
        if ( !Strings.isNullOrEmpty( componentId ) ) {
            res.setAttribute("id", componentId);
        }
        processPropertiesAndChildren(res);
        addIndexAttribute( res );
        return res;
    };

    @Override
    public void processPropertiesAndChildren(XmlTag res) {
        for ( ComponentProperty componentProperty : getOrderedPropertyKeys() ) {
            propertyToXml(res, componentProperty);
        }
        // The popup sub-tag is created only when there are children, so a childless button gets no
        // empty popup element.
        if(!childComponents.isEmpty()){
            XmlTag popup = CubaXmlUtil.addSubTag(res, null, POPUP_TAG);
            for (ComponentModel component : childComponents) {
                component.toXml(popup);
            }
        }
    }
}
