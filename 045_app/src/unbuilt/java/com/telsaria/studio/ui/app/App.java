/*
 * Runs a Vaadin UI that builds per-session beans from a ServerBeans object kept in the servlet
 * context, then switches between welcome, project and help views by changing which BeanLookup
 * answers bean requests. init creates SessionBeans and makes it the lookup. openProject places
 * ProjectBeans on top of it through a ProjectBeanLookup. closeProject disposes the project beans
 * and restores the session lookup. Notifications and foreign exception events are recorded in a
 * NotificationHistoryRepository before they are shown under the session lock. close notifies an
 * optional AppLifecycleListener and then disposes the project and session beans.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppAware;
import com.telsaria.studio.backend.ContextAware;
import com.telsaria.studio.backend.notifications.NotificationHistoryRepository;
import com.telsaria.studio.backend.plugin.PluginRepository;
import com.telsaria.studio.backend.plugin.ProjectModel;
import com.telsaria.studio.backend.plugin.ProjectStructureUpdateListener;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.CommonMessage;
import com.telsaria.studio.common.ConsoleOutput;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioSettings;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.beans.ProjectBeanLookup;
import com.telsaria.studio.ui.beans.ProjectBeans;
import com.telsaria.studio.ui.beans.ServerBeans;
import com.telsaria.studio.ui.beans.SessionBeans;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.ConfirmCallback;
import com.telsaria.studio.ui.errors.ErrorDialog;
import com.telsaria.studio.ui.errors.IncorrectConcurrentAccessException;
import com.telsaria.studio.ui.lifecycle.AppLifecycleListener;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractClientConnector.IncorrectConcurrentAccessHandler;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.Position;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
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

@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
@Theme("studio")
public class App extends UI implements ContextAware, BeanLookup {
    /**
     * Key under which init stores this UI as an HTTP session attribute.
     */
    public static final String appSessionKey = "StudioApp";

    // Log a stack trace whenever a connector is accessed without holding the session lock
    static {
        // The intersection cast makes the lambda Serializable as well as a handler. The handler is
        // static and is installed once, when the class loads, so it applies to every connector and
        // not only to instances of this UI.
        AbstractClientConnector.setIncorrectConcurrentAccessHandler((IncorrectConcurrentAccessHandler & Serializable)
                () -> LoggerFactory.getLogger(App.class).error(ExceptionUtils.getStackTrace(new IncorrectConcurrentAccessException())));
    }

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Created by init; stays null if init returns early.
     */
    private SessionBeans sessionBeans;
    /**
     * Non-null only while a project is open; closeProject disposes it and sets it back to null.
     */
    ProjectBeans userBeans;
    /**
     * Every getBean and findBean call goes through this lookup: null before init succeeds,
     * sessionBeans on the welcome and help views, and a ProjectBeanLookup while a project is open.
     */
    private BeanLookup beanProvider;
    private MainLayout mainView;
    private String projectPath;
    private ServerBeans serverBeans;

    public App() {
        // Covers errors raised in this UI; init installs a second handler on the session.
        setErrorHandler(new AppErrorHandler(this));
    }

    /**
     * Fails loudly rather than returning null, including when init has not yet set up the bean
     * lookup.
     */
    @Override
    public <T> T getBean(Class<T> cls) {
        T obj = findBean(cls);
        if (obj == null) {
            throw new IllegalStateException("Cannot get bean of class " + cls.getName());
        } else {
            return obj;
        }
    }

    @Nullable
    @Override
    public <T> T findBean(Class<T> cls) {
        // Returns null rather than throwing before init assigns the lookup, for example on the
        // help-popup URL or when ServerBeans is missing.
        return beanProvider == null ? null : beanProvider.findBean(cls);
    }

    @Override
    public void close() {
        // Beans are released before the UI itself is marked closed.
        disposeResources();
        super.close();
    }

    /**
     * Runs in a fixed order: the lifecycle hook, then project beans, then session beans. All steps
     * share one try block, so if appClosed throws, neither bean set is disposed and the failure is
     * only logged at debug level.
     */
    public void disposeResources() {
        try {
            if (serverBeans != null) {
                AppLifecycleListener hook = serverBeans.findBean(AppLifecycleListener.class);
                if (hook != null)
                    hook.appClosed(this);
            }
            if (userBeans != null)
                userBeans.dispose();
            if (sessionBeans != null)
                sessionBeans.dispose();
        } catch (Exception e) {
            logger.debug("Error disposing application", e);
        }
    }

    public boolean hasWindowOfClass(Class<? extends Window> cls) {
        // Compares exact classes, so a window whose class is a subclass of cls does not match.
        return getWindows().stream().anyMatch(w -> w.getClass().equals(cls));
    }

    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    /**
     * The history entry receives the description as given, with any noconsole tags still in it.
     * formatDescription is called only after that, because it rewrites the notification's own
     * description.
     */
    public void showNotification(Notification notification) {
        // getBean throws if the repository is absent; the project comes from findBean and is null
        // while no project is open.
        NotificationHistoryRepository historyRepository = beanProvider.getBean(NotificationHistoryRepository.class);
        Project project = beanProvider.findBean(Project.class);
        historyRepository.addNotification(project, notification.getCaption(), notification.getDescription());

        String description = formatDescription(notification);

        notification.setHtmlContentAllowed(true);
        // access queues the show under the session lock, so it may run after this method returns.
        access(() -> notification.show(Page.getCurrent()));

        // The console sink is optional; with no sink the notification is only shown and recorded.
        ConsoleOutput logSink = beanProvider.findBean(ConsoleOutput.class);
        if (logSink != null) {
            // The caption is followed directly by the console description, which starts with a
            // line break when it is non-empty.
            logSink.write(notification.getCaption() + description);
        }
    }

    /**
     * Produces the console form of the description. For example, with description
     * "a<noconsole>b</noconsole>c", the notification's description becomes "abc" (only the tags
     * are stripped) and this method returns "</br>ac" (the tagged text is dropped). An empty or
     * null description returns "".
     */
    private String formatDescription(Notification notification) {
        if (Strings.isNullOrEmpty(notification.getDescription()))
            return "";

        String description = "</br>" + notification.getDescription();
        if (description.contains(NOCONSOLE_OPEN)) {
            notification.setDescription(notification.getDescription()
                    .replace(NOCONSOLE_OPEN, "").replace(NOCONSOLE_CLOSE, ""));

            // Each pass removes one open-tag-to-close-tag span and rescans, until no open tag is
            // left.
            while (description.contains(NOCONSOLE_OPEN)) {
                int startRemoveIndex = description.indexOf(NOCONSOLE_OPEN);
                int endRemoveIndex = description.indexOf(NOCONSOLE_CLOSE);
                // An open tag with no close tag removes everything from that tag to the end.
                if (endRemoveIndex == -1) {
                    endRemoveIndex = description.length();
                } else {
                    // The end index is moved past the close tag so that the tag itself is removed
                    // as well.
                    endRemoveIndex += NOCONSOLE_CLOSE.length();
                }
                StringBuilder descriptionBuilder = new StringBuilder(description);
                descriptionBuilder.replace(startRemoveIndex, endRemoveIndex, "");
                description = descriptionBuilder.toString();
            }
        }
        return description;
    }

    /**
     * Order matters: the bean lookup must be set before the first getBean call, and the lifecycle
     * hook is notified only after the welcome view is in place.
     */
    protected void init(VaadinRequest request) {
        // On the help-popup URL, checkPopupAllowed has already shown a message, and no beans are
        // created.
        if (!checkPopupAllowed())
            return;

        ServletContext sc = VaadinServlet.getCurrent().getServletContext();

        // The server side must store this attribute in the servlet context beforehand; without it
        // the UI is left with no content and no beans.
        serverBeans = (ServerBeans) sc.getAttribute("ServerBeans");
        if (serverBeans == null) {
            logger.error("ServerBeans not found in ServletContext");
            return;
        }

        HttpSession httpSession = HttpSessionHolder.getCurrentSession();
        if (httpSession != null)
            httpSession.setAttribute(appSessionKey, this);

        // If the UI is not yet attached, this falls back to the current thread's VaadinSession.
        VaadinSession session = getSession();
        if (session == null)
            session = VaadinSession.getCurrent();
        if (session != null)
            session.setErrorHandler(new AppErrorHandler(this));

        sessionBeans = new SessionBeans(serverBeans, this);
        // From here on, getBean resolves through the session beans.
        beanProvider = sessionBeans;

        // Hands this UI to the AppAware bean so that backend code can reach it.
        getBean(AppAware.class).setApp(this);

        StudioSettings settings = getBean(StudioSettings.class);
        setLocale(settings.getLocale());

        // parseBoolean yields false when the init parameter is absent.
        boolean runFromElectron = Boolean.parseBoolean(sc.getInitParameter("runFromElectron"));
        settings.setRunFromElectron(runFromElectron);

        // The JavaScript stop hook is registered only when the runFromElectron init parameter is
        // set.
        if (runFromElectron)
            registerStopFunction();

        PluginRepository pluginRepository = getBean(PluginRepository.class);
        // The plugin repository is initialized before any view bean is fetched.
        pluginRepository.initialize();

        mainView = getBean(MainLayout.class);
        setContent(mainView);

        mainView.setView(getBean(WelcomeView.class));

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));

        // The hook is optional and is called last, once the UI content is set.
        AppLifecycleListener hook = serverBeans.findBean(AppLifecycleListener.class);
        if (hook != null)
            hook.appInitialized(this);
    }

    private void registerStopFunction() {
        // Exposes a client-side JavaScript function named stopJettyServer that calls back into
        // stopJettyServer. The intersection cast makes the callback Serializable.
        getPage().getJavaScript().addFunction("stopJettyServer",
                (JavaScriptFunction & Serializable) this::stopJettyServer);
    }

    /**
     * Returns true when there is no current page or the URL does not end in "popup/help".
     * Otherwise it replaces the content with a fixed message and returns false.
     */
    private boolean checkPopupAllowed() {
        Page currentPage = Page.getCurrent();
        if (currentPage == null)
            return true;
        if (!StringUtils.endsWith(currentPage.getLocation().toString(), "popup/help"))
            return true;

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        Label msg = new Label();
        msg.setSizeUndefined();
        msg.setValue("Help is available only when you open the project.");
        mainLayout.addComponent(msg);
        mainLayout.setComponentAlignment(msg, Alignment.MIDDLE_CENTER);

        setContent(mainLayout);
        return false;
    }

    public void showTrayNotification(String msg) {
        Notification notification = new Notification(msg);
        // All three tray variants share a 5000 ms delay, the "tray" style and the bottom-left
        // position.
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        showNotification(notification);
    }

    public void showTrayNotificationWithCaption(String caption, String body) {
        Notification notification = new Notification(caption, body);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        showNotification(notification);
    }

    /**
     * Static, so it can be called without a reference to an App; it routes through the current UI
     * when that UI is an App.
     */
    public static void showGlobalNotification(String caption, @Nullable String description) {
        Notification notification = new Notification(caption);
        if (description != null)
            notification.setDescription(description);
        notification.setDelayMsec(5000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        UI ui = UI.getCurrent();
        // Outside an App UI the notification is shown directly, if there is a current page. It is
        // then not recorded in history and not written to the console.
        if (ui instanceof App)
            ((App) ui).showNotification(notification);
        else if (Page.getCurrent() != null)
            notification.show(Page.getCurrent());
    }

    /**
     * The Yes and No labels come from the common messages.
     */
    public OptionsDialog showDefaultConfirmDialog(String message, ConfirmCallback callback) {
        Messages messages = getBean(Messages.class);

        return showTwoButtonDialog(message,
                messages.getCommonMessage(CommonMessage.YES),
                messages.getCommonMessage(CommonMessage.NO),
                callback);
    }

    public OptionsDialog showTwoButtonDialog(String message, String ok, String no,
                                                ConfirmCallback callback) {
        // Options are ordered as ok, then no; ConfirmCallbackAdapter turns the chosen option into
        // the callback.
        return showOptionsDialog(getMessages().getMessage("ConfirmDialog.title"),
                                 message, new String[] {ok, no},
                                 new ConfirmCallbackAdapter(this, callback));
    }

    public DialogBuilder createDialogBuilder(String type, String caption, String message, DialogActionsListener actionsListener) {
        return DialogBuilder.create(getMessages(), this, type, caption, message, actionsListener);
    }

    public OptionsDialog showOptionsDialog(String caption,
                                                  String message,
                                                  String[] options,
                                                  @Nullable OptionsDialogListener actionsListener) {
        // Only the show variants assign the "optionsDialog" component id; the create variants
        // below do not.
        OptionsDialog dialog = OptionsDialog.show(this, caption, message, options, actionsListener);
        ComponentIds.setId(dialog, "optionsDialog");
        return dialog;
    }

    public OptionsDialog showOptionsDialogWithChecks(String caption,
                                                            String message,
                                                            String[] options,
                                                            @Nullable Map<String, Boolean> checkValues,
                                                            OptionsDialogListener actionsListener) {
        OptionsDialog dialog = OptionsDialog.showWithChecks(this, caption, message, options, checkValues, actionsListener);
        ComponentIds.setId(dialog, "optionsDialog");
        return dialog;
    }

    public OptionsDialog createOptionsDialog(String caption,
                                                    String message,
                                                    String[] options,
                                                    Map<String, Component> components,
                                                    OptionsDialogListener actionsListener) {
        // Opens with no check values, only extra components.
        OptionsDialog dialog = new OptionsDialog(caption, message, options, actionsListener, null, components);
        dialog.open(this);
        return dialog;
    }

    public OptionsDialog createOptionsDialogWithComponents(String caption,
                                                                  String message,
                                                                  String[] options,
                                                                  @Nullable Map<String, Boolean> checkValues,
                                                                  Map<String, Component> components,
                                                                  OptionsDialogListener actionsListener) {
        OptionsDialog dialog = new OptionsDialog(caption, message, options, actionsListener, checkValues, components);
        dialog.open(this);
        return dialog;
    }

    /**
     * Open project, create user beans.
     * @param project project info
     */
    public void openProject(Project project) {
        // The lookup is switched to the project beans before ProjectModel is fetched, so the model
        // and the views below resolve in the project's scope.
        userBeans = new ProjectBeans(sessionBeans, project);
        beanProvider = new ProjectBeanLookup(userBeans);

        ProjectStructureUpdateListener projectStructureUpdateListener = userBeans.getBean(ProjectStructureUpdateListener.class);
        // The structure listener is started before the model is loaded.
        projectStructureUpdateListener.start();

        ProjectModel projectModel = beanProvider.getBean(ProjectModel.class);
        projectModel.load();

        ProjectView projectView = getBean(ProjectView.class);

        ProjectStatePanel projectToggle = getBean(ProjectStatePanel.class);

        // The view switch and the project-name title run together under the session lock, through
        // the timed override below.
        accessSynchronously(() -> {
            mainView.setView(projectView);
            Page.getCurrent().setTitle(getMessages().formatMessage("App.mainTitle", new Object[]{project.getName()}));
        });

        // Marked open only after the project view is in place.
        projectToggle.setProjectOpen(true);
    }

    public void returnToWelcome() {
        closeProject();
        showWelcomeView();
    }

    /**
     * Can be called when no project is open; it always restores the session lookup.
     */
    private void closeProject() {
        if (userBeans != null) {
            userBeans.dispose();
            userBeans = null;
        }
        beanProvider = sessionBeans;
    }


    public void showWelcomeView() {
        WelcomeView welcomeView = getBean(WelcomeView.class);
        mainView.setView(welcomeView);

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    /**
     * Close the current project and show the help view for the given project
     * @param project project info
     * @param route target view
     */
    public void openProjectWithView(Project project, String route) {
        // No project beans are created here, so the help view and everything after it resolve
        // through the session lookup.
        closeProject();

        ProjectHelpView projectHelp = getBean(ProjectHelpView.class);
        projectHelp.setRoute(route);
        projectHelp.setProject(project);

        mainView.setView(projectHelp);
        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        showTrayNotificationWithCaption(event.getCaption(), event.getMessage());
    }

    /**
     * Events this UI posted itself are ignored, so they are not handled a second time.
     */
    @Subscribe
    public void onExceptionEvent(ExceptionEvent event) {
        if (event.getSender() == this) {
            return;
        }

        handleException(event);
    }

    private void handleException(ExceptionEvent event) {
        if (event.isLogRequired()) {
            logger.error("Exception occured", event.getException());
        }

        NotificationHistoryRepository historyRepository = beanProvider.getBean(NotificationHistoryRepository.class);
        Project project = beanProvider.findBean(Project.class);
        // The project is null while no project is open.
        historyRepository.addException(project, event.getException());

        // Taken from the session beans directly, not from the current lookup.
        ErrorDialog errorDialog = sessionBeans.getBean(ErrorDialog.class);

        // The error dialog is shown while holding the session lock, which is timed by the override
        // below.
        accessSynchronously(new ShowExceptionTask(this, errorDialog, event));
    }

    public String getProjectPrefix() {
        // For example, a projectPath of "p" yields "p/"; null yields "".
        return projectPath == null ? "" : projectPath + "/";
    }

    public Messages getMessages() {
        return getBean(Messages.class);
    }

    public boolean isDevelopmentMode() {
        return getBean(StudioSettings.class).isDevelopmentMode();
    }

    public boolean hasModalWindow() {
        for (Window window : getWindows()) {
            if (window.isModal())
                return true;
        }
        return false;
    }

    /**
     * Overridden so that every synchronous access through this UI, including openProject and
     * handleException, is timed, and any run longer than LONG_LOCK_MILLIS (3000 ms) is logged at
     * debug level.
     */
    @Override
    public void accessSynchronously(final Runnable runnable) {
        super.accessSynchronously(() -> {
            long starTs = System.currentTimeMillis();
            runnable.run();
            long delta = System.currentTimeMillis() - starTs;
            if (delta > LONG_LOCK_MILLIS) {
                logger.debug("[perf] Too long UI locking [{} ms]", delta);
            }
        });
    }

    private static final int LONG_LOCK_MILLIS = 3000;

    private static final String NOCONSOLE_OPEN = "<noconsole>";

    private static final String NOCONSOLE_CLOSE = "</noconsole>";

    /**
     * Each argument becomes a JSON string element, so args {"a","b"} produce
     * callElectronUiApi(["a","b"]) on the client.
     */
    public void callElectronUiApi(String[] args) {
        logger.info("Calling Electron UI API: " + Arrays.toString(args));

        JsonArray argsArray = Json.createArray();
        int cnt = 0;
        for (String arg : args) {
            argsArray.set(cnt++, Json.create(arg));
        }

        getPage().getJavaScript().execute("callElectronUiApi(" + argsArray.toJson() + ")");
    }

    /**
     * The JavaScript arguments are ignored. It returns quietly when there are no ServerBeans or no
     * server, and any failure to stop is logged but not rethrown.
     */
    private void stopJettyServer(JsonArray jsonArray) {
        if (serverBeans == null)
            return;
        Server jetty = serverBeans.getServer();
        if (jetty == null)
            return;
        try {
            logger.info("Stop jetty server");
            jetty.stop();
        } catch (InterruptedException e) {
            logger.info("InterruptedException on jetty server stop");
        } catch (Exception e) {
            logger.warn("Error stopping the server", e);
        }
    }
}
