/*
 * Read-only picker field that shows the URL of the current repository and offers an edit action
 * that opens a repository editor. setRepository ignores a repository equal to the current one.
 * Otherwise it stores it, shows its URL (or empty text for null) and passes it on to the
 * VersionComboBox listener.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.event.FieldEvents.FocusListener;
import com.vaadin.ui.TextField;

import java.util.Objects;

public class RepositoryPickerField extends PickerField {

    public static final String EDIT_REPO_ACTION = "editRepoAction";

    App app;
    Messages messages;

    private Repository repository;
    /**
     * Must be set through setRepositoryListener before setRepository is called with a different
     * repository, since it is used there without a null check.
     */
    private VersionComboBox repositoryListener;

    public RepositoryPickerField(App app, Messages messages) {
        this.app = app;
        this.messages = messages;
        addAction(new EditRepoAction(this));
    }

    @Override
    public void createTextField() {
        textField = new StudioTextField();
        ((StudioTextField) textField).setReadOnlyFocusable(true);
        textField.setReadOnly(true);
        // With an empty null representation, a null value shows as blank text.
        setNullRepresentation("");
    }

    public void setRepository(Repository repository) {
        // Objects.equals treats two nulls as equal, so clearing an already empty field neither
        // updates the text nor notifies the listener.
        if (!Objects.equals(this.repository, repository)) {
            this.repository = repository;
            setValue(repository == null ? null : repository.getUrl());
            repositoryListener.setSelectedRepository(repository);
        }
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepositoryListener(VersionComboBox repositoryListener) {
        this.repositoryListener = repositoryListener;
    }

    public void addTextFocusListener(FocusListener listener) {
        ((TextField) textField).addFocusListener(listener);
    }

    @Override
    public void setValue(String value) {
        // the text field is read-only, so the value is set past that flag
        ((StudioTextField) textField).setValueIgnoreReadOnly(value);
    }
}
