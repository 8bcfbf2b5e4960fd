/*
 * Routes each error through a fixed, ordered list of specific handlers, all obtained from the app.
 * It stops at the first handler that returns true. If none does, it calls the default handler.
 */
package com.telsaria.studio.ui.exception;

import com.telsaria.studio.common.support.ErrorInfo;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.ui.app.App;

import java.util.LinkedList;

public class ExceptionHandlerChain {
    private LinkedList<ExceptionHandler> handlers = new LinkedList<>();
    private ExceptionHandler defaultHandler;
    private App app;

    public ExceptionHandlerChain(App app, DefaultExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
        // Registration needs the app already stored, because each handler is fetched through
        // app.getBean.
        registerHandlers();
    }

    /**
     * Order decides precedence: the JDBC-driver handler sees an error before the HSQL and DBMS
     * connection handlers do.
     */
    protected void registerHandlers() {
        //for database connections
        handlers.add(app.getBean(JdbcDriverNotFoundExceptionHandler.class));
        handlers.add(app.getBean(HsqlConnectionExceptionHandler.class));
        handlers.add(app.getBean(DbmsConnectionExceptionHandler.class));

        //for servers
        handlers.add(app.getBean(TomcatCleanupExceptionHandler.class));

        //for UI
        handlers.add(app.getBean(GridLayoutExceptionHandler.class));
    }

    public void handle(ErrorInfo errorInfo) {
        // findBean may give null; every handler takes the connection context as @Nullable.
        ConnectionContext connectionContext = app.findBean(ConnectionContext.class);
        for (ExceptionHandler handler : handlers) {
            if (handler.handle(errorInfo, app, connectionContext))
                return;
        }
        // The default handler's return value is ignored.
        defaultHandler.handle(errorInfo, app, connectionContext);
    }
}
