/*
 * Repository chooser dialog: it lists repositories from the repository service in a table, lets
 * the user add or remove entries, and on OK writes the chosen one back into a RepositoryPicker
 * given through setRepository. Table selection drives the dialog's state: a value-change listener
 * mirrors the selected URL into a read-only text field and enables OK and both remove buttons, and
 * the add and remove handlers change the selection so that this listener runs. commit needs
 * setRepository to have been called first, since it writes to the picker stored there.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.RepositoryWindow;
import com.telsaria.studio.ui.pm.AbstractRepositoriesEditor;
import com.google.common.base.Preconditions;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AllRepositoriesEditor extends AbstractRepositoriesEditor {

    /**
     * Created in initBottomLayout; the selection listener enables and disables it, so it must
     * exist before the table's first value change.
     */
    private StudioButton removeButton2;
    private RepositoryPicker repository;

    public AllRepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("RepositoryWindow.repo"));
        // OK stays disabled until the selection listener sees a selected row.
        okBtn.setEnabled(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout headerLayout) {
        super.initContentLayout(mainLayout, headerLayout);
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);

        Label label = new Label(msg.getMessage("AllRepositoriesEditor.selectedRepo"));
        label.setWidthUndefined();
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        TextField textField = new TextField();
        textField.setWidth("100%");
        textField.setEnabled(false);
        textField.setNullRepresentation("<none>");
        layout.addComponent(textField);
        layout.setExpandRatio(textField, 1);

        // Index 0 places the selected-repository row above the content the superclass added.
        mainLayout.addComponent(layout, 0);

        // The intersection cast makes the lambda Serializable as well as a listener.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository repository = ((Repository) event.getProperty().getValue());

            removeButton.setEnabled(repository != null);
            removeButton2.setEnabled(repository != null);
            okBtn.setEnabled(repository != null);
            textField.setValue(repository == null ? null : repository.getUrl());

            if (repository != null) {
                String url = repository.getUrl();

                // Entries with either of these two fixed URLs cannot be removed with either
                // button, but they can still be selected and confirmed with OK.
                if ("https://repo.vendor.example/content/groups/work".equals(url)
                        || "https://dl.bintray.com/vendor/main".equals(url)) {
                    removeButton.setEnabled(false);
                    removeButton2.setEnabled(false);
                }
                if ("https://dl.bintray.com/vendor/main".equals(url)) {
                    removeButton2.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        super.initBottomLayout(layout);

        StudioButton addButton = new StudioButton(msg.getMessage(MessageKeys.ADD), FontAwesome.PLUS);
        addButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The window edits a blank repository; only on success is the repository it returns
            // added to the container and selected, so cancelling adds nothing.
            Repository newRepository = new Repository("", "", "");
            RepositoryWindow window = new RepositoryWindow(app, msg);
            window.bindRepository(newRepository);
            window.setOnSuccess((Runnable) () -> {
                Repository repository = window.getRepository();
                container.addBean(repository);
                // Selecting the new entry fires the table listener, which fills the URL field and
                // enables OK.
                table.select(repository);
            });
            app.showWindow(window);
        });

        buttonsLayout.addComponent(addButton, 0);
        buttonsLayout.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);

        removeButton2 = new StudioButton(msg.getMessage(MessageKeys.REMOVE), FontAwesome.TIMES);
        removeButton2.setEnabled(false);
        removeButton2.addClickListener((Button.ClickListener & Serializable)event -> {
            Repository repository = (Repository) table.getValue();

            // Guards a click with no selection, although the listener keeps this button disabled
            // in that case.
            if (repository == null) {
                return;
            }

            app.showConfirmDialog(msg.format("RepositoryField.confirmRemoveMsg", repository.getUrl()), result -> {
                if (result) {
                    container.removeItem(repository);

                    // After removal the selection moves to the entry whose URL equals the first
                    // fixed URL; if several match, the last one wins, and if none does, the
                    // selection is cleared, which disables OK and both remove buttons through the
                    // listener.
                    Repository workRepo = null;
                    Collection itemIds = container.getItemIds();
                    for (Iterator<Repository> iterator = itemIds.iterator(); iterator.hasNext(); ) {
                        Repository item = iterator.next();
                        if (Objects.equals(item.getUrl(), "https://repo.vendor.example/content/groups/work")) {
                            workRepo = item;
                        }
                    }
                    table.setValue(workRepo);
                }
            });
        });

        buttonsLayout.addComponent(removeButton2);
        buttonsLayout.setComponentAlignment(removeButton2, Alignment.MIDDLE_LEFT);
    }

    public void setRepository(RepositoryPicker repository) {
        this.repository = repository;
        // Guava throws NullPointerException with this message for a null picker, before the table
        // is filled.
        Preconditions.checkNotNull(repository, "Repository field is null");

        List<Repository> repositories = repositoryService.getRepositories();
        fillTable(repositories);

        Repository selected = repository.getRepository();
        // Selecting the picker's current repository runs the listener; when it is null, nothing is
        // selected and OK stays disabled.
        table.select(selected);
    }

    @Override
    protected void commit() {
        // When the URL check fails, commit returns and the dialog stays open.
        if (!checkUniqueUrls()) {
            return;
        }
        Repository selected = (Repository) table.getValue();
        if (selected == null) {
            app.showTrayNotification(msg.getMessage("AllRepositoriesEditor.selectRepository"));
            return;
        }
        // Repository changes are synced first; only then is the selection written to the picker
        // and the dialog closed.
        syncRepositories();
        repository.setRepository(selected);
        close();
    }
}
