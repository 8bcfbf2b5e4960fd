/*
 * Tree node that wraps one component for the hierarchy tree and derives its display data from it.
 * The caption and the inheritance state come from user data stored on the component. The icon
 * comes from the component's class, after following placeholders and alias annotations. toString
 * returns the caption, so the default tree rendering shows it, and the node also carries a flag
 * for components newly added from the palette.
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
    /**
     * Changed only through setNewFromPalette; false for every newly constructed node, including
     * copies.
     */
    private boolean isNewFromPalette;

    public ComponentTreeNode(ComponentTreeNode componentTreeNode) {
        // The given node becomes this node's user object; its children are not copied.
        super(componentTreeNode);

        this.component = componentTreeNode.getComponent();
    }

    public ComponentTreeNode(Component component) {
        super();
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    public List<ComponentTreeNode> getChildren() {
        List<ComponentTreeNode> children = new ArrayList<>();

        // Children of other node types are skipped, so the list can be shorter than getChildCount.
        for (int i = 0; i < getChildCount(); i++) {
            TreeNode tempChild = getChildAt(i);
            if (tempChild instanceof ComponentTreeNode) {
                children.add((ComponentTreeNode) tempChild);
            }
        }

        return children;
    }

    @NotNull
    public String getCaption() {
        if (component instanceof AbstractComponent) {
            // The caption is the componentName user data; when it is missing, the caption falls
            // back to fragment, window or <unknown> by component type.
            String componentName = (String) FormHelper.getUserData(((AbstractComponent) component),
                    "componentName");
            return componentName == null ? getUnknownCaption() : componentName;
        } else {
            return getUnknownCaption();
        }
    }

    public String getUnknownCaption() {
        // FragmentRoot is checked before RootWindow, so a component of both types is captioned
        // fragment.
        if (component instanceof FragmentRoot) {
            return "fragment";
        }
        if (component instanceof RootWindow) {
            return "window";
        }
        return "<unknown>";
    }

    @NotNull
    public InheritanceState getInheritanceState() {
        if (component instanceof AbstractComponent) {
            Object componentStyle = FormHelper.getUserData((AbstractComponent) component,
                    "componentStyle");
            if (componentStyle instanceof String) {
                String style = (String) componentStyle;

                // inherited is checked before modified, so a style with both names gives PARENT;
                // no style, a non-string style, or a style with neither name gives NEW.
                if (ComponentHelper.containsStyleName(style, new String[]{"inherited"})) {
                    return InheritanceState.PARENT;
                } else if (ComponentHelper.containsStyleName(style, new String[]{"modified"})) {
                    return InheritanceState.MODIFIED;
                }
            }
        }

        return InheritanceState.NEW;
    }

    public Icon getComponentIcon() {
        Class<?> classComponent = component.getClass();

        // A placeholder shows the icon of the instance it wraps.
        if (component instanceof EmptyContainerPlaceHolder) {
            classComponent = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }

        Icon folderIcon = AllIcons.Nodes.Folder;

        // An alias class is replaced by the class named in its annotation before the icon lookup.
        if (classComponent.isAnnotationPresent(AliasComponent.class)) {
            classComponent = classComponent.getAnnotation(AliasComponent.class).value();
        }

        // GenericAddon gets the folder icon instead of a designer icon
        if (classComponent == GenericAddon.class) return folderIcon;

        return CubaIcons.loadSmallDesignerIcon(classComponent, folderIcon);
    }

    @Override
    public String toString() {
        return getCaption();
    }

    public boolean isNewFromPalette() {
        return isNewFromPalette;
    }

    public void setNewFromPalette(boolean newFromPalette) {
        isNewFromPalette = newFromPalette;
    }
}
