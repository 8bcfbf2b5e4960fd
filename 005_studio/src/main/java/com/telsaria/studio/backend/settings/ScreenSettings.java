/*
 * Holds one screen's designer settings, its present size and preview mode, as
 * ProjectStudioSettings reads them from and writes them to the screenDesigner section.
 */
package com.telsaria.studio.backend.settings;

import javax.annotation.Nullable;

public class ScreenSettings {
    private String presentSize;
    private boolean previewMode;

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
