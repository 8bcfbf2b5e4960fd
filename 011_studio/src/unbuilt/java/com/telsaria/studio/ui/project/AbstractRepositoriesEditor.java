/*
 * Shared base for windows that list repositories in a table and let the user edit them. A subclass
 * first calls fillTable to create the container. After that, editing through RepositoryWindow,
 * syncRepositories and checkUniqueUrls all read that container. Edits are made in place on the
 * selected Repository bean, and the container is then rebuilt so the table shows them. Subclasses
 * react to an edit by overriding onRepositoryUpdated. syncRepositories pushes the local list into
 * CubaVersionProvider as a set of removals and additions.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.RepositoryWindow;
import com.telsaria.studio.backend.project.CubaVersionProvider;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractRepositoriesEditor extends AbstractEditWindow {

    /**
     * Its value is the selected Repository, or null when nothing is selected.
     */
    protected Table table;
    /**
     * Null until fillTable runs, so every method below that reads it needs fillTable to have been
     * called first.
     */
    protected BeanItemContainer<Repository> container;
    protected HorizontalLayout buttonsLayout;
    protected StudioButton removeButton;
    protected final CubaVersionProvider repositoryService;

    public AbstractRepositoriesEditor(App app) {
        super(app);
        this.msg = app.getMessages();
        this.repositoryService = app.getBean(CubaVersionProvider.class);

        setWidth("700px");
        setHeight("330px");
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout toBottomCheckBoxLayout) {
        table = new Table();
        table.setImmediate(true);
        table.setHeight("100%");
        table.setWidth("100%");
        // The lambda is cast to an intersection with Serializable so the listener can be
        // serialized along with the component.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) (ItemClickEvent event) -> {
            Object selectedObject = table.getValue();
            // This also guards against a null selection, since instanceof is false for null.
            if (!(selectedObject instanceof Repository)) {
                return;
            }
            if (event.isDoubleClick()) {
                Repository selectedRepository = (Repository) selectedObject;
                String selectedUrl = selectedRepository.getUrl();
                // A double-click opens the editor for any row except the two fixed URLs compared
                // here, which stay read-only on double-click.
                if (!"https://repo.vendor.example/content/groups/work".equals(selectedUrl)
                        && !"https://dl.bintray.com/studio-vendor/main".equals(selectedUrl)) {
                    editSelected();
                }
            }
        });
        layout.addComponent(table);
        layout.setExpandRatio(table, 1);

        // The table is added before the superclass fills the rest of the layout, so it sits above
        // anything the superclass appends.
        super.initContentLayout(layout, toBottomCheckBoxLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_LEFT);
        layout.setWidth("100%");

        // The button opens the editor for the current selection and starts out disabled.
        removeButton = new StudioButton(msg.getMessage(MessageKeys.EDIT), FontAwesome.PENCIL);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            editSelected();
        });

        buttonsLayout.addComponent(removeButton);
        buttonsLayout.setComponentAlignment(removeButton, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(layout);
    }

    /**
     * Does nothing when no row is selected. The bean is handed to RepositoryWindow, and the
     * success callback runs only after the user confirms.
     */
    protected void editSelected() {
        Object selectedValue = table.getValue();
        if (selectedValue == null) return;

        RepositoryWindow window = new RepositoryWindow(app, msg);
        window.bindRepository((Repository) selectedValue);
        window.setOnSuccess(() -> {
            // The same items are copied out, cleared and added back so the table redraws rows from
            // the edited bean properties.
            List<Repository> repositories = new ArrayList<>(container.getItemIds());
            container.removeAllItems();
            container.addAll(repositories);

            // The row is found again by URL, read from the edited bean, because clearing the
            // container drops the selection.
            Repository repository = repositories.stream()
                    .filter(it -> Objects.equals(it.getUrl(), ((Repository) selectedValue).getUrl()))
                    .findFirst()
                    .orElse(null);

            if (repository != null) {
                table.select(repository);
            }

            // do additional logic
            onRepositoryUpdated(repository);
        });

        app.showWindow(window);
    }

    /**
     * A hook with no default behaviour, called after every successful edit.
     */
    protected void onRepositoryUpdated(Repository newValue) {
    }

    protected void fillTable(Collection<Repository> repositories) {
        // This replaces any earlier container, so calling it again discards rows added since the
        // last fill.
        container = new BeanItemContainer<>(Repository.class, repositories);
        table.setContainerDataSource(container);
        table.setVisibleColumns(new Object[]{"url", "user"});
    }

    /**
     * Synchronizes global repositories container with locally displayed repositories.
     */
    protected void syncRepositories() {
        List<Repository> globalRepositories = new ArrayList<>(repositoryService.getRepositories());
        List<Repository> localRepositories = container.getItemIds();

        // List.equals depends on order, so a reordered list still goes through both loops, and the
        // contains checks there then change nothing.
        if (localRepositories.equals(globalRepositories)) return;

        // repositories removed from local window
        for (Repository repository : globalRepositories) {
            if (!localRepositories.contains(repository)) {
                // Removals run before additions. A repository present on both sides is left
                // untouched in both loops.
                repositoryService.removeRepository(repository);
            }
        }

        // repositories added to local window
        for (Repository repository : localRepositories) {
            if (!globalRepositories.contains(repository)) {
                repositoryService.addRepository(repository, Collections.emptyList(), "platform");
            }
        }
    }

    /**
     * Returns false at the first repeated URL and shows a notification naming it. For URLs A, B,
     * A, the third row triggers the message for A. Two null URLs also count as a repeat, since
     * HashSet holds null.
     */
    protected boolean checkUniqueUrls() {
        Set<String> urls = new HashSet<>();
        List<Repository> repositories = container.getItemIds();

        for (Repository repository : repositories) {
            if (urls.contains(repository.getUrl())) {
                app.showTrayNotification(msg.format("AllRepositoriesEditor.duplicateRepoUrl", repository.getUrl()));
                return false;
            } else {
                urls.add(repository.getUrl());
            }
        }

        return true;
    }
}
