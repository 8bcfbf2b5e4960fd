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

    private final MainUi app;

    /**
     * @param app the UI that shows the panel
     */
    public PureDesigner(MainUi app) {
        this.app = app;
        setSizeFull();
    }

    public MainUi getApp() {
        return app;
    }

    /**
     * Shows the screen's root component, filling the panel, with the layout editor that selects
     * and edits the components inside it.
     */
    public void addRootComponent(RootComponent root, LayoutEditor layoutEditor) {
        removeAllComponents();
        layoutEditor.setRoot(root);
        addComponent(layoutEditor);
        addComponent(root);
        setExpandRatio(root, 1.0f);
    }
}
