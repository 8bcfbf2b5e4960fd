/*
 * Gives property editors a shared base. It keeps the SdEditingListener that is told when an edit
 * ends or is cancelled, and it stores the current SdPropertyItem. It also supplies empty bodies
 * for the SdComponentEditor calls a subclass need not handle. Subclasses report a finished edit
 * through stopEditing(Object), which passes this editor and the new value to the listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseComponentEditor implements SdComponentEditor {

    protected final SdEditingListener myListener;
    /**
     * Set by setProperty; subclasses read it right after calling super.setProperty.
     */
    protected SdPropertyItem myPropertyItem;

    public BaseComponentEditor(@NotNull SdEditingListener myListener) {
        this.myListener = myListener;
    }

    public void stopEditing(@Nullable Object newValue) {
        myListener.stopEditing(this, newValue);
    }

    /**
     * Does nothing here; only the overload taking a value reaches the listener.
     */
    public void stopEditing() {

    }

    public void cancelEditing() {
        myListener.cancelEditing(this);
    }

    @Override
    @NotNull
    public SdPropertyItem getProperty() {
        return myPropertyItem;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem p) {
        myPropertyItem = p;
    }

    @Override
    public void activate() {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setVisible(boolean visible) {

    }

    @Override
    public void requestFocus() {

    }

    @Nullable
    @Override
    public JLabel getLabel() {
        return null;
    }

    @Override
    public void setLabel(@NotNull JLabel label) {

    }

    @Override
    public void dispose() {

    }
}
