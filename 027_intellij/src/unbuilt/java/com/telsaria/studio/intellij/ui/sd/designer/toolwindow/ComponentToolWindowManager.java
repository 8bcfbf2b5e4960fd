/*
 * Tracks whether the palette, hierarchy and inspector tool windows are visible, records that in
 * ScreenDesignerToolWindowState, and drives the screen designer as tool windows and editor
 * selection change. The constructor subscribes this object to tool window events and an inner
 * listener to editor selection events. Both connections are tied to the project's lifetime.
 * stateChanged brings the designer up when the first of the three windows appears after all were
 * hidden. selectionChanged re-notifies editors when a window descriptor file becomes selected. The
 * visibility flags are seeded by toolWindowInited and updated at the end of each stateChanged
 * call.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenDesignerComponent;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentToolWindowManager implements ProjectComponent, ToolWindowManagerListener {

    private final ComponentPaletteManager componentPaletteManager;
    final ComponentHierarchyManager componentHierarchyManager;
    private final ObjectInspectorManager objectInspectorManager;

    private final FileEditorManager fileEditorManager;
    private Project project;

    private boolean isComponentPaletteVisible = false;
    private boolean isComponentHierarchyVisible = false;
    private boolean isObjectInspectorVisible = false;

    private final ScreenDesignerToolWindowState toolWindowState;
    /**
     * Volatile so that a value set through setMultipleFileOpening on one thread is seen by the
     * selection listener on another. While it is true, selection changes are ignored.
     */
    private volatile boolean isMultipleFileOpening;

    public ComponentToolWindowManager(Project project) {
        this.componentPaletteManager = ComponentPaletteManager.getInstance(project);
        this.componentHierarchyManager = ComponentHierarchyManager.getInstance(project);
        this.objectInspectorManager = ObjectInspectorManager.getInstance(project);
        this.fileEditorManager = FileEditorManager.getInstance(project);
        this.toolWindowState = ScreenDesignerToolWindowState.getInstance(project);
        this.project = project;

        // connect(project) disconnects the subscription when the project is disposed. TOPIC is the
        // tool window manager topic inherited from ToolWindowManagerListener.
        project.getMessageBus().connect(project).subscribe(TOPIC, this);
        project.getMessageBus().connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener());
    }

    @Override
    public void stateChanged() {
        // Does nothing until all three creators report an initialized tool window. Otherwise the
        // flags and the saved visibility would reflect windows that do not exist yet.
        if (!(componentHierarchyManager.isToolWindowInitialized &&
                componentPaletteManager.isToolWindowInitialized &&
                objectInspectorManager.isToolWindowInitialized)) {
            return;
        }

        // all designer tool windows were hidden before this change: bring the designer up for a screen editor
        if (!isComponentPaletteVisible && !isComponentHierarchyVisible && !isObjectInspectorVisible) {
            FileEditor selectedEditor = fileEditorManager.getSelectedEditor();
            if (selectedEditor instanceof ScreenTextEditorWithPreview &&
                    !((ScreenTextEditorWithPreview) selectedEditor).isAnyDesignerComponentVisible()) {
                ((ScreenTextEditorWithPreview) selectedEditor).activateScreenDesigner();
            }
        }

        // Runs after the all-hidden check on purpose: that check must see the visibility from
        // before this change. Example: all three flags are false, the user opens the palette, the
        // designer is activated, and the palette flag becomes true.
        isComponentHierarchyVisible = getVisibleAndSaveState(componentHierarchyManager);
        isComponentPaletteVisible = getVisibleAndSaveState(componentPaletteManager);
        isObjectInspectorVisible = getVisibleAndSaveState(objectInspectorManager);
    }

    /**
     * Returns the creator's isVisibleToolWindow result but saves the raw toolWindow.isVisible()
     * value, so the two can differ. A null or unavailable window leaves the saved map untouched.
     */
    private boolean getVisibleAndSaveState(ToolWindowContentCreator<? extends ScreenDesignerComponent> toolWindowContentCreator) {
        final boolean visible = toolWindowContentCreator.isVisibleToolWindow();
        ToolWindow toolWindow = toolWindowContentCreator.getToolWindow();
        if (toolWindow != null && toolWindow.isAvailable()) {
            toolWindowState.myId2Visible.put(toolWindowContentCreator.getToolWindowId(), toolWindow.isVisible());
        }

        return visible;
    }

    /**
     * Seeds one visibility flag when the tool window with a matching id finishes initializing.
     * Unknown ids change nothing.
     */
    public void toolWindowInited(String id) {
        if (componentHierarchyManager.getToolWindowId().equals(id)) {
            isComponentHierarchyVisible = componentHierarchyManager.isVisibleToolWindow();
        } else if (componentPaletteManager.getToolWindowId().equals(id)) {
            isComponentPaletteVisible = componentPaletteManager.isVisibleToolWindow();
        } else if (objectInspectorManager.getToolWindowId().equals(id)) {
            isObjectInspectorVisible = objectInspectorManager.isVisibleToolWindow();
        }
    }

    public static ComponentToolWindowManager getInstance(Project project) {
        return project.getComponent(ComponentToolWindowManager.class);
    }

    class MyFileEditorManagerListener implements FileEditorManagerListener {

        @Override
        public void selectionChanged(@NotNull FileEditorManagerEvent event) {
            // Skipped when the hierarchy tool window has not been created yet, or while several
            // files are being opened at once.
            if (componentHierarchyManager.getToolWindow() == null || isMultipleFileOpening()) {
                return;
            }

            if (isAvailableToolWindow(event)) {
                activateDesignerIdNeeded(event);
            }
        }
    }

    public void setMultipleFileOpening(boolean multipleFileOpening) {
        isMultipleFileOpening = multipleFileOpening;
    }

    public boolean isMultipleFileOpening() {
        return isMultipleFileOpening;
    }

    public boolean isAvailableToolWindow(FileEditorManagerEvent event) {
        // In dumb mode, indexes are being rebuilt and PSI lookups are unreliable, so the tool
        // windows are treated as unavailable.
        if (DumbService.isDumb(project)) {
            return false;
        }

        VirtualFile file = event.getNewFile();
        return isAvailableToolWindow(file);
    }

    public boolean isAvailableToolWindow() {
        // Without read access, the method re-runs itself inside runReadAction. The nested call
        // then passes this check, so it recurses only once.
        if (!ApplicationManager.getApplication().isReadAccessAllowed()) {
            return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) this::isAvailableToolWindow);
        }

        ApplicationManager.getApplication().assertReadAccessAllowed();
        final VirtualFile[] selectedFiles = fileEditorManager.getSelectedFiles();
        // Only the first selected file decides the result. No selected files gives false.
        return selectedFiles.length != 0 && isAvailableToolWindow(selectedFiles[0]);
    }

    public boolean isAvailableToolWindow(@Nullable VirtualFile file) {
        if (file == null) {
            return false;
        }
        // Requires AppStudioUtils.b() to return true and the file to belong to the project
        // according to CubaVfsUtil.
        if (!AppStudioUtils.b() || !CubaVfsUtil.isProjectFile(project, file)) {
            return false;
        }

        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        // The file must resolve to a PSI file that CubaWindows recognizes as a window descriptor.
        return psiFile != null && CubaWindows.isWindowDescriptor(psiFile);
    }

    /**
     * A chain of early returns. The designer is re-notified only when the new editor is a screen
     * editor, a designer exists, and it is not already showing this file.
     */
    final void activateDesignerIdNeeded(FileEditorManagerEvent event) {
        if (DumbService.isDumb(project)) {
            return;
        }
        VirtualFile file = event.getNewFile();
        if (file == null) {
            return;
        }
        FileEditor newEditor = event.getNewEditor();
        if (!(newEditor instanceof ScreenTextEditorWithPreview)) {
            return;
        }
        ScreenLayoutDesigner designer = componentHierarchyManager.getDesigner();
        if (designer == null) {
            return;
        }
        PsiManager psiManager = PsiManager.getInstance(project);

        PsiFile psiFile = psiManager.findFile(file);
        if (psiFile == null) {
            return;
        }
        // the designer already shows this screen
        if (designer.getScreen() != null &&
                psiManager.areElementsEquivalent(designer.getScreen().getContainingFile(), psiFile)) {
            return;
        }

        FileEditor oldEditor = event.getOldEditor();

        // Switching from screen A to screen B calls deselectNotify on A before selectNotify on B.
        // Switching from a non-screen editor to B only selects B.
        if (oldEditor instanceof ScreenTextEditorWithPreview) {
            oldEditor.deselectNotify();
        }

        newEditor.selectNotify();
    }
}
