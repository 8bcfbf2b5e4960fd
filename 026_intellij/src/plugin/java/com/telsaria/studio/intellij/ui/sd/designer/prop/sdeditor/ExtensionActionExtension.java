/*
 * Adapts an ExtensionAction to the extendable text field Extension interface, forwarding its
 * icons, description and click action.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.ui.components.fields.ExtendableTextComponent.Extension;

import javax.swing.Icon;

class ExtensionActionExtension implements Extension {
    final ExtensionAction extensionAction;

    ExtensionActionExtension(ExtensionAction extensionAction) {
        this.extensionAction = extensionAction;
    }

    @Override
    public Icon getIcon(boolean hovered) {
        // The hovered flag picks between the action's two icons.
        return hovered ? extensionAction.getHoveredIcon() : extensionAction.getDefaultIcon();
    }

    @Override
    public String getTooltip() {
        return extensionAction.getDescription();
    }

    @Override
    public Runnable getActionOnClick() {
        return extensionAction.getAction();
    }
}
