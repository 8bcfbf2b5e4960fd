/*
 * Starts a database connection test from the form's current values. For HSQL it only shows a
 * notification and tests nothing. For other types it puts user and password into JDBC connection
 * properties, adds loginTimeout only when the type's timeout is positive, and prints the target
 * URL. It then submits a TestConnectionTask to a fresh single-thread executor, which the task
 * shuts down when it is done, so the click handler returns without waiting for the connection.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DbComponents;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.vaadin.ui.Button;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

class TestConnectionClickListener implements Button.ClickListener {
    final DbComponents dbComponents;

    TestConnectionClickListener(DbComponents dbComponents) {
        this.dbComponents = dbComponents;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        DbProperties model = dbComponents.createDbProperties();

        DbType dbType = model.getType();
        if (dbType == DbType.HSQL) {
            dbComponents.app.showWrapNotification(dbComponents.msg.get("ProjectPropertiesPage.studioCreatesHSQLitself"));
            return;
        }

        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", model.getUser());
        connectionProperties.setProperty("password", model.getPassword());

        int timeout = dbType.getLoginTimeout();
        if (timeout > 0)
            connectionProperties.setProperty("loginTimeout", String.valueOf(timeout));

        dbComponents.console.println("Trying to connect to " + model.getUrl());
        ExecutorService executor = StudioExecutors.newSingleThreadExecutor("TestConnectionListenerExecutor");
        executor.submit(new TestConnectionTask(this, model, connectionProperties, executor));
    }

}
