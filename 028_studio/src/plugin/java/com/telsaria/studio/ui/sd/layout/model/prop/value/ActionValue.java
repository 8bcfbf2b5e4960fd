/*
 * Models an action element whose attributes are keyed by the listed names, such as caption, invoke
 * or shortcut. readChildren is empty, so nested elements of the tag are not read into children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class ActionValue extends ValueModel {

    public static final String CAPTION = "caption";
    public static final String DESCRIPTION = "description";
    public static final String OPEN_TYPE = "openType";
    public static final String TYPE = "type";
    public static final String ICON = "icon";
    public static final String INVOKE = "invoke";
    public static final String SHORTCUT = "shortcut";
    public static final String ENABLE = "enable";
    public static final String VISIBLE = "visible";
    public static final String TRACK_SELECTION = "trackSelection";

    public static final String ACTION = "action";

    public ActionValue() {
        this.xmlName = ACTION;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // No nested elements
    }
}
