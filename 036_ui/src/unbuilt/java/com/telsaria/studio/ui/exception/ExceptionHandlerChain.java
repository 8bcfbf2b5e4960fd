/*
 * Sends each error through a fixed, ordered list of handlers obtained from the app, stopping at
 * the first one that returns true; if none does, the fallback handler runs. The project is read
 * from the app session once per error and passed to every handler, and it may be null.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.event.ErrorInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.LinkedList;

public class ExceptionHandlerChain {

    private LinkedList<ExceptionHandler> handlers = new LinkedList<>();

    private ExceptionHandler fallbackHandler;
    private App app;

    public ExceptionHandlerChain(App app, DefaultExceptionHandler fallbackHandler) {
        this.app = app;
        this.fallbackHandler = fallbackHandler;
        registerHandlers();
    }

    /**
     * Order matters: an error that several handlers match is handled only by the earliest one,
     * starting with the JDBC driver check. This method is called from the constructor.
     */
    protected void registerHandlers() {
        handlers.add(app.getBean(JdbcDriverNotFoundExceptionHandler.class));
        handlers.add(app.getBean(HsqlConnectionExceptionHandler.class));
        handlers.add(app.getBean(DbmsConnectionExceptionHandler.class));
        handlers.add(app.getBean(TomcatCleanupExceptionHandler.class));
        handlers.add(app.getBean(GridLayoutExceptionHandler.class));
    }

    public void handle(ErrorInfo errorInfo) {
        Project project = app.getSessionObject(Project.class);
        for (ExceptionHandler handler : handlers) {
            if (handler.handle(errorInfo, app, project)) {
                return;
            }
        }
        // The fallback's return value is ignored.
        fallbackHandler.handle(errorInfo, app, project);
    }
}
