/*
 * Root Vaadin UI of the studio: it builds the window content, holds the bean container that all
 * lookups go through, and offers notification and dialog helpers to the rest of the UI. init
 * builds a default container from the servlet-wide ServerBeans and shows the welcome view.
 * switchProject swaps in a project-scoped container and the project view, and closeProject or
 * openProjectDetails drop that container again. Every findBean and getRequiredBean call goes to
 * whichever container is current, so the beans found depend on whether a project is open. Error
 * and tray events reach this UI only after switchProject registers it on the project's event bus.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppEventRegistrar;
import com.telsaria.studio.backend.BeanLookup;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.ProjectPluginLoader;
import com.telsaria.studio.backend.service.BackendContext;
import com.telsaria.studio.common.BeanContainer;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.DbErrorEvent;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.CloseListener;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.exception.ExceptionView;
import com.telsaria.studio.ui.lifecycle.AppLifecycle;
import com.telsaria.studio.ui.container.DefaultContainer;
import com.telsaria.studio.ui.container.ProjectBeanContainer;
import com.telsaria.studio.ui.container.ProjectContainer;
import com.telsaria.studio.ui.container.ServerBeans;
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

/**
 * Push over websocket with XHR lets changes made under the session lock from other threads reach
 * the browser. PreserveOnRefresh keeps this UI instance when the browser page is reloaded.
 */
@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
@Theme("studio")
public class App extends UI implements BeanLookup, BeanContainer
{
    /**
     * Instance logger, named after the runtime class.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Key under which init stores this UI in the HTTP session.
     */
    public static final String SESSION_KEY = "StudioApp";

    /**
     * Built in init from ServerBeans and kept across project switches; it becomes the active
     * container again whenever a project is released.
     */
    private DefaultContainer defaultContainer;
    /**
     * Non-null only while a project is open; releaseProjectContainer disposes it and clears it.
     */
    private ProjectContainer projectContainer;
    /**
     * Active container for every bean lookup: defaultContainer when no project is open, or a
     * ProjectBeanContainer wrapping projectContainer after switchProject. It stays null until init
     * assigns it.
     */
    private BeanContainer container;
    private WorkAreaPanel mainView;
    /**
     * Request context path, or null when the path is empty; see getContextPrefix.
     */
    private String contextPath;
    /**
     * Servlet-wide beans read from the ServletContext attribute "ServerBeans"; init and dispose
     * also use them to find AppLifecycle.
     */
    private ServerBeans serverBeans;

    /**
     * Installs the UI-wide error handler before init runs.
     */
    public App() {
        setErrorHandler(new AppErrorHandler(this));
    }

    /**
     * Same lookup as findBean, but a missing bean becomes an IllegalStateException that names the
     * class.
     */
    @Override
    public <T> T getRequiredBean(Class<T> beanClass)
    {
        T bean = findBean(beanClass);
        if (bean != null)
            return bean;
        throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
    }

    /**
     * Delegates to the active container, so the result can change after switchProject or
     * releaseProjectContainer.
     */
    @Override
    @Nullable
    public <T> T findBean(Class<T> beanClass)
    {
        return container.findBean(beanClass);
    }

    /**
     * Tears down in this order: lifecycle hook, project container, default container. All three
     * steps share one try block, so an exception in one step skips the steps after it and is
     * logged only at debug level.
     */
    public void dispose() {
        try {
            if (serverBeans != null) {
                AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
                if (lifecycle != null) {
                    lifecycle.dispose(this);
                }
            }

            if (projectContainer != null) {
                projectContainer.dispose();
            }

            if (defaultContainer != null) {
                defaultContainer.dispose();
            }

        } catch (Exception e) {
            log.debug("Error disposing application", e);
        }
    }

    /**
     * Attaches the window to this UI and moves focus to it.
     */
    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    /**
     * Logs the notification to the backend against the current project, which is null when none is
     * open. It then shows the notification and forwards it to a Notifier if the container has one.
     */
    public void showNotification(Notification notification)
    {
        BackendContext backend = container.getRequiredBean(BackendContext.class);
        Project currentProject = container.findBean(Project.class);
        backend.logNotification(currentProject, notification.getCaption(), notification.getDescription());
        // Caption and description are rendered as HTML, which matches the "<br/>" markup built for
        // the Notifier below.
        notification.setHtmlContentAllowed(true);
        // No current session means the call is not running on a request thread bound to this
        // session. In that case the notification is shown through accessSynchronously, which takes
        // the session lock; otherwise it goes straight to the current page.
        if (VaadinSession.getCurrent() == null) {
            accessSynchronously(new ShowNotificationTask(this, notification));
        } else {
            notification.show(Page.getCurrent());
        }

        Notifier notifier = container.findBean(Notifier.class);
        if (notifier != null) {
            // Example: caption "Saved" with description "3 files" gives "Saved<br/>3 files"; a
            // null or empty description gives just "Saved".
            String text = notification.getCaption() + (Strings.isNullOrEmpty(notification.getDescription()) ? "" : "<br/>" + notification.getDescription());
            notifier.publish(text);
        }
    }

