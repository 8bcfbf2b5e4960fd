/*
 * Reacts to project change events that touch mainDbProperties: when the database type switches
 * from another type to MYSQL, it asks the jar loader to load the MySQL driver for the workspace,
 * with class loading on and download off. A load failure is not rethrown; it becomes a warning
 * notification posted on the same bus. The listener registers itself in the constructor and stays
 * subscribed until dispose unregisters it.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class DbPropertiesListener {

    private EventEngine eventBus;
    private final DynamicJarsLoader mysqlLoader;
    private final Project workspace;

    public DbPropertiesListener(EventEngine eventBus,
                                DynamicJarsLoader mysqlLoader,
                                Project workspace) {
        this.eventBus = eventBus;
        this.mysqlLoader = mysqlLoader;
        this.workspace = workspace;
        // Registering here means events can reach the listener before init runs.
        eventBus.register(this);
    }


    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onDbPropertiesChanged(ProjectChangeEvent event) {

        Changes changes = event.getChanges();

        if (!changes.isChanged("mainDbProperties")) {
            return;
        }

        DbProperties previous = changes.getPrev("mainDbProperties");

        DbProperties current = changes.getCurr("mainDbProperties");

        // Skips the first assignment (no previous value), any change that keeps the type, and any
        // switch away from MYSQL; only another type changing to MYSQL passes.
        if (previous == null || previous.getType() == current.getType() ||
                current.getType() != DbType.MYSQL) {
            return;
        }
        try {
            mysqlLoader.loadMysqlDriver(workspace, true, false);
        } catch (Exception e) {
            eventBus.post(new NotificationEvent("Could not load MySQL JDBC driver: " + e.getMessage(), null,
                    NotificationEvent.Type.WARNING));
        }
    }
}
