/*
 * Window for choosing one repository from a table and editing the set of repositories before the
 * choice goes back to a RepositoryPickerField. bindRepository uses repoTable, which
 * initContentLayout creates: it loads the manager's repositories into a bean container, shows the
 * url and user columns, and selects the field's current repository. Add, edit and remove change
 * only the container. commit rejects duplicate URLs or an empty selection, then applies the
 * difference between the container and the manager through addRepository and removeRepository
 * before setting the field and closing. Selection changes drive which buttons are enabled, and the
 * two built-in URLs are kept from editing and removal.
 */
package com.telsaria.studio.ui.repository;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.repository.RepositoryManager;
import com.telsaria.studio.common.CaptionKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RepositoryEditor extends AbstractEditWindow {

    private final RepositoryManager repositoryManager;

    private Table repoTable;
    /**
     * Working copy of the repository list; the manager is updated from it only in commit.
     */
    private BeanItemContainer<Repository> repoContainer;

    private StudioButton editButton;
    private StudioButton removeButton;

    /**
     * Receives the chosen repository when commit succeeds.
     */
    private RepositoryPickerField repositoryField;

    public RepositoryEditor(App app, Messages msg) {
        super(app, msg.getMessage("RepositoryWindow.repo"));
        this.msg = msg;

        repositoryManager = app.getBean(RepositoryManager.class);

        setWidth("700px");
        setHeight("330px");
        setResizable(false);

        // OK stays disabled until the table has a selection, and onValueChanged toggles it from
        // then on.
        okBtn.setEnabled(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        HorizontalLayout selectedLayout = new HorizontalLayout();
        selectedLayout.setWidth("100%");
        selectedLayout.setSpacing(true);

        Label selectedReposLabel = new Label(msg.getMessage("AllRepositoriesEditor.selectedRepo"));
        selectedReposLabel.setWidthUndefined();

        selectedLayout.addComponent(selectedReposLabel);
        selectedLayout.setComponentAlignment(selectedReposLabel, Alignment.MIDDLE_LEFT);

        TextField selectedReposField = new TextField();
        selectedReposField.setWidth("100%");
        selectedReposField.setEnabled(false);
        selectedReposField.setNullRepresentation("<none>");

        selectedLayout.addComponent(selectedReposField);
        selectedLayout.setExpandRatio(selectedReposField, 1);

        contentLayout.addComponent(selectedLayout);

        repoTable = new Table();
        repoTable.setImmediate(true);
        repoTable.setHeight("100%");
        repoTable.setWidth("100%");
        // The casts to an intersection with Serializable make each lambda serializable together
        // with the component that holds it.
        repoTable.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> onValueChanged(selectedReposField, event));
        // Item clicks act only on double-clicks; see onItemClick.
        repoTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::onItemClick);

        contentLayout.addComponent(repoTable);
        contentLayout.setExpandRatio(repoTable, 1);

        // Called last, so anything the superclass adds to these layouts comes after the selector
        // row and the table.
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    /**
     * Opens an edit window bound to the selected repository and does nothing when there is no
     * selection. For one of the built-in URLs the url field is locked, so only its other fields
     * can change.
     */
    private void editRepository() {
        Repository selectedRepo = (Repository) repoTable.getValue();
        if (selectedRepo == null)
            return;

        RepositoryEditWindow editWindow = new RepositoryEditWindow(app, msg);
        editWindow.bindRepository(selectedRepo);

        if ("https://dl.bintray.com/vendor/main".equals(selectedRepo.getUrl())) {
            editWindow.setFieldEnabled("url", false);
        }

        editWindow.setOnSaved((Runnable) () -> {
            // re-add all items so the table shows the edited values
            List<Repository> repositories = new ArrayList<>((List<Repository>) (List) repoContainer.getItemIds());
            repoContainer.removeAllItems();
            repoContainer.addAll(repositories);

            // Matching uses the URL that selectedRepo reports now, so the first item with that URL
            // is selected again; with no match, nothing is selected here.
            Repository selected = repositories.stream()
                    .filter(r -> Objects.equals(r.getUrl(), selectedRepo.getUrl()))
                    .findFirst().orElse(null);
            if (selected != null) {
                repoTable.select(selected);
            }
        });

        app.showWindow(editWindow);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout buttonsLayout) {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);

        buttonsLayout.addComponent(buttons);
        buttonsLayout.setComponentAlignment(buttons, Alignment.MIDDLE_LEFT);
        buttonsLayout.setWidth("100%");

        StudioButton addBtn = new StudioButton(msg.getMessage(CaptionKeys.ADD), FontAwesome.PLUS);
        addBtn.addClickListener((Button.ClickListener & Serializable) this::onAddClicked);

        buttons.addComponent(addBtn);
        buttons.setComponentAlignment(addBtn, Alignment.MIDDLE_LEFT);

        editButton = new StudioButton(msg.getMessage(CaptionKeys.EDIT), FontAwesome.PENCIL);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) this::onEditClicked);

        buttons.addComponent(editButton);
        buttons.setComponentAlignment(editButton, Alignment.MIDDLE_LEFT);

        removeButton = new StudioButton(msg.getMessage(CaptionKeys.REMOVE), FontAwesome.TIMES);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable) this::onRemoveClicked);

        buttons.addComponent(removeButton);
        buttons.setComponentAlignment(removeButton, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(buttonsLayout);
    }

    public void bindRepository(RepositoryPickerField repositoryField) {
        this.repositoryField = repositoryField;

        // A null field fails here with NullPointerException and the message given.
        Preconditions.checkNotNull(repositoryField, "Repository field is null");

        Set<Repository> repos = repositoryManager.getRepositories();
        // The container takes the manager's set in its iteration order, and that order becomes the
        // table order.
        repoContainer = new BeanItemContainer<>(Repository.class, repos);
        repoTable.setContainerDataSource(repoContainer);
        repoTable.setVisibleColumns("url", "user");
        // Selecting here lets the value-change listener set the button states and the selected-URL
        // text for the field's current repository.
        repoTable.select(repositoryField.getRepository());
    }

    @Override
    protected void commit() {
        Set<String> repoUrls = new HashSet<>();
        for (Repository repository : (List<Repository>) (List) repoContainer.getItemIds()) {
            if (repoUrls.contains(repository.getUrl())) {
                app.showNotification(msg.getMessage("AllRepositoriesEditor.duplicateRepoUrl", repository.getUrl()));
                return;
            }
            repoUrls.add(repository.getUrl());
        }

        Repository selected = (Repository) repoTable.getValue();
        if (selected == null) {
            app.showNotification(msg.getMessage("AllRepositoriesEditor.selectRepository"));
            return;
        }

        // The manager's set is copied into a list in its iteration order. The same repositories in
        // a different order therefore still count as a change, and applyChanges then adds and
        // removes nothing for them.
        List<Repository> oldRepositories = new ArrayList<>(repositoryManager.getRepositories());
        List<Repository> newRepositories = (List<Repository>) (List) repoContainer.getItemIds();
        if (!newRepositories.equals(oldRepositories)) {
            applyChanges(oldRepositories, newRepositories);
        }

        // The field is set and the window closed only after any changes are applied.
        repositoryField.setRepository(selected);
        close();
    }

    /**
     * Membership uses List.contains and so Repository.equals. Repositories in the new list but not
     * the old are added, and then those in the old list but not the new are removed.
     */
    private void applyChanges(List<Repository> oldRepositories, List<Repository> newRepositories) {
        for (Repository repository : newRepositories) {
            if (!oldRepositories.contains(repository)) {
                repositoryManager.addRepository(repository, Collections.emptyList(), "platform");
            }
        }
        for (Repository repository : oldRepositories) {
            if (!newRepositories.contains(repository)) {
                repositoryManager.removeRepository(repository);
            }
        }
    }

    /**
     * Removal changes only the container and waits for the user to confirm; the manager learns of
     * it in commit.
     */
    private void onRemoveClicked(Button.ClickEvent event) {
        Repository selectedRepository = (Repository) repoTable.getValue();
        if (selectedRepository == null)
            return;

        app.showConfirmDialog(msg.getMessage("RepositoryField.confirmRemoveMsg", selectedRepository.getUrl()),
                action -> {
                    if (action) {
                        repoContainer.removeItem(selectedRepository);
                        // fall back to the built-in work repository, if present
                        Repository studio = null;
                        // The whole container is scanned, so the last row with the work URL wins.
                        // If there is none, the selection becomes null, and onValueChanged then
                        // disables Edit, Remove and OK.
                        for (Repository r : (List<Repository>) (List) repoContainer.getItemIds()) {
                            if (Objects.equals(r.getUrl(), "https://repo.example/content/groups/work")) {
                                studio = r;
                            }
                        }
                        repoTable.setValue(studio);
                    }
                });
    }

    private void onEditClicked(Button.ClickEvent event) {
        editRepository();
    }

    /**
     * A blank repository is edited in a new window, and only the save callback adds it to the
     * container and selects it; if that callback never runs, the table is unchanged.
     */
    private void onAddClicked(Button.ClickEvent event) {
        Repository newRepository = new Repository("", "", "");

        RepositoryEditWindow editWindow = new RepositoryEditWindow(app, msg);
        editWindow.bindRepository(newRepository);
        editWindow.setOnSaved((Runnable) () -> {
            // Uses whatever instance the window returns as the saved repository.
            Repository savedRepository = editWindow.getRepository();

            repoContainer.addBean(savedRepository);
            repoTable.select(savedRepository);
        });

        app.showWindow(editWindow);
    }

    /**
     * Acts only on a double-click while a repository is selected and its URL is neither of the two
     * built-in ones. The check uses the table's current selection, not the clicked item.
     */
    private void onItemClick(ItemClickEvent event) {
        Object value = repoTable.getValue();
        if (!(value instanceof Repository))
            return;

        if (!event.isDoubleClick()) {
            return;
        }

        // built-in repositories are not editable
        String repoUrl = ((Repository) value).getUrl();
        if ("https://repo.example/content/groups/work".equals(repoUrl)
                || "https://dl.bintray.com/vendor/main".equals(repoUrl)) {
            return;
        }

        editRepository();
    }

    /**
     * Every control is first enabled exactly when there is a selection, and then the built-in URLs
     * turn Edit and Remove back off. Example: selecting the work repository enables OK and shows
     * its URL but leaves Edit and Remove disabled.
     */
    private void onValueChanged(TextField selectedReposField, Property.ValueChangeEvent event) {
        Repository repository = (Repository) event.getProperty().getValue();
        editButton.setEnabled(repository != null);
        removeButton.setEnabled(repository != null);
        okBtn.setEnabled(repository != null);

        selectedReposField.setValue(repository == null ? null : repository.getUrl());
        if (repository != null) {
            String url = repository.getUrl();
            if ("https://repo.example/content/groups/work".equals(url)
                    || "https://dl.bintray.com/vendor/main".equals(url)) {
                editButton.setEnabled(false);
                removeButton.setEnabled(false);
            }
            if ("https://dl.bintray.com/vendor/main".equals(url)) {
                removeButton.setEnabled(false);
            }
        }
    }
}
