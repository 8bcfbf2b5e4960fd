/*
 * Dispatches an exception event through an ordered chain of handlers fetched from the app's beans,
 * stopping at the first one that returns true. When none claims it, the default handler runs. The
 * current project is passed to each handler, or null when no Project bean exists.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.LinkedList;

public class ExceptionHandlers {

    private LinkedList<ExceptionHandler> handlers = new LinkedList<>();
    private ExceptionHandler defaultHandler;
    private App app;

    public ExceptionHandlers(App app, DefaultExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;

        // initHandlers runs inside the constructor, so an overriding subclass version runs before
        // the subclass's own fields are initialised.
        initHandlers();
    }

    protected void initHandlers() {
        // Order matters: the driver-not-found check sees events before the connection handlers. A
        // handler earlier in the list hides later ones for the same exception.
        handlers.add(app.getBean(JdbcDriverNotFoundExceptionHandler.class));
        handlers.add(app.getBean(HsqlConnectionExceptionHandler.class));
        handlers.add(app.getBean(DbmsConnectionExceptionHandler.class));
        handlers.add(app.getBean(TomcatCleanupExceptionHandler.class));
        handlers.add(app.getBean(GridLayoutExceptionHandler.class));
        handlers.add(app.getBean(CyclicViewReferenceExceptionHandler.class));
    }

    public void handle(ExceptionEvent event) {
        Project project = app.getBeanOrNull(Project.class);
        for (ExceptionHandler handler : handlers) {
            if (handler.handle(event, app, project)) {
                return;
            }
        }
        defaultHandler.handle(event, app, project);
    }
}
