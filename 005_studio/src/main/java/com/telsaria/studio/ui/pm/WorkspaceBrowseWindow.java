/*
 * A modal Vaadin dialog for picking a directory from a tree of the machine's filesystem roots,
 * with the pick shown in a disabled text field. The constructor builds the layout and ends with
 * reset(), which rebuilds the tree's container from getFileRoots() and, if the tree has no value,
 * selects the configured workspace path. Each tree value change updates the field, enables OK only
 * for a directory, and enables removal only for a folder that StudioFiles reports as empty.
 * createFolder and removeFolder read the tree's current value and open dialogs through App. Two
 * nested static listeners save a path's parent into Config and offer a replacement tree listener
 * for setTreeChangeListener.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.project.CloseDialogListener;
import com.telsaria.studio.ui.project.CreateFolderClickListener;
import com.telsaria.studio.ui.project.DeleteFileOnConfirm;
import com.telsaria.studio.ui.project.DirectoryCreateListener;
import com.telsaria.studio.ui.project.DirectoryFilter;
import com.telsaria.studio.ui.project.DirectoryContainer;
import com.telsaria.studio.ui.project.FileTree;
import com.telsaria.studio.ui.project.ResetAndCloseListener;
import com.telsaria.studio.ui.project.ShowDirectoryListener;
import com.telsaria.studio.ui.util.TreeHelper;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The getters below give DefaultTreeChangeListener its only route to the OK button, the selected
 * field and the remove button.
 */
public class WorkspaceBrowseWindow extends Window {

    public static final String TREE_PANEL_HEIGHT = "430px";

    protected final StudioButton refreshFolderBtn;
    protected final Label selectedPathLab;
    protected final VerticalLayout contentLayout;
    protected final StudioPanel treePanel;
    protected final OkClickListener okClickListener;

    public Tree tree;
    public Messages msg;
    public App app;

    private Config config;
    private Button createFolderBtn;
    private Button removeFolderBtn;
    private TextField selectedField;

    protected Button okButton;

    /**
     * Set as both the field's value and its null representation, so getSelectedFolder returns this
     * text rather than null when nothing is picked; callers must compare against it.
     */
    public String nothingSelectedMsg;

    /**
     * When false, createFolder refuses to run without a tree selection; when true it falls back to
     * the first filesystem root.
     */
    private boolean allowCreateDirInRoot = false;

    public WorkspaceBrowseWindow(Messages msg, App app, Config config) {
        this.msg = msg;
        this.app = app;
        this.config = config;
        this.nothingSelectedMsg = msg.get("WorkspaceBrowseWindow.nothingSelected");
        setModal(true);
        setResizable(false);
        setCaption(msg.get("WorkspaceBrowseWindow.caption"));

        contentLayout = new VerticalLayout();
        setContent(contentLayout);
        contentLayout.setSizeUndefined();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);
        contentLayout.addComponent(topLayout);
        //set current selected label and field
        VerticalLayout selectedLayout = new VerticalLayout();
        selectedPathLab = new Label(msg.get("WorkspaceBrowseWindow.selectedLab"));
        selectedLayout.addComponent(selectedPathLab);
        selectedLayout.setComponentAlignment(selectedPathLab, Alignment.BOTTOM_LEFT);

        selectedField = new TextField();
        selectedField.setValue(nothingSelectedMsg);
        selectedField.setNullRepresentation(nothingSelectedMsg);
        // Disabled so the path can only change through the tree, never by typing.
        selectedField.setEnabled(false);
        selectedField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        selectedLayout.addComponent(selectedField);
        selectedLayout.setComponentAlignment(selectedField, Alignment.BOTTOM_LEFT);

        topLayout.addComponent(selectedLayout);
        topLayout.setComponentAlignment(selectedLayout, Alignment.BOTTOM_LEFT);
        // Ratio 1 gives the selection column all spare width, which pushes the button group to the
        // right edge.
        topLayout.setExpandRatio(selectedLayout, 1);

        HorizontalLayout topButtonsLayout = new HorizontalLayout();
        topButtonsLayout.setSpacing(true);
        topLayout.addComponent(topButtonsLayout);
        topLayout.setComponentAlignment(topButtonsLayout, Alignment.BOTTOM_RIGHT);

        createFolderBtn =  new StudioButton("+");
        createFolderBtn.setDescription(msg.get("WorkspaceBrowseWindow.createFolderBtnDescr"));
        createFolderBtn.addClickListener(new CreateFolderClickListener(this));
        topButtonsLayout.addComponent(createFolderBtn);

        removeFolderBtn =  new StudioButton("-");
        removeFolderBtn.setDescription(msg.get("WorkspaceBrowseWindow.removeFolderBtnDescr"));
        // Stays disabled until the tree listener sees a selected folder that is empty.
        removeFolderBtn.setEnabled(false);
        removeFolderBtn.addClickListener(new ShowDirectoryListener(this));
        topButtonsLayout.addComponent(removeFolderBtn);

