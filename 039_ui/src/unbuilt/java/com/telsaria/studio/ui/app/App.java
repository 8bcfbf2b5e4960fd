/*
 * Acts as the Vaadin root UI of the studio, owning bean lookup, view switching, notifications,
 * dialogs and error display for one browser tab. init reads ServerBeans from the servlet context
 * and builds a UiBeanProvider as the lookup target. It then registers this UI, sets the locale,
 * optionally exposes Electron callbacks, starts plugins, shows the welcome view and attaches to
 * AppLifecycle. Opening a project swaps serviceLocator to a ProjectBeanProvider, and closing it
 * swaps back, so the same getBean call resolves different beans over time. Notifications and
 * exceptions are recorded in HistoryService and then shown under the UI lock.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppRegistrar;
import com.telsaria.studio.backend.ContextProvider;
import com.telsaria.studio.backend.history.HistoryService;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.ProjectPluginInitializer;
import com.telsaria.studio.backend.plugin.ProjectPluginLoader;
import com.telsaria.studio.common.ConsoleOutput;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.PlatformInfo;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.VersionInfo;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.ConfirmHandler;
import com.telsaria.studio.ui.common.DialogRegistry;
import com.telsaria.studio.ui.errors.ExceptionPresenter;
import com.telsaria.studio.ui.errors.StackTraceCapture;
import com.telsaria.studio.ui.lifecycle.AppLifecycle;
import com.telsaria.studio.ui.beans.ProjectBeanContext;
import com.telsaria.studio.ui.beans.ProjectBeanProvider;
import com.telsaria.studio.ui.beans.ServerBeans;
import com.telsaria.studio.ui.beans.UiBeanProvider;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import elemental.json.Json;
import elemental.json.JsonArray;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push over WebSocket with XHR fallback lets access() calls made from background threads reach the
 * browser, and PreserveOnRefresh keeps this same UI instance when the page is reloaded.
 */
@Theme("studio")
@PreserveOnRefresh
@Push(transport = Transport.WEBSOCKET_XHR)
public class App extends UI implements ContextProvider, ServiceLocator {

    /**
     * Key under which init stores this UI in the HTTP session, when one exists.
     */
    public static final String StudioAppKey = "StudioApp";
    /**
     * Markers inside a notification description; text between them appears in the popup but is
     * left out of console output.
     */
    private static final String NOCONSOLE_OPEN = "<noconsole>";
    private static final String NOCONSOLE_CLOSE = "</noconsole>";
    /**
     * Threshold above which accessSynchronously logs the time the UI lock was held.
     */
    private static final int SLOW_UI_LOCK_MS = 3000;

    static {
        // Logs a captured stack trace whenever a connector is touched without holding its session
        // lock; the intersection cast makes the lambda Serializable along with the rest of the
        // Vaadin state.
        AbstractClientConnector.setIncorrectConcurrentAccessHandler((AbstractClientConnector.IncorrectConcurrentAccessHandler & Serializable) () ->
                LoggerFactory.getLogger(App.class).error(ExceptionUtils.getStackTrace(new StackTraceCapture())));
    }

    @SuppressWarnings("WeakerAccess")
    Logger logger = LoggerFactory.getLogger(getClass());

    private UiBeanProvider uiBeanProvider;

    /**
     * Non-null only while a project is open: set in onProjectOpened and cleared in
     * disposeProjectContext.
     */
    ProjectBeanContext projectBeanContext;

    /**
     * Current lookup target, either uiBeanProvider or a project provider; it stays null until init
     * reaches the bean setup, so findBean returns null and getBean throws before then.
     */
    private ServiceLocator serviceLocator;

    private MainView mainView;

    /**
     * Request context path, or null when it is empty; getPathPrefix turns it into a usable prefix.
     */
    private String pathPrefix;

    private ServerBeans serverBeans;

    public App() {
        // Installed in the constructor so errors raised before init are already handled; init
        // later sets the same kind of handler on the session.
        setErrorHandler(new AppErrorHandler(this));
    }

    @Override
    public <T> T getBean(Class<T> type) {
        T bean = findBean(type);
        if (bean != null) {
            return bean;
        }
        throw new IllegalStateException("Cannot get bean of class " + type.getName());
    }

