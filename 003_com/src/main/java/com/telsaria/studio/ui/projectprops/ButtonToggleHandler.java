/*
 * Click listener that hands the button it was built with to the navigator content's
 * togglePolymerModule; the click event is not used.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;

public class ButtonToggleHandler extends PlatformVersionClickListener {
    final Button button;
    final ProjectNavigatorContent editor;

    /**
     * The target button is fixed here at construction rather than taken from the click event.
     */
    public ButtonToggleHandler(ProjectNavigatorContent editor, App app, String caption, Button button) {
        super(app, caption);
        this.editor = editor;
        this.button = button;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        editor.togglePolymerModule(button);
    }
}
