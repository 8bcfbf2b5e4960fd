/*
 * Handles the test-connection button. It reads the page's current settings and, for HSQL, only
 * shows a notice without attempting a connection. For other types it builds JDBC properties and
 * hands them to a ConnectionTestTask on a newly created pool, so the click handler returns without
 * waiting for the connection attempt.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.common.ThreadPools;
import com.telsaria.studio.common.model.DbConnectionSettings;
import com.telsaria.studio.common.model.DbType;
import com.vaadin.ui.Button;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

class TestConnectionClickListener implements Button.ClickListener {
    final ProjectPropertiesPage page;

    TestConnectionClickListener(ProjectPropertiesPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DbConnectionSettings settings = this.page.getSettings();
        DbType type = settings.getType();
        if (type == com.telsaria.studio.common.model.DbType.HSQL) {
            this.page.notifier.show(this.page.messages.get("ProjectPropertiesPage.studioCreatesHSQLitself"));
        } else {
            Properties properties = new Properties();
            properties.setProperty("user", settings.getUser());
            properties.setProperty("password", settings.getPassword());
            int loginTimeout = type.getLoginTimeout();
            // A zero or negative timeout leaves loginTimeout unset.
            if (loginTimeout > 0) {
                properties.setProperty("loginTimeout", String.valueOf(loginTimeout));
            }

            this.page.logger.info("Trying to connect to " + settings.getUrl());
            // A new pool is created for every click and passed into the task, which shuts it down
            // itself when the attempt ends.
            ExecutorService executor = ThreadPools.create("TestConnectionListenerExecutor");
            executor.submit(new ConnectionTestTask(this, settings, properties, executor));
        }
    }
}
