/*
 * Carries one screen's designer state, a size text and a preview flag, between the load and save
 * methods of StudioSettingsStore.
 */
package com.telsaria.studio.backend.m;

import javax.annotation.Nullable;

public class ScreenSettings {
    private String presentSize;
    private boolean previewMode;

    /**
     * Null until set; when filled by loadScreenSettings it is an empty string if the stored
     * attribute is absent.
     */
    @Nullable
    public String getPresentSize() {
        return presentSize;
    }

    public void setPresentSize(String presentSize) {
        this.presentSize = presentSize;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
