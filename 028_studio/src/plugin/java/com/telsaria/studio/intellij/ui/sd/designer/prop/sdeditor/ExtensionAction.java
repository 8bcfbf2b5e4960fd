/*
 * Describes a clickable icon inside an extendable text field: its normal and hover icons, a
 * tooltip, and an action a subclass supplies. createExtension adapts it to the platform's
 * ExtendableTextComponent.Extension.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.ui.components.fields.ExtendableTextComponent;

import javax.swing.Icon;

public abstract class ExtensionAction {

    private Icon defaultIcon;
    private Icon hoveredIcon;
    private String description;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ExtensionAction(Icon defaultIcon, Icon hoveredIcon, String description) {
        this.defaultIcon = defaultIcon;
        this.hoveredIcon = hoveredIcon;
        this.description = description;
    }

    public abstract Runnable getAction();

    public Icon getDefaultIcon() {
        return defaultIcon;
    }

    public Icon getHoveredIcon() {
        return hoveredIcon;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The extension asks the action for its icons, description and Runnable on every call instead
     * of keeping them, so it always reflects what the action returns at that moment.
     */
    public static ExtendableTextComponent.Extension createExtension(ExtensionAction action) {
        return new ExtendableTextComponent.Extension() {
            @Override
            public Icon getIcon(boolean hovered) {
                return (hovered) ? action.getHoveredIcon() : action.getDefaultIcon();
            }

            @Override
            public String getTooltip() {
                return action.getDescription();
            }

            @Override
            public Runnable getActionOnClick() {
                return action.getAction();
            }
        };
    }
}
