/*
 * Detects relational data stores whose database type is unknown and shows an error notification
 * saying whether the dbms type property is missing or has a wrong value. Links in that
 * notification go to a listener that receives the link's description and acts on it:
 * "customDatabase" runs a registered action, "web.xml" opens the main file of the core module's
 * application context, and any other value opens that context's first app.properties file. One
 * instance per project is obtained from the service manager, and the project is its only state.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.DbType;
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

    public static UnsupportedDataStoreNotification getInstance(Project project) {
        return ServiceManager.getService(project, UnsupportedDataStoreNotification.class);
    }

    public static boolean isValidDbType(Project project, RdbmsStore store) {
        return getInstance(project).isValidDbType(store);
    }

    /**
     * Only the UNKNOWN type fails the check, and it shows the notification as a side effect; every
     * other type passes silently.
     */
    public boolean isValidDbType(RdbmsStore dataStore) {
        if (dataStore.getDbProperties().getType() == DbType.UNKNOWN) {
            show(dataStore);
            return false;
        }
        return true;
    }

    public void show(DataStore dataStore) {
        // The event description is passed on as the path, so it decides which branch of
        // openAppContextFile runs.
        NotificationListener pointClickListener = (notification, event) -> {
            openAppContextFile(project, event.getDescription());
        };

        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        // The main store uses the plain key; any other store gets its name appended, so a store
        // named "reports" is looked up as "cuba.dbmsType_reports".
        String propKey = dataStore instanceof MainDataStore || "_MAIN_".equals(dataStore.getName()) ?
                "cuba.dbmsType" : "cuba.dbmsType_" + dataStore.getName();
        String dbType = appPropertiesFacade.getProperty(CubaModule.CORE, propKey);

        String message;
        // A null or empty property value gives the "not found" message; any other value is quoted
        // in the "incorrect" message.
        if (StringUtil.isEmpty(dbType)) {
            message = DbUpdatesBundle.message("UnsupportedDataStore.dbmsTypeNotFound");
        } else {
            message = DbUpdatesBundle.message("UnsupportedDataStore.dbmsTypeIncorrect", dbType);
        }
        CubaNotificationsManager.showNotification("Unsupported database type", message,
                NotificationType.ERROR, project, pointClickListener, true);
    }

    private static void openAppContextFile(Project project, String path) {
        if ("customDatabase".equals(path)) {
            AnAction action = ActionManager.getInstance().getAction("generateCustomDb");
            // If no action is registered under that id, the click does nothing.
            if (action != null) {
                // The data context answers only the project key and returns null for every other
                // key.
                action.actionPerformed(AnActionEvent.createFromDataContext("unknown",
                        null, dataId -> {
                            if (CommonDataKeys.PROJECT.is(dataId)) {
                                return project;
                            }
                            return null;
                        }));
            }
        } else {
            ApplicationContextService contextService = ApplicationContextService.getInstance(project);
            List<ApplicationContext> contexts = contextService.getAllContexts();
            Module coreModule = CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.CORE);
            // Context scope is checked against the core module, so without it no file can be
            // chosen.
            if (coreModule == null) {
                CubaNotificationsManager.showNotification("Core module not found");
                return;
            }
            // Only the first context in the core module's scope is used; the method returns after
            // handling it.
            for (ApplicationContext context : contexts) {
                if (contextService.isContextInScope(coreModule, context)) {
                    if ("web.xml".equals(path)) {
                        PsiNavigateUtil.navigate(context.getMainFile());
                    } else {
                        List files = contextService.loadAppPropertyFiles(context).getFiles();
                        if (files.isEmpty()) {
                            CubaNotificationsManager.showNotification("No app.properties files were found.");
                            return;
                        }
                        // When there are several app.properties files, only the first in the
                        // returned list is opened.
                        PsiNavigateUtil.navigate((PropertiesFileImpl) files.get(0));
                    }
                    return;
                }
            }
            // Reached only when no context lies in the core module's scope, including when there
            // are no contexts at all.
            CubaNotificationsManager.showNotification("File '" + path + "' not found");
        }
    }
}
