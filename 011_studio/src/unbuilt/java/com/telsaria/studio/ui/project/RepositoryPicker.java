/*
 * Read-only picker field that shows a repository's URL and offers an edit action. setRepository
 * stores the repository and writes its URL into the text field, bypassing read-only. It then
 * forwards the repository to the VersionComboBox given to setChangeListener. That listener must be
 * set first, because setRepository uses it without a null check.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioTextField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.TextField;

public class RepositoryPicker extends PickerField {

    public static final String EDIT_ACTION_ID = "editRepoAction";

    App app;
    private Messages messages;
    private Repository repository;
    
    private VersionComboBox changeListener;

    public RepositoryPicker(App app, Messages messages) {
        this.app = app;
        this.messages = messages;

        Action editAction = new EditRepositoryAction(this);
        addAction(editAction);
    }

    @Override
    public void createTextField() {
        textField = new StudioTextField();
        ((StudioTextField) textField).setReadOnlyFocusable(true);
        textField.setReadOnly(true);
        // With this, a null repository shows as an empty field.
        setNullRepresentation("");
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
        setValue(repository == null ? null : repository.getUrl());
        
        changeListener.setRepository(repository);
    }

    public Repository getRepository() {
        return repository;
    }

    public void setChangeListener(VersionComboBox changeListener) {
        this.changeListener = changeListener;
    }

    public void addFocusListener2(FieldEvents.FocusListener focusListener){
        ((TextField) textField).addFocusListener(focusListener);
    }

    @Override
    public void setValue(String value) {
        // The text field is read-only, so values go through setValueIgnoreReadOnly; a plain Vaadin
        // setValue on a read-only field throws.
        textField.setValueIgnoreReadOnly(value);
    }
}
