package com.telsaria.studio.ui.client.fieldgrouplayout;

import com.vaadin.shared.ui.gridlayout.GridLayoutState;

public class CubaFieldGroupLayoutState extends GridLayoutState {
    /**
     * Captions are drawn inline beside their fields unless this is false; then they stand on top.
     */
    public boolean useInlineCaption = true;
    public CaptionAlignment childrenCaptionAlignment = CaptionAlignment.LEFT;
}
