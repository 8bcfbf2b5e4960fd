/*
 * Vaadin UI for the studio. It builds an app-scoped bean container on init and then switches the
 * active bean provider between app scope and a page-over-project scope as projects open and close.
 * getBean always delegates to whichever provider is current, so the same call resolves different
 * beans after projectOpened, projectClosed or projectToReopened. Notifications pass through
 * showWrapNotification, which records statistics, strips no-console sections, shows the tray popup
 * and echoes to the console. Exceptions from the event bus go to statistics and then to the
 * exception handlers under the UI lock. dispose releases the server registration, then project
 * scope, then app scope.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.plugin.AppExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.PageExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.ProjectExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.exception.ExceptionHandlers;
import com.telsaria.studio.ui.exception.IllegalConcurrentAccessException;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastReceiver;
import com.telsaria.studio.ui.pico.AppBeans;
import com.telsaria.studio.ui.pico.PageBeans;
import com.telsaria.studio.ui.pico.ProjectBeans;
import com.telsaria.studio.ui.pico.ServerBeans;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.data.Validator;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.IncorrectConcurrentAccessHandler;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.Page;
import com.vaadin.server.SystemError;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.Connector;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import elemental.json.Json;
import elemental.json.JsonArray;

import java.io.Serializable;
import java.net.SocketException;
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
 * Push runs over WebSocket with XHR as the transport. PreserveOnRefresh keeps this same UI
 * instance, and so its bean scopes and open project, when the browser page is reloaded.
 */
