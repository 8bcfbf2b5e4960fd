/*
 * Supplies an extra project view pane with its own tree structure, toolbar toggle and Select In
 * target, and keeps that tree refreshed. Listeners registered in the constructor react to file
 * system changes and to run-state and view-state events by calling updateFromRoot, which collapses
 * a burst of requests into one delayed background rebuild. When project data import fails, the
 * pane removes itself from the project view on the UI thread and disables the action that enables
 * it. getData exposes the selected entity view or data store to actions. The nested tree structure
 * builds its root from pane-wide settings, which the toggle action reads and writes.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.RunningStateChangeListener;
import com.telsaria.studio.backend.events.ViewStateChangeListener;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.view.DeleteViewAction;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaEntityViewTreeNode;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.impl.ProjectViewSelectInTarget;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.ProjectAbstractTreeStructureBase;
import com.intellij.ide.projectView.impl.ProjectTreeStructure;
import com.intellij.ide.projectView.impl.ProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.ui.tree.LeafState;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.xml.DomManager;

import java.util.List;
import java.util.concurrent.Future;

import javax.swing.Icon;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class CubaProjectViewPane extends ProjectViewPane {
    public static final String ID = "cubaProjectView";
    /**
     * Data key through which actions fetch the DataStore of a selected DataStoreSection node.
     * getData answers it.
     */
    public static final DataKey<DataStore> DATA_STORE_ITEM = DataKey.create("Cuba.DataStoreItem");
    private static final Logger log = Logger.getInstance(CubaProjectViewPane.class);

    private static final String NAME = "CUBA";
    private static final int TREE_UPDATE_DELAY_MS = 2000;
    /**
     * Handle of the last scheduled rebuild. updateFromRoot checks whether it is done to decide if
     * a new rebuild may be scheduled.
     */
    private Future<Void> treeUpdateTask;

    private CubaTreeState cubaTreeState;
    /**
     * Assigned in CubaViewPaneTreeStructure.createRoot each time a root is built, and read by
     * HideScratchesConsolesAction. It stays null until the first root exists.
     */
    CubaViewSettings cubaSettings;

    public CubaProjectViewPane(Project project) {
        super(project);
        // Project-level state whose firstProjectStart flag lets createComponent expand the tree
        // only on the first start.
        cubaTreeState = CubaTreeState.getInstance(project);
        initListeners(project);
    }

    @Override
    public Object getData(@NotNull String dataId) {
        // Each of the three keys is answered only when the selected descriptor has the matching
        // node type. Any other selection or key falls through to the superclass.
        if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) {
            Object selectedElement = getSelectedDescriptor();
            if (selectedElement instanceof CubaEntityViewTreeNode) {
                // Deletion of a selected entity view is delegated to DeleteViewAction, using an
                // event built from the same data context and the tree's action place.
                // canDeleteElement permits it whenever such a node is selected.
                return new DeleteProvider() {
                    @Override
                    public void deleteElement(@NotNull DataContext dataContext) {
                        new DeleteViewAction().actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, dataContext));
                    }

                    @Override
                    public boolean canDeleteElement(@NotNull DataContext dataContext) {
                        return true;
                    }
                };
            }
        }

        if (ViewConfigEditor.VIEW_ITEM.is(dataId)) {
            Object selectedElement = getSelectedDescriptor();
            if (selectedElement instanceof CubaEntityViewTreeNode) {
                XmlTag value = ((CubaEntityViewTreeNode) selectedElement).getValue();
                // Maps the selected node's XML tag to its DOM element, which is what callers
                // asking for VIEW_ITEM receive.
                return DomManager.getDomManager(myProject).getDomElement(value);
            }
        }

        if (DATA_STORE_ITEM.is(dataId)) {
            Object selectedElement = getSelectedDescriptor();
            if (selectedElement instanceof DataStoreSection) {
                return ((DataStoreSection) selectedElement).getDataStore();
            }
        }

        return super.getData(dataId);
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return CubaIcons.Cuba;
    }

    @Override
    public boolean isInitiallyVisible() {
        // Returning false keeps the pane from being shown by default when the project view is
        // first set up.
        return false;
    }

    @NotNull
    @Override
    protected ProjectAbstractTreeStructureBase createStructure() {
        return new CubaViewPaneTreeStructure(this);
    }

    @NotNull
    @Override
    public String getTitle() {
        return NAME;
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getWeight() {
        // Orders this pane among the project view panes. The Select In target below reuses the
        // same value.
        return 2;
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "CubaPane";
    }

    @Override
    public void addToolbarActions(@NotNull DefaultActionGroup actionGroup) {
        super.addToolbarActions(actionGroup);

        // The hide scratches and consoles toggle is appended after the standard toolbar actions.
        actionGroup.add(new HideScratchesConsolesAction(this));
    }

    @NotNull
    @Override
    public SelectInTarget createSelectInTarget() {
        // The Select In target reports this pane's weight, title and id as its minor view id, so
        // selecting an element from elsewhere can target this pane.
        return new ProjectViewSelectInTarget(myProject) {
            @Override
            public float getWeight() {
                return CubaProjectViewPane.this.getWeight();
            }

            @Override
            public String toString() {
                return CubaProjectViewPane.this.getTitle();
            }

            @Override
            public String getMinorViewId() {
                return CubaProjectViewPane.this.getId();
            }
        };
    }

    private void initListeners(Project project) {
        ProjectView projectViewInstance = ProjectView.getInstance(project);

        // Removal and the notification run through invokeLater on the UI thread. The contains(ID)
        // check means a failure reported after the pane was removed does nothing.
        ProjectDataImportFailedListener.subscribe(project, () -> ApplicationManager.getApplication().invokeLater(() -> {
            if (projectViewInstance.getPaneIds().contains(ID)) {
                projectViewInstance.removeProjectPane(this);
                CubaProjectViewPaneInitializer.getInstance(project).setCubaTreeActionEnabled(false);

                CubaNotificationsManager.showNotification("Project Sync Error",
                        AppResourceBundle.message("CubaProjectAction.projectSyncFailed"),
                        NotificationType.WARNING, project);
            }
        }));

        // connect(this) ties the subscription to the pane as its disposable parent, so it ends
        // when the pane is disposed. Any batch of file events schedules a rebuild, but only once
        // the project has been parsed.
        project.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES,
                new BulkFileListener() {
                    @Override
                    public void after(@NotNull List<? extends VFileEvent> events) {
                        if (StudioProject.isCubaProjectParsed(project)) {
                            CubaProjectViewPane.this.updateFromRoot();
                        }
                    }
                });

        // The fields belong to this listener instance. commandFinished uses documentsToSave to
        // save documents and then clear the list.
        project.getMessageBus().connect(this).subscribe(CommandListener.TOPIC, new CommandListener() {
            private PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
            private List<Document> documentsToSave = null;
            private FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();

            @Override
            public void commandStarted(@NotNull CommandEvent event) {
                if (StudioProject.isCubaProjectParsed(project)) {
                    // For a safe delete of a view, the files of the selected elements are captured
                    // when the command starts, while the selection still exists. Their documents
                    // can then be saved when the command finishes.
                    // kotlin-compiler's CommandEvent has no getCommandName: no command name is known here.
                    String commandName = null;
                    if (commandName != null && commandName.contains(RefactoringBundle.message("safe.delete.command", "View"))) {
                        documentsToSave = StreamEx.of(CubaProjectViewPane.this.getSelectedPSIElements())
                                .map(PsiElement::getContainingFile)
                                .nonNull()
                                .map(psiDocumentManager::getDocument)
                                .nonNull()
                                .toList();
                    }
                }
            }

            @Override
            public void commandFinished(@NotNull CommandEvent event) {
                if (StudioProject.isCubaProjectParsed(project)) {
                    // The finally block resets the list even if saving throws, so a later command
                    // never saves the same documents again.
                    if (documentsToSave != null) {
                        try {
                            documentsToSave.forEach(fileDocumentManager::saveDocument);
                        } finally {
                            documentsToSave = null;
                        }
                    }
                }
            }
        });

        // Run-state and view-state events schedule a rebuild without the parsed-project check used
        // by the file listener.
        RunningStateChangeListener.subscribe(project, (event) -> {
            updateFromRoot();
        });
        ViewStateChangeListener.subscribe(project, (event) -> {
            updateFromRoot();
        });
    }

    @NotNull
    @Override
    public JComponent createComponent() {
        JComponent jComponent = super.createComponent();
        // The tree is expanded two levels deep only while firstProjectStart is set, and clearing
        // the flag keeps later component creations from expanding it again.
        if (cubaTreeState.firstProjectStart) {
            TreeUtil.expand(getTree(), 2);
            cubaTreeState.firstProjectStart = false;
        }
        return jComponent;
    }

    //Rebuilds the tree after a 2 second delay; skipped while a scheduled rebuild is still pending
    public void updateFromRoot() {
        // Calls made while the task is not done are dropped, not queued. This includes calls made
        // while updateFromRoot(true) itself runs. For example, ten file events within the delay
        // lead to a single rebuild.
        if (treeUpdateTask == null || treeUpdateTask.isDone()) {
            treeUpdateTask = AppExecutorUtil.getAppExecutorService().submit(() -> {
                // The sleep runs on a pooled background thread, so the caller is not blocked. An
                // interrupt ends the task through the Callable's checked exception.
                Thread.sleep(TREE_UPDATE_DELAY_MS);
                long startUpdateTime = System.currentTimeMillis();
                updateFromRoot(true);
                log.debug("[perf] CubaProjectViewPane#updateFromRoot. Time: ", System.currentTimeMillis() - startUpdateTime, " ms");
                return null;
            });
        }
    }

    /**
     * Tree structure that creates its root from pane-wide settings and keeps entity classes
     * expandable.
     */
    static class CubaViewPaneTreeStructure extends ProjectTreeStructure {

        final CubaProjectViewPane pane;

        CubaViewPaneTreeStructure(CubaProjectViewPane pane) {
            super(pane.myProject, ID);
            this.pane = pane;
        }

        @NotNull
        @Override
        public LeafState getLeafState(@NotNull Object element) {
            // Entity classes get DEFAULT leaf state instead of the superclass's answer, so the
            // tree looks for their children rather than treating them as leaves.
            if ((element instanceof ClassTreeNode) && MetadataUtil.isEntity(((ClassTreeNode) element).getPsiClass())) {
                return LeafState.DEFAULT;
            }

            return super.getLeafState(element);
        }

        @Override
        public boolean isAlwaysLeaf(@NotNull Object element) {
            // Matches getLeafState for nodes whose value is an entity PsiClass: those are not
            // reported as always-leaf. Everything else follows the superclass.
            if (element instanceof AbstractTreeNode) {
                Object value = ((AbstractTreeNode) element).getValue();
                if (value instanceof PsiClass) {
                    if (MetadataUtil.isEntity((PsiClass) value)) {
                        return false;
                    }

                }
            }

            return super.isAlwaysLeaf(element);
        }

        @Override
        protected AbstractTreeNode createRoot(@NotNull Project project, @NotNull ViewSettings settings) {
            // Each root creation replaces the pane's cubaSettings with a new wrapper around the
            // given settings. The toggle action then works on the settings of the latest root.
            pane.cubaSettings = new CubaViewSettings(settings);
            return new CubaViewProjectNode(project, pane.cubaSettings);
        }

        @Override
        public boolean isToBuildChildrenInBackground(@NotNull Object element) {
            // Background building of children follows the same registry flag as the standard
            // project view pane, for every element.
            return Registry.is("ide.projectView.ProjectViewPaneTreeStructure.BuildChildrenInBackground");
        }
    }

    static class HideScratchesConsolesAction extends ToggleAction implements DumbAware {
        final CubaProjectViewPane pane;

        HideScratchesConsolesAction(CubaProjectViewPane pane) {
            super(CubaTreeBundle.message("Settings.hideScratchesConsolesAction"));
            this.pane = pane;
        }

        @Override
        public boolean isSelected(@NotNull AnActionEvent e) {
            // Reads pane.cubaSettings, which is only set once createRoot has run.
            return pane.cubaSettings.isHideScratchesAndConsoles();
        }

        @Override
        public void setSelected(@NotNull AnActionEvent e, boolean state) {
            boolean hideAndScratchesConsoles = pane.cubaSettings.isHideScratchesAndConsoles();
            // Only a real change updates the setting and schedules the delayed rebuild. Repeating
            // the current state does nothing.
            if (hideAndScratchesConsoles != state) {
                pane.cubaSettings.setHideScratchesAndConsoles(state);
                pane.updateFromRoot();
            }
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            super.update(e);
            // The toggle is enabled and visible only when this pane is the current project view
            // pane. It is hidden while another pane is shown.
            boolean enabled = ProjectView.getInstance(pane.myProject).getCurrentProjectViewPane() == pane;
            e.getPresentation().setEnabledAndVisible(enabled);
        }
    }
}
