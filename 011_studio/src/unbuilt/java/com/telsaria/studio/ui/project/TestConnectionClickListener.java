/*
 * Tests the database settings entered on the form when its button is clicked. For HSQL no
 * connection is tried and a notice is shown instead. Otherwise user and password go into JDBC
 * properties, Postgres and both MSSQL types get a loginTimeout of 5, and the URL is logged. The
 * attempt then runs in ConnectionTestTask on a new single-thread executor, so the click handler
 * returns at once.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vaadin.ui.Button;

import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DbType;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TestConnectionClickListener implements Button.ClickListener {
    final DbPropertiesForm page;

    TestConnectionClickListener(DbPropertiesForm page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final DatabaseConnection connectionInfo = page.buildDbProperties();

        if (connectionInfo.getType() == DbType.HSQL) {
            page.app.showTrayNotification(page.messages.getMessage("ProjectPropertiesPage.studioCreatesHSQLitself"));
            return;
        }

        final Properties properties = new Properties();
        properties.setProperty("user", connectionInfo.getUser());
        properties.setProperty("password", connectionInfo.getPassword());

        // Other database types get no loginTimeout property, so how long they wait is left to the
        // driver.
        switch (connectionInfo.getType()) {
            case POSTGRES:
            case MSSQL:
            case MSSQL_2012:
                properties.setProperty("loginTimeout", "5");
                break;
        }

        page.context.log("Trying to connect to " + connectionInfo.getUrl());

        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("TestConnectionListenerExecutor")
                .build());
        executor.submit(new ConnectionTestTask(this, connectionInfo, properties, executor));
    }
}