    @Nullable
    @Override
    public <T> T findBean(Class<T> type) {
        return serviceLocator == null ? null : serviceLocator.findBean(type);
    }

    @Override
    public void close() {
        // Resources are released before super.close, while the UI is still attached to its
        // session.
        disposeResources();
        super.close();
    }

    public void disposeResources() {
        // Order is lifecycle detach, then the project context, then the UI provider; the first
        // exception skips the remaining steps and is only logged at debug level.
        try {
            if (serverBeans != null) {
                AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
                if (lifecycle != null) {
                    lifecycle.detach(this);
                }
            }
            if (projectBeanContext != null) {
                projectBeanContext.dispose();
            }
            if (uiBeanProvider != null) {
                uiBeanProvider.dispose();
            }
        } catch (Exception e) {
            logger.debug("Error disposing application", e);
        }
    }

    /**
     * Compares exact classes, so a subclass of windowClass does not count as a match.
     */
    public boolean hasWindowOfClass(Class<? extends Window> windowClass) {
        return getWindows().stream()
                .anyMatch(window -> window.getClass().equals(windowClass));
    }

    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    public void showNotification(Notification notification) {
        // The notification is recorded in history before it is shown, with the current project
        // looked up through serviceLocator.
        HistoryService historyService = serviceLocator.getBean(HistoryService.class);
        historyService.addNotification(serviceLocator.findBean(Project.class), notification.getCaption(), notification.getDescription());

        // Computed before showing because it also strips the noconsole markers from the
        // notification's own description, which changes what the popup displays.
        String description = buildNotificationDescription(notification);
        notification.setHtmlContentAllowed(true);
        // access queues the show under the session lock, so it also works from a background
        // thread, with push delivering it.
        access(() -> {
            notification.show(Page.getCurrent());
        });
        ConsoleOutput consoleOutput = serviceLocator.findBean(ConsoleOutput.class);
        if (consoleOutput != null) {
            // Only a ConsoleNotification can opt out; every other notification is written whenever
            // a ConsoleOutput bean exists.
            if (!(notification instanceof ConsoleNotification) || ((ConsoleNotification) notification).isConsoleEnabled()) {
                consoleOutput.write(notification.getCaption() + description);
            }
        }
    }

    private String buildNotificationDescription(Notification notification) {
        // A null or empty description gives an empty suffix; otherwise the console text starts
        // with a line break.
        if (Strings.isNullOrEmpty(notification.getDescription()))
            return "";

        String description = "</br>" + notification.getDescription();

        //handle "noconsole" tags
        if (description.contains(NOCONSOLE_OPEN)) {
            notification.setDescription(notification.getDescription().replace(NOCONSOLE_OPEN, "").replace(NOCONSOLE_CLOSE, ""));
            while (description.contains(NOCONSOLE_OPEN)) {
                int nocsIndex = description.indexOf(NOCONSOLE_OPEN);
                int noceIndex = description.indexOf(NOCONSOLE_CLOSE);
                if (noceIndex == -1)
                    noceIndex = description.length();
                else
                    noceIndex = noceIndex + NOCONSOLE_CLOSE.length();

                StringBuilder sb = new StringBuilder(description);
                sb.replace(nocsIndex, noceIndex, "");
                description = sb.toString();
            }
        }

        return description;
    }

