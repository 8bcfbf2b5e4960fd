package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.WarningMessage;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.Project;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Loads the MySQL driver when the main database type is switched to MySQL.
 */
public class DbPropertiesListener {

    private ProjectEventBus eventBus;
    private final MysqlDriverLoader mysqlLoader;
    private final Project workspace;

    public DbPropertiesListener(ProjectEventBus eventBus,
                                MysqlDriverLoader mysqlLoader,
                                Project workspace) {
        this.eventBus = eventBus;
        this.mysqlLoader = mysqlLoader;
        this.workspace = workspace;
        // Registered in the constructor, so events arrive from construction on; dispose
        // unregisters.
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
    public void onDbPropertiesChanged(AnnotatedTracked event) {

        ChangeSet changes = event.getChanges();

        if (!changes.hasChange("mainDbProperties")) {
            return;
        }

        DatabaseConnection2 previous = (DatabaseConnection2) changes.getPrevious("mainDbProperties");

        DatabaseConnection2 current = (DatabaseConnection2) changes.getCurrent("mainDbProperties");

        // Skips when there was no previous setting, when the type did not change, or when the new
        // type is not MySQL. current must be non-null here.
        if (previous == null || previous.getType() == current.getType() ||
                current.getType() != DatabaseType.MYSQL) {
            return;
        }
        try {
            // No download: only jars already in the drivers directory are used.
            mysqlLoader.loadMysqlDriver(workspace, true, false);
        } catch (Exception e) {
            // Errors become a warning event instead of propagating into the bus.
            eventBus.post(new WarningMessage("Could not load MySQL JDBC driver: " + e.getMessage()));
        }
    }
}
