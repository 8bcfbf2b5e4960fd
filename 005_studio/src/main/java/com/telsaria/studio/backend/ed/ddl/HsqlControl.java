/*
 * Keeps an embedded HSQL server running in step with the project's main database settings and core
 * flag. The constructor subscribes the instance to the event engine, so project changes arrive
 * through onProjectChange, which stops and starts servers through stopServer and startServer. Each
 * start or stop posts an HsqlStateChangeEvent (true on a successful start, false after a stop), so
 * listeners can track whether the server is up. On shutdown, stop closes the main server if it is
 * HSQL and then unsubscribes.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.git.GitWorker;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.HsqlStateChangeEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.exceptions.HsqlConnectionException;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsqlControl {

    private Logger log = LoggerFactory.getLogger(HsqlControl.class);

    private HsqlServer hsqlServer;

    private EventEngine eventEngine;

    private Project project;

    private GitWorker gitWorker;

    private Messages msg;

    public HsqlControl(HsqlServer hsqlServer,
                       EventEngine eventEngine,
                       Project project,
                       GitWorker gitWorker,
                       Messages msg) {
        this.hsqlServer = hsqlServer;
        this.eventEngine = eventEngine;
        this.project = project;
        this.gitWorker = gitWorker;
        this.msg = msg;

        // Registration is what routes ProjectChangeEvent to onProjectChange; stop undoes it.
        eventEngine.register(this);
    }

    public void startServer(DbProperties dbProperties) throws HsqlConnectionException {
        // A false result is reported as a notification and a log line rather than an exception,
        // though a HsqlConnectionException from the server still propagates to the caller.
        if (hsqlServer.startServer(dbProperties, project.getPath(), gitWorker)) {
            eventEngine.post(new HsqlStateChangeEvent(this, true));

        } else {
            String caption = msg.get("HsqlConnectionExceptionHandler.caption");
            // The port shown is taken from the project's main database settings, not from the
            // dbProperties argument, with 9001 used when there is no project.
            String description = msg.format("HsqlConnectionExceptionHandler.msgBindException",
                    project == null ? 9001 : hsqlServer.getPropertiesPort(project.getMainDbProperties()));

            eventEngine.post(new NotificationEvent(caption + description, null));
            log.error(caption + description);
        }
    }

    @PreDestroy
    public void stop() {
        // The server is stopped only when the main database is HSQL, but unregistering happens in
        // every case.
        if (project.getMainDbProperties() != null &&
                project.getMainDbProperties().getType() == DbType.HSQL) {

            int mainDbPort = hsqlServer.getPropertiesPort(project.getMainDbProperties());

            stopServer(mainDbPort);
        }

        eventEngine.unregister(this);
    }

    public void stopServer(int port) {
        hsqlServer.stopServer(port);

        // The false state is posted right after the server call, whatever it did.
        eventEngine.post(new HsqlStateChangeEvent(this, false));
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        try {
            Changes changes = event.getChanges();
            if (changes.isChanged("mainDbProperties")) {

                DbProperties prev = changes.getPrev("mainDbProperties");
                DbProperties curr = changes.getCurr("mainDbProperties");

                // A change between two non-HSQL settings, or to or from null with no HSQL on
                // either side, needs no server work.
                if ((prev == null || prev.getType() != DbType.HSQL)
                        && (curr == null || curr.getType() != DbType.HSQL))
                    return;

                // The old server is stopped before the new one starts, so an HSQL port change from
                // one port to another frees the old port first.
                if (prev != null && prev.getType() == DbType.HSQL) {
                    int prevPort = hsqlServer.getPropertiesPort(prev);

                    stopServer(prevPort);
                }

                if (curr != null && curr.getType() == DbType.HSQL) {
                    startServer(curr);
                }
            }

            if (changes.isChanged("core")) {
                DbProperties mainDbProperties = project.getMainDbProperties();
                if (mainDbProperties != null
                        && mainDbProperties.getType() == DbType.HSQL) {

                    // Switching the project to core starts the HSQL main database; switching away
                    // stops it on its configured port.
                    if (project.isCore()) {
                        startServer(mainDbProperties);

                    } else {
                        stopServer(hsqlServer.getPropertiesPort(mainDbProperties));
                    }

                }
            }
        } catch (HsqlConnectionException e) {
            // Start failures become an ExceptionEvent instead of escaping the subscriber method.
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }
}