    @Override
    protected void init(VaadinRequest request) {
        // emptyToNull makes a root deployment give a null prefix, which getPathPrefix renders as
        // an empty string.
        pathPrefix = Strings.emptyToNull(request.getContextPath());
        // The help popup page only gets a placeholder message, and init stops before any beans are
        // created.
        if (!checkProjectPage()) {
            return;
        }

        ServletContext servletContext = VaadinServlet.getCurrent().getServletContext();
        // Without ServerBeans the UI stays empty and serviceLocator stays null, so later getBean
        // calls throw.
        serverBeans = (ServerBeans) servletContext.getAttribute("ServerBeans");
        if (serverBeans == null) {
            logger.error("ServerBeans not found in ServletContext");
            return;
        }

        HttpSession httpSession = SessionUtils.getHttpSession();
        if (httpSession != null) {
            httpSession.setAttribute(StudioAppKey, this);
        }
        // Falls back to the current thread's session when the UI is not yet linked to one.
        VaadinSession session = getSession();
        if (session == null) {
            session = VaadinSession.getCurrent();
        }
        if (session != null) {
            session.setErrorHandler(new AppErrorHandler(this));
        }

        // serviceLocator must be set here before the first getBean call, since every lookup goes
        // through it.
        uiBeanProvider = new UiBeanProvider(serverBeans, this);
        serviceLocator = uiBeanProvider;
        getBean(AppRegistrar.class).register(this);

        PlatformInfo platformInfo = getBean(PlatformInfo.class);
        setLocale(platformInfo.getLocale());

        // An absent init parameter parses as false, so the Electron functions are only registered
        // when it is explicitly "true".
        boolean runFromElectron = Boolean.parseBoolean(servletContext.getInitParameter("runFromElectron"));
        platformInfo.setRunFromElectron(runFromElectron);
        if (runFromElectron) {
            initElectronApi();
        }

        // Plugins are started before MainView is fetched, so their beans exist when the first
        // views are built.
        getBean(PluginManager.class).start();

        mainView = getBean(MainView.class);
        setContent(mainView);
        mainView.showView(getBean(WelcomeView.class));
        Page.getCurrent().setTitle(buildPageTitle(getMessages().getMessage("App.welcomeTitle")));

        // This attach is matched by the detach in disposeResources.
        AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
        if (lifecycle != null) {
            lifecycle.attach(this);
        }
    }

    private void initElectronApi() {
        // Registers functions that page JavaScript, such as an Electron shell, can call on this
        // UI; the casts make the method references Serializable.
        JavaScript javaScript = getPage().getJavaScript();
        javaScript.addFunction("stopJettyServer", (JavaScriptFunction & Serializable) this::stopJettyServer);
        javaScript.addFunction("closeUI", (JavaScriptFunction & Serializable) this::closeUi);
    }

    private boolean checkProjectPage() {
        // Returns true to continue normal init when there is no current page or the URL does not
        // end with "popup/help".
        Page page = Page.getCurrent();
        if (page == null) {
            return true;
        }
        if (!StringUtils.endsWith(page.getLocation().toString(), "popup/help")) {
            return true;
        }

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSizeFull();

        Label label = new Label();
        label.setSizeUndefined();
        label.setValue("Help is available only when you open the project.");
        verticalLayout.addComponent(label);
        verticalLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);

