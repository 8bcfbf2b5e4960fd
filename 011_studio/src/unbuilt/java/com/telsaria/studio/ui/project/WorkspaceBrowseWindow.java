/*
 * Folder browser over the local filesystem roots, with buttons to create and remove folders and a
 * disabled text field for the selection. The constructor builds the layout, attaches listener
 * objects that each receive this window, and calls refresh. refresh loads every directory root
 * into a tree and, when nothing is selected, expands to and selects the workspace path from the
 * settings. Callers adjust the window through setAllowEmpty, setFoldersReadOnly,
 * setSelectionListener and addConfirmClickListener, and read the result through getSelectedText.
 * createFolder, which CreateFolderClickListener calls, and deleteFolder both act on the tree's
 * current selection.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.util.FilesystemTreeHelper;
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
import java.util.List;

import javax.annotation.Nullable;

public class WorkspaceBrowseWindow extends Window {

    protected final StudioButton refreshButton;
    protected final Label selectedLabel;
    protected Tree tree;
    protected Messages messages;
    protected App app;
    private AppSettings workspace;
    private Button createButton;
    Button removeButton;

    TextField selectedField;
    protected Button confirmButton;
    String nothingSelectedText;

    /**
     * When true, createFolder falls back to the first filesystem root instead of refusing when no
     * folder is selected.
     */
    private boolean allowEmpty = false;

    public WorkspaceBrowseWindow(Messages messages, App app, AppSettings workspace) {
        this.messages = messages;
        this.app = app;
        this.workspace = workspace;

        this.nothingSelectedText = messages.getMessage("WorkspaceBrowseWindow.nothingSelected");

        setModal(true);
        setResizable(false);
        setCaption(messages.getMessage("WorkspaceBrowseWindow.caption"));

        VerticalLayout contentLayout = new VerticalLayout();
        setContent(contentLayout);

        contentLayout.setSizeUndefined();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);
        contentLayout.addComponent(topLayout);

        VerticalLayout selectedLayout = new VerticalLayout();
        
        selectedLabel = new Label(messages.getMessage("WorkspaceBrowseWindow.selectedLab"));
        selectedLayout.addComponent(selectedLabel);
        selectedLayout.setComponentAlignment(selectedLabel, Alignment.BOTTOM_LEFT);

        selectedField = new TextField();
        selectedField.setValue(nothingSelectedText);
        // With this, a null value also displays the nothing-selected text.
        selectedField.setNullRepresentation(nothingSelectedText);
        // Disabled, so its text changes only through code.
        selectedField.setEnabled(false);
        selectedField.setWidth(100, Unit.PERCENTAGE);
        selectedLayout.addComponent(selectedField);
        selectedLayout.setComponentAlignment(selectedField, Alignment.BOTTOM_LEFT);

        topLayout.addComponent(selectedLayout);
        topLayout.setComponentAlignment(selectedLayout, Alignment.BOTTOM_LEFT);
        topLayout.setExpandRatio(selectedLayout, 1);

        HorizontalLayout foldersLayout = new HorizontalLayout();
        foldersLayout.setSpacing(true);
        topLayout.addComponent(foldersLayout);
        topLayout.setComponentAlignment(foldersLayout, Alignment.BOTTOM_RIGHT);

        // Folder creation button
        createButton = new StudioButton("+");
        createButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.createFolderBtnDescr"));
        createButton.addClickListener(new CreateFolderClickListener(this));
        foldersLayout.addComponent(createButton);

        removeButton = new StudioButton("-");
        removeButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.removeFolderBtnDescr"));
        // Starts disabled; getRemoveButton gives other code access to it.
        removeButton.setEnabled(false);
        removeButton.addClickListener(new ShowDirectoryListener(this));
        foldersLayout.addComponent(removeButton);

        refreshButton = new StudioButton(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtn"));
        refreshButton.setDescription(messages.getMessage("WorkspaceBrowseWindow.refreshFolderBtnDescr"));
        refreshButton.addClickListener(new CloseDialogListener(this));
        foldersLayout.addComponent(refreshButton);

        // Tree
        tree = new FileTree(this);
        tree.setWidth(100, Sizeable.Unit.PERCENTAGE);
        tree.setStyleName("tree-filesystem");
        tree.setImmediate(true);
        // setSelectionListener removes every value change listener, this one included, so
        // replacing the selection listener also drops this one.
        tree.addValueChangeListener(new ProjectDirChangeListener(this));

        StudioPanel treePanel = new StudioPanel();
        treePanel.setStyleName("projects");
        treePanel.setWidth("400px");
        treePanel.setHeight("300px");
        treePanel.addComponent(tree);
        contentLayout.addComponent(treePanel);

        // Footer
        confirmButton = new StudioButton(messages.getMessage(MessageKeys.OK_BUTTON));
        // Starts disabled; this class never enables it, so other code must do so through
        // getConfirmButton or the protected field.
        confirmButton.setEnabled(false);
        // addConfirmClickListener adds further listeners to this same button, alongside the
        // CancelListener attached here.
        confirmButton.addClickListener(new CancelListener(this));
        
        
        Button cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL_BUTTON));
        cancelButton.addClickListener(new ResetAndCloseListener(this));

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(confirmButton);
        buttonsLayout.addComponent(cancelButton);

        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        // Runs last, after tree and selectedField exist, since refresh uses both.
        refresh();
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setFoldersReadOnly(boolean readOnly) {
        removeButton.setVisible(!readOnly);
        createButton.setVisible(!readOnly);
    }

    public void refresh() {
        // Resets the shown selection to the nothing-selected text before the tree is reloaded.
        selectedField.setValue(nothingSelectedText);

        loadRoots();

        // Only when the tree has no value after reloading is it expanded to, and set to, the
        // workspace path from the settings.
        if (tree.getValue() == null) {
            Path wsPath = workspace.getWorkspacePath();
            FilesystemTreeHelper.expandToFile(tree, wsPath.toFile());
            tree.setValue(wsPath.toFile());
        }
    }

    final void loadRoots() {
        List<File> roots = getRoots();
        // With no directory roots, the tree keeps its previous container.
        if (roots.isEmpty())
            return;

        // The first root seeds the container and any others are added after it. With roots C and
        // D, C goes to the constructor and D to addRoot, while DirectoryFilter receives the full
        // list.
        FilesystemContainer container = new DirectoryContainer(this, roots.get(0));
        container.setFilter(new DirectoryFilter(this, roots));
        if (roots.size() > 1) {
            for (File root : roots.subList(1, roots.size())) {
                container.addRoot(root);
            }
        }
        tree.setContainerDataSource(container);
    }

    final void createFolder() {
        File currentDirFile = (File) tree.getValue();
        // Without a selection, the request is refused unless allowEmpty is set.
        if (currentDirFile == null && !allowEmpty) {
            app.showTrayNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
            return;
        }

        if (currentDirFile == null) {
            List<File> roots = getRoots();
            if (roots.isEmpty()) {
                app.showTrayNotification(messages.getMessage("WorkspaceBrowseWindow.notSelectedDir"));
                return;
            }

            // Falls back to the first directory root, the same one loadRoots uses to seed the
            // tree.
            currentDirFile = roots.get(0);
        }

        Path currentDir = currentDirFile.toPath();
        // The name prompt's result goes to NewFolderConfirmListener together with the parent
        // directory chosen above.
        app.showDialog("Create folder", "New folder name", "", new NewFolderConfirmListener(this, currentDir));
    }

    final void deleteFolder() {
        // Expects a selected folder, since a null tree value would fail on dir.getName().
        File dir = (File) tree.getValue();
        app.showConfirmDialog("Delete folder " + dir.getName() + "?", new DeleteFileOnConfirm(this, dir));
    }

    public String getSelectedText() {
        return (String) selectedField.getValue();
    }

    public void addConfirmClickListener(Button.ClickListener listener) {
        confirmButton.addClickListener(listener);
    }

    /**
     * Replaces selection listener.
     *
     * @param listener Listener or null, to clear listeners
     */
    public void setSelectionListener(@Nullable Property.ValueChangeListener listener) {
        // Removes every value change listener, including the ProjectDirChangeListener added in the
        // constructor, before adding the new one, if any.
        for (Object l : tree.getListeners(Property.ValueChangeListener.class)) {
            tree.removeValueChangeListener((Property.ValueChangeListener) l);
        }
        if (listener != null)
            tree.addValueChangeListener(listener);
    }

    public void setSelectedFile(File file) {
        // Expands the tree towards the file before selecting it, in the same order refresh uses.
        FilesystemTreeHelper.expandToFile(tree, file);
        tree.setValue(file);
    }

    /**
     * Protected, so subclasses can supply other roots; loadRoots and createFolder both use the
     * result.
     */
    protected List<File> getRoots() {
        // Only roots that are directories are kept, in the order File.listRoots returns them.
        File[] roots = File.listRoots();

        List<File> dirRoots = new ArrayList<>();
        for (File root : roots) {
            if (root.isDirectory()) {
                dirRoots.add(root);
            }
        }
        return dirRoots;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public TextField getSelectedField() {
        return selectedField;
    }

    public Button getRemoveButton() {
        return removeButton;
    }
}
