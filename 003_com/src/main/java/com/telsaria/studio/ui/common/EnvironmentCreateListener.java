/*
 * Opens a modal environment-settings dialog when the browser's create button is clicked. When that
 * dialog closes after a confirmed entry with a non-blank name, it builds an environment request
 * from the dialog's name and cloudlet counts plus the browser's login, password and API address,
 * and starts creation. The browser's progress bar is shown and its create button disabled just
 * before the request is sent.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.JelasticIntegration;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

class EnvironmentCreateListener implements Button.ClickListener {
    final JelasticEnvironmentsBrowser browser;

    EnvironmentCreateListener(JelasticEnvironmentsBrowser browser) {
        this.browser = browser;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void buttonClick(Button.ClickEvent event) {
        JelasticEnvironmentSelectWindow envSelectWindow =
                new JelasticEnvironmentSelectWindow(browser.app, browser.jelastic);
        // The intersection cast makes the lambda serializable along with the window it is attached
        // to. The listener runs on every close, including Esc, so the guard below decides whether
        // anything is created.
        envSelectWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
            JelasticEnvironmentSelectWindow window = (JelasticEnvironmentSelectWindow) e.getWindow();
            if (!window.isCommitted() || StringUtils.isBlank(window.getName())) {
                return;
            }
            browser.app.showWrapNotification(browser.msg.get("JelasticEnvironmentsBrowser.creatingEnvironment"));
            browser.progressBar.setVisible(true);
            browser.createEnvBtn.setEnabled(false);
            JelasticIntegration.EnvironmentSettings request = new JelasticIntegration.EnvironmentSettings();
            request.name = window.getName();
            request.login = browser.jelastic.getLogin();
            request.password = browser.jelastic.getPassword();
            request.baseUrl = browser.jelastic.getApi();
            request.tomcatCloudlets = window.getTomcatCloudlets();
            request.postgresCloudlets = window.getPostgresCloudlets();

            // The browser's progress bar stays visible and its create button disabled until
            // onJelasticEnvironmentCreated runs.
            browser.jelasticIntegration.createEnvironment(request);
        });
        envSelectWindow.setModal(true);
        browser.app.addWindow(envSelectWindow);
    }
}
