/*
 * A read-only picker field that displays the URL of the first CubaRepository in its repository
 * list, plus a gear action that opens ManagedRepositoriesEditor for this field. setRepositories
 * replaces the list and refreshes the shown URL. It also pushes that repository, together with the
 * current Project bean, to the linked CubaVersionField, so setCubaVersionField must be called
 * first.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioTextField;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepositoryField extends PickerField {

    public static final String EDIT_REPO_ACTION_ID = "editRepoAction";

    private App app;
    private Messages msg;
    private CubaVersionField cubaVersionField;

    /**
     * Empty until setRepositories, so getCubaRepository returns null before then.
     */
    private List<Repository> repositories = new ArrayList<>();

    public RepositoryField(App app, Messages msg) {
        this.app = app;
        this.msg = msg;
        addAction(new EditAction());
    }

    @Override
    public void createTextField() {
        textField = new StudioTextField();
        ((StudioTextField)textField).setReadOnlyFocusable(true);
        textField.addStyleName("readonly-focusable");
        textField.setReadOnly(true);
        // A null value, meaning no CubaRepository, is displayed as empty text.
        setNullRepresentation("");
    }

    /**
     * Returns the first CubaRepository in list order, or null when there is none.
     */
    public Repository getCubaRepository() {
        return repositories.stream()
                .filter(repository -> (repository instanceof CubaRepository))
                .findFirst()
                .orElse(null);
    }

    public List<Repository> getRepositories() {
        // Returns a read-only view; because setRepositories stores the caller's list reference,
        // changes the caller makes to that list still show through here.
        return Collections.unmodifiableList(repositories);
    }

    public void setRepositories(List<Repository> repositories) {
        this.repositories = repositories;

        Repository cubaRepository = getCubaRepository();
        // Goes through the overridden setValue, so the read-only text field can still be updated.
        setValue(cubaRepository == null ? null : cubaRepository.getUrl());
        // cubaRepository may be null here and is passed on as-is; cubaVersionField must already be
        // set.
        cubaVersionField.setRepository(app.getBeanOrNull(Project.class), cubaRepository);
    }

    public void setCubaVersionField(CubaVersionField cubaVersionField) {
        this.cubaVersionField = cubaVersionField;
    }

    public void addFocusListener(FieldEvents.FocusListener listener) {
        ((TextField) textField).addFocusListener(listener);
    }

    private class EditAction extends AbstractPickerField.Action {

        public EditAction() {
            super(EDIT_REPO_ACTION_ID);
            setIcon(FontAwesome.GEARS);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            // Open repository editor
            ManagedRepositoriesEditor repositoryWindow = new ManagedRepositoriesEditor(app);
            // The editor receives this field through activate.
            repositoryWindow.activate(RepositoryField.this);
            app.showWindow(repositoryWindow);
        }
    }

    @Override
    public void setValue(String newFieldValue) throws Property.ReadOnlyException, Converter.ConversionException {
        // the text field is read-only, so bypass the read-only check
        ((StudioTextField) textField).setValueIgnoreReadOnly(newFieldValue);
    }

}