    /**
     * Startup sequence; each step relies on the container set up before it.
     */
    @Override
    protected void init(VaadinRequest request)
    {
        // Captured before allowInit, so getContextPrefix works even when init stops early.
        contextPath = Strings.emptyToNull(request.getContextPath());
        if (!allowInit()) {
            return;
        }

        // Without ServerBeans there is nothing to build a container from, so init logs the problem
        // and returns without setting any content.
        serverBeans = (ServerBeans) VaadinServlet.getCurrent().getServletContext().getAttribute("ServerBeans");
        if (serverBeans == null) {
            log.error("ServerBeans not found in ServletContext");
            return;
        }

        // When there is no HTTP session, this UI is not stored under SESSION_KEY.
        HttpSession session = SessionHelper.currentSession();
        if (session != null) {
            session.setAttribute(SESSION_KEY, this);
        }

        // The container must be assigned before the first getRequiredBean call, because every
        // lookup delegates to it.
        defaultContainer = new DefaultContainer(serverBeans, this);
        container = defaultContainer;

        // Event registration, locale and plugin loading all run before the work area and welcome
        // view are fetched from the container.
        getRequiredBean(AppEventRegistrar.class).attach(this);

        setLocale(getRequiredBean(IdeInfo.class).getLocale());

        getRequiredBean(PluginLoader.class).load();

        mainView = getRequiredBean(WorkAreaPanel.class);
        setContent(mainView);

        mainView.setContentView(getRequiredBean(WelcomeView.class));

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));

        // The lifecycle hook runs last, after the content is in place; dispose calls its
        // counterpart.
        AppLifecycle lifecycle = serverBeans.findBean(AppLifecycle.class);
        if (lifecycle != null) {
            lifecycle.init(this);
        }
    }

    /**
     * Returns false when the page location ends with "popup/help", after replacing the content
     * with a centered message, and init then stops. With no current Page, init is allowed.
     */
    private boolean allowInit() {
        Page page = Page.getCurrent();
        if (page == null) {
            return true;
        }
        String location = page.getLocation().toString();
        if (!StringUtils.endsWith(location, "popup/help")) {
            return true;
        }

        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();

        Label messLabel = new Label();
        messLabel.setSizeUndefined();
        messLabel.setValue("Help is available only when you open the project.");

        layout.addComponent(messLabel);
        layout.setComponentAlignment(messLabel, Alignment.MIDDLE_CENTER);

        setContent(layout);

        return false;
    }

    /**
     * Tray style: shown for three seconds at the bottom left. It goes through showNotification, so
     * the message is also logged and published.
     */
    public void showTrayMessage(String message)
    {
        Notification notification = new Notification(message);
        notification.setDelayMsec(3000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    public void showTrayMessageWithDescription(String caption, String description)
    {
        Notification notification = new Notification(caption, description);
        notification.setDelayMsec(3000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);
        showNotification(notification);
    }

    /**
     * Static variant for callers without an App reference. When the current UI is an App, the
     * message takes the full showNotification path. Otherwise it is only shown on the current
     * Page, and it is dropped when there is no Page.
     */
    public static void showGlobalTrayMessage(String caption, @Nullable String description)
    {
        Notification notification = new Notification(caption);
        if (description != null) {
            notification.setDescription(description);
        }
        notification.setDelayMsec(3000);
        notification.setStyleName("tray");
        notification.setPosition(Position.BOTTOM_LEFT);

        UI current = UI.getCurrent();
        if (current instanceof App) {
            ((App) current).showNotification(notification);
        } else {
            Page page = Page.getCurrent();
            if (page != null) {
                notification.show(page);
            }
        }
    }

    /**
     * Yes/No confirmation with localized button labels. The options are passed as {yes, no}, and
     * ConfirmListener adapts the chosen option for the callback.
     */
    public OptionDialog showConfirmDialog(String message, CloseListener callback)
    {
        Messages messages = getRequiredBean(Messages.class);
        return showConfirmDialogWithButtons(message, messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO), callback);
    }

    public OptionDialog showConfirmDialogWithButtons(String message, String yesText, String noText, CloseListener callback)
    {
        return showOptionsDialog(
                getMessages().getMessage("ConfirmDialog.title"),
                message,
                new String[] {yesText, noText},
                new ConfirmListener(this, callback));
    }

    public InputDialog createMessageDialog(String title, String message, String inputValue, ConfirmCallback okCallback)
    {
        return InputDialog.show(getMessages(), this, title, message, inputValue, okCallback);
    }

    /**
     * Both option-dialog helpers tag the dialog with the component id "optionsDialog".
     */
    public OptionDialog showOptionsDialog(String title, String message, String[] options, @Nullable OptionResultListener callback)
    {
        OptionDialog dialog = OptionDialog.showDialog(this, title, message, options, callback);
        ComponentIds.assignId(dialog, "optionsDialog");
        return dialog;
    }

    /**
     * stateOptions may be null.
     */
    public OptionDialog showOptionsDialogWithStates(String title, String message, String[] options, @Nullable Map<String, Boolean> stateOptions,
                                                    OptionResultListener callback)
    {
        OptionDialog dialog = OptionDialog.showDialogWithOptions(this, title, message, options, stateOptions, callback);
        ComponentIds.assignId(dialog, "optionsDialog");
        return dialog;
    }

    /**
     * Builds and displays the dialog directly with the extra components; no component id is
     * assigned here.
     */
    public OptionDialog showComponentsDialog(String title, String message, String[] options,
                                             Map<String, Component> components, OptionResultListener callback)
    {
        OptionDialog dialog = new OptionDialog(title, message, options, callback, null, components);
        dialog.display(this);
        return dialog;
    }

    /**
     * Opens a project. The new ProjectContainer is layered on defaultContainer and wrapped, so all
     * later lookups see project beans. Plugins are started and the registry refreshed before
     * ProjectView is fetched. This UI then registers on the event bus taken from the project
     * container, which is how onExceptionEvent and onTrayMessageEvent receive events.
     */
    public void switchProject(Project project)
    {
        projectContainer = new ProjectContainer(defaultContainer, project);
        container = new ProjectBeanContainer(projectContainer);

        // The plugin loader comes from projectContainer itself; the registry comes from the
        // wrapping container.
        projectContainer.getRequiredBean(ProjectPluginLoader.class).start();
        container.getRequiredBean(PluginRegistry.class).refresh();

        ProjectView projectView = getRequiredBean(ProjectView.class);
        mainView.setContentView(projectView);

        Page.getCurrent().setTitle(getMessages().getMessage("App.mainTitle", project.getName()));

        getRequiredBean(EventBus.class).register(this);
    }

    /**
     * Disposes the project container and returns to the welcome view.
     */
    public void closeProject()
    {
        releaseProjectContainer();
        showWelcome();
    }

    /**
     * With no project open, this only resets container to defaultContainer.
     */
    private void releaseProjectContainer()
    {
        if (projectContainer != null) {
            projectContainer.dispose();
            projectContainer = null;
        }
        container = defaultContainer;
    }

    public void showWelcome()
    {
        WelcomeView welcomeView = getRequiredBean(WelcomeView.class);
        mainView.setContentView(welcomeView);

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    /**
     * Drops the project container, then shows ReopenProjectView with the given reason and project.
     * The page title goes back to the welcome title.
     */
    public void openProjectDetails(Project project, String error)
    {
        releaseProjectContainer();
        ReopenProjectView projectDetailsView = getRequiredBean(ReopenProjectView.class);
        projectDetailsView.setClosedReason(error);
        projectDetailsView.setProject(project);
        mainView.setContentView(projectDetailsView);

        Page.getCurrent().setTitle(getMessages().getMessage("App.welcomeTitle"));
    }

    /**
     * Events whose source is this UI are ignored; every other event is reported.
     */
    @Subscribe
    public void onExceptionEvent(DbErrorEvent e)
    {
        if (e.getSource() == this)
            return;
        reportException(e);
    }

    /**
     * Logs locally only when the event asks for it, always records the error with the backend
     * against the current project, then updates the exception view under the session lock.
     */
    private void reportException(DbErrorEvent e)
    {
        if (e.isLogRequired()) {
            log.error("Exception occured", e.getException());
        }

        container.getRequiredBean(BackendContext.class).logError(container.findBean(Project.class), e.getException());

        // Taken from defaultContainer, not from the active container.
        ExceptionView exceptionView = defaultContainer.getRequiredBean(ExceptionView.class);
        accessSynchronously(new ExceptionViewUpdate(this, exceptionView, e));
    }

    /**
     * Shows an error notification from the bus as a tray message with a description.
     */
    @Subscribe
    public void onTrayMessageEvent(ErrorNotification event) {
        showTrayMessageWithDescription(event.getCaption(), event.getDescription());
    }

    /**
     * Example: context path "/studio" gives "/studio/"; an empty path was stored as null and gives
     * "".
     */
    public String getContextPrefix() {
        return contextPath == null ? "" : contextPath + "/";
    }

    public Messages getMessages()
    {
        return getRequiredBean(Messages.class);
    }

    /**
     * Reads the debug flag from IdeInfo on every call.
     */
    public boolean isDebugMode()
    {
        IdeInfo ideInfo = getRequiredBean(IdeInfo.class);
        return ideInfo.isDebug();
    }

    /**
     * True as soon as any window attached to this UI is modal.
     */
    public boolean hasModalWindow() {
        for (Window window : getWindows()) {
            if (window.isModal()) {
                return true;
            }
        }
        return false;
    }
}
