/*
 * Runs when the environment-name window closes and starts a creation only when the user confirmed
 * and the name is neither null nor empty; any other close does nothing. It reaches into the
 * browser through the click listener to show a tray notice, reveal the progress bar and disable
 * the create button, which onEnvironmentsRefreshed later restores, and then asks the service to
 * create the environment with the browser's credentials.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Window.CloseEvent;
import com.vaadin.ui.Window.CloseListener;

import org.apache.commons.lang.StringUtils;

class CreateEnvironmentCloseListener implements CloseListener {
    final CreateEnvironmentClickListener createAction;

    CreateEnvironmentCloseListener(CreateEnvironmentClickListener createAction) {
        this.createAction = createAction;
    }

    @Override
    public void windowClose(CloseEvent e) {
        JelasticEnvironmentSelectWindow window = (JelasticEnvironmentSelectWindow) e.getWindow();
        if (window.isConfirmed() && StringUtils.isNotEmpty(window.getEnvironmentName())) {
            createAction.browser.app.showTrayMessage(
                    createAction.browser.msg.getMessage("JelasticEnvironmentsBrowser.creatingEnvironment"));

            createAction.browser.progressBar.setVisible(true);
            createAction.browser.createButton.setEnabled(false);

            createAction.browser.environmentService.createEnvironment(window.getEnvironmentName(),
                    createAction.browser.credentials.getLogin(),
                    createAction.browser.credentials.getPassword(),
                    createAction.browser.credentials.getApi());
        }
    }
}
