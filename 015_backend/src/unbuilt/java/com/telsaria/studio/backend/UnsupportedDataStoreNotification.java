/*
 * A project service that checks the database type of a relational data store and, when the type is
 * unknown, shows an error notification pointing to where the type is configured. Each link in the
 * notification carries a description that openAppContextFile routes: "customDatabase" runs an
 * action, "web.xml" opens the core context's main file, and any other value opens that context's
 * first app.properties file. The project given at construction is used for every lookup and for
 * the notification.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.UnknownType;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;

public class UnsupportedDataStoreNotification {
    private Project project;

    public UnsupportedDataStoreNotification(Project project) {
        this.project = project;
    }

    /**
     * Looks up the instance registered as a project service rather than constructing one, so
     * callers share that per-project object.
     */
    public static UnsupportedDataStoreNotification getInstance(Project project) {
        return ServiceManager.getService(project, UnsupportedDataStoreNotification.class);
    }

    public static boolean isValidDbType(Project project, RdbmsStore dataStore) {
        return getInstance(project).isValidDbType(dataStore);
    }

    public boolean isValidDbType(RdbmsStore dataStore) {
        // Only UnknownType counts as invalid, and the notification is shown before false is
        // returned, so every failed check alerts the user.
        if (dataStore.getDbProperties().getType() instanceof UnknownType) {
            show(dataStore);
            return false;
        }

        return true;
    }

    public void show(DataStore dataStore) {
        NotificationListener notificationListener = (notification, event) -> openAppContextFile(project, event.getDescription());
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        // The property key comes from the store name and is read from the core module's app
        // properties; an empty or missing value selects the "not found" message, and any other
        // value selects the "incorrect" message with that value filled in.
        String dbmsTypeKey = DdlLoader.getCubaDbmsTypeKey(dataStore.getName());

        String dbType = appPropertiesFacade.getProperty(CubaModule.CORE, dbmsTypeKey);
        String message = StringUtil.isEmpty(dbType)
                ? DbUpdatesBundle.message("UnsupportedDataStore.dbmsTypeNotFound")
                : DbUpdatesBundle.message("UnsupportedDataStore.dbmsTypeIncorrect", dbType);

        // The listener is passed along so that clicking a link in the notification reaches
        // openAppContextFile with that link's description.
        CubaNotificationsManager.showNotification("Unsupported database type", message, NotificationType.ERROR, project, notificationListener, true);
    }

    private static void openAppContextFile(Project project, String filename) {
        // This case returns early without looking at any application context; if the action is not
        // registered, nothing happens.
        if ("customDatabase".equals(filename)) {
            AnAction generateCustomDb =
                    ActionManager.getInstance().getAction(Studio.getActionId("generateCustomDb"));

            if (generateCustomDb != null) {
                generateCustomDb.actionPerformed(
                        AnActionEvent.createFromDataContext("unknown", null, dataId -> {
                            if (CommonDataKeys.PROJECT.is(dataId)) {
                                return project;
                            }
                            return null;
                        }));
            }
            return;
        }

        ApplicationContextService appCtx = ApplicationContextService.getInstance(project);
        List<ApplicationContext> ctxs = appCtx.getAllContexts();
        CubaModuleManager manager = CubaModuleManager.getInstance(project);
        Module module = manager.getModuleRoot(CubaModule.CORE);

        if (module == null) {
            CubaNotificationsManager.showNotification("Core module not found");
        }

        // The first context in the core module's scope wins, and the method returns after opening
        // a file or after reporting that none exist.
        for (ApplicationContext ctx : ctxs) {
            if (appCtx.isContextInScope(module, ctx)) {
                if ("web.xml".equals(filename)) {
                    PsiNavigateUtil.navigate(ctx.getMainFile());
                } else {
                    List<PropertiesFileImpl> files = appCtx.loadAppPropertyFiles(ctx).getFiles();
                    if (files.isEmpty()) {
                        CubaNotificationsManager.showNotification("No app.properties files were found.");
                        return;
                    }
                    // Opens only the first properties file, even when the context has several.
                    PsiNavigateUtil.navigate(files.get(0));
                }
                return;
            }
        }

        // Reached only when no context is in the core module's scope.
        CubaNotificationsManager.showNotification("File '" + filename + "' not found");
    }

}