        refreshFolderBtn = new StudioButton(msg.get("WorkspaceBrowseWindow.refreshFolderBtn"));
        refreshFolderBtn.setDescription(msg.get("WorkspaceBrowseWindow.refreshFolderBtnDescr"));
        refreshFolderBtn.addClickListener(new CloseDialogListener(this));
        topButtonsLayout.addComponent(refreshFolderBtn);

        tree = new FileTree(this);
        tree.setWidth(100, Sizeable.Unit.PERCENTAGE);
        tree.setStyleName("tree-filesystem");
        // Immediate mode sends each selection to the server at once, so the field and buttons
        // track every click.
        tree.setImmediate(true);
        // set select treeListener
        tree.addValueChangeListener(new TreeChangeListener());
        treePanel = new StudioPanel();
        treePanel.setStyleName("projects");
        treePanel.setWidth("450px");
        treePanel.setHeight(TREE_PANEL_HEIGHT);
        treePanel.addComponent(tree);
        contentLayout.addComponent(treePanel);
        contentLayout.setExpandRatio(treePanel, 1);

        //construct button layout
        okButton = new StudioButton(msg.get(Messages.Common.OK));
        // Enabled by the tree listener only while the selection is a directory.
        okButton.setEnabled(false);
        okClickListener = new OkClickListener();
        okButton.addClickListener(okClickListener);
        Button cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.addClickListener(new ResetAndCloseListener(this));
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(okButton);
        buttonsLayout.addComponent(cancelBtn);

        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        // Must run last, because it touches selectedField and the tree and can fire
        // TreeChangeListener, which needs the buttons to exist.
        reset();
    }

    public void setAllowCreateDirInRoot(boolean allowCreateDirInRoot) {
        this.allowCreateDirInRoot = allowCreateDirInRoot;
    }

    /**
     * Passing true hides the create and remove buttons, leaving a pick-only dialog.
     */
    public void setSelectedOnly(boolean selectedOnly) {
        removeFolderBtn.setVisible(!selectedOnly);
        createFolderBtn.setVisible(!selectedOnly);
    }

    /**
     * Rebuilds the tree; if it then has no value, the workspace path is opened and selected, and
     * the resulting value change refreshes the field and buttons.
     */
    public void reset() {
        selectedField.setValue(nothingSelectedMsg);
        refreshTree();

        Object selected = tree.getValue();
        if (selected == null) {
            Path workspace = config.getWorkspacePath();
            // Ancestors are expanded before selecting so the workspace node is shown open inside
            // its parents.
            TreeHelper.expandItemsRecursivelyUp(tree, workspace.toFile());
            tree.setValue(workspace.toFile());
        }
    }

    /**
     * With roots C:\ and D:\ the container starts at C:\ and D:\ is added as a second root; with
     * just "/" only the constructor root is used. An empty root list leaves the current container
     * in place.
     */
    public void refreshTree() {
        List<File> localRoots = getFileRoots();
        if (localRoots.isEmpty()) {
            return;
        }

        FilesystemContainer filesystemContainer = new DirectoryContainer(this, localRoots.get(0));
        // The filter receives the full root list, not just the first root.
        filesystemContainer.setFilter(new DirectoryFilter(this, localRoots));

        if (localRoots.size() > 1) {
            // Starts at index 1 because the constructor already holds the first root.
            for (File file : localRoots.subList(1, localRoots.size())) {
                filesystemContainer.addRoot(file);
            }
        }
        tree.setContainerDataSource(filesystemContainer);

    }

    public void createFolder() {
        File dir = (File) tree.getValue();
        // Example: with no selection and the flag false, a notification is shown; with the flag
        // true and roots C:\ and D:\, the new folder goes under C:\.
        if (dir == null && !allowCreateDirInRoot) {
            app.showWrapNotification(msg.get("WorkspaceBrowseWindow.notSelectedDir"));
            return;
        } else if (dir == null) {
            List<File> fileRoots = getFileRoots();
            if (fileRoots.isEmpty()) {
                app.showWrapNotification(msg.get("WorkspaceBrowseWindow.notSelectedDir"));
                return;
            }
            dir = fileRoots.get(0);
        }

        final Path parent = dir.toPath();
        // Returning true closes the dialog even for an empty name, which then creates nothing. A
        // name such as "a/b" creates both levels.
        app.showInputDialog("Create folder", "New folder name", "", new DirectoryCreateListener(this, parent));
    }

    /**
     * Calls getName on the tree value with no null check, so a selection must exist; the remove
     * button is only enabled after a non-null selection.
     */
    public void removeFolder() {
        final File dir = (File) tree.getValue();
        app.showConfirmDialog("Delete folder " + dir.getName() + "?", new DeleteFileOnConfirm(this, dir));
    }

    /**
     * Returns nothingSelectedMsg (or a DefaultTreeChangeListener's empty value) when nothing is
     * chosen, otherwise the File.toString form of the selected item.
     */
    public String getSelectedFolder() {
        return selectedField.getValue();
    }

    /**
     * Added alongside okClickListener, which closes the window.
     */
    public void addOkClickListener(Button.ClickListener clickListener) {
        okButton.addClickListener(clickListener);
    }

    /**
     * Removes every value listener on the tree, including the built-in TreeChangeListener; passing
     * null leaves the tree with none, so the field and buttons stop updating.
     */
    public void setTreeChangeListener(@Nullable Property.ValueChangeListener valueChangeListener) {
        Collection<?> existedListeners = tree.getListeners(Property.ValueChangeEvent.class);
        for (Object l : existedListeners) {
            Property.ValueChangeListener listener = (Property.ValueChangeListener) l;
            tree.removeValueChangeListener(listener);
        }
        if (valueChangeListener != null) {
            tree.addValueChangeListener(valueChangeListener);
        }

    }

    /**
     * Expands ancestors first, as reset does, then selects, firing whichever value listener is
     * installed.
     */
    public void setSelectedFile(File currDir) {
        TreeHelper.expandItemsRecursivelyUp(tree, currDir);
        tree.setValue(currDir);
    }

    private class TreeChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            File dir = (File) event.getProperty().getValue();
            if (dir == null) {
                selectedField.setValue(nothingSelectedMsg);
                okButton.setEnabled(false);
                removeFolderBtn.setEnabled(false);
                return;
            }

            selectedField.setValue(dir.toString());
            boolean folderIsEmpty = StudioFiles.isFolderEmpty(dir);
            // The two checks are independent: an empty directory enables both OK and remove, and a
            // non-empty one enables only OK.
            okButton.setEnabled(dir.isDirectory());
            removeFolderBtn.setEnabled(folderIsEmpty);

        }
    }

    private class OkClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            close();
        }
    }

    /**
     * Keeps File.listRoots order but drops any root for which isDirectory is false; the result may
     * be empty.
     */
    protected List<File> getFileRoots() {
        File[] listRoots = File.listRoots();
        List<File> localRoots = new ArrayList<File>();
        for (File file : listRoots) {
            if (file.isDirectory()) {
                localRoots.add(file);
            }
        }
        return localRoots;
    }

    public Button getOkButton() {
        return okButton;
    }

    public TextField getSelectedField() {
        return selectedField;
    }

    public Button getRemoveFolderBtn() {
        return removeFolderBtn;
    }

    /**
     * Saves the parent of the field's path, not the path itself: "/home/u/ws/project" stores
     * "/home/u/ws".
     */
    public static class SaveWorkspaceClickListener implements Button.ClickListener {

        private final Config config;
        private final TextField pathField;

        public SaveWorkspaceClickListener(Config config, TextField pathField) {
            this.config = config;
            this.pathField = pathField;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // A null field value becomes the string "null", a one-element path with no parent, so
            // nothing is saved; the same holds for any name without a separator.
            Path path = Paths.get(String.valueOf(pathField.getValue()));
            if(path.getParent() != null) {
                config.setWorkspacePath(path.getParent().toString());
                config.save();
            }
        }
    }

    /**
     * Does the same work as TreeChangeListener but goes through the window's getters and lets the
     * caller choose the empty-selection text; meant to be installed with setTreeChangeListener.
     */
    public static class DefaultTreeChangeListener implements Property.ValueChangeListener {


        private WorkspaceBrowseWindow workspaceBrowseWindow;
        @Nullable
        private String emptySelectedValue;

        public DefaultTreeChangeListener(WorkspaceBrowseWindow workspaceBrowseWindow, @Nullable String emptySelectedValue) {
            this.workspaceBrowseWindow = workspaceBrowseWindow;
            this.emptySelectedValue = emptySelectedValue;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            File dir = (File) event.getProperty().getValue();
            if (dir == null) {
                // A null emptySelectedValue leaves the field blank of a value, so its null
                // representation, nothingSelectedMsg, is what appears.
                workspaceBrowseWindow.getSelectedField().setValue(emptySelectedValue);
                workspaceBrowseWindow.getOkButton().setEnabled(false);
                workspaceBrowseWindow.getRemoveFolderBtn().setEnabled(false);
                return;
            }

            workspaceBrowseWindow.getSelectedField().setValue(dir.toString());
            boolean folderIsEmpty = StudioFiles.isFolderEmpty(dir);
            workspaceBrowseWindow.getOkButton().setEnabled(dir.isDirectory());
            workspaceBrowseWindow.getRemoveFolderBtn().setEnabled(folderIsEmpty);
        }
    }

}