        setContent(verticalLayout);
        return false;
    }

    public void showTrayMessage(final String message) {
        // Runs under the session lock and blocks the caller until the notification has been
        // handled.
        accessSynchronously(() -> showTrayNotification(message));
    }

    public void showTrayMessage(final String caption, final String message) {
        accessSynchronously(() -> showTrayNotification(caption, message));
    }

    public void showTrayNotification(final String caption) {
        Notification notification = new Notification(caption);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showTrayNotification(final String caption, final String message) {
        Notification notification = new Notification(caption, message);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    /**
     * Static, so it can be used from code that holds no App reference; it resolves the App through
     * UI.getCurrent.
     */
    public static void showGlobalNotification(String caption, @Nullable String description) {
        Notification notification = new Notification(caption);
        if (description != null) {
            notification.setDescription(description);
        }
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        UI uI = UI.getCurrent();
        // Outside an App (or with no current UI) the notification is shown directly, if there is a
        // current page, and is not recorded in history or the console.
        if (uI instanceof App)
            ((App) uI).showNotification(notification);
        else if (Page.getCurrent() != null)
            notification.show(Page.getCurrent());
    }

    public OptionsDialog showConfirmDialog(String msgTracker, ConfirmHandler confirmHandler) {
        // Uses localized OK and Cancel captions as the yes and no buttons.
        Messages messages = getBean(Messages.class);
        return showConfirmDialog(msgTracker, messages.getMessage(Messages.Common.OK), messages.getMessage(Messages.Common.CANCEL), confirmHandler);
    }

    public OptionsDialog showConfirmDialog(String msgTracker, String yesButtonCaption, String noButtonCaption, ConfirmHandler confirmHandler) {
        // The ConfirmHandler is adapted to an OptionsListener, with the yes caption as the first
        // option and the no caption as the second.
        return showOptionsDialog(getMessages().getMessage("ConfirmDialog.title"),
                msgTracker, new String[]{yesButtonCaption, noButtonCaption},
                new ConfirmCallbackAdapter(this, confirmHandler));
    }

    public AppDialog openDialog(String title, String icon, String message, DialogCallback dialogCallback) {
        return AppDialog.create(getMessages(), this,  title, icon, message, dialogCallback);
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] options, @Nullable OptionsListener optionsListener) {
        // Each shown dialog is registered under the same "optionsDialog" name.
        OptionsDialog optionsDialog = OptionsDialog.create(this, title, message, options, optionsListener);
        DialogRegistry.register(optionsDialog, "optionsDialog");
        return optionsDialog;
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] options, @Nullable Map<String, Boolean> checkBoxes, OptionsListener optionsListener) {
        OptionsDialog optionsDialog = OptionsDialog.create(this, title, message, options, checkBoxes, optionsListener);
        DialogRegistry.register(optionsDialog, "optionsDialog");
        return optionsDialog;
    }

    public OptionsDialog createOptionsDialog(String title, String message, String[] options, Map<String, Component> components, OptionsListener optionsListener) {
        // Unlike showOptionsDialog, this attaches the dialog to this UI without registering it in
        // DialogRegistry.
        OptionsDialog optionsDialog;
        optionsDialog = new OptionsDialog(title, message, options, optionsListener, null, components);
        optionsDialog.attachTo(this);
        return optionsDialog;
    }

    public OptionsDialog createOptionsDialog(String title, String message, String[] options, @Nullable Map<String, Boolean> checkBoxes, Map<String, Component> components, OptionsListener optionsListener) {
        OptionsDialog optionsDialog;
        optionsDialog = new OptionsDialog(title, message, options, optionsListener, checkBoxes, components);
        optionsDialog.attachTo(this);
        return optionsDialog;
    }

    public void onProjectOpened(Project project) {
        // The project context is built on top of uiBeanProvider, and swapping serviceLocator makes
        // every later getBean call resolve project-level beans first.
        projectBeanContext = new ProjectBeanContext(uiBeanProvider, project);
        serviceLocator = new ProjectBeanProvider(projectBeanContext);

        // Plugin initialization runs before loading, and both run before the project views are
        // fetched.
        projectBeanContext.getBean(ProjectPluginInitializer.class).initialize();
        serviceLocator.getBean(ProjectPluginLoader.class).load();

        // This local shadows the field; the lambda uses this.mainView as the container and
        // mainView as the view to show.
        ProjectMainView mainView = getBean(ProjectMainView.class);
        ProjectNavigator projectNavigator = getBean(ProjectNavigator.class);
        accessSynchronously(() -> {
            this.mainView.showView(mainView);
            Page.getCurrent().setTitle(buildPageTitle(getMessages().getMessage("App.mainTitle", new Object[]{project.getName()})));
        });

        // Navigation is enabled only after the project view is in place.
        projectNavigator.setNavigationEnabled(true);
    }

    public void closeProject() {
        disposeProjectContext();
        showWelcomeScreen();
    }

    private void disposeProjectContext() {
        // Safe to call when no project is open; it always restores uiBeanProvider as the lookup
        // target.
        if (projectBeanContext != null) {
            projectBeanContext.dispose();
            projectBeanContext = null;
        }
        serviceLocator = uiBeanProvider;
    }

    public void showWelcomeScreen() {
        WelcomeView welcomeView = getBean(WelcomeView.class);
        mainView.showView(welcomeView);
        Page.getCurrent().setTitle(buildPageTitle(getMessages().getMessage("App.welcomeTitle")));
    }

    public void showProjectView(Project project, String currentLayout) {
        // Any open project context is disposed before the project view is shown, and the title
        // keeps the welcome text.
        disposeProjectContext();
        ProjectView projectView = getBean(ProjectView.class);
        projectView.setPath(currentLayout);
        projectView.setProject(project);
        mainView.showView(projectView);
        Page.getCurrent().setTitle(buildPageTitle(getMessages().getMessage("App.welcomeTitle")));
    }

    @Subscribe
    public void onExceptionEvent(ExceptionEvent event) {
        // Events whose source is this App are skipped, so it never reacts to its own posts.
        if (event.getSource() == this) {
            return;
        }
        showExceptionDialog(event);
    }

    private void showExceptionDialog(ExceptionEvent event) {
        // Only error events are logged, but every event is added to history and shown.
        if (event.isError()) {
            logger.error("Exception occured", event.getException());
        }

        HistoryService historyService = serviceLocator.getBean(HistoryService.class);
        historyService.addException(serviceLocator.findBean(Project.class), event.getException());

        // The presenter is taken from uiBeanProvider, not from the project-level locator.
        ExceptionPresenter exceptionPresenter = uiBeanProvider.getBean(ExceptionPresenter.class);
        accessSynchronously(new ExceptionDialogTask(this, exceptionPresenter, event));
    }

    @Subscribe
    public void onNotificationEvent(NotificationEvent event) {
        // A blank description, including whitespace only, gives a caption-only tray notification.
        if (StringUtils.isBlank(event.getDescription())) {
            showTrayNotification(event.getCaption());
        } else {
            showTrayNotification(event.getCaption(), event.getDescription());
        }
    }

    public String getPathPrefix() {
        // Example: a context path of "/studio" gives "/studio/", and a root deployment gives "".
        return pathPrefix == null ? "" : pathPrefix + "/";
    }

    public Messages getMessages() {
        return getBean(Messages.class);
    }

    public boolean isDebugMode() {
        return getBean(PlatformInfo.class).isDebug();
    }

    public boolean hasModalWindow() {
        for (Window window : getWindows()) {
            if (window.isModal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void accessSynchronously(Runnable runnable) {
        // Wraps the task to time how long it holds the lock; a run of 3500 ms is logged at debug
        // level, and a task that throws skips the timing log.
        super.accessSynchronously(() -> {
            long startedTime = System.currentTimeMillis();
            runnable.run();
            long lockTime = System.currentTimeMillis() - startedTime;
            if (lockTime > SLOW_UI_LOCK_MS) {
                logger.debug("[perf] Too long UI locking [{} ms]", lockTime);
            }
        });
    }

    public void callElectronUiApi(String[] args) {
        logger.debug("Calling Electron UI API: " + Arrays.toString(args));
        // Each argument becomes a JSON string element, so ["open", "x"] runs
        // callElectronUiApi(["open","x"]) in the browser.
        JsonArray jsonArray = Json.createArray();
        int i = 0;
        for (String arg : args) {
            jsonArray.set(i++, Json.create(arg));
        }
        getPage().getJavaScript().execute("callElectronUiApi(" + jsonArray.toJson() + ")");
    }

    /**
     * Invoked from page JavaScript; the arguments are ignored.
     */
    private void closeUi(JsonArray arguments) {
        close();
    }

    private void stopJettyServer(JsonArray arguments) {
        // Does nothing when init never found ServerBeans or no Jetty server is registered; stop
        // failures are logged and not rethrown.
        if (serverBeans == null) {
            return;
        }
        Server server = serverBeans.getServer();
        if (server == null) {
            return;
        }

        try {
            logger.info("Stop jetty server");
            server.stop();
        } catch (InterruptedException e) {
            logger.info("InterruptedException on jetty server stop");
        } catch (Exception e) {
            logger.warn("Error stopping the server", e);
        }
    }

    private String buildPageTitle(String title) {
        // Example: "Welcome" on an enterprise platform with version 2.1 becomes "Welcome SE
        // v.2.1"; a version of "?" adds no suffix.
        PlatformInfo platformInfo = getBean(PlatformInfo.class);
        if (platformInfo.isEnterprise()) {
            title += " SE";
        }

        String version = VersionInfo.getVersion();
        if (!version.equals("?")) {
            title += " v." + version;
        }

        return title;
    }
}
