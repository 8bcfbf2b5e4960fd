/*
 * Routes each exception event through a fixed, ordered list of handlers taken from the app's
 * beans, and stops at the first one that returns true. If none does, the generic handler gets the
 * event. The project comes from the session and may be null.
 */
package com.telsaria.studio.ui.exceptionhandling;

import com.telsaria.studio.ui.exception.HsqlConnectionExceptionHandler;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.LinkedList;

public class ExceptionHandlerChain {

    private LinkedList<ExceptionHandler> handlers = new LinkedList<>();

    private ExceptionHandler fallbackHandler;

    private App app;

    public ExceptionHandlerChain(App app, GenericExceptionHandler fallbackHandler) {
        this.app = app;
        this.fallbackHandler = fallbackHandler;
        registerHandlers();
    }

    /**
     * Order decides ownership. For example, a DbmsConnectionException caused by a "No suitable
     * driver found" SQLException goes to the JDBC driver handler, which runs first.
     */
    protected void registerHandlers() {
        // note: the order is important

        handlers.add(app.getBean(JdbcDriverNotFoundHandler.class));
        handlers.add(app.getBean(HsqlConnectionExceptionHandler.class));
        handlers.add(app.getBean(DbmsConnectionExceptionHandler.class));
        handlers.add(app.getBean(TomcatCleanupExceptionHandler.class));
        handlers.add(app.getBean(GridLayoutExceptionHandler.class));
        handlers.add(app.getBean(CyclicViewReferenceHandler.class));
    }

    public void handle(ExceptionEvent event) {
        Project project = app.getSessionAttribute(Project.class);

        for (ExceptionHandler exceptionHandler : handlers) {
            if (exceptionHandler.handle(event, app, project)) {
                return;
            }
        }
        fallbackHandler.handle(event, app, project);
    }
}
