/*
 * Models an actions element as a list of ActionValue children, one per action sub-tag, each filled
 * from its own tag in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class ActionsValue extends ValueModel {

    public static final String ACTIONS = "actions";

    public ActionsValue() {
        this.xmlName = ACTIONS;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag actionTag : xmlTag.findSubTags(ActionValue.ACTION)) {
            ActionValue action = new ActionValue();
            action.fromXml(actionTag);
            this.getChildren().add(action);
        }
    }
}
