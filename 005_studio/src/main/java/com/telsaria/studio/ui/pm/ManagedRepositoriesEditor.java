/*
 * Dialog for managing Maven repositories, with two tables. The upper table lists known
 * repositories loaded from BaseProjectsRepo; the lower table is an ordered list of the
 * repositories the project uses, seeded from a RepositoryField. activate must run before the
 * dialog is used, because it stores the field and builds both BeanItemContainers that every
 * handler reads. Users move entries between the tables with buttons or double clicks, reorder
 * project entries, and add, edit or remove known entries through RepositoryWindow. On commit the
 * dialog checks the lists, syncs the known list back to BaseProjectsRepo, wraps the first
 * repository that serves the platform artifacts as a CubaRepository, and writes the list back to
 * the field.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedRepositoriesEditor extends AbstractEditor {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Source of the saved known repositories; updateBaseProjectsXml also writes to it on commit.
     */
    protected final BaseProjectsRepo baseProjectsRepo;

    private StudioButton removeBtn;
    protected StudioButton editBtn;

    /**
     * Set by activate. It supplies the initial project list and receives the final list on commit.
     */
    private RepositoryField repoField;

    private Table knownRepositoriesTable;
    /**
     * Backs the upper table. Add, edit and remove act on this container, and commit reads it for
     * the duplicate check and the sync.
     */
    private BeanItemContainer<Repository> knownRepositoriesContainer;

    private Table projectRepositoriesTable;
    /**
     * Backs the lower table. Item order matters here, because up and down move items by index and
     * commit keeps that order.
     */
    private BeanItemContainer<Repository> projectRepositoriesContainer;

    private StudioButton removeFromProjectBtn;
    /**
     * Used only when the app is online, to probe each project repository for platform metadata.
     */
    private RemoteMavenRepository remoteMavenRepository;

    private final Config config;

    private StudioButton useInProjectBtn;
    private StudioButton upBtn;
    private StudioButton downBtn;

    /**
     * Looks up the three backend beans from the app before any layout is built. The window has a
     * fixed width and cannot be resized, so both tables size to 100% of it.
     */
    public ManagedRepositoriesEditor(App app) {
        super(app);
        this.baseProjectsRepo = app.getBean(BaseProjectsRepo.class);
        this.remoteMavenRepository = app.getBean(RemoteMavenRepository.class);
        this.config = app.getBean(Config.class);

        setCaption(msg.get("RepositoryWindow.repo"));
        setWidth("700px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        contentLayout.addComponent(mainLayout);
        contentLayout.setHeightUndefined();

        HorizontalLayout knownRepoTopLayout = createKnownRepoTopLayout();
        mainLayout.addComponent(knownRepoTopLayout);

        knownRepositoriesTable = new Table();
        knownRepositoriesTable.setImmediate(true);
        knownRepositoriesTable.setHeight("200px");
        knownRepositoriesTable.setWidth("100%");
        // The handler reads the table's current value rather than the clicked item, so a double
        // click acts on whatever row the click has just selected.
        knownRepositoriesTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Object selectedRepo = knownRepositoriesTable.getValue();
            if (selectedRepo instanceof Repository) {
                if (event.isDoubleClick()) {
                    useRepoInProject((Repository) selectedRepo);
                    return;
                }
            }
        });
        // Edit, remove, OK and "use in project" are enabled only while a known repository is
        // selected. The two hard-coded platform URLs keep edit and remove disabled even when
        // selected, so those entries cannot be changed from this dialog.
        knownRepositoriesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository selectedRepo = (Repository) event.getProperty().getValue();

            editBtn.setEnabled(selectedRepo != null);
            removeBtn.setEnabled(selectedRepo != null);
            okBtn.setEnabled(selectedRepo != null);
            useInProjectBtn.setEnabled(selectedRepo != null);

            if (selectedRepo != null) {
                String selectedRepoUrl = selectedRepo.getUrl();
                if ("https://repo.cuba-platform.com/content/groups/work".equals(selectedRepoUrl)
                        || "https://dl.bintray.com/cuba-platform/main".equals(selectedRepoUrl)) {
                    editBtn.setEnabled(false);
                    removeBtn.setEnabled(false);
                }
            }
        });
        mainLayout.addComponent(knownRepositoriesTable);
        // Both tables get expand ratio 1, so they share any spare vertical space equally.
        mainLayout.setExpandRatio(knownRepositoriesTable, 1f);

        HorizontalLayout projectRepoTopLayout = createProjectRepoTopLayout();
        mainLayout.addComponent(projectRepoTopLayout);

        projectRepositoriesTable = createProjectRepositoriesTable();
        mainLayout.addComponent(projectRepositoriesTable);
        mainLayout.setExpandRatio(projectRepositoriesTable, 1f);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    private Table createProjectRepositoriesTable() {
        Table table = new Table();
        table.setImmediate(true);
        table.setHeight("150px");
        table.setWidth("100%");
        // Sorting is turned off because row order is the repository order the project uses, and up
        // and down change that order by container index.
        table.setSortEnabled(false);
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository selectedRepo = (Repository) event.getProperty().getValue();
            removeFromProjectBtn.setEnabled(selectedRepo != null);

            // Refreshing the up and down buttons on each selection change keeps them consistent
            // with the selected row's position.
            updateUpDownButtons(selectedRepo);
        });
        // A double click removes the row from the project, going through the same confirmation
        // path as the remove button.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) projectRepositoriesTable.getValue();

            if (selectedRepo != null) {
                if (event.isDoubleClick()) {
                    removeRepoFromProject(selectedRepo);
                    return;
                }
            }
        });
        return table;
    }

    /**
     * A null selection gives index -1, which disables both buttons. Example with 3 rows: at index
     * 0 only down is enabled, at index 2 only up is enabled, and at index 1 both are enabled.
     */
    private void updateUpDownButtons(Repository selectedRepo) {
        int idx = selectedRepo == null ? -1 : projectRepositoriesContainer.indexOfId(selectedRepo);
        int size = projectRepositoriesContainer.size();

        upBtn.setEnabled(idx > 0);
        downBtn.setEnabled(idx >= 0 && idx < size - 1);
    }

    private HorizontalLayout createProjectRepoTopLayout() {
        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);

        Label captionLab = new Label(msg.get("ManagedRepositoriesEditor.projectRepositories"));

        topLayout.addComponent(captionLab);
        topLayout.setExpandRatio(captionLab, 1);
        topLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);

        removeFromProjectBtn = new StudioButton(msg.get("ManagedRepositoriesEditor.removeFromTheProject"));
        removeFromProjectBtn.setEnabled(false);
        removeFromProjectBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) projectRepositoriesTable.getValue();
            if (selectedRepo == null) {
                return;
            }

            removeRepoFromProject(selectedRepo);
        });
        topLayout.addComponent(removeFromProjectBtn);

        upBtn = new StudioButton(msg.get("up"));
        upBtn.setEnabled(false);
        upBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) projectRepositoriesTable.getValue();
            if (selectedRepo == null) {
                return;
            }
            // The index is re-checked here as well as through the button state, so the first row
            // is never moved.
            int idx = projectRepositoriesContainer.indexOfId(selectedRepo);
            if (idx <= 0) {
                return;
            }
            // Moving is done by removing the item and re-inserting it one slot earlier. For
            // [A,B,C] with C selected (index 2), removal leaves [A,B] and inserting at 1 gives
            // [A,C,B].
            projectRepositoriesContainer.removeItem(selectedRepo);
            projectRepositoriesContainer.addItemAt(idx - 1, selectedRepo);

            updateUpDownButtons(selectedRepo);
        });
        topLayout.addComponent(upBtn);

        downBtn = new StudioButton(msg.get("down"));
        downBtn.setEnabled(false);
        downBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) projectRepositoriesTable.getValue();
            if (selectedRepo == null) {
                return;
            }
            int idx = projectRepositoriesContainer.indexOfId(selectedRepo);
            // Stops at the last row. Otherwise addItemAt would be asked for an index past the end.
            if (idx >= (projectRepositoriesContainer.size() - 1)) {
                return;
            }
            // After removal, inserting at idx+1 moves the item down one place. For [A,B,C] with A
            // selected (index 0), removal leaves [B,C] and inserting at 1 gives [B,A,C].
            projectRepositoriesContainer.removeItem(selectedRepo);
            projectRepositoriesContainer.addItemAt(idx + 1, selectedRepo);

            updateUpDownButtons(selectedRepo);
        });
        topLayout.addComponent(downBtn);

        return topLayout;
    }

    /**
     * Removes a repository from the project list, asking first only when it holds non-blank source
     * text that differs from what ProjectWriter would generate. Both texts are trimmed to null
     * before comparing, so whitespace-only differences do not trigger the dialog. Repositories
     * with a known URL are never confirmed.
     */
    private void removeRepoFromProject(Repository selectedRepo) {

        if (!Studio.isKnownRepoUrl(selectedRepo.getUrl())
                && StringUtils.isNotBlank(selectedRepo.getSource())) {
            String generatedSource = ProjectWriter.generateAdditionalRepositorySource(selectedRepo);
            if (!Objects.equals(StringUtils.trimToNull(generatedSource),
                    StringUtils.trimToNull(selectedRepo.getSource()))) {
                app.showConfirmDialog(
                        msg.format("ManagedRepositoriesEditor.removeRepoWithCustomRepository",
                                new Object[]{selectedRepo.getSource()}),
                        confirmed -> {
                            if (confirmed) {
                                removeRepository(selectedRepo);
                            }
                        });
                // Returning here leaves the removal to the dialog callback, which runs only if the
                // user confirms.
                return;
            }
        }

        removeRepository(selectedRepo);
    }

    /**
     * Disables the remove button because the removed row was the selection, so nothing is left
     * selected for it to act on.
     */
    private void removeRepository(Repository selectedRepo) {
        projectRepositoriesContainer.removeItem(selectedRepo);

        removeFromProjectBtn.setEnabled(false);
    }

    private HorizontalLayout createKnownRepoTopLayout() {
        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);

        Label captionLab = new Label(msg.get("ManagedRepositoriesEditor.knownRepositories"));

        topLayout.addComponent(captionLab);
        topLayout.setExpandRatio(captionLab, 1);
        topLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);

        useInProjectBtn = new StudioButton(msg.get("ManagedRepositoriesEditor.useInProject"));
        useInProjectBtn.setEnabled(false);
        // Same path as a double click on the upper table: useRepoInProject does the duplicate
        // check and the counterpart cleanup.
        useInProjectBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) knownRepositoriesTable.getValue();
            if (selectedRepo == null) {
                return;
            }

            useRepoInProject(selectedRepo);
        });
        topLayout.addComponent(useInProjectBtn);

        StudioButton addBtn = new StudioButton(msg.get(Messages.Common.ADD), FontAwesome.PLUS);
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // The new repository starts with three empty strings and is added to the known list
            // only after RepositoryWindow commits. Cancelling the window leaves the list
            // unchanged.
            Repository newRepo = new Repository("", "", "");
            RepositoryWindow repositoryWindow = new RepositoryWindow(app, msg);
            repositoryWindow.setRepository(newRepo);
            repositoryWindow.setAfterCommitAction(() -> {
                Repository afterCommitRepo = repositoryWindow.getRepository();

                // The committed repository is selected right away, which enables the buttons that
                // act on it.
                knownRepositoriesContainer.addBean(afterCommitRepo);
                knownRepositoriesTable.select(afterCommitRepo);
            });
            app.showWindow(repositoryWindow);
        });
        topLayout.addComponent(addBtn);

        editBtn = new StudioButton(msg.get(Messages.Common.EDIT), FontAwesome.PENCIL);
        editBtn.setEnabled(false);
        editBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            editSelectedRow();
        });
        topLayout.addComponent(editBtn);

        removeBtn = new StudioButton(msg.get(Messages.Common.REMOVE), FontAwesome.TIMES);
        removeBtn.setEnabled(false);
        removeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository selectedRepo = (Repository) knownRepositoriesTable.getValue();
            if (selectedRepo == null)
                return;

            app.showConfirmDialog(
                    msg.format("RepositoryField.confirmRemoveMsg", new Object[]{selectedRepo.getUrl()}),
                    confirmed -> {
                        if (confirmed) {
                            // Removing a known repository does not touch the project list. Entries
                            // already used by the project stay there.
                            knownRepositoriesContainer.removeItem(selectedRepo);

                            // After removal the selection moves to the entry with the work
                            // platform URL. If several match, the last one wins. If none exists,
                            // the value becomes null, which clears the selection and disables the
                            // dependent buttons.
                            Repository defaultRepo = null;
                            for (Repository repository : knownRepositoriesContainer.getItemIds()) {
                                if (Objects.equals(repository.getUrl(), "https://repo.cuba-platform.com/content/groups/work")) {
                                    defaultRepo = repository;
                                }
                            }

                            knownRepositoriesTable.setValue(defaultRepo);
                        }
                    }
            );
        });
        topLayout.addComponent(removeBtn);

        return topLayout;
    }

    /**
     * Adds the selected known repository to the project, refusing it with a notification when any
     * project entry matches it by _equals. The bean added is the known-table object itself, and it
     * becomes the project table's selection.
     */
    private void useRepoInProject(Repository selectedRepo) {
        for (Repository projectRepo : projectRepositoriesContainer.getItemIds()) {
            if (projectRepo != null
                    && projectRepo._equals(selectedRepo)) {
                app.showWrapNotification(
                        msg.format("ManagedRepositoriesEditor.repoAlreadyUsed", new Object[]{projectRepo.getUrl()}));
                return;
            }
        }
        projectRepositoriesContainer.addBean(selectedRepo);
        projectRepositoriesTable.select(selectedRepo);

        // Runs after the add so that choosing one of the two platform URLs drops the other from
        // the project list.
        removeUnnecessaryProjectRepo(selectedRepo);
    }

    /**
     * Maps each of the two platform URLs to the other one. Any other URL leaves the counterpart
     * null, and the method returns without removing anything.
     */
    private void removeUnnecessaryProjectRepo(Repository addedRepo) {
        String unnecessaryRepoUrl = null;
        if ("https://repo.cuba-platform.com/content/groups/work".equals(addedRepo.getUrl())) {
            unnecessaryRepoUrl = "https://dl.bintray.com/cuba-platform/main";
        }
        if ("https://dl.bintray.com/cuba-platform/main".equals(addedRepo.getUrl())) {
            unnecessaryRepoUrl = "https://repo.cuba-platform.com/content/groups/work";
        }
        if (StringUtils.isBlank(unnecessaryRepoUrl)) {
            return;
        }

        for (Iterator<Repository> iter = projectRepositoriesContainer.getItemIds().iterator(); iter.hasNext(); ) {
            Repository unnecessaryRepo = iter.next();

            if (Objects.equals(unnecessaryRepo.getUrl(), unnecessaryRepoUrl)) {
                projectRepositoriesContainer.removeItem(unnecessaryRepo);
                // Only the first entry with the counterpart URL is removed. Breaking right after
                // the removal keeps the iterator from advancing over the modified item list.
                break;
            }
        }
    }

    /**
     * Opens RepositoryWindow on the selected known repository. The URL is captured before editing
     * so the commit action can find the project entry that still carries the old URL.
     */
    protected void editSelectedRow() {
        Repository selectedRepo = (Repository) knownRepositoriesTable.getValue();
        if (selectedRepo != null) {
            RepositoryWindow repositoryWindow = new RepositoryWindow(app, msg);
            repositoryWindow.setRepository(selectedRepo);
            String urlBeforeEditing = selectedRepo.getUrl();
            repositoryWindow.setAfterCommitAction(() -> {
                knownRepositoriesTable.refreshRowCache();
                knownRepositoriesTable.select(selectedRepo);
                // Project entries can be separate objects from the known ones, since initContainer
                // builds new instances. The edited URL, user and password are therefore copied
                // into the first project entry whose URL matched before the edit.
                for (Repository repoOfProject : projectRepositoriesContainer.getItemIds()) {
                    if (!Objects.equals(repoOfProject.getUrl(), urlBeforeEditing)) {
                        continue;
                    }

                    repoOfProject.setUrl(selectedRepo.getUrl());
                    repoOfProject.setUser(selectedRepo.getUser());
                    repoOfProject.setPassword(selectedRepo.getPassword());

                    projectRepositoriesTable.refreshRowCache();
                    break;
                }

            });
            app.showWindow(repositoryWindow);
        }
    }

    /**
     * Must be called after the layout is built and before the dialog is shown. The field is stored
     * before the null check, and a null field makes Preconditions throw a NullPointerException.
     */
    public void activate(RepositoryField repoField) {
        this.repoField = repoField;
        Preconditions.checkNotNull(repoField, "Repository field is null");

        Collection<Repository> savedRepositories = baseProjectsRepo.getSavedRepositories();

        initContainer(savedRepositories);

        // Preselects the field's platform repository in the known table, which also runs the
        // selection listener that sets the button states.
        knownRepositoriesTable.select(repoField.getCubaRepository());
    }

    protected void initContainer(Collection<Repository> repositories) {
        // The known container is rebuilt from the given collection on each call, replacing any
        // earlier data source.
        knownRepositoriesContainer = new BeanItemContainer<>(Repository.class, repositories);
        knownRepositoriesTable.setContainerDataSource(knownRepositoriesContainer);
        // Only url and user are shown, so the password column stays hidden.
        knownRepositoriesTable.setVisibleColumns(new Object[]{"url", "user"});

        List<Repository> projectRepositories = new ArrayList<>();
        // Each field repository goes through the Repository constructor, so the project table
        // holds new instances rather than the field's own objects. Edits made here only reach the
        // field when commit writes the list back.
        projectRepositories.addAll(repoField.getRepositories()
                .stream()
                .map(Repository::new)
                .collect(Collectors.toList()));
        projectRepositoriesContainer = new BeanItemContainer<>(Repository.class, projectRepositories);
        projectRepositoriesTable.setContainerDataSource(projectRepositoriesContainer);
        projectRepositoriesTable.setVisibleColumns(new Object[]{"url", "user"});
    }

    /**
     * Each check returns early, leaving the dialog open, in this order: duplicate known URLs, an
     * empty project list, then no repository that serves the platform. Only after all three pass
     * is the known list synced and the field updated.
     */
    @Override
    protected void commit() {
        if (!checkDuplicateRepositories()) {
            return;
        }

        List<Repository> projectRepositories = new ArrayList<>(projectRepositoriesContainer.getItemIds());
        if (projectRepositories.isEmpty()) {
            app.showWrapNotification(msg.get("ManagedRepositoriesEditor.repositoriesAreEmpty"));
            return;
        }

        // This can make a network request for each project repository when online, so it runs
        // after the cheaper checks.
        Repository cubaRepo = getCubaRepository(projectRepositories);

        if (cubaRepo == null) {
            if (config.isOfflineMode()) {
                app.showWrapNotification(msg.get("ManagedRepositoriesEditor.cubaRepoNotFoundOfflineMode"));
            } else {
                app.showWrapNotification(msg.format("ManagedRepositoriesEditor.cubaRepoNotFound",
                        new Object[]{projectRepositories}));
            }
            return;
        }

        // Runs only after validation succeeds, so a failed commit never changes the saved
        // repositories.
        updateBaseProjectsXml();

        // The platform repository is replaced by a CubaRepository wrapper at the same index. For
        // [A,B,C] with B found, removal gives [A,C] and inserting at 1 gives
        // [A,CubaRepository(B),C].
        int idxCubaRepo = projectRepositories.indexOf(cubaRepo);
        projectRepositories.remove(cubaRepo);
        projectRepositories.add(idxCubaRepo,
                new CubaRepository(cubaRepo));

        // A fresh list is handed to the field, so later changes to the local list cannot reach it.
        repoField.setRepositories(new ArrayList<>(projectRepositories));
        close();
    }

    @Nullable
    private Repository getCubaRepository(List<Repository> projectRepositories) {
        for (Repository repository : projectRepositories) {
            if (config.isOfflineMode()) {
                Set<String> savedBaseProjectGroupVersions = baseProjectsRepo.getSavedBaseProjectGroupVersions(repository, "platform");
                if (!savedBaseProjectGroupVersions.isEmpty()) {
                    return repository;
                }
            } else {
                try {
                    String mavenMetadataContent = remoteMavenRepository.getMavenMetadataContent(repository, "com.telsaria.cuba", "cuba-global");
                    if (StringUtils.isNotBlank(mavenMetadataContent)) {
                        return repository;
                    }
                } catch (Exception e) {
                    log.warn("Unable to read cuba-global maven-metadata.xml from '" + repository.getUrl() + "' repository", e);
                }
            }
        }

        return null;
    }

    /**
     * return true if no duplicates
     */
    protected boolean checkDuplicateRepositories() {
        // Only the known list is checked, by exact URL string. The first repeated URL is reported,
        // and two null URLs also count as a duplicate because HashSet accepts null.
        Set<String> repositoryUrls = new HashSet<>();
        for (Repository repository : knownRepositoriesContainer.getItemIds()) {
            if (repositoryUrls.contains(repository.getUrl())) {
                app.showWrapNotification(msg.format("AllRepositoriesEditor.duplicateRepoUrl",
                        new Object[]{repository.getUrl()}));
                return false;
            }
            repositoryUrls.add(repository.getUrl());
        }
        return true;
    }

    protected void updateBaseProjectsXml() {
        // synchronize baseProjects with actual repositories
        List<Repository> savedRepositories = new ArrayList<>(baseProjectsRepo.getSavedRepositories());
        List<Repository> actualRepositories = knownRepositoriesContainer.getItemIds();

        // If the lists are equal, nothing is written to BaseProjectsRepo.
        if (actualRepositories.equals(savedRepositories)) {
            return;
        }

        // Saved repositories with no _equals match in the current known list are removed from
        // BaseProjectsRepo.
        for (Repository savedRepository : savedRepositories) {
            if (!containsRepo(actualRepositories, savedRepository)) {
                baseProjectsRepo.removeRepository(savedRepository);
            }
        }

        for (Repository actualRepo : actualRepositories) {
            if (!containsRepo(savedRepositories, actualRepo)) {
                // Each new known repository is registered with an empty group list under
                // "platform".
                baseProjectsRepo.saveBaseProjectGroups(actualRepo, Collections.emptyList(), "platform");
            }
        }
    }

    /**
     * Membership test by _equals rather than equals, used on both sides of the sync in
     * updateBaseProjectsXml.
     */
    private boolean containsRepo(Collection<Repository> repositories, Repository searchRepo) {
        return repositories.stream()
                .anyMatch(repository -> repository._equals(searchRepo));
    }
}
