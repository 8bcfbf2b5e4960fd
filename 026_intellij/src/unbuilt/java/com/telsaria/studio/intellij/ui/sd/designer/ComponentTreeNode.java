/*
 * A Swing tree node that wraps a Vaadin component for the designer hierarchy and derives
 * everything it displays from that component. The caption comes from the "componentName" user
 * data. The inheritance state comes from style names in the "componentStyle" user data. The icon
 * comes from HasStudioIcon or from a designer icon looked up by class. The node also carries a
 * flag for nodes newly dropped from the palette.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.HasStudioIcon;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.intellij.icons.AllIcons;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public class ComponentTreeNode extends DefaultMutableTreeNode {
    private final Component component;
    private boolean isNewFromPalette;

    /**
     * Passes the other node to DefaultMutableTreeNode as this node's user object and shares its
     * component. The other node's children are not copied.
     */
    public ComponentTreeNode(ComponentTreeNode component) {
        super(component);
        this.component = component.getComponent();
    }

    public ComponentTreeNode(Component component) {
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Children that are not ComponentTreeNode are skipped. The returned list is new, so changing
     * it leaves the tree unchanged.
     */
    public List<ComponentTreeNode> getChildren() {
        List<ComponentTreeNode> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof ComponentTreeNode) {
                result.add((ComponentTreeNode) child);
            }
        }
        return result;
    }

    /**
     * Falls back to the unknown caption when the component is not an AbstractComponent or has no
     * "componentName".
     */
    @NotNull
    public String getCaption() {
        if (component instanceof AbstractComponent) {
            String componentName = (String) FormHelper.getUserData((AbstractComponent) component, "componentName");
            return componentName == null ? getUnknownCaption() : componentName;
        }
        return getUnknownCaption();
    }

    /**
     * Root fragments and root windows get fixed names; all other components get "<unknown>".
     */
    public String getUnknownCaption() {
        if (component instanceof FragmentRoot) {
            return "fragment";
        } else if (component instanceof RootWindow) {
            return "window";
        } else {
            return "<unknown>";
        }
    }

    /**
     * "inherited" is checked first, so a style holding both names yields PARENT. A missing or
     * non-String style yields NEW.
     */
    @NotNull
    public InheritanceState getInheritanceState() {
        if (component instanceof AbstractComponent) {
            Object componentStyleName = FormHelper.getUserData((AbstractComponent) component, "componentStyle");
            if (componentStyleName instanceof String) {
                if (ComponentHelper.containsStyleName(((String) componentStyleName), "inherited")) {
                    return InheritanceState.PARENT;
                } else if (ComponentHelper.containsStyleName(((String) componentStyleName), "modified")) {
                    return InheritanceState.MODIFIED;
                }
            }
        }
        return InheritanceState.NEW;
    }

    /**
     * An icon supplied by HasStudioIcon wins; if it is null, the folder icon is used. Otherwise
     * the icon is looked up by class, with the folder icon as fallback.
     */
    public Icon getComponentIcon() {
        Icon defaultIcon = AllIcons.Nodes.Folder;
        if (component instanceof HasStudioIcon) {
            Icon studioIcon = ((HasStudioIcon) component).getStudioIcon();
            return studioIcon != null ? studioIcon : defaultIcon;
        } else {
            Class clazz = component.getClass();
            if (component instanceof EmptyContainerPlaceHolder) {
                // A placeholder shows the icon of the component it wraps.
                clazz = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
            }
            if (clazz.isAnnotationPresent(AliasComponent.class)) {
                AliasComponent alias = (AliasComponent) clazz.getAnnotation(AliasComponent.class);
                // An alias class is swapped for the class named in its annotation, so both show
                // the same icon.
                clazz = alias.value();
            }
            // Generic add-ons always show the folder icon.
            if (clazz == GenericAddon.class) {
                return defaultIcon;
            }
            return CubaIcons.loadSmallDesignerIcon((Class<?>) clazz, defaultIcon);
        }
    }

    /**
     * Default Swing rendering of this node shows its caption.
     */
    @Override
    public String toString() {
        return getCaption();
    }

    /**
     * The flag is false until setNewFromPalette is called.
     */
    public boolean isNewFromPalette() {
        return isNewFromPalette;
    }

    public void setNewFromPalette(boolean newFromPalette) {
        isNewFromPalette = newFromPalette;
    }
}
