/*
 * Provides a Vaadin dialog that edits two lists of repositories: the known repositories kept by
 * BaseProjectsRepo, and the ordered list the project uses, which a RepositoryPickerField holds.
 * initContentLayout builds both tables and their button bars. bindRepositories must run next to
 * fill the two BeanItemContainers, because the listeners and buttons read those containers. Until
 * commit, every edit changes only the containers. commit checks the known list for duplicate URLs
 * and requires a project repository that carries the platform artifact. It then writes known-list
 * changes back through syncRepositories, hands the project list to the picker field and closes.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.index.IndexSearch;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.LocalRepository;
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
     * Store of known repositories. It fills the upper table in bindRepositories, and
     * syncRepositories writes the edited list back into it.
     */
    protected final BaseProjectsRepo repository;
    private StudioButton removeButton;
    protected StudioButton editButton;

    /**
     * Set by bindRepositories. It supplies the starting project list and receives the final list
     * in commit.
     */
    private RepositoryPickerField repositories;

    private Table knownRepositoriesTable;
    private BeanItemContainer<Repository> knownRepositoriesContainer;

    private Table projectRepositoriesTable;
    private BeanItemContainer<Repository> projectRepositoriesContainer;
    private StudioButton removeFromProjectButton;
    /**
     * Used only in online mode, to look for the platform artifact's metadata in each project
     * repository.
     */
    private IndexSearch mavenMetadataReader;

    /**
     * Only its offline-mode flag is read. That flag picks how findCubaRepository probes
     * repositories and which warning commit shows.
     */
    private final Config offlineModeChecker;

    private StudioButton useInProjectButton;
    private StudioButton moveUpButton;
    private StudioButton moveDownButton;

    public ManagedRepositoriesEditor(App app) {
        super(app);

        repository = app.getBean(BaseProjectsRepo.class);
        mavenMetadataReader = app.getBean(IndexSearch.class);
        offlineModeChecker = app.getBean(Config.class);

        setCaption(msg.getMessage("RepositoryWindow.repo"));
        setWidth("700px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout wrapperLayout, HorizontalLayout fieldsLayout) {
        VerticalLayout contentBox = new VerticalLayout();
        contentBox.setSizeFull();
        contentBox.setSpacing(true);

        wrapperLayout.addComponent(contentBox);
        wrapperLayout.setHeightUndefined();

        contentBox.addComponent(createKnownRepoTopLayout());

        knownRepositoriesTable = new Table();
        knownRepositoriesTable.setImmediate(true);
        knownRepositoriesTable.setHeight("200px");
        knownRepositoriesTable.setWidth("100%");
        // Reads the table's current selection rather than the clicked row, so a double-click adds
        // whatever row is selected to the project.
        knownRepositoriesTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Object value = knownRepositoriesTable.getValue();
            if (value instanceof Repository) {
                if (event.isDoubleClick()) {
                    addToProject((Repository) value);
                }
            }
        });
        // Every selection change turns the four buttons on only while a row is selected. This
        // includes okBtn, so commit cannot be started with no known repository selected.
        knownRepositoriesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository value = (Repository) event.getProperty().getValue();
            editButton.setEnabled(value != null);
            removeButton.setEnabled(value != null);
            okBtn.setEnabled(value != null);
            useInProjectButton.setEnabled(value != null);

            // disallow edit and remove of the platform repositories
            if (value != null) {
                String url = value.getUrl();
                // Exact string match, so the two platform URLs stay in the table but can never be
                // edited or removed here.
                if ("https://repo.vendor.example/content/groups/work".equals(url) ||
                        "https://mirror.vendor.example/main".equals(url)) {
                    editButton.setEnabled(false);
                    removeButton.setEnabled(false);
                }
            }
        });

        contentBox.addComponent(knownRepositoriesTable);
        contentBox.setExpandRatio(knownRepositoriesTable, 1);

        contentBox.addComponent(createProjectRepoTopLayout());

        projectRepositoriesTable = createProjectRepositoriesTable();
        contentBox.addComponent(projectRepositoriesTable);
        contentBox.setExpandRatio(projectRepositoriesTable, 1);

        super.initContentLayout(wrapperLayout, fieldsLayout);
    }

    private Table createProjectRepositoriesTable() {
        Table projectRepositoriesTable = new Table();
        projectRepositoriesTable.setImmediate(true);
        projectRepositoriesTable.setHeight("150px");
        projectRepositoriesTable.setWidth("100%");
        // Sorting is off because row order is the project repository order. The up and down
        // buttons edit that order, and commit passes it on.
        projectRepositoriesTable.setSortEnabled(false);

        projectRepositoriesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository value = (Repository) event.getProperty().getValue();
            removeFromProjectButton.setEnabled(value != null);
            updateMoveButtons(value);
        });
        projectRepositoriesTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Repository value = (Repository) this.projectRepositoriesTable.getValue();
            if (value == null) {
                return;
            }

            if (event.isDoubleClick()) {
                confirmRemoveFromProject(value);
            }
        });
        return projectRepositoriesTable;
    }

    /**
     * Example with three rows: selecting index 0 enables only down, index 2 enables only up, and
     * index 1 enables both. A null selection gives -1, which disables both.
     */
    private void updateMoveButtons(Repository selected) {
        int currentPosition = selected == null ? -1 : projectRepositoriesContainer.indexOfId(selected);
        int size = projectRepositoriesContainer.size();

        moveUpButton.setEnabled(currentPosition > 0);
        moveDownButton.setEnabled(currentPosition >= 0 && currentPosition < size - 1);
    }

    private HorizontalLayout createProjectRepoTopLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);

        Label label = new Label(msg.getMessage("ManagedRepositoriesEditor.projectRepositories"));
        layout.addComponent(label);
        layout.setExpandRatio(label, 1);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        removeFromProjectButton = new StudioButton(msg.getMessage("ManagedRepositoriesEditor.removeFromTheProject"));
        removeFromProjectButton.setEnabled(false);
        removeFromProjectButton.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository value = (Repository) projectRepositoriesTable.getValue();
            if (value == null) {
                return;
            }
            confirmRemoveFromProject(value);
        });
        layout.addComponent(removeFromProjectButton);

        moveUpButton = new StudioButton(msg.getMessage("up"));
        moveUpButton.setEnabled(false);
        moveUpButton.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository value = (Repository) projectRepositoriesTable.getValue();
            if (value == null) {
                return;
            }

            // A move is a remove followed by an insert. With A, B, C and C selected, index 2
            // becomes A, B and then A, C, B after inserting at 1.
            int index = projectRepositoriesContainer.indexOfId(value);
            if (index <= 0) {
                return;
            }

            projectRepositoriesContainer.removeItem(value);
            projectRepositoriesContainer.addItemAt(index - 1, value);
            updateMoveButtons(value);
        });
        layout.addComponent(moveUpButton);

        moveDownButton = new StudioButton(msg.getMessage("down"));
        moveDownButton.setEnabled(false);
        moveDownButton.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository value = (Repository) projectRepositoriesTable.getValue();
            if (value == null) {
                return;
            }

            // The last row cannot move down. The same check also stops a move when the selection
            // is missing from the container.
            int index = projectRepositoriesContainer.indexOfId(value);
            if (index >= projectRepositoriesContainer.size() - 1) {
                return;
            }

            projectRepositoriesContainer.removeItem(value);
            projectRepositoriesContainer.addItemAt(index + 1, value);
            updateMoveButtons(value);
        });
        layout.addComponent(moveDownButton);

        return layout;
    }

    /**
     * Asks for confirmation only for a non-local repository with a non-blank source whose trimmed
     * source differs from what GradleEditor.buildSource produces for it. Blank and whitespace-only
     * strings both trim to null, so they count as equal. The dialog quotes the stored source.
     * Every other case removes the repository at once.
     */
    private void confirmRemoveFromProject(Repository repo) {
        if (!AppDirectories.isLocalUrl(repo.getUrl())
                && StringUtils.isNotBlank(repo.getSource())) {
            String gradleExpr = GradleEditor.buildSource(repo);
            if (!Objects.equals(StringUtils.trimToNull(gradleExpr), StringUtils.trimToNull(repo.getSource()))) {
                app.showConfirmDialog(msg.getMessage("ManagedRepositoriesEditor.removeRepoWithCustomRepository", repo.getSource()),
                        answer -> {
                            if (answer) {
                                removeFromProject(repo);
                            }
                        });
                return;
            }
        }
        removeFromProject(repo);
    }

    /**
     * The selected row is gone, so the remove button is turned off here directly.
     */
    private void removeFromProject(Repository repo) {
        projectRepositoriesContainer.removeItem(repo);
        removeFromProjectButton.setEnabled(false);
    }

    private HorizontalLayout createKnownRepoTopLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);

        Label label = new Label(msg.getMessage("ManagedRepositoriesEditor.knownRepositories"));
        layout.addComponent(label);
        layout.setExpandRatio(label, 1);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        useInProjectButton = new StudioButton(msg.getMessage("ManagedRepositoriesEditor.useInProject"));
        useInProjectButton.setEnabled(false);
        useInProjectButton.addClickListener((Button.ClickListener & Serializable) event -> {
            Repository value = (Repository) knownRepositoriesTable.getValue();
            if (value == null) {
                return;
            }

            addToProject(value);
        });
        layout.addComponent(useInProjectButton);

        StudioButton addRepoBtn = new StudioButton(msg.get(Messages.Common.ADD), FontAwesome.PLUS);
        addRepoBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // Starts from a repository with three empty strings. Whatever the window returns when
            // it closes is added to the known list and selected.
            Repository newRepository = new Repository("", "", "");

            RepositoryWindow repositoryWindow = new RepositoryWindow(app, msg);
            repositoryWindow.setRepository(newRepository);
            repositoryWindow.setCloseCallback(() -> {
                Repository projectEntry = repositoryWindow.getRepository();

                knownRepositoriesContainer.addBean(projectEntry);
                knownRepositoriesTable.select(projectEntry);
            });

            app.openWindow(repositoryWindow);
        });
        layout.addComponent(addRepoBtn);

        editButton = new StudioButton(msg.get(Messages.Common.EDIT), FontAwesome.PENCIL);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> {
            editSelectedRepository();
        });
        layout.addComponent(editButton);

        removeButton = new StudioButton(msg.get(Messages.Common.REMOVE), FontAwesome.TIMES);
        removeButton.setEnabled(false);
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The selection is captured before the dialog opens, so the confirmed removal acts on
            // that row even if the selection changes meanwhile.
            Repository selectedValue = (Repository) knownRepositoriesTable.getValue();
            if (selectedValue == null) {
                return;
            }

            app.showConfirmDialog(
                    msg.getMessage("RepositoryField.confirmRemoveMsg", selectedValue.getUrl()),
                    answer -> {
                        if (answer) {
                            knownRepositoriesContainer.removeItem(selectedValue);
                            // After removal, selection moves to the repository with the first
                            // platform URL. If several match, the last one wins. If none match,
                            // the value is null and the listener disables the buttons.
                            Repository defaultRepo = null;
                            @SuppressWarnings("unchecked")
                            List<Repository> itemIds = (List<Repository>) knownRepositoriesContainer.getItemIds();
                            for (Repository itemId : itemIds) {
                                if (Objects.equals(itemId.getUrl(), "https://repo.vendor.example/content/groups/work")) {
                                    defaultRepo = itemId;
                                }
                            }

                            knownRepositoriesTable.setValue(defaultRepo);
                        }
                    }
            );
        });
        layout.addComponent(removeButton);

        return layout;
    }

    /**
     * A repository already in the project, by isSameRepository, only raises a warning with its URL
     * and is not added. Null entries are skipped in the comparison. A new entry goes to the end of
     * the list and is selected, and then its platform mirror is dropped.
     */
    private void addToProject(Repository repositoryEntry) {
        @SuppressWarnings("unchecked")
        List<Repository> projectRepositories = (List<Repository>) projectRepositoriesContainer.getItemIds();
        for (Repository projectRepo : projectRepositories) {
            if (projectRepo != null && projectRepo.isSameRepository(repositoryEntry)) {
                app.showWarning(msg.getMessage("ManagedRepositoriesEditor.repoAlreadyUsed", projectRepo.getUrl()));
                return;
            }
        }

        projectRepositoriesContainer.addBean(repositoryEntry);
        projectRepositoriesTable.select(repositoryEntry);

        removeMirrorRepository(repositoryEntry);
    }

    /**
     * Example: adding the repository with the work group URL removes the project entry with the
     * mirror URL, and the reverse also holds. For any other URL, mirrorUrl stays null and nothing
     * happens. Only the first matching entry is removed, and the break ends the loop right after
     * the container changes.
     */
    private void removeMirrorRepository(Repository repositoryEntry) {
        // the two platform repositories mirror each other, only one of them is kept in the project
        String mirrorUrl = null;
        if ("https://repo.vendor.example/content/groups/work".equals(repositoryEntry.getUrl())) {
            mirrorUrl = "https://mirror.vendor.example/main";
        }
        if ("https://mirror.vendor.example/main".equals(repositoryEntry.getUrl())) {
            mirrorUrl = "https://repo.vendor.example/content/groups/work";
        }
        if (StringUtils.isBlank(mirrorUrl)) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Repository> projectRepositories = (List<Repository>) projectRepositoriesContainer.getItemIds();
        for (Repository projectRepo : projectRepositories) {
            if (Objects.equals(projectRepo.getUrl(), mirrorUrl)) {
                projectRepositoriesContainer.removeItem(projectRepo);
                break;
            }

        }

    }

    /**
     * The window edits the known repository object itself. oldUrl is captured before the window
     * opens, so the callback can still find project entries that used the old URL.
     */
    protected void editSelectedRepository() {
        Repository projectEntry = (Repository) knownRepositoriesTable.getValue();
        if (projectEntry == null) {
            return;
        }

        RepositoryWindow window = new RepositoryWindow(app, msg);
        window.setRepository(projectEntry);

        String oldUrl = projectEntry.getUrl();

        // Project entries are separate copies made in loadRepositories, so the URL, user and
        // password are copied by hand into the first entry with the old URL. Both tables refresh
        // their row cache because the beans changed in place, not through the container.
        window.setCloseCallback(() -> {
            knownRepositoriesTable.refreshRowCache();
            knownRepositoriesTable.select(projectEntry);

            //noinspection unchecked
            List<Repository> projectRepositories = (List<Repository>) projectRepositoriesContainer.getItemIds();
            for (Repository projectRepo : projectRepositories) {
                if (Objects.equals(projectRepo.getUrl(), oldUrl)) {
                    projectRepo.setUrl(projectEntry.getUrl());
                    projectRepo.setUser(projectEntry.getUser());
                    projectRepo.setPassword(projectEntry.getPassword());
                    projectRepositoriesTable.refreshRowCache();
                    break;
                }
            }
        });

        app.openWindow(window);
    }

    /**
     * Must follow initContentLayout, since it fills the tables built there. The picker field's
     * selected repository is then selected in the known table.
     */
    public void bindRepositories(RepositoryPickerField repositoryField) {
        this.repositories = repositoryField;

        Preconditions.checkNotNull(repositoryField, "Repository field is null");

        loadRepositories(repository.getRepositories());
        knownRepositoriesTable.select(repositoryField.getSelectedRepository());
    }

    /**
     * Each call replaces both containers. The project table gets new Repository objects built
     * from the field's list, not the field's own entries, so edits here stay local until commit.
     */
    protected void loadRepositories(Collection<Repository> repositoryEntryList) {
        knownRepositoriesContainer = new BeanItemContainer<>(Repository.class, repositoryEntryList);
        knownRepositoriesTable.setContainerDataSource(knownRepositoriesContainer);
        // Only URL and user are shown, so the password never appears in either table.
        knownRepositoriesTable.setVisibleColumns("url", "user");

        List<Repository> projectRepos = new ArrayList<>();
        projectRepos.addAll(repositories.getRepositories().stream()
                .map(Repository::new)
                .collect(Collectors.toList()));

        projectRepositoriesContainer = new BeanItemContainer<>(Repository.class, projectRepos);
        projectRepositoriesTable.setContainerDataSource(projectRepositoriesContainer);
        projectRepositoriesTable.setVisibleColumns("url", "user");
    }

    /**
     * Steps run in this order: duplicate check, empty check, platform search, sync of the known
     * list, then hand-over to the picker field. If no platform repository is found, the dialog
     * stays open with a warning, and neither list is saved.
     */
    @Override
    protected void commit() {
        if (!validateUniqueUrls()) {
            return;
        }

        //noinspection unchecked
        List<Repository> currentRepositories = new ArrayList(projectRepositoriesContainer.getItemIds());
        if (currentRepositories.isEmpty()) {
            app.showWarning(msg.getMessage("ManagedRepositoriesEditor.repositoriesAreEmpty"));
            return;
        }

        // This is the first project repository, in table order, that passes the platform check.
        Repository cubaRepo = findCubaRepository(currentRepositories);
        if (cubaRepo != null) {
            // sync changes
            syncRepositories();

            // the found platform repository is replaced by a LocalRepository copy at the same position
            int cubaRepoIndex = currentRepositories.indexOf(cubaRepo);
            currentRepositories.remove(cubaRepo);
            // The platform entry found keeps its position but is stored as a LocalRepository built
            // from it.
            currentRepositories.add(cubaRepoIndex, new LocalRepository(cubaRepo));

            // A fresh copy of the list is passed, so later edits to currentRepositories do not
            // reach the field.
            repositories.setRepositories(new ArrayList<>(currentRepositories));
            close();
        } else {
            if (offlineModeChecker.isOfflineMode()) {
                app.showWarning(msg.getMessage("ManagedRepositoriesEditor.cubaRepoNotFoundOfflineMode"));
            } else {
                app.showWarning(msg.getMessage("ManagedRepositoriesEditor.cubaRepoNotFound", currentRepositories));
            }
        }
    }

    @Nullable
    private Repository findCubaRepository(List<Repository> currentRepositories) {
        for (Repository currentRepository : currentRepositories) {
            if (offlineModeChecker.isOfflineMode()) {
                if (!repository.getDependencies(currentRepository, "platform").isEmpty()) {
                    return currentRepository;
                }
            } else {
                String metadata;
                try {
                    metadata = mavenMetadataReader.readMavenMetadata(currentRepository, "com.telsaria.cuba", "cuba-global");
                } catch (Exception e) {
                    log.warn("Unable to read cuba-global maven-metadata.xml from '" + currentRepository.getUrl() + "' repository", e);
                    continue;
                }
                if (StringUtils.isNotBlank(metadata)) {
                    return currentRepository;
                }
            }
        }
        return null;
    }

    /**
     * Checks the known list, not the project list. Example: two known entries with the same URL
     * produce a warning naming that URL and return false. A HashSet accepts null, so two entries
     * with null URLs also count as duplicates.
     */
    protected boolean validateUniqueUrls() {
        Set<String> urls = new HashSet<>();

        //noinspection unchecked
        Collection<Repository> currentRepositories = (Collection<Repository>) knownRepositoriesContainer.getItemIds();
        for (Repository repositoryEntry : currentRepositories) {
            if (urls.contains(repositoryEntry.getUrl())) {
                app.showWarning(msg.getMessage("AllRepositoriesEditor.duplicateRepoUrl", repositoryEntry.getUrl()));
                return false;
            } else {
                urls.add(repositoryEntry.getUrl());
            }
        }

        return true;
    }

    /**
     * Stops early when the container's list equals the stored one in both order and element
     * equality. Otherwise it removes stored repositories that no longer match any current entry,
     * then adds current entries that match no stored one. Matching uses isSameRepository. The
     * stored list is copied first, so both loops run over a fixed snapshot while removeRepository
     * and addRepository change the store.
     */
    protected void syncRepositories() {
        List<Repository> existingRepos = new ArrayList<>(repository.getRepositories());
        //noinspection unchecked
        List<Repository> currentRepos = (List<Repository>) knownRepositoriesContainer.getItemIds();

        if (currentRepos.equals(existingRepos)) {
            return;
        }

        for (Repository existingRepo : existingRepos) {
            if (!containsRepository(currentRepos, existingRepo)) {
                repository.removeRepository(existingRepo);
            }
        }

        for (Repository currentRepo : currentRepos) {
            if (!containsRepository(existingRepos, currentRepo)) {
                repository.addRepository(currentRepo, Collections.emptyList(), "platform");
            }
        }

    }

    /**
     * Matching uses isSameRepository rather than equals, so an entry counts as present even when
     * equals would say otherwise.
     */
    private boolean containsRepository(Collection<Repository> currentRepos, Repository existingRepo) {
        return currentRepos.stream()
                .anyMatch(repo -> repo.isSameRepository(existingRepo));
    }
}
