/*
 * Modal window for choosing a folder from a tree of the local file system. It has a disabled text
 * field for the chosen path, buttons to create, delete and refresh folders, and OK and Cancel
 * buttons. The constructor builds the layout, attaches listener objects that are handed this
 * window, and ends by calling initialize. initialize loads the file-system roots and preselects
 * the workspace directory when nothing is selected. reloadRoots replaces the tree's container and
 * also runs after a folder is deleted. createFolder and removeFolder open dialogs whose callbacks
 * do the file work.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.common.CaptionKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ReadOnlyTarget;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.tree.TreeHelper;
import com.vaadin.data.Property;
import com.vaadin.data.util.FilesystemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class WorkspaceBrowseWindow extends Window {
    protected final StudioButton refreshButton;
    protected final Label selectedLabel;

    protected Tree tree;

    protected Messages messages;

    protected App app;

    private ReadOnlyTarget workspace;

    private Button createFolderButton;
    /**
     * removeFolderButton, selectedPathField and nothingSelectedText are package-visible, so
     * listener classes in this package can reach them directly.
     */
    Button removeFolderButton;

    TextField selectedPathField;
    protected Button confirmButton;

    String nothingSelectedText;

    /**
     * When true, createFolder falls back to the first file-system root if nothing is selected in
     * the tree.
     */
    private boolean useRootAsDefault = false;

    public WorkspaceBrowseWindow(Messages messages, App app, ReadOnlyTarget workspace) {
        this.messages = messages;
        this.app = app;
        this.workspace = workspace;

        nothingSelectedText = messages.getMessage("WorkspaceBrowseWindow.nothingSelected");

        // window
        setModal(true);
        setResizable(false);
        setCaption(messages.getMessage("WorkspaceBrowseWindow.caption"));

        // content
        VerticalLayout content = new VerticalLayout();
        setContent(content);
        content.setSizeUndefined();
        content.setSpacing(true);
        content.setMargin(true);

        // path selection
        HorizontalLayout selectedPathLayout = new HorizontalLayout();
        selectedPathLayout.setWidth("100%");
        selectedPathLayout.setSpacing(true);

        content.addComponent(selectedPathLayout);

        VerticalLayout pathLabelLayout = new VerticalLayout();

        selectedLabel = new Label(messages.getMessage("WorkspaceBrowseWindow.selectedLab"));

        pathLabelLayout.addComponent(selectedLabel);
        pathLabelLayout.setComponentAlignment(selectedLabel, Alignment.BOTTOM_LEFT);

        // selected path text field
        selectedPathField = new TextField();
        // The null representation matches the initial text, so a null value shows the same
        // placeholder. getSelectedPath returns this placeholder text, not a path, until something
        // sets a real one.
        selectedPathField.setValue(nothingSelectedText);
        selectedPathField.setNullRepresentation(nothingSelectedText);
        // Disabled, so the path changes only through code, never by typing.
        selectedPathField.setEnabled(false);
        selectedPathField.setWidth(100, Sizeable.Unit.PERCENTAGE);

        pathLabelLayout.addComponent(selectedPathField);
        pathLabelLayout.setComponentAlignment(selectedPathField, Alignment.BOTTOM_LEFT);

        selectedPathLayout.addComponent(pathLabelLayout);
        selectedPathLayout.setComponentAlignment(pathLabelLayout, Alignment.BOTTOM_LEFT);
        selectedPathLayout.setExpandRatio(pathLabelLayout, 1);

        // folder buttons
        HorizontalLayout folderButtons = new HorizontalLayout();
        folderButtons.setSpacing(true);

        selectedPathLayout.addComponent(folderButtons);
        selectedPathLayout.setComponentAlignment(folderButtons, Alignment.BOTTOM_RIGHT);

        createFolderButton = new StudioButton("+");
        createFolderButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.createFolderBtnDescr"));
        createFolderButton.addClickListener(new CreateFolderClickListener(this));
        folderButtons.addComponent(createFolderButton);

        removeFolderButton = new StudioButton("-");
        removeFolderButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.removeFolderBtnDescr"));
        // Starts disabled; this class never enables it, and getRemoveFolderButton exposes it to
        // other code.
        removeFolderButton.setEnabled(false);
        removeFolderButton.addClickListener(new RemoveFolderClickListener(this));
        folderButtons.addComponent(removeFolderButton);

        refreshButton = new StudioButton(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtn"));
        refreshButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtnDescr"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        folderButtons.addComponent(refreshButton);

        // file system tree
        tree = new FileSystemTree(this);
        tree.setWidth(100, Sizeable.Unit.PERCENTAGE);

        tree.setStyleName("tree-filesystem");
        tree.setImmediate(true);
        // This selection handler is the tree's default; setSelectionListener removes it along with
        // any other value-change listener.
        tree.addValueChangeListener(new TreeSelectionListener(this));

        StudioPanel projectTreePanel = new StudioPanel();
        projectTreePanel.setStyleName("projects");
        projectTreePanel.setWidth("400px");
        projectTreePanel.setHeight("300px");
        projectTreePanel.addComponent(tree);

        content.addComponent(projectTreePanel);

        // confirm/cancel buttons
        confirmButton = new StudioButton(messages.getMessage(CaptionKeys.OK));
        // OK also starts disabled and is never enabled here; addConfirmClickListener and
        // getConfirmButton let other code hook into it.
        confirmButton.setEnabled(false);
        confirmButton.addClickListener(new ConfirmClickListener(this));

        Button cancelButton = new StudioButton(messages.getMessage(CaptionKeys.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));

        HorizontalLayout confirmBtnsLayout = new HorizontalLayout();
        confirmBtnsLayout.setSpacing(true);
        confirmBtnsLayout.addComponent(confirmButton);
        confirmBtnsLayout.addComponent(cancelButton);
        content.addComponent(confirmBtnsLayout);
        content.setComponentAlignment(confirmBtnsLayout, Alignment.BOTTOM_RIGHT);

        // initialize runs last because it uses the tree and the path field built above.
        initialize();
    }

    public void setUseRootAsDefault(boolean value) {
        useRootAsDefault = value;
    }

    public void setFolderButtonsHidden(boolean value) {
        removeFolderButton.setVisible(!value);
        createFolderButton.setVisible(!value);
    }

    public void initialize() {
        // The path field is reset before roots are reloaded, so a reused window shows the
        // placeholder again.
        selectedPathField.setValue(nothingSelectedText);
        reloadRoots();

        // The workspace directory is preselected only when the tree has no value after reloading;
        // TreeHelper expands the tree down to it before it is selected.
        if (tree.getValue() == null) {
            final Path resource = workspace.getWorkspaceDir();
            TreeHelper.expandToFile(tree, resource.toFile());
            tree.setValue(resource.toFile());
        }
    }

    final void reloadRoots() {
        List<File> roots = getRoots();
        // With no roots, the tree keeps its previous container.
        if (roots.isEmpty()) return;

        // The first root seeds the container, the remaining ones are added after it, and
        // FolderFilter is given the full list. For example, roots C:\ and D:\ give one container
        // with two top-level nodes.
        FilesystemContainer root = new WorkspaceFilesystemContainer(this, roots.get(0));
        root.setFilter(new FolderFilter(this, roots));
        if (roots.size() > 1) {
            for (File file : roots.subList(1, roots.size())) {
                root.addRoot(file);
            }
        }

        tree.setContainerDataSource(root);
    }

    final void createFolder() {
        File selected = (File) tree.getValue();
        // Three cases: a selected folder is used as is. With no selection and useRootAsDefault
        // off, the user is told to pick a folder. With useRootAsDefault on, the first root is
        // used, or the same notice is shown if there are no roots.
        if (selected == null && !useRootAsDefault) {
            app.showNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
            return;
        } else if (selected == null) {
            List<File> roots = getRoots();
            if (roots.isEmpty()) {
                app.showNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
                return;
            } else {
                selected = roots.get(0);
            }
        }

        Path path = selected.toPath();
        // The dialog's text field starts empty, and CreateFolderCallback is given this window and
        // the parent path.
        app.showInputDialog("Create folder", "New folder name", "", new CreateFolderCallback(this, path));
    }

    final void removeFolder() {
        File selected = (File) tree.getValue();
        // The prompt names only the last path segment, so selecting /home/u/projects reads Delete
        // folder projects?. Deletion happens in DeleteFolderConfirmListener, and only if the user
        // confirms.
        app.showConfirmDialog("Delete folder " + selected.getName() + "?", new DeleteFolderConfirmListener(this, selected));
    }

    /**
     * Returns the path field's text as it stands, which is the placeholder until something
     * replaces it.
     */
    public String getSelectedPath() {
        return (String) selectedPathField.getValue();
    }

    public void addConfirmClickListener(Button.ClickListener clickListener) {
        confirmButton.addClickListener(clickListener);
    }

    public void setSelectionListener(@Nullable Property.ValueChangeListener newListener) {
        // Every value-change listener is removed first, including the TreeSelectionListener added
        // by the constructor, so the new listener replaces rather than joins them; null leaves the
        // tree with none.
        Collection<?> currentListeners = tree.getListeners(Property.ValueChangeListener.class);
        for (Object listener : currentListeners) {
            tree.removeValueChangeListener((Property.ValueChangeListener) listener);
        }

        if (newListener != null) {
            tree.addValueChangeListener(newListener);
        }
    }

    /**
     * Expands the tree down to file and then selects it. When the selection changes, the
     * value-change listener currently registered is notified.
     */
    public void selectFile(File file) {
        TreeHelper.expandToFile(tree, file);
        tree.setValue(file);
    }

    /**
     * File.listRoots gives one root on Unix-like systems and one per drive on Windows. Roots for
     * which isDirectory is false are dropped, so the result can be empty.
     */
    protected List<File> getRoots() {
        File[] roots = File.listRoots();

        List<File> result = new ArrayList<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                result.add(root);
            }
        }

        return result;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public TextField getSelectedPathField() {
        return selectedPathField;
    }

    public Button getRemoveFolderButton() {
        return removeFolderButton;
    }
}
