/*
 * Acts as the Vaadin UI root of the studio and as its bean locator. Every getBean and findBean
 * call is delegated to currentBeans, which is null until init runs. After init it is the core
 * context, while a project is open it is a project-scoped UiBeanContext, and goHome or
 * openProjectView switch it back to the core context. init builds the core context from the
 * servlet-context ServerBeans, loads plugins and shows the welcome view, and dispose calls the
 * lifecycle stop hook and then disposes the project and core contexts. Notifications are recorded
 * in PageContext and forwarded to an optional Notifier. Error and message events from the EventBus
 * arrive once openProject has registered this UI.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppEventListener;
import com.telsaria.studio.backend.BeanProvider;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.notification.PageContext;
import com.telsaria.studio.backend.plugin.ActionRegistry;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.BeanLocator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.MessageEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.container.CoreBeanContext;
import com.telsaria.studio.ui.container.ProjectBeanContext;
import com.telsaria.studio.ui.container.ServerBeans;
import com.telsaria.studio.ui.container.UiBeanContext;
import com.telsaria.studio.ui.error.ErrorReporter;
import com.telsaria.studio.ui.lifecycle.AppLifecycle;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
@Theme("studio")
public class App extends UI implements BeanProvider, BeanLocator {

    /**
     * init stores this UI in the HTTP session under this key when a session exists.
     */
    public static final String SESSION_ATTRIBUTE = "StudioApp";

    /**
     * Used both as the display time of tray notifications and as the threshold above which
     * accessSynchronously logs a slow task.
     */
    private final int notificationDelayMs = 3000;

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Core context created in init and kept for the UI's life; openProject builds the project
     * context on top of it.
     */
    private CoreBeanContext beanContext;
    /**
     * Non-null only between openProject and closeProjectContext.
     */
    ProjectBeanContext projectContext;
    /**
     * Context that every lookup goes through; it stays null until init creates the core context,
     * so getBean throws until then.
     */
    private BeanLocator currentBeans;

    private MainLayout mainView;

    private String contextPath;

    private ServerBeans serverBeans;

    public App() {
        // Installed in the constructor, so errors go to AppErrorHandler even before init runs.
        setErrorHandler(new AppErrorHandler(this));
    }

    /**
     * Strict form of findBean: a missing bean becomes an IllegalStateException naming the class,
     * so callers never receive null.
     */
    @Override
    public <T> T getBean(Class<T> beanClass) {
        T bean = findBean(beanClass);
        if (bean != null) {
            return bean;
        }

        throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
    }

    /**
     * Returns null instead of failing when no context exists yet, for example after a help-popup
     * request where init stops early.
     */
    @Nullable
    @Override
    public <T> T findBean(Class<T> beanClass) {
        return currentBeans == null ? null : currentBeans.findBean(beanClass);
    }

    /**
     * The lifecycle stop hook runs first, while both contexts are still alive. The project context
     * is then disposed before the core context it was built on. All steps share one try block, so
     * an exception skips the remaining steps and is logged only at debug level.
     */
    public void dispose() {
        try {
            if (serverBeans != null) {
                AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
                if (lifecycle != null) {
                    lifecycle.onStop(this);
                }
            }

            if (projectContext != null) {
                projectContext.dispose();
            }

            if (beanContext != null) {
                beanContext.dispose();
            }

        } catch (Exception e) {
            log.debug("Error disposing application", e);
        }
    }

    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    public void showNotification(Notification notification) {
        // The notification is recorded with the current project, which is null when no Project
        // bean is found.
        PageContext pageContext = currentBeans.getBean(PageContext.class);
        Project project = currentBeans.findBean(Project.class);

        pageContext.recordNotification(project, notification.getCaption(), notification.getDescription());

        // Caption and description are rendered as HTML, matching the "<br/>" join sent to the
        // Notifier below.
        notification.setHtmlContentAllowed(true);
        // When no session is bound to this thread, showing is queued as a NotificationTask under
        // this UI's lock; otherwise the notification goes straight to the current page.
        if (VaadinSession.getCurrent() == null) {
            // no session bound to the current thread
            accessSynchronously(new NotificationTask(this, notification));
        } else {
            notification.show(Page.getCurrent());
        }

        // The Notifier is optional. Caption and description are joined with "<br/>", so "Saved"
        // and "3 files" give "Saved<br/>3 files", and a null or empty description sends the
        // caption alone.
        Notifier notifier = currentBeans.findBean(Notifier.class);
        if (notifier != null) {
            notifier.send(notification.getCaption() +
                    (Strings.isNullOrEmpty(notification.getDescription()) ? "" : "<br/>" + notification.getDescription()));
        }
    }

    @Override
    protected void init(VaadinRequest request) {
        // An empty context path becomes null, so getPathPrefix yields "" instead of "/".
        contextPath = Strings.emptyToNull(request.getContextPath());
        // A help-popup request gets a placeholder message and init stops here, with no bean
        // context and no lifecycle start.
        if (!checkNotHelpPopup()) {
            return;
        }

        // ServerBeans must already be stored in the servlet context under "ServerBeans"; without
        // it the UI stays empty and every getBean call throws.
        serverBeans = (ServerBeans) VaadinServlet.getCurrent()
                .getServletContext()
                .getAttribute("ServerBeans");
        if (serverBeans == null) {
            log.error("ServerBeans not found in ServletContext");
            return;
        }

        HttpSession httpSession = SessionUtils.getSession();
        if (httpSession != null) {
            httpSession.setAttribute(SESSION_ATTRIBUTE, this);
        }

        // The core context must become currentBeans before the getBean calls below, which would
        // otherwise throw.
        beanContext = new CoreBeanContext(serverBeans, this);
        currentBeans = beanContext;

        AppEventListener listener = getBean(AppEventListener.class);
        listener.onAppInit(this);

        AppSettings appSettings = getBean(AppSettings.class);
        // The locale comes from settings before plugins load and before the main layout and
        // welcome view are obtained.
        setLocale(appSettings.getLocale());

        PluginLoader pluginLoader = getBean(PluginLoader.class);
        pluginLoader.load();

        mainView = getBean(MainLayout.class);

        setContent(mainView);

        WelcomeView welcome = getBean(WelcomeView.class);
        mainView.showView(welcome);

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));

        // The start hook runs last, once the welcome view is shown; dispose calls the matching
        // onStop.
        AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
        if (lifecycle != null) {
            lifecycle.onStart(this);
        }
    }

    /**
     * Returns true, so init continues, when there is no current page or its location does not end
     * with "popup/help". Otherwise it replaces the content with a centered message and returns
     * false.
     */
    private boolean checkNotHelpPopup() {
        Page current = Page.getCurrent();

        if (current == null) {
            return true;
        }

        if (!StringUtils.endsWith(current.getLocation().toString(), "popup/help")) {
            return true;
        }

        VerticalLayout vl = new VerticalLayout();
        vl.setSizeFull();

        Label label = new Label();
        label.setSizeUndefined();
        label.setValue("Help is available only when you open the project.");
        vl.addComponent(label);
        vl.setComponentAlignment(label, Alignment.MIDDLE_CENTER);

        setContent(vl);

        return false;
    }

    /**
     * Tray style at the bottom left, shown for notificationDelayMs. It goes through
     * showNotification, so the message is also recorded and forwarded.
     */
    public void showTrayNotification(String message) {
        Notification notification = new Notification(message);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    /**
     * Same as showTrayNotification but with a description line; onMessageEvent uses it for bus
     * messages.
     */
    public void showTrayNotificationWithDescription(String message, String description) {
        Notification notification = new Notification(message, description);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    /**
     * Static entry point for code without an App reference. When the current UI is an App, the
     * notification goes through showNotification and is recorded and forwarded. Otherwise it is
     * only shown on the current page, and it is dropped when there is no page. The 3000 ms delay
     * equals notificationDelayMs.
     */
    public static void showGlobalNotification(String caption, @Nullable String description) {
        Notification notification = new Notification(caption);
        if (description != null)
            notification.setDescription(description);
        notification.setDelayMsec(3000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        UI ui = UI.getCurrent();
        if (ui instanceof App) {
            ((App) ui).showNotification(notification);
        } else {
            Page page = Page.getCurrent();
            if (page != null)
                notification.show(page);
        }
    }

    /**
     * The Yes and No captions come from Messages, so the dialog follows the UI locale.
     */
    public ProgressDialog showConfirmDialog(String text, DialogCallback callback) {
        Messages messages = getBean(Messages.class);
        return showYesNoDialog(text, messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO), callback);
    }

    public ProgressDialog showYesNoDialog(String text, String yesButtonCaption, String noButtonCaption,
                                          DialogCallback callback) {
        // Captions are passed yes first, then no, and ConfirmAction relays the chosen option to
        // the callback.
        return showOptionsDialog(
                getMessages().getMessage("ConfirmDialog.title"),
                text,
                new String[]{yesButtonCaption, noButtonCaption},
                new ConfirmAction(this, callback));
    }

    public MessageDialog showDialog(String title, String imgPath, String text, HeaderSettings headerSettings) {
        return MessageDialog.create(getMessages(), this, title, imgPath, text, headerSettings);
    }

    /**
     * Dialogs created here and by showOptionsDialogWithFlags both get the component id
     * "optionsDialog".
     */
    public ProgressDialog showOptionsDialog(String title, String message, String[] options, @Nullable DialogListener listener) {
        ProgressDialog dialog = ProgressDialog.create(this, title, message, options, listener);
        com.telsaria.studio.ui.common.ComponentIds.assignId(dialog, "optionsDialog");
        return dialog;
    }

    public ProgressDialog showOptionsDialogWithFlags(String title, String message, String[] controls,
                                                     @Nullable Map<String, Boolean> flags, DialogListener listener) {
        ProgressDialog dialog = ProgressDialog.create(this, title, message, controls, flags, listener);
        com.telsaria.studio.ui.common.ComponentIds.assignId(dialog, "optionsDialog");
        return dialog;
    }

    /**
     * Unlike the other option dialogs, this one is constructed directly with extra components
     * keyed by name and shown on this UI, and it gets no component id.
     */
    public ProgressDialog createOptionsDialog(String title, String message, String[] options, Map<String, Component> contents, DialogListener listener) {
        ProgressDialog dialog = new ProgressDialog(title, message, options, listener, null, contents);
        dialog.show(this);
        return dialog;
    }

    public void openProject(Project project) {
        // The project context wraps the core context, and lookups switch to a UiBeanContext over
        // it, so each later getBean here resolves project-scoped beans.
        projectContext = new ProjectBeanContext(beanContext, project);
        currentBeans = new UiBeanContext(projectContext);

        ActionRegistry actionRegistry = projectContext.getBean(ActionRegistry.class);
        // Actions are registered before the plugin manager starts.
        actionRegistry.initialize();

        PluginManager pluginManager = currentBeans.getBean(PluginManager.class);
        pluginManager.start();

        ProjectView projectView = getBean(ProjectView.class);
        mainView.showView(projectView);

        Page.getCurrent().setTitle(getMessages().getMessage("App.mainTitle", new Object[]{project.getName()}));

        // Registration comes last; from here on, onErrorEvent and onMessageEvent receive bus
        // events.
        getBean(EventBus.class).register(this);
    }

    public void goHome() {
        // The project context is released before the welcome view is looked up, so the view comes
        // from the core context.
        closeProjectContext();
        showWelcomeView();
    }

    /**
     * Disposes the project context if one is open, then always resets lookups to the core context.
     */
    private void closeProjectContext() {
        if (projectContext != null) {
            projectContext.dispose();
            projectContext = null;
        }
        currentBeans = beanContext;
    }

    public void showWelcomeView() {
        WelcomeView welcome = getBean(WelcomeView.class);
        mainView.showView(welcome);
        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    /**
     * Closes the project and shows the reopen screen with driverId as the closed reason; the title
     * falls back to the welcome title.
     */
    public void openProjectView(Project project, String driverId) {
        closeProjectContext();

        ReopenProjectScreen reopenProjectScreen = getBean(ReopenProjectScreen.class);
        reopenProjectScreen.setClosedReason(driverId);
        reopenProjectScreen.setProject(project);
        mainView.showView(reopenProjectScreen);
        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        // Errors posted with this App as their source are skipped, so they are not reported a
        // second time.
        if (event.getSource() == this) {
            return;
        }

        reportError(event);
    }

    private void reportError(ErrorEvent event) {
        // Only loggable events are written to the log; every event is still recorded and shown.
        if (event.isLoggable()) {
            log.error("Exception occured", event.getException());
        }

        PageContext pageContext = currentBeans.getBean(PageContext.class);
        Project project = currentBeans.findBean(Project.class);

        pageContext.recordNotification(project, event.getException());

        // ErrorReporter is looked up in the core context, not through currentBeans.
        ErrorReporter errorReporter = beanContext.getBean(ErrorReporter.class);

        // The report runs inside the UI lock through the timed accessSynchronously below.
        accessSynchronously(new ErrorReportTask(this, errorReporter, event));
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        showTrayNotificationWithDescription(event.getCaption(), event.getDescription());
    }

    public String getPathPrefix() {
        // For example, "/studio" gives "/studio/" and a null path gives "".
        return contextPath == null ? "" : contextPath + "/";
    }

    public Messages getMessages() {
        return getBean(Messages.class);
    }

    public boolean isDevMode() {
        return getBean(AppSettings.class).isDevMode();
    }

    public boolean hasModalWindow() {
        // Returns true as soon as any open window is modal.
        for (Window w : getWindows()) {
            if (w.isModal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void accessSynchronously(Runnable r) {
        // Each task is timed. A run longer than notificationDelayMs, such as 3500 ms against 3000,
        // is logged at debug level. The clock starts inside the lock, so waiting for the lock is
        // not counted.
        super.accessSynchronously(() -> {
            long timestampStart = System.currentTimeMillis();
            r.run();
            long time = System.currentTimeMillis() - timestampStart;
            if (time > notificationDelayMs)
                log.debug("[perf] Too long UI locking [{} ms]", time);
        });
    }

}
