package com.telsaria.studio.common.model;

/**
 * Dialog mode options of a screen: the dialog's width and height as written in the descriptor
 * (e.g. "800" or "auto"). Both start null, meaning not set.
 */
public class DialogOptions {

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    // The dialog mode flags the DialogModeEditor binds, as in DialogProperties (008).
    private boolean closeable;
    private boolean forceDialog;
    private boolean modal;
    private boolean resizable;

    public boolean getCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean getForceDialog() {
        return forceDialog;
    }

    public void setForceDialog(boolean forceDialog) {
        this.forceDialog = forceDialog;
    }

    public boolean getModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean getResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
