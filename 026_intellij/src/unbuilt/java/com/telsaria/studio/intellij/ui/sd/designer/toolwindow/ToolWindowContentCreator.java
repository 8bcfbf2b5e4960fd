/*
 * Abstract per-project owner of one screen-designer tool window. Subclasses supply the id, anchor,
 * icon and designer component; this class registers the window and wraps the component as its
 * single non-closeable content. The constructor subscribes to project-data import, subscription
 * activation and deactivation, screen layout and file editor events. Import and activation both
 * run initToolWindowIfNeeded, which waits until the project is initialized and indexing has
 * finished, while deactivation deactivates the component and recomputes availability. Per-id
 * visibility and first-activation flags live in the project's ScreenDesignerToolWindowState.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.events.SubscriptionDeactivatedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenDesignerComponent;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
public abstract class ToolWindowContentCreator<S extends ScreenDesignerComponent>
        implements ProjectDataImportedListener, SubscriptionActivatedListener, SubscriptionDeactivatedListener, ProjectComponent {

    protected final Project project;
    private final ToolWindowManager toolWindowManager;

    @Nullable
    protected S screenDesignerComponent;
    @Nullable
    protected ToolWindow toolWindow;

    /**
     * Handed to the component by activate and returned by getDesigner; this class never assigns
     * it.
     */
    protected ScreenLayoutDesigner designer;

    protected final FileEditorManager fileEditorManager;

    /**
     * Volatile so the write made by the deferred init task is visible to readers on other threads.
     */
    protected volatile boolean isToolWindowInitialized = false;
    private ScreenDesignerToolWindowState toolWindowState;

    public ToolWindowContentCreator(Project project) {
        this.project = project;
        this.toolWindowManager = ToolWindowManager.getInstance(this.project);
        this.fileEditorManager = FileEditorManager.getInstance(project);
        this.toolWindowState = ScreenDesignerToolWindowState.getInstance(project);

        ProjectDataImportedListener.subscribe(project, this);

        // Each connection is tied to the project, so these subscriptions end when the project is
        // disposed.
        this.project.getMessageBus()
                .connect(this.project)
                .subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, this);
        this.project.getMessageBus()
                .connect(this.project)
                .subscribe(SubscriptionDeactivatedListener.SUBSCRIPTION_DEACTIVATION_TOPIC, this);
        ScreenLayoutListener.subscribe(this.project, new ToolWindowContentCreator$1(this));

        project.getMessageBus().connect(project)
                .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new ToolWindowContentCreator$MyFileEditorManagerListener(this));
    }

    @Override
    public void disposeComponent() {
        // Only drops the component reference; the registered tool window is left as is.
        this.screenDesignerComponent = null;
    }

    @Override
    public void subscriptionDeactivated() {
        // Nothing happens if the window was never created; availability is recomputed by
        // ComponentToolWindowManager and applied on the event thread.
        if (this.toolWindow != null) {
            deactivate();
            ComponentToolWindowManager toolWindowManager = ComponentToolWindowManager.getInstance(this.project);
            UIUtil.invokeLaterIfNeeded(() -> toolWindow.setAvailable(toolWindowManager.isAvailableToolWindow(), null));
        }
    }

    @Override
    public void subscriptionActivated() {
        initToolWindowIfNeeded();
    }

    @Override
    public void projectImported() {
        initToolWindowIfNeeded();
    }

    private void initToolWindowIfNeeded() {
        // Cleared first so the flag reads false while a new init is pending, or for good if the
        // checks below fail.
        isToolWindowInitialized = false;

        // Needs AppStudioUtils.b(), a parsed project and JCEF support; if any is false, no window
        // is created.
        if (!(AppStudioUtils.b() && StudioProject.isCubaProjectParsed(project)
                && JBCefApp.isSupported()))
            return;

        // Three nested deferrals: after project startup, then on the event thread, then once
        // indexing is done.
        StartupManager.getInstance(project).runWhenProjectIsInitialized((DumbAwareRunnable) () -> {
            ApplicationManager.getApplication().invokeLater(() -> {
                DumbService.getInstance(project).runWhenSmart(() -> {
                    if (project.isDisposed()) {
                        return;
                    }

                    String id = getToolWindowId();
                    // Reuses a window already registered under this id, so repeated imports or
                    // activations register it once; only a missing window is created, together
                    // with a new component.
                    toolWindow = toolWindowManager.getToolWindow(id);
                    if (toolWindow == null) {
                        initToolWindow();
                    }

                    ComponentToolWindowManager compToolWindowManager = ComponentToolWindowManager.getInstance(project);
                    applyAvailableAndShowIfNeeded(compToolWindowManager.isAvailableToolWindow());

                    // Reported as the last step, right before the flag is set.
                    compToolWindowManager.toolWindowInited(id);
                    isToolWindowInitialized = true;
                });
            }, (Condition) ignored -> {
                return !project.isOpen() || project.isDisposed();
            });
        });
    }

    private void firstActivatingToolWindow() {
        if (this.toolWindow == null) {
            return;
        }

        String id = getToolWindowId();

        // null means this id was never activated; after the first activation true is stored, so
        // later calls skip it.
        Boolean firstActivated = this.toolWindowState.myId2FirstActivated.get(id);

        boolean availableToolWindowManager = ComponentToolWindowManager.getInstance(project).isAvailableToolWindow();
        if ((availableToolWindowManager) && ((firstActivated == null) || (!firstActivated))) {
            this.toolWindow.activate(null, false, false);
            this.toolWindowState.myId2FirstActivated.put(id, true);
        }
    }

    protected void initToolWindow() {
        // The component is created first because it becomes both the content and its preferred
        // focus target.
        this.screenDesignerComponent = createScreenDesignerComponent();

        String id = getToolWindowId();
        this.toolWindow = this.toolWindowManager
                .registerToolWindow(id, false, getToolWindowAnchor(), isSecondary());
        this.toolWindow.setIcon(getIcon());
        this.toolWindow.setAutoHide(false);

        Content myContent = createToolWindowContent();
        myContent.setCloseable(false);
        myContent.setPreferredFocusableComponent((JComponent) this.screenDesignerComponent);
        this.toolWindow.getContentManager().addContent(myContent);
    }

    @Nullable
    public ToolWindow getToolWindow() {
        return this.toolWindow;
    }

    protected abstract Icon getIcon();

    /**
     * Default true; subclasses may override.
     */
    protected boolean isSecondary() {
        return true;
    }

    protected abstract ToolWindowAnchor getToolWindowAnchor();

    protected abstract String getToolWindowId();

    @NotNull
    protected abstract S createScreenDesignerComponent();

    @NotNull
    public S getDesignerComponentNN() {
        // Throws NullPointerException with this message before initToolWindow has run or after
        // disposeComponent cleared the field.
        Preconditions.checkNotNull(this.screenDesignerComponent, "Screen Designer Component is null");
        //noinspection ConstantConditions
        return this.screenDesignerComponent;
    }

    @Nullable
    public S getDesignerComponent() {
        return this.screenDesignerComponent;
    }

    final void deactivate() {
        if ((this.screenDesignerComponent != null)) {
            this.screenDesignerComponent.deactivate();
        }
    }

    final void exceptionDesignerActivating(Exception e) {
        if ((this.screenDesignerComponent != null)) {
            this.screenDesignerComponent.exceptionDuringActivating(e);
        }
    }

    final void activate() {
        // Runs after indexing finishes; the component must be non-null by then, since it is
        // dereferenced without a check.
        DumbService.getInstance(this.project).runWhenSmart(() -> {
            this.screenDesignerComponent.activate(this.designer);
        });
    }

    @SuppressWarnings("IncorrectUseOfPreferredFocusableComponent")
    @NotNull
    protected Content createToolWindowContent() {
        Content content = ContentFactory.SERVICE.getInstance()
                .createContent((JComponent) this.screenDesignerComponent, null, false);
        // Marks the content to show its icon in the tool window header.
        content.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
        return content;
    }

    final void applyAvailableAndShowIfNeeded(boolean available) {
        if (this.toolWindow == null) {
            return;
        }

        // Applied even when false, so a window that lost availability is hidden from the UI.
        this.toolWindow.setAvailable(available, null);

        firstActivatingToolWindow();

        if ((available) && (isVisibleState())) {
            // Showing is deferred to a later event-thread turn; the window is fetched again by id
            // and the step is skipped if it or the project was disposed meanwhile.
            ApplicationManager.getApplication().invokeLater(() -> {
                ToolWindow tw = toolWindowManager.getToolWindow(getToolWindowId());
                if ((tw == null) || (this.project.isDisposed()) || (tw.isDisposed())) {
                    return;
                }

                tw.show(null);
            });
        }
    }

    private boolean isVisibleState() {
        // A missing entry counts as visible, so a window with no saved state is shown the first
        // time it becomes available.
        Boolean visible = this.toolWindowState.myId2Visible.get(getToolWindowId());
        return (visible == null) || (visible);
    }

    public boolean isVisibleToolWindow() {
        // True only for a created window that is both available and currently visible.
        return (this.toolWindow != null) && (this.toolWindow.isAvailable()) && (this.toolWindow.isVisible());
    }

    public ScreenLayoutDesigner getDesigner() {
        return this.designer;
    }

}
