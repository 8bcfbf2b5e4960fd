/*
 * Starts and stops an HSQL database server so that it follows the project's main database settings
 * and its core flag. The constructor subscribes the instance to project change events, and
 * `onProjectChanged` reads the previous and current `mainDbProperties` to stop the old server and
 * start the new one. A change of the core flag starts or stops the server for the current HSQL
 * properties. Every start and stop goes through the shared `HsqlServer`, with ports taken from
 * `DbProperties` via `getPropertiesPort`. A failed start is reported as an `ExceptionEvent` and is
 * not rethrown.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.events.Changes;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectChangeListener;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsqlControl implements ProjectChangeListener, ProjectComponent {
    private Logger log = LoggerFactory.getLogger(HsqlControl.class);
    private HsqlServer hsqlServer;
    private StudioProject project;

    public HsqlControl(HsqlServer hsqlServer, StudioProject studioProject) {
        this.hsqlServer = hsqlServer;
        this.project = studioProject;
        // Subscribing here means events arrive from construction onward, with no separate
        // registration step.
        ProjectChangeListener.subscribe(this.project.getProject(), this);
    }

    public static HsqlControl getInstance(Project project) {
        return project.getComponent(HsqlControl.class);
    }

    public void startServer(DbProperties dbProperties) throws HsqlConnectionException {
        hsqlServer.startServer(dbProperties, project.getPath());
    }

    @Override
    public void projectClosed() {
        stop();
    }

    public void stop(){
        // Nothing is stopped when no server is recorded or the main data store is not yet
        // initialised, so `getMainDbProperties` is only read when it is needed.
        if (!hsqlServer.serversIsEmpty() && project.isInitMainDataStore()) {
            DbProperties dbProperties = project.getMainDbProperties();
            if (dbProperties.getType() == DbType.HSQL) {
                // The port is computed from the current main properties, so only the server bound
                // to that port is stopped.
                stopServer(hsqlServer.getPropertiesPort(dbProperties));
            }
        }
    }

    public void stopServer(int port) {
        hsqlServer.stopServer(port);
    }

    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        try {
            Changes changes = event.getChanges();
            if (changes.isChanged("mainDbProperties")) {
                DbProperties prev = (DbProperties) changes.getPrev("mainDbProperties");
                DbProperties curr = (DbProperties) changes.getCurr("mainDbProperties");
                // The previous properties are null when the project gets its first settings, the
                // current ones when they are cleared. A change between two non-HSQL types needs no
                // server action.
                if ((prev == null || prev.getType() != DbType.HSQL)
                        && (curr == null || curr.getType() != DbType.HSQL)) {
                    return;
                }
                // The old server is stopped before the new one starts. When an HSQL port changes,
                // for example, the server on the old port goes down first and a server on the new
                // port is then started.
                if (prev != null && prev.getType() == DbType.HSQL) {
                    stopServer(hsqlServer.getPropertiesPort(prev));
                }
                if (curr != null && curr.getType() == DbType.HSQL) {
                    startServer(curr);
                }
            }

            if (changes.isChanged("core")) {
                DbProperties dbProperties = project.getMainDbProperties();
                if (dbProperties != null && dbProperties.getType() == DbType.HSQL) {
                    // Turning core on starts the HSQL server and turning it off stops it; non-HSQL
                    // or null settings are ignored.
                    if (project.isCore()) {
                        startServer(dbProperties);
                    } else {
                        stopServer(hsqlServer.getPropertiesPort(dbProperties));
                    }
                }
            }
        } catch (HsqlConnectionException e) {
            // A start failure becomes an event posted on the platform project, so the listener
            // itself never throws.
            new ExceptionEvent(this, e).post(project.getProject());
        }
    }
}
