/*
 * Modal dialog for choosing a directory from a tree of the local filesystem roots, with buttons to
 * create, delete and refresh folders. The constructor builds the layout and attaches the small
 * listener classes, which call back into this window's package-private members. It ends with
 * reset, which fills the tree and selects the workspace path. Selection updates the disabled path
 * field and the button states, and getSelectedPath reads that field. Callers add their own OK
 * handling through addOkClickListener.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.container2.TreeExpander;
import com.vaadin.data.Property;
import com.vaadin.data.util.FilesystemContainer;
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

public class FolderBrowseWindow extends Window {

    /**
     * Fixed height of the panel that holds the tree.
     */
    public static final String PANEL_HEIGHT = "430px";

    protected final StudioButton refreshButton;
    protected final Label selectedLabel;
    protected final VerticalLayout mainLayout;
    protected final StudioPanel treePanel;

    /**
     * Closes the window on OK; listeners added through addOkClickListener run alongside it.
     */
    protected final CloseWindowClickListener okListener;
    protected Tree fileTree;

    protected Messages messages;
    protected App app;
    private Config workspace;
    private Button addFolderButton;

    /**
     * Package-private so the listener classes in this package can read and change them.
     */
    Button removeFolderButton;
    TextField selectedPathField;
    protected Button okButton;
    /**
     * Text shown when nothing is chosen; it is also the field's null representation.
     */
    String nothingSelectedText;

    /**
     * When true, createFolder uses the first filesystem root when nothing is selected instead of
     * refusing.
     */
    private boolean requireSelection = false;

    public FolderBrowseWindow(Messages messages, App app, Config workspace) {
        this.messages = messages;
        this.app = app;
        this.workspace = workspace;

        nothingSelectedText = messages.getMessage("WorkspaceBrowseWindow.nothingSelected");

        setModal(true);
        setResizable(false);
        setCaption(messages.getMessage("WorkspaceBrowseWindow.caption"));

        mainLayout = new VerticalLayout();
        setContent(mainLayout);
        mainLayout.setSizeUndefined();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        HorizontalLayout controlsBox = new HorizontalLayout();
        controlsBox.setWidth("100%");
        controlsBox.setSpacing(true);
        mainLayout.addComponent(controlsBox);

        VerticalLayout selectedBox = new VerticalLayout();
        selectedLabel = new Label(messages.getMessage("WorkspaceBrowseWindow.selectedLab"));
        selectedBox.addComponent(selectedLabel);
        selectedBox.setComponentAlignment(selectedLabel, Alignment.BOTTOM_LEFT);

        selectedPathField = new TextField();
        selectedPathField.setValue(nothingSelectedText);
        // A null value then shows the same nothing-selected text.
        selectedPathField.setNullRepresentation(nothingSelectedText);
        // Disabled, so the path changes only through the tree.
        selectedPathField.setEnabled(false);
        selectedPathField.setWidth(100, Unit.PERCENTAGE);
        selectedBox.addComponent(selectedPathField);
        selectedBox.setComponentAlignment(selectedPathField, Alignment.BOTTOM_LEFT);
        controlsBox.addComponent(selectedBox);
        controlsBox.setComponentAlignment(selectedBox, Alignment.BOTTOM_LEFT);
        // The path box takes whatever row width the folder buttons leave.
        controlsBox.setExpandRatio(selectedBox, 1.0f);

        HorizontalLayout folderButtonsBox = new HorizontalLayout();
        folderButtonsBox.setSpacing(true);
        controlsBox.addComponent(folderButtonsBox);
        controlsBox.setComponentAlignment(folderButtonsBox, Alignment.BOTTOM_RIGHT);

        addFolderButton = new StudioButton("+");
        addFolderButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.createFolderBtnDescr"));
        addFolderButton.addClickListener(new CreateFolderClickListener(this));
        folderButtonsBox.addComponent(addFolderButton);

        removeFolderButton = new StudioButton("-");
        removeFolderButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.removeFolderBtnDescr"));
        // Starts disabled; the selection listener enables it only for an empty folder.
        removeFolderButton.setEnabled(false);
        removeFolderButton.addClickListener(new RemoveFolderClickListener(this));

        folderButtonsBox.addComponent(removeFolderButton);

        refreshButton = new StudioButton(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtn"));
        refreshButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtnDescr"));
        refreshButton.addClickListener(new RefreshFolderClickListener(this));
        folderButtonsBox.addComponent(refreshButton);

        fileTree = new FileNameTree(this);
        fileTree.setWidth(100, Unit.PERCENTAGE);
        fileTree.setStyleName("tree-filesystem");
        fileTree.setImmediate(true);
        fileTree.addValueChangeListener(new TreeSelectionListener(this));

        treePanel = new StudioPanel();
        treePanel.setStyleName("projects");
        treePanel.setWidth("450px");
        treePanel.setHeight(PANEL_HEIGHT);
        treePanel.addComponent(fileTree);
        mainLayout.addComponent(treePanel);
        mainLayout.setExpandRatio(treePanel, 1.0f);

        okButton = new StudioButton(messages.get(Messages.Common.OK));
        okButton.setEnabled(false);
        okListener = new CloseWindowClickListener(this);
        okButton.addClickListener(okListener);

        Button cancel = new StudioButton(messages.get(Messages.Common.CANCEL));
        cancel.addClickListener(new FolderBrowseCancelListener(this));

        HorizontalLayout buttonsBox = new HorizontalLayout();
        buttonsBox.setSpacing(true);
        buttonsBox.addComponent(okButton);
        buttonsBox.addComponent(cancel);
        mainLayout.addComponent(buttonsBox);
        mainLayout.setComponentAlignment(buttonsBox, Alignment.BOTTOM_RIGHT);

        // Runs last because it needs the tree and the path field built, and selecting the
        // workspace path fires the tree's selection listener.
        reset();
    }

    public void setRequireSelection(boolean requireSelection) {
        this.requireSelection = requireSelection;
    }

    /**
     * Only create and remove are hidden; refresh stays visible.
     */
    public void setFolderButtonsHidden(boolean hidden) {
        removeFolderButton.setVisible(!hidden);
        addFolderButton.setVisible(!hidden);
    }

    /**
     * Sets the nothing-selected text, rebuilds the tree, and, when nothing is selected, expands
     * down to the workspace path and selects it; the selection listener then replaces the text
     * with that path.
     */
    public void reset() {
        selectedPathField.setValue(nothingSelectedText);

        refreshTree();

        if (fileTree.getValue() == null) {
            Path workspaceLocation = workspace.getWorkspacePath();
            TreeExpander.expandPath(fileTree, workspaceLocation.toFile());
            fileTree.setValue(workspaceLocation.toFile());
        }
    }

    /**
     * Builds a new container on each call: the first root seeds it, the other roots are added, and
     * RootDirectoryFilter drops hidden and non-directory entries. With no directory roots the
     * current container stays.
     */
    void refreshTree() {
        List<File> roots = getRootDirectories();
        if (roots.isEmpty()) {
            return;
        }

        FilesystemContainer tree = new DirectoryOnlyContainer(this, roots.get(0));
        tree.setFilter(new RootDirectoryFilter(this, roots));
        // On Windows with C:\ and D:\, C:\ seeds the container and D:\ is added here; on a
        // single-root system this loop is skipped.
        if (roots.size() > 1) {
            for (File root : roots.subList(1, roots.size())) {
                tree.addRoot(root);
            }
        }

        fileTree.setContainerDataSource(tree);
    }

    /**
     * The parent is the selected item or, with requireSelection true, the first root. Otherwise,
     * or with no roots, the user gets a notification and the method stops. The name comes from an
     * input dialog whose listener creates the folder.
     */
    void createFolder() {
        File parent = ((File) fileTree.getValue());
        if (parent == null && !requireSelection) {
            app.showWrapNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
            return;
        } else if (parent == null) {
            List<File> roots = getRootDirectories();
            if (!roots.isEmpty()) {
                parent = roots.get(0);
            } else {
                app.showWrapNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
                return;
            }
        }

        Path parentPath = parent.toPath();

        app.showInputDialog("Create folder", "New folder name", "", new CreateFolderConfirmListener(this, parentPath));
    }

    /**
     * Only asks for confirmation; DeleteFolderCloseListener does the delete and the refresh. It is
     * reached through the remove button, which is enabled only for an empty folder.
     */
    void deleteFolder() {
        File toDelete = ((File) fileTree.getValue());

        app.showConfirmDialog("Delete folder " + toDelete.getName() + "?",
                new DeleteFolderCloseListener(this, toDelete));
    }

    /**
     * Returns the field text rather than the tree value, so after Cancel this is the
     * nothing-selected message.
     */
    public String getSelectedPath() {
        return selectedPathField.getValue();
    }

    public void addOkClickListener(Button.ClickListener listener) {
        okButton.addClickListener(listener);
    }

    /**
     * Removes every value-change listener on the tree, including the default
     * TreeSelectionListener, before adding the given one; null leaves the path field and buttons
     * no longer following the selection.
     */
    public void setSelectionListener(@Nullable Property.ValueChangeListener listener) {
        Collection<? extends Object> listeners = fileTree.getListeners(Property.ValueChangeEvent.class);
        for (Object listenerObj : listeners) {
            fileTree.removeValueChangeListener((Property.ValueChangeListener) listenerObj);
        }

        if (listener != null) {
            fileTree.addValueChangeListener(listener);
        }
    }

    /**
     * Expands the tree along the file's path, then selects it, which fires the selection listener.
     */
    public void setSelectedFile(File selected) {
        TreeExpander.expandPath(fileTree, selected);
        fileTree.setValue(selected);
    }

    /**
     * Keeps only the roots that are directories, e.g. dropping an empty removable drive.
     */
    protected List<File> getRootDirectories() {
        File[] roots = File.listRoots();

        List<File> rootList = new ArrayList<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                rootList.add(root);
            }
        }

        return rootList;
    }

    public Button getOkButton() {
        return okButton;
    }

    public TextField getSelectedPathField() {
        return selectedPathField;
    }

    public Button getRemoveFolderButton() {
        return removeFolderButton;
    }
}
