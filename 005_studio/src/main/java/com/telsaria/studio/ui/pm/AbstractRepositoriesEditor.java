/*
 * Base window for viewing and editing a list of repositories in a two-column table backed by a
 * BeanItemContainer. Subclasses must call initContainer before any edit or duplicate check, since
 * editSelectedRow and checkDuplicateRepositories read container. A row is edited through a
 * double-click or the Edit button; both end in editSelectedRow, which opens a RepositoryWindow.
 * After that window commits, the table is refilled, the edited repository is reselected by URL and
 * the afterEditCommit hook runs. The Edit button is created disabled, and nothing in this class
 * enables it.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractRepositoriesEditor extends AbstractEditor {

    protected final BaseProjectsRepo baseProjectsRepo;

    protected Table repositoriesTable;
    protected BeanItemContainer<Repository> container;

    protected HorizontalLayout leftButtonsLayout;
    protected StudioButton editBtn;

    public AbstractRepositoriesEditor(App app) {
        super(app);
        // msg supplies the Edit caption and the duplicate-URL notification text.
        this.msg = app.getMessages();

        this.baseProjectsRepo = app.getBean(BaseProjectsRepo.class);

        setWidth("700px");
        setHeight("330px");
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        repositoriesTable = new Table();
        repositoriesTable.setImmediate(true);
        repositoriesTable.setHeight("100%");
        repositoriesTable.setWidth("100%");

        // Reads the table's current selection rather than the clicked item, and ignores clicks
        // when that selection is empty or not a Repository.
        repositoriesTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)
                event -> {
                    Object selectedRepo = repositoriesTable.getValue();
                    if (!(selectedRepo instanceof Repository)) {
                        return;
                    }

                    // Double-clicking opens the editor for any repository except those with the
                    // two fixed URLs below; the Edit button calls editSelectedRow without this URL
                    // check.
                    if (event.isDoubleClick()) {
                        String selectedRepoUrl = ((Repository) selectedRepo).getUrl();
                        if (!"https://repo.cuba-platform.com/content/groups/work".equals(selectedRepoUrl)
                                && !"https://dl.bintray.com/cuba-platform/main".equals(selectedRepoUrl)) {
                            editSelectedRow();
                        }
                    }
                });

        contentLayout.addComponent(repositoriesTable);
        contentLayout.setExpandRatio(repositoriesTable, 1);

        // Runs after the table is added, so the table comes before anything the superclass puts in
        // the content layout.
        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        leftButtonsLayout = new HorizontalLayout();
        leftButtonsLayout.setSpacing(true);

        bottomLayout.addComponent(leftButtonsLayout);
        bottomLayout.setComponentAlignment(leftButtonsLayout, Alignment.MIDDLE_LEFT);
        bottomLayout.setWidth("100%");

        editBtn = new StudioButton(msg.get(Messages.Common.EDIT), FontAwesome.PENCIL);
        editBtn.setEnabled(false);
        editBtn.addClickListener((Button.ClickListener & Serializable) event -> editSelectedRow());

        leftButtonsLayout.addComponent(editBtn);
        leftButtonsLayout.setComponentAlignment(editBtn, Alignment.MIDDLE_LEFT);

        // Runs after the left button group is added, so that group comes first in the bottom
        // layout.
        super.initBottomLayout(bottomLayout);
    }

    /**
     * Opens a RepositoryWindow for the selected row and returns at once when nothing is selected;
     * the selection is cast to Repository.
     */
    protected void editSelectedRow() {
        final Object selectedRepo = repositoriesTable.getValue();
        if (selectedRepo == null) {
            return;
        }

        RepositoryWindow repositoryWindow = new RepositoryWindow(app, msg);
        repositoryWindow.setRepository((Repository) selectedRepo);
        // The same item objects are put back into a cleared container, so the table shows any
        // property values the window changed.
        repositoryWindow.setAfterCommitAction(() -> {
            // Copied first, because removeAllItems empties the container whose item ids are being
            // read.
            List<Repository> itemIds = new ArrayList<>(container.getItemIds());

            container.removeAllItems();
            container.addAll(itemIds);

            // Matches on the selected repository's URL as it reads at commit time and takes the
            // first hit; foundRepo is null when no item has that URL.
            Repository foundRepo = itemIds.stream()
                    .filter(repository -> Objects.equals(repository.getUrl(), ((Repository) selectedRepo).getUrl())).findFirst().orElse(null);
            if (foundRepo != null) {
                repositoriesTable.select(foundRepo);
            }

            afterEditCommit(foundRepo);
        });

        app.showWindow(repositoryWindow);
    }

    /**
     * Replaces any earlier container, and the table shows only the url and user columns.
     */
    protected void initContainer(Collection<Repository> repositories) {
        container = new BeanItemContainer<>(Repository.class, repositories);

        repositoriesTable.setContainerDataSource(container);
        repositoriesTable.setVisibleColumns("url", "user");
    }

    /**
     * Returns false at the first repeated URL, after showing a notification for it; for URLs [a,
     * b, a] the check fails on the third item. Comparison is exact string equality, and two null
     * URLs also count as a duplicate.
     */
    protected boolean checkDuplicateRepositories() {
        Set<String> repositoryUrls = new HashSet<>();

        for (Repository repository : container.getItemIds()) {
            if (repositoryUrls.contains(repository.getUrl())) {
                app.showWrapNotification(msg.format("AllRepositoriesEditor.duplicateRepoUrl", repository.getUrl()));
                return false;
            } else {
                repositoryUrls.add(repository.getUrl());
            }
        }
        return true;
    }

    /**
     * No-op hook; editedRepo is null when no row matched the edited URL.
     */
    protected void afterEditCommit(Repository editedRepo) {
    }
}
