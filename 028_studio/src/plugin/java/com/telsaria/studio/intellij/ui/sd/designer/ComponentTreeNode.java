/*
 * Swing tree node holding one fixed Vaadin component and deriving display data from it. The
 * caption comes from the component's "componentName" user data, and the inheritance state from
 * style names in its "componentStyle" user data. The icon comes from a resource path built from
 * the component's class. toString returns the caption, so default Swing renderers show it. A
 * mutable isNewFromPalette flag is carried alongside.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public class ComponentTreeNode extends DefaultMutableTreeNode {

    /**
     * Fixed at construction.
     */
    private final Component component;

    /**
     * Defaults to false, and the copy constructor does not carry it over.
     */
    private boolean isNewFromPalette;

    public ComponentTreeNode(ComponentTreeNode componentTreeNode) {
        // The source node becomes this node's user object through DefaultMutableTreeNode's
        // constructor. Its children are not copied, and only the component is shared.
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

    /**
     * Builds a new list on each call, keeping child order and skipping children that are not
     * ComponentTreeNode.
     */
    public List<ComponentTreeNode> getChildren() {
        List<ComponentTreeNode> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof ComponentTreeNode) {
                children.add(((ComponentTreeNode) child));
            }
        }
        return children;
    }

    @NotNull
    public String getCaption() {
        if (component instanceof AbstractComponent) {
            String componentName = (String) FormHelper.getUserData((AbstractComponent) component, "componentName");
            // A missing name falls back to the type-based caption below.
            return componentName != null ? componentName : getUnknownCaption();
        }
        return getUnknownCaption();
    }

    public String getUnknownCaption() {
        // FragmentRoot is tested before RootWindow, so a component that is both is captioned
        // "fragment".
        if (component instanceof FragmentRoot) {
            return "fragment";
        } else if (component instanceof RootWindow) {
            return "window";
        } else {
            return "<unknown>";
        }
    }

    @NotNull
    public InheritanceState getInheritanceState() {
        if (component instanceof AbstractComponent) {
            Object styleObj = FormHelper.getUserData(((AbstractComponent) component), "componentStyle");

            // Only String styles are read. "inherited" wins over "modified" when both are present,
            // and anything else, including no style at all, gives NEW.
            if (styleObj instanceof String) {
                if (ComponentHelper.containsStyleName((String) styleObj, "inherited")) {
                    return InheritanceState.PARENT;
                } else if (ComponentHelper.containsStyleName((String) styleObj, "modified")) {
                    return InheritanceState.MODIFIED;
                }
            }
        }
        return InheritanceState.NEW;
    }

    public Icon getComponentIcon() {
        Class<?> componentClass = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder) {
            // Placeholders take the icon of the instance they wrap.
            componentClass = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }
        if (componentClass.isAnnotationPresent(AliasComponent.class)) {
            AliasComponent annotation = componentClass.getAnnotation(AliasComponent.class);
            // An alias annotation redirects the lookup to the class it names. Only one level of
            // alias is followed.
            componentClass = annotation.value();
        }

        Icon defaultIcon = AllIcons.Nodes.Folder;
        // GenericAddon always gets the folder icon, with no resource lookup.
        if (componentClass == GenericAddon.class) {
            return defaultIcon;
        }

        return getIcon(componentClass, defaultIcon);
    }

    public static Icon getIcon(Class<?> componentClass, Icon defaultIcon) {
        // The path is built from the canonical class name. For example, a class a.b.C maps to the
        // resource a.b.C.png in the hierarchy icons folder, found relative to EditorPanel. A
        // missing resource gives the default icon.
        Icon icon = IconLoader.findIcon(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png",
                        componentClass.getCanonicalName()),
                EditorPanel.class, false, false);
        return icon == null ? defaultIcon : icon;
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
