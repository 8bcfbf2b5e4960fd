/*
 * Contract for a property editor: it exposes a Swing component and holds the SdPropertyItem being
 * edited and the value chosen for it. Its host can enable, show, focus, label and dispose it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdComponentEditor extends Disposable {
    @NotNull JComponent getComponent();

    @Nullable Object getValue();

    void activate();

    void setEnabled(boolean enabled);

    void setVisible(boolean visible);

    @NotNull SdPropertyItem getProperty();

    void setProperty(@NotNull SdPropertyItem p);

    void requestFocus();

    @Nullable JLabel getLabel();

    void setLabel(@NotNull JLabel label);

    void stopEditing();
}
