/*
 * Creates and maintains one tool window that hosts a screen designer component, with subclasses
 * supplying the id, icon, anchor and component. The window is registered lazily on the UI thread
 * after a project import or subscription activation, and only if a subscription is active and the
 * project is parsed. Designer activation events from the layout listener are stored and forwarded
 * to the component once the window exists. Editor selection changes and subscription loss re-apply
 * availability through the shared ComponentToolWindowManager. isToolWindowInitialized is false
 * while an initialization or availability update is in progress.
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
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * createToolWindowContent and initToolWindow cast S to JComponent, so every S returned by a
 * subclass must be a Swing component.
 */
public abstract class ToolWindowContentCreator<S extends ScreenDesignerComponent>
      implements ProjectDataImportedListener, SubscriptionActivatedListener, SubscriptionDeactivatedListener, ProjectComponent {

    protected final Project project;
    private final ToolWindowManager toolWindowManager;
    @Nullable
    protected S screenDesignerComponent;
    @Nullable
    protected ToolWindow toolWindow;
    /**
     * The last designer reported as activated. It is stored even before the window exists, so
     * window creation can activate it later.
     */
    protected ScreenLayoutDesigner designer;
    protected final FileEditorManager fileEditorManager;
    /**
     * Volatile because it is written on the UI thread and may be read elsewhere. It is cleared at
     * the start of each initialization or selection update and set back to true when that work
     * ends.
     */
    protected volatile boolean isToolWindowInitialized = false;

    /**
     * Per-project state keyed by tool window id: whether the window was auto-activated once, and
     * whether it was left visible.
     */
    private ScreenDesignerToolWindowState toolWindowState;

    public ToolWindowContentCreator(Project project) {
        this.project = project;
        toolWindowManager = ToolWindowManager.getInstance(project);
        fileEditorManager = FileEditorManager.getInstance(project);
        toolWindowState = ScreenDesignerToolWindowState.getInstance(project);

        ProjectDataImportedListener.subscribe(project,this);
        // These connections use the project as parent, so they end when the project is disposed.
        project.getMessageBus().connect(project).subscribe(SUBSCRIPTION_ACTIVATED_TOPIC,this);
        project.getMessageBus().connect(project).subscribe(SUBSCRIPTION_DEACTIVATION_TOPIC,this);

        ScreenLayoutListener.subscribe(project, new ScreenLayoutListener() {
            @Override
            public void designerActivated(@NotNull ScreenLayoutDesigner designer) {
                ToolWindowContentCreator.this.designer = designer;
                // Without a window there is no component yet, so activation waits for
                // initToolWindowIfNeeded.
                if (ToolWindowContentCreator.this.toolWindow != null)
                    activate();
            }

            @Override
            public void designerDeactivated(ScreenLayoutDesigner designer) {
                // Only the designer currently stored counts; a deactivation or error from an older
                // designer, after a newer one was activated, is ignored.
                if (ToolWindowContentCreator.this.toolWindow != null &&
                        ToolWindowContentCreator.this.designer == designer)
                    deactivate();
            }

            @Override
            public void exceptionDuringActivating(ScreenLayoutDesigner designer, Exception e) {
                if (ToolWindowContentCreator.this.toolWindow != null &&
                        ToolWindowContentCreator.this.designer == designer)
                    exceptionDesignerActivating(e);
            }
        });

        project.getMessageBus().connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener(this));
    }

    @Override
    public void disposeComponent() {
        // Only drops the reference; the registered tool window itself is left in place.
        screenDesignerComponent = null;
    }

    @Override
    public void subscriptionDeactivated() {
        // The window stays registered; the component is deactivated and availability is re-read
        // from the manager.
        if (toolWindow != null) {
            deactivate();

            ComponentToolWindowManager manager = ComponentToolWindowManager.getInstance(project);

            toolWindow.setAvailable(manager.isAvailableToolWindow(), null);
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
        // Reset first, so the flag stays false when either precondition below fails and until the
        // UI task finishes.
        isToolWindowInitialized = false;

        if (!AppStudioUtils.isSubscriptionActive()) {
            return;
        }

        if (!StudioProject.isCubaProjectParsed(project)) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            if (project.isDisposed()) {
                // The task runs later, so the project may already be closed; nothing is registered
                // in that case.
                return;
            }

            String id = getToolWindowId();

            toolWindow = toolWindowManager.getToolWindow(id);

            // Registers only when no window with this id exists yet, so repeated import or
            // activation events reuse it. A designer that was activated earlier is applied to the
            // new component here.
            if (toolWindow == null) {
                initToolWindow();
                if (designer != null)
                    activate();
            }

            ComponentToolWindowManager compToolWindowManager = ComponentToolWindowManager.getInstance(project);
            applyAvailableAndShowIfNeeded(compToolWindowManager.isAvailableToolWindow());

            // Reported on every run, including when an existing window was reused.
            compToolWindowManager.toolWindowInited(id);

            isToolWindowInitialized = true;
        });
    }

    private void firstActivatingToolWindow() {
        if (toolWindow == null) return;

        // A missing entry means this window was never auto-activated in this project.
        Boolean b = toolWindowState.myId2FirstActivated.get(getToolWindowId());

        if ((ComponentToolWindowManager.getInstance(project)).isAvailableToolWindow() &&
                (b == null || !b)) {

            // Activates the window without focusing its contents.
            toolWindow.activate(null, false, false);

            // Stretches the window to a total of 300 pixels. For example, a current width of 120
            // gives stretchWidth(180).
            int stripeWidth = toolWindow.getComponent().getWidth();

            ((ToolWindowEx) toolWindow).stretchWidth(300 - stripeWidth);

            // Recorded so the auto-activation and widening happen once per window id.
            toolWindowState.myId2FirstActivated.put(getToolWindowId(), true);
        }
    }

    protected void initToolWindow() {
        // The component must exist before the content is built, because createToolWindowContent
        // wraps it and it becomes the preferred focus target.
        this.screenDesignerComponent = createScreenDesignerComponent();

        String id = getToolWindowId();

        toolWindow = toolWindowManager.registerToolWindow(id, false, getToolWindowAnchor(), isSecondary());
        toolWindow.setIcon(getIcon());
        ((ToolWindowEx) toolWindow).setUseLastFocusedOnActivation(false);
        toolWindow.setAutoHide(false);

        Content study = createToolWindowContent();
        // The tab cannot be closed, so the designer content always stays in the window.
        study.setCloseable(false);

        study.setPreferredFocusableComponent((JComponent) screenDesignerComponent);
        toolWindow.getContentManager().addContent(study);
    }

    @Nullable
    public ToolWindow getToolWindow() {
        return toolWindow;
    }

    protected abstract Icon getIcon();

    protected boolean isSecondary() {
        return true;
    }

    protected abstract ToolWindowAnchor getToolWindowAnchor();

    protected abstract String getToolWindowId();

    @NotNull
    protected abstract S createScreenDesignerComponent();

    @NotNull
    public S getDesignerComponentNN() {
        // Throws NullPointerException with this message when no component exists, for example
        // before initToolWindow has run or after disposeComponent.
        Preconditions.checkNotNull(screenDesignerComponent, "Screen Designer Component is null");

        //noinspection ConstantConditions
        return screenDesignerComponent;
    }

    @Nullable
    public S getDesignerComponent() {
        return screenDesignerComponent;
    }

    final void deactivate() {
        if (screenDesignerComponent != null) {
            screenDesignerComponent.deactivate();
        }
    }

    final void exceptionDesignerActivating(Exception e) {
        if (screenDesignerComponent != null) {
            screenDesignerComponent.exceptionDuringActivating(e);
        }
    }

    final void activate() {
        DumbService.getInstance(project)
                .runWhenSmart(() -> screenDesignerComponent.activate(designer));
    }

    @NotNull
    protected Content createToolWindowContent() {
        Content content = ContentFactory.SERVICE.getInstance()
                .createContent((JComponent) this.screenDesignerComponent, null, false);

        // Marks the content so the tool window shows its icon.
        content.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
        return content;
    }

    final void applyAvailableAndShowIfNeeded(boolean visible) {
        if (toolWindow == null) return;

        // Availability is set before the one-time activation, which itself checks the manager's
        // availability again. show() is queued as a separate UI task, and only when the window is
        // available and was not left hidden.
        toolWindow.setAvailable(visible, null);

        firstActivatingToolWindow();

        if (visible && isVisibleState()) {
            ApplicationManager.getApplication().invokeLater(() -> toolWindow.show(null));
        }
    }

    private boolean isVisibleState() {
        Boolean b = toolWindowState.myId2Visible.get(getToolWindowId());

        // An id with no saved entry counts as visible, so a new window is shown by default.
        return b == null || b;
    }

    public boolean isVisibleToolWindow() {
        return toolWindow != null && toolWindow.isAvailable() && toolWindow.isVisible();
    }

    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    /**
     * A static nested class that keeps the creator as an explicit reference.
     */
    static class MyFileEditorManagerListener implements FileEditorManagerListener {

        final ToolWindowContentCreator owner;

        MyFileEditorManagerListener(ToolWindowContentCreator owner) {
            this.owner = owner;
        }

        @Override
        public void selectionChanged(@NotNull FileEditorManagerEvent event) {
            ComponentToolWindowManager manager = ComponentToolWindowManager.getInstance(owner.project);

            // Selection changes are ignored before the window exists and while the manager reports
            // that several files are being opened at once.
            if (owner.toolWindow == null || manager.isMultipleFileOpening())
                return;

            owner.isToolWindowInitialized = false;

            try {
                // The manager judges from the selection event whether the designer window should
                // be available for the newly selected editor.
                boolean visible = manager.isAvailableToolWindow(event);

                owner.applyAvailableAndShowIfNeeded(visible);
            }
            finally {
                // The finally block sets the flag back to true even if the availability update
                // throws.
                owner.isToolWindowInitialized = true;
            }
        }
    }
}
