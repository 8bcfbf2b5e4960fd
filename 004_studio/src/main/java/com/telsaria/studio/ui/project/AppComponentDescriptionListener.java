/*
 * Click handler for the app component descriptor button. The app and required version go only to
 * the superclass constructor, and this class keeps just the owner. After the superclass has
 * handled the click, it asks the owner to check the module prefix and open the descriptor page.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

/**
 * Opens the app component descriptor page. Clicks arrive through PlatformVersionClickListener's
 * afterCheckButtonClick, not buttonClick.
 */
public class AppComponentDescriptionListener extends PlatformVersionClickListener {

    final ProjectNavigatorContent owner;

    public AppComponentDescriptionListener(ProjectNavigatorContent owner, App app, String requiredVersion) {
        super(app, requiredVersion);
        this.owner = owner;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        owner.checkModulePrefixAndOpenAppDescriptorPage();
    }
}
