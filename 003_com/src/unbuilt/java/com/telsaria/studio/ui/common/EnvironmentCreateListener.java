package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.EnvironmentCreateRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the environment dialog as a modal window. On a confirmed close with a non-blank name, it
 * sends a create request and shows the browser as busy.
 */
class EnvironmentCreateListener implements Button.ClickListener {
    final JelasticEnvironmentsBrowser browser;

    EnvironmentCreateListener(JelasticEnvironmentsBrowser browser) {
        this.browser = browser;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void buttonClick(Button.ClickEvent event) {
        JelasticEnvironmentSelectWindow envSelectWindow =
                new JelasticEnvironmentSelectWindow(browser.app, browser.credentials);
        envSelectWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
            JelasticEnvironmentSelectWindow window = (JelasticEnvironmentSelectWindow) e.getWindow();
            // Cancel, Esc or a blank name closes the dialog without sending any request.
            if (!window.isConfirmed() || StringUtils.isBlank(window.getName())) {
                return;
            }
            browser.app.showMessage(browser.msg.getMessage("JelasticEnvironmentsBrowser.creatingEnvironment"));
            browser.progressBar.setVisible(true);
            browser.createButton.setEnabled(false);
            EnvironmentCreateRequest request = new EnvironmentCreateRequest();
            request.name = window.getName();
            request.login = browser.credentials.getLogin();
            request.password = browser.credentials.getPassword();
            request.api = browser.credentials.getApi();
            request.tomcatCloudlets = window.getTomcatCloudlets();
            request.postgresCloudlets = window.getPostgresCloudlets();

            // The browser's progress bar stays visible and its create button disabled until
            // onOperationCompleted runs.
            browser.environmentService.createEnvironment(request);
        });
        envSelectWindow.setModal(true);
        browser.app.addWindow(envSelectWindow);
    }
}
