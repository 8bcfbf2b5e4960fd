/*
 * A project view pane for CUBA projects. It exposes the selected tree node to actions as a view
 * DOM element, a data store or a delete provider. It rebuilds itself when files, commands, running
 * state, views or data stores change. Every refresh request goes through updateFromRoot into a
 * merging queue, so bursts of events collapse into one ProjectView refresh. When a project import
 * fails, the pane removes itself and clears the initializer's action flag. It then shows a warning
 * with refresh and restore actions. Listeners are registered in the constructor, on message-bus
 * connections disposed together with the pane.
 */
package com.telsaria.studio.intellij.ui.cubatree;

import com.telsaria.studio.backend.events.DataStoreChangedListener;
import com.telsaria.studio.backend.events.DataStoreEditorListener;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.RunningStateChangeListener;
import com.telsaria.studio.backend.events.ViewStateChangeListener;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.cubamenu.EditDataStoreAction;
import com.telsaria.studio.intellij.action.view.DeleteViewAction;
import com.telsaria.studio.intellij.project.resolve.CubaProjectState;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaEntityViewTreeNode;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.pm.StudioRecoveryProject;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.SelectInTarget;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.ProjectAbstractTreeStructureBase;
import com.intellij.ide.projectView.impl.ProjectTreeStructure;
import com.intellij.ide.projectView.impl.ProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewSelectInTarget;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.intellij.util.xml.DomManager;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleConstants;

@SuppressWarnings({"ComponentNotRegistered", "ConstantConditions"})
public class CubaProjectViewPane extends ProjectViewPane {
    // The initializer and the failure handler both test ProjectView.getPaneIds() against this id,
    // and the Select In target reports it as its minor view id.
    public static final String ID = "cubaProjectView";
    // Actions read the selected data-store node's DataStore through this key; getData answers it
    // only when a DataStoreSection is selected.
    public static final DataKey<DataStore> DATA_STORE_ITEM= DataKey.create("Cuba.DataStoreItem");
    static final Logger log = Logger.getInstance(CubaProjectViewPane.class);
    // Per-project state shared with the initializer; createComponent clears its firstProjectStart
    // flag.
    private CubaTreeState cubaTreeState;
    CubaViewSettings cubaSettings;
    private MergingUpdateQueue updateQueue;
    private static final String NAME = "CUBA";

    public CubaProjectViewPane(Project project) {
        super(project);
        cubaTreeState = CubaTreeState.getInstance(project);
        initListeners(project);
        // Updates merge over 300 ms, the queue is active at once, and it is disposed with this
        // pane. Each MyUpdate has the same identity, so, for example, five file events within one
        // window produce one refresh.
        updateQueue = new MergingUpdateQueue("CubaPaneUpdateQueue", 300,
                true, myTree, this);
    }



    // Each branch answers only when the selected node has the matching type; otherwise control
    // falls through to the base pane. Unknown keys also fall through.
    @Override
    public Object getData(@NotNull String dataId) {
        if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) {
            NodeDescriptor selectedDescriptor = getSelectedDescriptor();
            if (selectedDescriptor instanceof CubaEntityViewTreeNode) {
                // Deletion is offered only for view nodes. It is delegated to DeleteViewAction
                // with an event built from the caller's data context in the CUBA tree place.
                // canDeleteElement accepts any context.
                return new DeleteProvider() {
                    @Override
                    public void deleteElement(@NotNull DataContext dataContext) {
                        new DeleteViewAction().actionPerformed(AnActionEvent.createFromDataContext(
                                ActionPlace.CUBA_TREE.getPlace(), null, dataContext));
                    }

                    @Override
                    public boolean canDeleteElement(@NotNull DataContext dataContext) {
                        return true;
                    }

                    @Override
                    public @NotNull ActionUpdateThread getActionUpdateThread() {
                        return ActionUpdateThread.EDT;
                    }
                };
            }
        } else if (ViewConfigEditor.VIEW_ITEM.is(dataId)) {
            NodeDescriptor selectedDescriptor = getSelectedDescriptor();
            if (selectedDescriptor instanceof CubaEntityViewTreeNode) {
                // The node's value is cast to XmlTag and wrapped by DomManager, so callers of
                // VIEW_ITEM receive the DOM element rather than the raw tag.
                XmlTag view = (XmlTag) ((CubaEntityViewTreeNode) selectedDescriptor).getValue();
                return DomManager.getDomManager(myProject).getDomElement(view);
            }
        } else if (DATA_STORE_ITEM.is(dataId)) {
            NodeDescriptor selectedDescriptor = getSelectedDescriptor();
            if (selectedDescriptor instanceof DataStoreSection) {
                return ((DataStoreSection) selectedDescriptor).getDataStore();
            }
        }

