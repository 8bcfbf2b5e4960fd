/*
 * Base for designer menu actions that work on the hierarchy's single selected component. It keeps
 * the ComponentHierarchy passed in and offers helpers that resolve the selection's writable XML
 * tag or the designer's model mapper.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class ComponentActionBase extends AnAction {

    protected ComponentHierarchy hierarchy;

    public ComponentActionBase(@Nullable String text, @Nullable String description, @Nullable Icon icon,
                               ComponentHierarchy hierarchy) {
        super(text, description, icon);
        this.hierarchy = hierarchy;
    }

    @Nullable
    protected XmlTag getXmlTag() {
        Component selected = hierarchy.getSingleSelected();
        // Null unless the selection is an XmlTagOwner; instanceof is false for null, so no
        // selection also yields null.
        return selected instanceof XmlTagOwner ? ((XmlTagOwner) selected).getWritableTag() : null;
    }

    @Nullable
    private ComponentModelMapper getComponentModelMapper() {
        ScreenLayoutDesigner screenLayoutDesigner = hierarchy.getDesigner();
        // Null when the hierarchy has no designer attached, so callers must check before use.
        return screenLayoutDesigner == null ? null : screenLayoutDesigner.getComponentModelMapper();
    }
}