@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
@Theme("studio")
public class App
    extends UI
    implements BeanProvider, ModelHolder.Listener
{
    /**
     * Session attribute key under which init stores this App in the HTTP session.
     */
    public static final String APP_SESSION_ATTR = "StudioApp";

    /**
     * Text wrapped in these tags stays in the popup, with the tags removed, but is cut out of the
     * console echo.
     */
    private static final String NO_CONSOLE_OPEN_TAG = "<noconsole>";
    private static final String NO_CONSOLE_CLOSE_TAG = "</noconsole>";

    /**
     * Limit in milliseconds; accessSynchronously logs at debug any locked task that runs longer
     * than this.
     */
    private static final int LOG_LONG_REQUESTS_THRESHOLD = 3000;

    /** The tray notifications' display time. */
    private final int notificationDelayMs = 3000;

    Logger log;

    /**
     * App-scoped beans, created in init and kept for the UI's lifetime; each project scope is
     * built on top of them.
     */
    private AppBeans appBeans;
    /**
     * Set only while a project is open; disposeProjectBeans disposes it and sets it back to null.
     */
    ProjectBeans projectBeans;
    /**
     * Scope used by getBean. It is null until init succeeds, appBeans while no project is open,
     * and a PageBeans over projectBeans while one is open.
     */
    private BeanProvider beanProvider;

    private MainWindow mainWindow;

    /**
     * Null for a root deployment because init maps an empty context path to null, which lets
     * getContextPath return "".
     */
    private String contextPath;

    static {
        // Installed once when the class loads and shared by every App. The intersection cast makes
        // the lambda Serializable, so it can sit in serialized session state. It logs the stack
        // trace of a freshly created exception, so the trace shows the offending caller.
        IncorrectConcurrentAccessHandler.set((IncorrectConcurrentAccessHandler & Serializable) () -> {
            Logger log = LoggerFactory.getLogger(App.class);
            log.error(ExceptionUtils.getStackTrace(new IllegalConcurrentAccessException()));
        });
    }

    /**
     * Server-wide beans read from the servlet context in init; they supply the UDP receiver and
     * the Jetty server.
     */
    private ServerBeans serverBeans;

    public App() {
        log = LoggerFactory.getLogger(getClass());

        // Installed here on the UI; init installs another instance on the VaadinSession as well.
        setErrorHandler(new AppErrorHandler(this));
    }

    @Override
    public <T> T getBean(Class<T> cls) {
        // Fails with IllegalStateException both for an unknown bean class and for any call made
        // before init has set beanProvider.
        T bean = getBeanOrNull(cls);
        if (bean != null)
            return bean;
        else
            throw new IllegalStateException("Cannot get bean of class " + cls.getName());
    }

    @Override
    @Nullable
    public <T> T getBeanOrNull(Class<T> cls) {
        // Returns null before init has set a provider, instead of failing.
        return beanProvider == null ? null : beanProvider.getBeanOrNull(cls);
    }

    @Override
    public void close() {
        // Beans are released before Vaadin detaches the UI, while the App is still a usable
        // reference for unregisterApp.
        dispose();

        super.close();
    }

    public void dispose() {
        try {
            // Teardown order: leave the UDP receiver first, then project scope, then app scope,
            // because project beans are built over app beans.
            if (serverBeans != null) {
                UdpBroadcastReceiver udpBroadcastReceiver = serverBeans.getBeanOrNull(UdpBroadcastReceiver.class);
                if (udpBroadcastReceiver != null)
                    udpBroadcastReceiver.unregisterApp(this);
            }

            if (projectBeans != null)
                projectBeans.dispose();

            if (appBeans != null)
                appBeans.dispose();

        } catch (Exception e) {
            // Errors are swallowed so close() still reaches super.close(); a failure in an early
            // step skips the later ones.
            log.debug("Error disposing application", e);
        }
    }

    public boolean containsWindow(Class<? extends Window> aClass) {
        // Exact class match, so an open subclass of aClass does not count.
        return getWindows().stream()
                .anyMatch(w -> w.getClass().equals(aClass));
    }

    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    public void showWrapNotification(Notification notification) {
        // Needs init to have run: beanProvider is dereferenced directly, so it must not be null.
        StatManager statManager = beanProvider.getBean(StatManager.class);
        Project project = beanProvider.getBeanOrNull(Project.class);
        statManager.onNotification(project, notification.getCaption(), notification.getDescription());
        // Must run before the popup is shown because it rewrites the notification's description.
        // It returns the console version of the description separately.
        String consoleDescription = processNoConsoleTags(notification);

        // HTML is enabled because both the popup and the console echo, via printlnHtml, carry
        // markup such as the </br> separator.
        notification.setHtmlContentAllowed(true);

        // access hands the show to Vaadin's session-locked queue instead of blocking the caller
        // the way accessSynchronously does.
        access(new ShowNotificationTask(this, notification));

        Console console = beanProvider.getBeanOrNull(Console.class);

        // The console echo happens for every plain Notification, and for a StudioNotification only
        // when its writeConsole flag is still true, which is the default.
        if (console != null && (!(notification instanceof StudioNotification) || ((StudioNotification) notification).isWriteConsole())) {
            console.printlnHtml(notification.getCaption() + consoleDescription);
        }
    }

    /**
     * Returns "" for a null or empty description; otherwise returns "</br>" plus the description
     * with each tagged span removed, and strips only the tags from the popup text. Example:
     * "a<noconsole>b</noconsole>c" becomes "abc" in the popup and "</br>ac" for the console.
     */
    private String processNoConsoleTags(Notification notification) {
        if (Strings.isNullOrEmpty(notification.getDescription())) {
            return "";
        }

        String consoleDescription = "</br>" + notification.getDescription();

        StringBuilder sb;
        if (consoleDescription.contains(NO_CONSOLE_OPEN_TAG)) {
            String description = notification.getDescription();
            description = description
                    .replace(NO_CONSOLE_OPEN_TAG, "")
                    .replace(NO_CONSOLE_CLOSE_TAG, "");

            notification.setDescription(description);

            while (consoleDescription.contains(NO_CONSOLE_OPEN_TAG)) {
                int start = consoleDescription.indexOf(NO_CONSOLE_OPEN_TAG);
                // The close tag is searched from the start of the string. A missing close tag cuts
                // everything from the open tag to the end; otherwise the cut extends past the
                // 12-character close tag.
                int end = consoleDescription.indexOf(NO_CONSOLE_CLOSE_TAG);
                if (end == -1) {
                    end = consoleDescription.length();
                } else {
                    end += NO_CONSOLE_CLOSE_TAG.length();
                }

                sb = new StringBuilder(consoleDescription);
                sb.replace(start, end, "");

                consoleDescription = sb.toString();
            }
        }

        return consoleDescription;
    }

    @Override
    protected void init(VaadinRequest request) {
        // emptyToNull turns the root context "" into null, which getContextPath relies on.
        contextPath = Strings.emptyToNull(request.getContextPath());
        // A help popup URL gets a placeholder page and skips the whole bean setup below.
        if (!checkHelpUrl()) return;

        ServletContext servletContext = VaadinServlet.getCurrent().getServletContext();
        // Written to the servlet context under this key by server start-up. When it is missing,
        // the UI stays blank and beanProvider stays null.
        serverBeans = (ServerBeans) servletContext.getAttribute("ServerBeans");
        if (serverBeans == null) {
            log.error("ServerBeans not found in ServletContext");
            return;
        }

        // Stored so session-level code can find this App through APP_SESSION_ATTR.
        HttpSession httpSession = SessionManager.getHttpSession();
        if (httpSession != null)
            httpSession.setAttribute(APP_SESSION_ATTR, this);

        VaadinSession vaadinSession = getSession();
        // The session may not be attached yet during init, so the thread's current session is used
        // as a fallback.
        if (vaadinSession == null)
            vaadinSession = VaadinSession.getCurrent();
        if (vaadinSession != null)
            vaadinSession.setErrorHandler(new AppErrorHandler(this));
        appBeans = new AppBeans(serverBeans, this);
        // Must come before any getBean call below; until this point getBean throws.
        beanProvider = appBeans;

        ModelHolder model = getBean(ModelHolder.class);
        // Registers this App for model callbacks through the ModelHolder.Listener it implements.
        model.addListener(this);

        Config config = getBean(Config.class);
        setLocale(config.getLocale());
        String runFromElectronValue = servletContext.getInitParameter("runFromElectron");
        // parseBoolean yields false for a missing init parameter and for any value other than
        // "true" (case ignored).
        boolean isRunFromElectron = Boolean.parseBoolean(runFromElectronValue);
        config.setRunFromElectron(isRunFromElectron);
        if(isRunFromElectron) {
            initElectronApi();
        }

        // App extensions are notified before MainWindow is fetched, so their setup is in place
        // when the window is built.
        getBean(AppExtensionConstructedListenerHolder.class).fireExtensionConstructedListeners();

        mainWindow = getBean(MainWindow.class);

        setContent(mainWindow);

        mainWindow.setView(getBean(WelcomeView.class));
        Page.getCurrent().setTitle(addVersionToTitle(getMessages().get("App.welcomeTitle")));

        UdpBroadcastReceiver udpBroadcastReceiver = serverBeans.getBeanOrNull(UdpBroadcastReceiver.class);
        // Paired with unregisterApp in dispose.
        if (udpBroadcastReceiver != null)
            udpBroadcastReceiver.registerApp(this);
    }

    private void initElectronApi() {
        JavaScript js = getPage().getJavaScript();
        // Registers browser-callable functions, which are only needed when running inside the
        // Electron shell. Both return quietly when server beans or the Jetty server are absent.
        js.addFunction("stopJettyServer", (JavaScriptFunction & Serializable) arguments -> {
            if (serverBeans == null)
                return;

            Server jettyServer = serverBeans.getJettyServer();
            if (jettyServer == null)
                return;

            try {
                log.info("Stop jetty server");
                jettyServer.stop();
            } catch (InterruptedException ie) {
                // Interruption during stop is expected here and is only logged at info level.
                log.info("InterruptedException on jetty server stop");
            } catch (Exception e) {
                log.warn("Error stopping the server", e);
            }
        });

        // Lets the shell close this UI, which also runs dispose through the close override.
        js.addFunction("closeUI", (JavaScriptFunction & Serializable) arguments -> close());
    }

    /**
     * Returns true to continue with init when there is no current page or the URL does not end in
     * "popup/help". Otherwise it replaces the content with a centred notice and returns false.
     */
    private boolean checkHelpUrl() {
        Page page = Page.getCurrent();
        if (page == null) {
            return true;
        }

        String location = page.getLocation().toString();
        if (!StringUtils.endsWith(location, "popup/help")) {
            return true;
        }

        VerticalLayout content = new VerticalLayout();
        content.setSizeFull();

        Label unavailableLabel = new Label();
        unavailableLabel.setSizeUndefined();
        unavailableLabel.setValue("Help is available only when you open the project.");
        content.addComponent(unavailableLabel);
        content.setComponentAlignment(unavailableLabel, Alignment.MIDDLE_CENTER);

        setContent(content);

        return false;
    }

    public void showAccessSynchronouslyNotification(String caption) {
        // Blocks the caller until the UI lock is held, then builds and shows the notification
        // inside it.
        accessSynchronously(() -> showWrapNotification(caption));
    }

    public void showAccessSynchronouslyNotification(String caption, String description) {
        accessSynchronously(() -> showWrapNotification(caption, description));
    }

    public void showWrapNotification(String caption) {
        Notification notification = new Notification(caption);
        // Wrap notifications stay 5000 ms, while the showTray* methods use notificationDelayMs
        // (3000 ms).
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        showWrapNotification(notification);
    }

    public void showWrapNotification(String caption, String description) {
        Notification notification = new Notification(caption, description);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        showWrapNotification(notification);
    }

    /**
     * Callable from any thread. When the current UI is not an App, the notification is shown
     * directly, with no statistics or console echo; with no current page it is not shown.
     */
    public static void tryShowNotification(String caption, @Nullable String description) {
        Notification notification = new Notification(caption);
        if (description != null)
            notification.setDescription(description);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        UI ui = UI.getCurrent();
        // Only the App path records statistics and echoes to the console.
        if (ui instanceof App) {
            ((App) ui).showWrapNotification(notification);
        } else {
            Page page = Page.getCurrent();
            if (page != null)
                notification.show(page);
        }
    }

    public OptionsDialog showConfirmDialog(String caption, final ConfirmListener listener) {
        Messages msg = getBean(Messages.class);
        // Uses the localized OK and Cancel captions, in that order, so OK is button index 0.
        return showConfirmDialog(caption, msg.get(Messages.Common.OK), msg.get(Messages.Common.CANCEL), listener);
    }

    public OptionsDialog showConfirmDialog(String caption, String okCaption, String cancelCaption, final ConfirmListener listener) {
        OptionsDialog optionsDialog = showOptionsDialog(
                getMessages().get("ConfirmDialog.title"),
                caption,
                new String[]{okCaption, cancelCaption},
                new OptionsDialog.Listener() {
                    @Override
                    public void onClose(int result) {
                        // A null listener is allowed; the dialog then just closes.
                        if (listener == null) return;

                        // Index 0, the OK caption, maps to true; any other index, such as 1 for
                        // cancel, maps to false.
                        listener.onClose(result == 0);
                    }
                });
        return optionsDialog;
    }

    public InputDialog showInputDialog(String title, String caption, String defaultValue, InputDialog.Listener listener) {
        return InputDialog.show(getMessages(), this, title, caption, defaultValue, listener);
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] captions, @Nullable OptionsDialog.Listener listener) {
        OptionsDialog optionsDialog = OptionsDialog.show(this, title, message, captions, listener);
        // Tags the dialog with the fixed id "optionsDialog"; showCustomDialog does not set this
        // id.
        DebugIdHelper.setDebugId(optionsDialog, "optionsDialog");
        return optionsDialog;
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] captions, @Nullable Map<String, Boolean> checkboxValues, OptionsDialog.Listener listener) {
        OptionsDialog optionsDialog = OptionsDialog.show(this, title, message, captions, checkboxValues, listener);
        DebugIdHelper.setDebugId(optionsDialog, "optionsDialog");
        return optionsDialog;
    }

    public OptionsDialog showCustomDialog(String title, String message, String[] captions, Map<String, Component> customComponents, OptionsDialog.Listener listener) {
        OptionsDialog optionsDialog = new OptionsDialog(title, message, captions, listener, null, customComponents);
        optionsDialog.show(this);
        return optionsDialog;
    }

    public OptionsDialog showCustomDialog(String title, String message, String[] captions, @Nullable Map<String, Boolean> checkboxValues, Map<String, Component> customComponents, OptionsDialog.Listener listener) {
        OptionsDialog optionsDialog = new OptionsDialog(title, message, captions, listener, checkboxValues, customComponents);
        optionsDialog.show(this);
        return optionsDialog;
    }

    public void projectOpened(Project project) {
        // Scopes nest: project beans over app beans, page beans over project beans. Once
        // beanProvider is switched, getBean resolves the page scope first.
        projectBeans = new ProjectBeans(appBeans, project);
        beanProvider = new PageBeans(projectBeans);

        ProjectExtensionConstructedListenerHolder projectExtensionRegistrar = projectBeans.getBean(ProjectExtensionConstructedListenerHolder.class);
        // Project extensions are notified before page extensions, matching the order in which the
        // scopes nest.
        projectExtensionRegistrar.fireExtensionConstructedListeners();

        PageExtensionConstructedListenerHolder pageExtensionRegistrar = beanProvider.getBean(PageExtensionConstructedListenerHolder.class);
        pageExtensionRegistrar.fireExtensionConstructedListeners();

        // Both beans come from the new page scope and are resolved before the lock is taken.
        ProjectView projectView = getBean(ProjectView.class);
        ProjectState projectState = getBean(ProjectState.class);

        // The view swap and title change touch UI state, so they run under the UI lock.
        accessSynchronously(() -> {
            mainWindow.setView(projectView);
            final Messages messages = getMessages();
            Page.getCurrent().setTitle(addVersionToTitle(messages.format("App.mainTitle", project.getName())));
        });

        // Set after the view swap has completed, outside the lock.
        projectState.setProjectViewOpened(true);
    }

    public void projectClosed() {
        disposeProjectBeans();
        openWelcomeView();
    }

    private void disposeProjectBeans() {
        if (projectBeans != null) {
            projectBeans.dispose();
            projectBeans = null;
        }

        // The provider falls back to app scope whether or not a project was open.
        beanProvider = appBeans;
    }

    public void openWelcomeView() {
        // Resolved from app scope, because disposeProjectBeans has already reset beanProvider.
        WelcomeView welcomeView = getBean(WelcomeView.class);
        mainWindow.setView(welcomeView);
        Page.getCurrent().setTitle(addVersionToTitle(getMessages().get("App.welcomeTitle")));
    }

    /**
     * The reopen screen is taken from app scope because the project beans are already gone.
     * The watch engine's thread calls it, so it runs under the UI's lock, as projectOpened does.
     */
    public void projectToReopened(Project project, String reasonMessage) {
        accessSynchronously(() -> {
            disposeProjectBeans();

            ReopenProjectScreen reopenProjectScreen = getBean(ReopenProjectScreen.class);
            reopenProjectScreen.setReasonMessage(reasonMessage);
            reopenProjectScreen.setProject(project);
            mainWindow.setView(reopenProjectScreen);

            Page.getCurrent().setTitle(addVersionToTitle(getMessages().get("App.welcomeTitle")));
        });
    }

    @Subscribe
    public void onException(ExceptionEvent event) {
        // Skips events whose source is this App, so an event this App posted is not handled twice.
        if (event.getSource() == this)
            return;

        _onException(event);
    }

    void _onException(ExceptionEvent event) {
        // Logging is optional per event, while statistics and the handler dispatch below always
        // happen.
        if (event.isLogging())
            log.error("Exception occured", event.getThrowable());

        StatManager statManager = beanProvider.getBean(StatManager.class);
        statManager.onException(beanProvider.getBeanOrNull(Project.class), event.getThrowable());

        // The handlers come from app scope, so they are the same instance with or without an open
        // project.
        ExceptionHandlers handlers = appBeans.getBean(ExceptionHandlers.class);
        // Handlers run under the UI lock, and this call blocks until they have finished.
        accessSynchronously(new EventDispatchTask(this, handlers, event));
    }

    @Subscribe
    public void onNotification(NotificationEvent event) {
        // A blank or whitespace-only message shows the caption alone.
        if (StringUtils.isBlank(event.getMessage()))
            showWrapNotification(event.getCaption());
        else
            showWrapNotification(event.getCaption(), event.getMessage());
    }

    public String getContextPath() {
        // A null path gives ""; "/studio" gives "/studio/".
        return contextPath == null ? "" : (contextPath + "/");
    }

    public Messages getMessages() {
        return getBean(Messages.class);
    }

    public boolean isReadOnlyMode() {
        Config config = getBean(Config.class);
        return config.isReadOnlyMode();
    }

    public static class StudioNotification extends Notification {
        private boolean isWriteConsole;

        public StudioNotification(String caption) {
            super(caption);
            isWriteConsole = true;
        }

        public StudioNotification(String caption, String description) {
            super(caption, description);
            isWriteConsole = true;
        }

        public boolean isWriteConsole() {
            return isWriteConsole;
        }

        public void setWriteConsole(boolean writeConsole) {
            isWriteConsole = writeConsole;
        }
    }

    public boolean hasModalWindow() {
        // True as soon as any attached window is modal.
        for (Window child : getWindows()) {
            if (child.isModal())
                return true;
        }

        return false;
    }

    @Override
    public void accessSynchronously(Runnable runnable) throws UIDetachedException {
        // Wraps every locked task, including those from AppLockImpl, with timing. If the task
        // throws, the duration is not logged.
        super.accessSynchronously(() -> {
            long startTs = System.currentTimeMillis();

            runnable.run();

            long t = System.currentTimeMillis() - startTs;
            if (t > LOG_LONG_REQUESTS_THRESHOLD) {
                log.debug("[perf] Too long UI locking [{} ms]", t);
            }
        });
    }

    public void callElectronUiApi(String... arguments) {
        log.debug("Calling Electron UI API: " + Arrays.toString(arguments));
        // Each argument becomes a JSON string literal, so quotes are escaped. For example,
        // ("open", "x") runs callElectronUiApi(["open","x"]) in the browser.
        JsonArray paramsArray = Json.createArray();
        int i = 0;
        for (String arg: arguments) {
            paramsArray.set(i, Json.create(arg));
            i++;
        }

        getPage().getJavaScript().execute("callElectronUiApi(" + paramsArray.toJson() + ")");
    }

    private String addVersionToTitle(String title) {
        Config config = getBean(Config.class);
        // For example, "Welcome" becomes "Welcome SE" under Electron. The release is appended as "
        // v." plus the number unless Studio reports "?".
        if (config.isRunFromElectron()) {
            title += " SE";
        }

        String releaseNumber = Studio.getReleaseNumber();
        if (!releaseNumber.equals("?")) {
            title += " v." + releaseNumber;
        }

        return title;
    }

    /**
     * Error handler that sorts failures by their root cause and either handles them itself or
     * passes them on as an ExceptionEvent.
     */
    private class DefaultErrorHandler implements ErrorHandler {
        @Override
        public void error(com.vaadin.server.ErrorEvent event) {
            // Most likely a browser closed the socket
            if (event.getThrowable() instanceof SocketException) {
                log.info("SocketException occured. Most likely a browser closed the socket.");
                return;
            }

            log.error("Exception occured", event.getThrowable());

            // The root cause drives every check below, so wrapped SilentException or
            // InvalidValueException instances are still recognised.
            Throwable t = Throwables.getRootCause(event.getThrowable());

            if (t instanceof SilentException) {
                SilentException e = (SilentException) t;

                // A SilentException with an empty message shows nothing. One with a description
                // gets a two-line notification.
                if (!Strings.isNullOrEmpty(e.getMessage())) {
                    if (!Strings.isNullOrEmpty(e.getDescription())) {
                        showWrapNotification(e.getMessage(), e.getDescription());
                    }
                    else {
                        showWrapNotification(e.getMessage());
                    }
                }

                return;
            }

            if (t instanceof Validator.InvalidValueException) {
                // Validation errors are only attached when a connector can be identified;
                // otherwise they are dropped.
                if (!(event instanceof ClientConnector.ConnectorErrorEvent))
                    return;

                Connector owner = ((ClientConnector.ConnectorErrorEvent) event).getConnector();
                if (owner instanceof AbstractComponent) {
                    if (t instanceof ErrorMessage)
                        ((AbstractComponent) owner).setComponentError((ErrorMessage) t);
                    else
                        ((AbstractComponent) owner).setComponentError(new SystemError(t));
                }
                return;
            }

            // The event is built from the root cause rather than the wrapper that was thrown.
            ExceptionEvent exceptionEvent = new ExceptionEvent(this, t, true, true, true, false);

            // Looks in the current scope first, then in project scope.
            EventEngine eventEngine = getBeanOrNull(EventEngine.class);
            if (eventEngine == null && projectBeans != null) {
                eventEngine = projectBeans.getBeanOrNull(EventEngine.class);
            }

            if (eventEngine != null) {
                eventEngine.post(exceptionEvent);
            } else {
                // With no engine to post to, the event is handled directly.
                _onException(exceptionEvent);
            }
        }
    }

    public void showTrayMessage(String message)
    {
        // Shown for 3000 ms through the base showNotification, so unlike showWrapNotification
        // there are no statistics and no console echo.
        Notification notification = new Notification(message);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showTrayNotification(String message) {
        Notification notification = new Notification(message);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showTrayNotificationWithDescription(String message, String description) {
        Notification notification = new Notification(message, description);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showTrayMessageWithDescription(String caption, String description)
    {
        Notification notification = new Notification(caption, description);
        notification.setDelayMsec(notificationDelayMs);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showError(String caption) {
        showError(caption, null);
    }

    public void showError(String caption, @Nullable String description) {
        // The error type uses Vaadin's error styling. Routing through showWrapNotification adds
        // statistics and a console echo; a null description echoes the caption only.
        Notification notification = new Notification(caption, description, Notification.Type.ERROR_MESSAGE);
        showWrapNotification(notification);
    }
}