        return super.getData(dataId);
    }



    @Override
    public @NotNull Icon getIcon() {
        return CubaIcons.Menu.Cuba;
    }

    @Override
    public boolean isInitiallyVisible() {
        // The pane stays hidden until the initializer adds it after a successful parse.
        return false;
    }

    @Override
    protected @NotNull ProjectAbstractTreeStructureBase createStructure() {
        return new CubaViewPaneTreeStructure(this);
    }

    @Override
    public @NotNull String getTitle() {
        return NAME;
    }

    @Override
    public @NotNull String getId() {
        return ID;
    }

    @Override
    public int getWeight() {
        return 2;
    }

    @Override
    public @NotNull String getComponentName() {
        return "CubaPane";
    }

    @Override
    public void addToolbarActions(@NotNull DefaultActionGroup actionGroup) {
        // The scratches/consoles toggle is added before the inherited actions, so it comes first
        // in the toolbar.
        actionGroup.add(new HideScratchesConsolesAction(this));
        super.addToolbarActions(actionGroup);
    }

    @Override
    public @NotNull SelectInTarget createSelectInTarget() {
        return new ProjectViewSelectInTarget(myProject) {
            @Override
            protected boolean canSelect(PsiFileSystemItem file) {
                // Any file system item is accepted, so Select In always offers this pane.
                return true;
            }

            @Override
            public String getMinorViewId() {
                return ID;
            }

            @Override
            public float getWeight() {
                return 2;
            }

            @Override
            public String toString() {
                return NAME;
            }
        };
    }

    private void initListeners(Project project) {

        ProjectView projectView = ProjectView.getInstance(project);
        // resetCubaState runs on the publishing thread; pane removal and the notification are
        // deferred to the UI thread.
        ProjectDataImportFailedListener.subscribe(project, () -> {
            CubaProjectState.getInstance(project).resetCubaState();
            ApplicationManager.getApplication().invokeLater(() -> {
                //Project state has just changed to false, so cuba pane must be removed
                if (projectView.getPaneIds().contains(ID)) {
                    projectView.removeProjectPane(this);
                    CubaProjectViewPaneInitializer.getInstance(project).setCubaTreeActionEnabled(false);

                    // The final true argument and the two actions belong to a warning
                    // notification. Refresh re-imports through Gradle; Restore falls back to the
                    // last stable state.
                    CubaNotificationsManager
                            .showNotification("Project Sync Error",
                                    AppResourceBundle.message("CubaProjectAction.projectSyncFailed"),
                                    NotificationType.WARNING,
                                    project, null,
                                    new NotificationAction[]{
                                    new NotificationAction(AppResourceBundle.message("RecoverCubaProjectAction.dialog.refresh")) {
                                        @Override
                                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                            String basePath = project.getBasePath();
                                            // A project without a base path cannot be refreshed,
                                            // so the action then does nothing.
                                            if (basePath != null) {
                                                ExternalSystemUtil.refreshProject(basePath,
                                                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID));
                                            }
                                        }
                                    },
                                    new NotificationAction(AppResourceBundle.message("RecoverCubaProjectAction.dialog.restore")) {
                                        @Override
                                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                            // Restore acts only while the project is still
                                            // unparsed, so a later successful import makes the
                                            // action a no-op.
                                            if (!StudioProject.isCubaProjectParsed(project)) {
                                                StudioRecoveryProject staleStateProject = StudioRecoveryProject.getInstance(project);
                                                // without a build script, restore only when some properties were imported
                                                if (!staleStateProject.hasBuildScript() && staleStateProject.hasNoProperties()) {
                                                    return;
                                                }
                                                staleStateProject.restoreToLastStableState();
                                            }
                                        }
                                    }},
                                    true
                            );
                }
            });
        });



        // Connecting with this pane as the parent ends the subscription when the pane is disposed.
        MessageBusConnection settingsConnection = project.getMessageBus().connect(this);

        //invalidate the tree after view or data store files change
        settingsConnection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
            @Override
            public void after(@NotNull List<? extends VFileEvent> events) {
                // A single batch event on a view or data-store file is enough to queue one full
                // refresh.
                boolean isViewOrDataStoreMoved = events.stream()
                        .anyMatch(e -> CubaEntityHierarchy.isDataStoreFile((VirtualFile) e.getFile(), project) ||
                                (CubaEntityHierarchy.isViewFile((VirtualFile) e.getFile(), project)));
                if (isViewOrDataStoreMoved) {
                    updateFromRoot();
                }
            }
        });


        project.getMessageBus().connect(this).subscribe(CommandListener.TOPIC, new CommandListener() {
            @Override
            public void commandFinished(@NotNull CommandEvent event) {
                Object affectedDocument = event.getDocument();
                // A named command with no document queues a refresh later on the UI thread. The
                // refresh runs only if the project is still open and the CUBA view is current.
                if (event.getCommandName() != null && affectedDocument == null) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        if (!myProject.isDisposed() && myProject.isOpen()) {
                            if (CubaEntityHierarchy.isCubaProjectView(myProject)) {
                                updateFromRoot();
                            }
                        }
                    });
                }
                // A command tied to a document instead updates entities in place. The two branches
                // are exclusive because a non-null document fails the first test.
                if (affectedDocument instanceof Document) {
                    CubaEntityHierarchy.updateEntitiesOnTheFly(project, (Document) affectedDocument);
                }
            }
        });

        // The running-state, view and data-store events below all trigger the same merged refresh.
        // Their payloads are ignored.
        RunningStateChangeListener.subscribe(project, state -> updateFromRoot());
        ViewStateChangeListener.subscribe(project, abbreviation -> updateFromRoot());
        DataStoreChangedListener.subscribe(project, this::updateFromRoot);
        // Editor requests open the data-store editor instead of refreshing.
        DataStoreEditorListener.subscribe(project, this::editDataStore);

    }

    @Override
    public @NotNull JComponent createComponent() {
        JComponent component = super.createComponent();
        // The tree is expanded two levels only on the first start. Clearing the flag keeps the
        // user's expansion on later builds and also stops the initializer's first-start behaviour.
        if (cubaTreeState.firstProjectStart) {
            TreeUtil.expand(getTree(), 2);
            cubaTreeState.firstProjectStart = false;
        }
        return component;
    }

    public void editDataStore(DataStore store) {
        EditDataStoreAction.showDataStoreEditor(myProject, store);
    }



    // Queued rather than run directly, so callers on any listener thread just enqueue and repeated
    // calls merge.
    public void updateFromRoot() {
        updateQueue.queue(new MyUpdate(this));
    }


    // Tree structure of the CUBA pane
    static class CubaViewPaneTreeStructure extends ProjectTreeStructure {
        CubaViewPaneTreeStructure(CubaProjectViewPane pane) {
            // Passing the pane id builds the standard project tree structure for this pane.
            super(pane.myProject, ID);
        }
    }

    // The fixed update name is the merge key in the queue.
    private static class MyUpdate extends Update {
        CubaProjectViewPane pane;
        MyUpdate(CubaProjectViewPane pane) {
            super("CubaPaneUpdate");
            this.pane = pane;
        }

        @Override
        public void run() {
            Project project = pane.myProject;
            // The update runs after the merge delay, so a project closed in the meantime is
            // skipped. When it runs, the whole ProjectView refreshes, not just this pane.
            if (!project.isDisposed() && project.isOpen()) {
                ProjectView.getInstance(project).refresh();
            }
        }
    }

    // A toolbar toggle that hides scratches and consoles. Its state lives in the pane's
    // cubaSettings.
    static class HideScratchesConsolesAction extends ToggleAction implements DumbAware {
        final CubaProjectViewPane pane;

        HideScratchesConsolesAction(CubaProjectViewPane pane) {
            super(CubaTreeBundle.message("Settings.hideScratchesConsolesAction"));
            this.pane = pane;
        }

        @Override
        public boolean isSelected(@NotNull AnActionEvent e) {
            return pane.cubaSettings.isHideScratchesAndConsoles();
        }

        @Override
        public void setSelected(@NotNull AnActionEvent e, boolean selected) {

            // The setting is written and the tree refreshed only when the value actually changes,
            // which avoids redundant refreshes.
            if (pane.cubaSettings.isHideScratchesAndConsoles() != selected) {
                pane.cubaSettings.setHideScratchesAndConsoles(selected);
                pane.updateFromRoot();
            }
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            super.update(e);

            Presentation presentation = e.getPresentation();
            // The toggle is shown and enabled only while this pane is the current project view
            // pane.
            presentation.setEnabledAndVisible(ProjectView.getInstance(pane.myProject).getCurrentProjectViewPane() == pane);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }
    }
}
