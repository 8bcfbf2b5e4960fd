package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.MainUi;
import com.vaadin.ui.VerticalLayout;

/**
 * The designer panel of the plug-in's screen designer (EditorType.PURE_DESIGNER): MainUi creates
 * it for a designer id of that type and shows it filling the page; the IDE's visual designer puts
 * the screen's components into it.
 */
public class PureDesigner extends VerticalLayout implements EditorPanel {

    /**
     * @param app the UI that shows the panel
     */
    public PureDesigner(MainUi app) {
        setSizeFull();
    }
}
