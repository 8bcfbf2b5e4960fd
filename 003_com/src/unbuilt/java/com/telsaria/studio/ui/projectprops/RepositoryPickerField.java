/*
 * A read-only picker field that shows the URL of the first LocalRepository in its list and offers
 * an edit action. Setting a new list updates the shown URL and asks the linked VersionComboBox to
 * refresh versions for the session's project. setListener must therefore be called before
 * setRepositories.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.LocalRepository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.event.FieldEvents.FocusListener;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepositoryPickerField extends PickerField {

    /**
     * The id under which EditRepositoryAction is registered.
     */
    public static final String EDIT_REPO_ACTION = "editRepoAction";

    App app;
    private Messages messages;
    /**
     * Used in setRepositories without a null check, so it has to be set first.
     */
    private VersionComboBox listener;

    /**
     * Starts empty, so getSelectedRepository returns null until a list is set.
     */
    private List<Repository> repositories = new ArrayList<>();

    public RepositoryPickerField(App app, Messages messages) {
        super();
        this.app = app;
        this.messages = messages;
        addAction(new EditRepositoryAction(this));
    }

    @Override
    public void createTextField() {
        textField = new StudioTextField();
        ((StudioTextField) textField).setReadOnlyFocusable(true);
        // The field stays focusable while read-only, so focus listeners added through
        // addTextFieldFocusListener still fire.
        textField.addStyleName("readonly-focusable");
        textField.setReadOnly(true);
        // A null value is displayed as an empty field.
        setNullRepresentation("");
    }

    public Repository getSelectedRepository() {
         // The selection is the first LocalRepository in list order, or null when there is none.
         // For example, in [remote, local A, local B] it is local A.
         return repositories.stream()
                 .filter(repo -> repo instanceof LocalRepository)
                 .findFirst()
                 .orElse(null);
    }

    public List<Repository> getRepositories() {
        // Callers get a read-only view. Changes made through setRepositories still show in it.
        return Collections.unmodifiableList(repositories);
    }

    public void setRepositories(List<Repository> repositories) {
        // The given list is stored as is, not copied.
        this.repositories = repositories;
        Repository selected = getSelectedRepository();
        setValue(selected == null ? null : selected.getUrl());
        // The session's Project and the selection, which may be null, are passed to the version
        // combo box.
        listener.updateVersions(app.getSessionAttribute(Project.class), selected);
    }

    public void setListener(VersionComboBox versionComboBox) {
        this.listener = versionComboBox;
    }

    public void addTextFieldFocusListener(FocusListener focusListener) {
        ((TextField) textField).addFocusListener(focusListener);
    }

    @Override
    public void setValue(String newFieldValue) {
        // Writes to the text field despite its read-only state. This is the only way the shown URL
        // changes.
        textField.setValueIgnoreReadOnly(newFieldValue);
    }
}
