/*
 * Reacts to session changes of the main database properties. When the database type switches to
 * MySQL, it asks JdbcDriverLoader to put an already present MySQL driver jar on the classpath.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.StringHolder;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

import javax.annotation.PostConstruct;

public class DbPropertiesListener {

    private EventHub eventHub;

    private final JdbcDriverLoader jdbcLoader;

    private final Project workspace;

    public DbPropertiesListener(EventHub eventHub, JdbcDriverLoader jdbcLoader, Project workspace) {
        this.eventHub = eventHub;
        this.jdbcLoader = jdbcLoader;
        this.workspace = workspace;

        // Registering in the constructor makes the subscription active as soon as the object
        // exists.
        eventHub.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onMainDbPropertiesChanged(SessionEvent event) {
        BeanChangeTracker changeTracker = event.getChangeTracker();
        if (!changeTracker.isChanged("mainDbProperties")) {
            return;
        }
        DbProperties prevDbProperties = (DbProperties) changeTracker.getPrevValue("mainDbProperties");
        DbProperties currDbProperties = (DbProperties) changeTracker.getCurrValue("mainDbProperties");
        // Ignores the first assignment, which has no previous value, and edits that keep the same
        // type, such as changing only other properties.
        if (prevDbProperties == null || prevDbProperties.getType() == currDbProperties.getType())
            return;
        if (currDbProperties.getType() == DbType.MYSQL) {
            try {
                // load=false means only a jar already in the lib directory is used; nothing is
                // downloaded here. Failures are posted as a StringHolder message instead of
                // propagating into the bus.
                jdbcLoader.ensureMySqlDriver(workspace, true, false);
            } catch (Exception e) {
                eventHub.post(new StringHolder("Could not load MySQL JDBC driver: " + e.getMessage()));
            }
        }
    }
}
