/*
 * Shows two tables: the upper one lists the repositories known to the repository service, and the
 * lower one lists the repositories the given ProjectRepositories uses, in order. The buttons above
 * each table let the user add, edit and remove known repositories, copy one into the project, and
 * remove or reorder project entries. Edits stay in the two bean containers until commit. Commit
 * then checks URLs, probes the project entries for one that serves the metadata file, syncs the
 * known list to the service and writes the ordered project list back. The tables must exist before
 * setProjectRepos fills them.
 */
package com.telsaria.studio.ui.importproject;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.maven.MavenMetadataClient;
import com.telsaria.studio.backend.repository.RepositoryService;
import com.telsaria.studio.backend.repository.RepositoryUrls;
import com.telsaria.studio.common.CommonMessageKeys;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.model.ProjectRepository;
import com.telsaria.studio.common.model.RepositoryDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.EditorWindow;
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

import org.apache.commons.lang.StringUtils;
import org.gradle.api.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window to manage the known Maven repositories and the repositories used by the project.
 */
public class ManagedRepositoriesEditor extends EditorWindow {
    /**
     * These two URLs are treated as a pair. They cannot be edited or removed through the buttons,
     * and adding either one to the project drops the other from the project list.
     */
    private static final String CUBA_WORK_REPOSITORY = "https://repo.acme.example/content/groups/work";
    private static final String CUBA_GLOBAL_REPOSITORY = "https://dl.bintray.com/acme/main";

    /**
     * Used only to log failed metadata reads in findCubaRepository.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    protected final RepositoryService repositoryService;

    private StudioButton removeButton;
    protected StudioButton editButton;
    /**
     * Set by setProjectRepos and read by loadRepositories. It is written back only by a successful
     * commit.
     */
    private ProjectRepositories projectRepos;
    private Table knownRepoTable;
    /**
     * Replaced on every loadRepositories call; checkUniqueUrls and syncRepositories read it at
     * commit time.
     */
    private BeanItemContainer<RepositoryDescriptor> knownRepoContainer;
    private Table projectRepoTable;
    /**
     * Row order here is the order handed to setRepositories on commit, so the up and down buttons
     * change what is saved.
     */
    private BeanItemContainer<RepositoryDescriptor> projectRepoContainer;
    private StudioButton removeFromProjectButton;
    /**
     * Reads maven-metadata.xml text for each project repository during commit.
     */
    private MavenMetadataClient metadataClient;
    private StudioButton useInProjectButton;
    private StudioButton moveUpButton;
    private StudioButton moveDownButton;

    /**
     * Looks up both services from the application's beans before any layout is built, so the
     * listeners created later can use them.
     */
    public ManagedRepositoriesEditor(App app) {
        super(app);
        repositoryService = app.getBean(RepositoryService.class);
        metadataClient = app.getBean(MavenMetadataClient.class);

        setCaption(msg.getMessage("RepositoryWindow.repo"));
        setWidth("700px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout hLayout) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        contentLayout.addComponent(layout);
        contentLayout.setHeightUndefined();
        layout.addComponent(createKnownRepoTopLayout());

        knownRepoTable = new Table();
        knownRepoTable.setImmediate(true);
        knownRepoTable.setHeight("200px");
        knownRepoTable.setWidth("100%");
        // A double click edits the selected known repository unless it is one of the two fixed
        // URLs. Those rows have no edit path at all.
        knownRepoTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Object selectedItem = knownRepoTable.getValue();
            // The instanceof test also rejects null, which is the table value when nothing is
            // selected.
            if (!(selectedItem instanceof RepositoryDescriptor)) {
                return;
            }

            if (event.isDoubleClick()) {
                String url = ((RepositoryDescriptor) selectedItem).getUrl();
                //for Cuba repos do nothing
                if (!CUBA_WORK_REPOSITORY.equals(url)
                        && !CUBA_GLOBAL_REPOSITORY.equals(url)) {
                    editSelectedRepo();
                }
            }
        });
        // Every selection change resets all four buttons. A selected row enables them, and
        // clearing the selection (null) disables them, including the window's OK button.
        knownRepoTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            RepositoryDescriptor repository = (RepositoryDescriptor) event.getProperty().getValue();
            editButton.setEnabled(repository != null);
            removeButton.setEnabled(repository != null);
            okBtn.setEnabled(repository != null);
            useInProjectButton.setEnabled(repository != null);

            // The fixed repositories keep "use in project" and OK enabled, while edit and remove
            // are switched off again.
            if (repository != null) {
                String url = repository.getUrl();
                //disable edit and delete buttons for CUBA repositories
                if (CUBA_WORK_REPOSITORY.equals(url)
                        || CUBA_GLOBAL_REPOSITORY.equals(url)) {
                    editButton.setEnabled(false);
                    removeButton.setEnabled(false);
                }
            }
        });
        layout.addComponent(knownRepoTable);
        layout.setExpandRatio(knownRepoTable, 1);

        layout.addComponent(createProjectRepoTopLayout());

        projectRepoTable = createProjectRepositoriesTable();
        layout.addComponent(projectRepoTable);
        layout.setExpandRatio(projectRepoTable, 1);

        super.initContentLayout(contentLayout, hLayout);
    }

    /**
     * Sorting is disabled because the row order is meaningful: it is the order saved on commit and
     * changed only by the up and down buttons.
     */
    private Table createProjectRepositoriesTable() {
        Table projectRepoTable = new Table();
        projectRepoTable.setImmediate(true);
        projectRepoTable.setHeight("150px");
        projectRepoTable.setWidth("100%");
        projectRepoTable.setSortEnabled(false);
        projectRepoTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            RepositoryDescriptor selectedRepository = (RepositoryDescriptor) event.getProperty().getValue();
            removeFromProjectButton.setEnabled(selectedRepository != null);
            updateMoveButtons(selectedRepository);
        });
        return projectRepoTable;
    }

    private void updateMoveButtons(RepositoryDescriptor repository) {
        // A null repository, or one not found in the container, gives index -1, which disables
        // both buttons. With 3 rows, index 0 enables only down, index 2 enables only up, and index
        // 1 enables both.
        int selectedItemIndex = repository == null ? -1 : projectRepoContainer.indexOfId(repository);
        int projectRepoContainerSize = projectRepoContainer.size();
        moveUpButton.setEnabled(selectedItemIndex > 0);
        moveDownButton.setEnabled(selectedItemIndex >= 0 && selectedItemIndex < projectRepoContainerSize - 1);
    }

    private HorizontalLayout createProjectRepoTopLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);
        Label repositoriesLabel = new Label(msg.getMessage("ManagedRepositoriesEditor.projectRepositories"));
        layout.addComponent(repositoriesLabel);
        layout.setExpandRatio(repositoriesLabel, 1);
        layout.setComponentAlignment(repositoriesLabel, Alignment.MIDDLE_LEFT);

        removeFromProjectButton = new StudioButton(msg.getMessage("ManagedRepositoriesEditor.removeFromTheProject"));
        removeFromProjectButton.setEnabled(false);
        // Removes the selected project repository. When the entry has a non-standard URL and a
        // non-blank source, it first compares the trimmed stored source with the one
        // RepositoryUrls resolves (a blank value counts as null). If the two differ, removal waits
        // for the user to confirm. In every other case the entry is removed at once.
        removeFromProjectButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor selectedRepo = (RepositoryDescriptor) projectRepoTable.getValue();
            if (selectedRepo == null) {
                return;
            }

            if (!UrlUtils.isStandardRepositoryUrl(selectedRepo.getUrl())
                    && StringUtils.isNotBlank(selectedRepo.getSource())) {

                String sourceUrl = StringUtils.trimToNull(RepositoryUrls.resolveSource(selectedRepo));
                if (!Objects.equals(sourceUrl, StringUtils.trimToNull(selectedRepo.getSource()))) {
                    app.showConfirmDialog(msg.formatMessage("ManagedRepositoriesEditor.removeRepoWithCustomRepository",
                            new Object[]{selectedRepo.getSource()}),
                            (value) -> {
                                if (value) {
                                    removeFromProject(selectedRepo);
                                }
                            });
                    // This return keeps the entry in place until the dialog callback runs; removal
                    // then happens only on a positive answer.
                    return;
                }
            }
            removeFromProject(selectedRepo);
        });
        layout.addComponent(removeFromProjectButton);

        moveUpButton = new StudioButton(msg.getMessage("up"));
        moveUpButton.setEnabled(false);
        // Moves the selection one row up by removing it and reinserting it at index - 1. For
        // example, the item at index 2 of 3 ends at index 1. Index 0 or -1 does nothing.
        moveUpButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor selectedRepo = (RepositoryDescriptor) projectRepoTable.getValue();
            if (selectedRepo == null) {
                return;
            }

            int indexOfSelectedRepository = projectRepoContainer.indexOfId(selectedRepo);
            if (indexOfSelectedRepository <= 0) {
                return;
            }
            projectRepoContainer.removeItem(selectedRepo);
            projectRepoContainer.addItemAt(indexOfSelectedRepository - 1, selectedRepo);
            // Called with the moved item because its index has changed and the selection listener
            // may not fire again.
            updateMoveButtons(selectedRepo);
        });
        layout.addComponent(moveUpButton);

        moveDownButton = new StudioButton(msg.getMessage("down"));
        moveDownButton.setEnabled(false);
        // Moves the selection one row down. The index is taken before removal, so reinserting at
        // index + 1 in the shortened list places the item one row lower. For example, index 0 of 3
        // becomes index 1. The last row is rejected by the guard.
        moveDownButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor selectedRepo = (RepositoryDescriptor) projectRepoTable.getValue();
            if (selectedRepo == null) {
                return;
            }

            int indexOfSelectedRepository = projectRepoContainer.indexOfId(selectedRepo);
            if (indexOfSelectedRepository >= projectRepoContainer.size() - 1) {
                return;
            }
            projectRepoContainer.removeItem(selectedRepo);
            projectRepoContainer.addItemAt(indexOfSelectedRepository + 1, selectedRepo);
            updateMoveButtons(selectedRepo);
        });
        layout.addComponent(moveDownButton);

        return layout;
    }

    /**
     * Clears only the remove button. The up and down buttons keep whatever state they had before
     * the removal.
     */
    private void removeFromProject(RepositoryDescriptor selectedRepo) {
        projectRepoContainer.removeItem(selectedRepo);
        removeFromProjectButton.setEnabled(false);
    }

    private HorizontalLayout createKnownRepoTopLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setSpacing(true);
        Label repositoriesLabel = new Label(msg.getMessage("ManagedRepositoriesEditor.knownRepositories"));
        layout.addComponent(repositoriesLabel);
        layout.setExpandRatio(repositoriesLabel, 1);
        layout.setComponentAlignment(repositoriesLabel, Alignment.MIDDLE_LEFT);

        useInProjectButton = new StudioButton(msg.getMessage("ManagedRepositoriesEditor.useInProject"));
        useInProjectButton.setEnabled(false);
        // Adds the selected known repository to the end of the project list, unless any project
        // entry already matches it according to RepositoryDescriptor.matches. The known descriptor
        // instance itself is added, so both containers then hold the same object.
        useInProjectButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor repository = (RepositoryDescriptor) knownRepoTable.getValue();
            if (repository == null) {
                return;
            }

            List<RepositoryDescriptor> projectRepositories = projectRepoContainer.getItemIds();
            for (RepositoryDescriptor projectRepo : projectRepositories) {
                if (projectRepo != null && projectRepo.matches(repository)) {
                    app.showMessage(msg.formatMessage("ManagedRepositoriesEditor.repoAlreadyUsed",
                            new Object[]{projectRepo.getUrl()}));
                    return;
                }
            }

            projectRepoContainer.addBean(repository);
            projectRepoTable.select(repository);

            // Adding one of the paired fixed repositories drops its partner from the project list.
            removeMirroredRepo(repository);
        });

        layout.addComponent(useInProjectButton);

        StudioButton addButton = new StudioButton(msg.getMessage(CommonMessageKeys.ADD), FontAwesome.PLUS);
        // Starts from a blank descriptor, which joins the known list only in the commit handler.
        // Closing the editor any other way leaves the list unchanged.
        addButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor repositoryDescriptor = new RepositoryDescriptor("", "", "");

            RepositoryEditor repositoryEditor = new RepositoryEditor(app, msg);
            repositoryEditor.setRepository(repositoryDescriptor);
            repositoryEditor.setCommitHandler((Runnable) () -> {
                RepositoryDescriptor newRepo = repositoryEditor.getRepository();
                knownRepoContainer.addBean(newRepo);
                knownRepoTable.select(newRepo);
            });
            app.openWindow(repositoryEditor);
        });
        layout.addComponent(addButton);

        editButton = new StudioButton(msg.getMessage(CommonMessageKeys.EDIT), FontAwesome.PENCIL);
        editButton.setEnabled(false);
        editButton.addClickListener((Button.ClickListener & Serializable) event -> editSelectedRepo());
        layout.addComponent(editButton);

        removeButton = new StudioButton(msg.getMessage(CommonMessageKeys.REMOVE), FontAwesome.TIMES);
        removeButton.setEnabled(false);
        // After the user confirms, removes the selected known repository and selects the entry
        // whose URL is CUBA_WORK_REPOSITORY. If no such entry exists, the selection becomes null,
        // which disables the buttons through the value change listener. Project entries are left
        // untouched.
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            RepositoryDescriptor repository = (RepositoryDescriptor) knownRepoTable.getValue();
            if (repository == null) {
                return;
            }

            app.showConfirmDialog(msg.formatMessage("RepositoryField.confirmRemoveMsg",
                    new Object[]{repository.getUrl()}), (confirmed) -> {
                if (confirmed) {
                    knownRepoContainer.removeItem(repository);

                    //select the CUBA work repository
                    RepositoryDescriptor cubaRepo = null;
                    List<RepositoryDescriptor> itemIds = knownRepoContainer.getItemIds();
                    // The loop keeps going after a hit, so the last entry with that URL is the one
                    // selected.
                    for (RepositoryDescriptor repositoryDescriptor : itemIds) {
                        if (Objects.equals(repositoryDescriptor.getUrl(), CUBA_WORK_REPOSITORY)) {
                            cubaRepo = repositoryDescriptor;
                        }
                    }

                    knownRepoTable.setValue(cubaRepo);
                }
            });
        });
        layout.addComponent(removeButton);

        return layout;
    }

    /**
     * Maps each of the two fixed URLs to the other one. Any other URL leaves mirrorUrl null, and
     * the blank check then returns early.
     */
    private void removeMirroredRepo(RepositoryDescriptor repository) {
        //remove mirrors if url exists in project repositories
        String mirrorUrl = null;
        if (CUBA_WORK_REPOSITORY.equals(repository.getUrl())) {
            mirrorUrl = CUBA_GLOBAL_REPOSITORY;
        }
        if (CUBA_GLOBAL_REPOSITORY.equals(repository.getUrl())) {
            mirrorUrl = CUBA_WORK_REPOSITORY;
        }

        if (StringUtils.isBlank(mirrorUrl)) {
            return;
        }

        List<RepositoryDescriptor> projects = projectRepoContainer.getItemIds();
        // Only the first project entry with the partner URL is removed; the break also avoids
        // changing the container further while it is being iterated.
        for (RepositoryDescriptor projectMirror : projects) {
            if (Objects.equals(projectMirror.getUrl(), mirrorUrl)) {
                projectRepoContainer.removeItem(projectMirror);
                break;
            }
        }
    }

    /**
     * Opens the editor on the selected known descriptor itself, so the changes land in that
     * object.
     */
    protected void editSelectedRepo() {
        RepositoryDescriptor selectedRepo = (RepositoryDescriptor) knownRepoTable.getValue();
        if (selectedRepo == null) {
            return;
        }

        RepositoryEditor repositoryEditor = new RepositoryEditor(app, msg);
        repositoryEditor.setRepository(selectedRepo);
        // The URL is captured before editing so that the commit handler can find project entries
        // still carrying the old value.
        String oldUrl = selectedRepo.getUrl();
        repositoryEditor.setCommitHandler((Runnable) () -> {
            // Refreshes the row cache so the table shows fields that changed inside the existing
            // bean.
            knownRepoTable.refreshRowCache();
            knownRepoTable.select(selectedRepo);

            // Copies the new URL, user and password into the first project entry with the old URL.
            // When that entry is the same instance (added through "use in project"), the
            // comparison uses the already-updated URL and finds no match.
            for (RepositoryDescriptor projectRepo : projectRepoContainer.getItemIds()) {
                if (Objects.equals(projectRepo.getUrl(), oldUrl)) {
                    projectRepo.setUrl(selectedRepo.getUrl());
                    projectRepo.setUser(selectedRepo.getUser());
                    projectRepo.setPassword(selectedRepo.getPassword());
                    projectRepoTable.refreshRowCache();
                    break;
                }
            }
        });
        app.openWindow(repositoryEditor);
    }

    /**
     * The field is assigned before the null check, because loadRepositories reads it. Selecting
     * the current repository afterwards fires the selection listener, which sets up the buttons.
     */
    public void setProjectRepos(ProjectRepositories projectRepos) {
        this.projectRepos = projectRepos;
        Preconditions.checkNotNull(projectRepos, "Repository field is null");

        // Reloads the known list from the service each time, so any unsaved changes in the window
        // are discarded.
        List<RepositoryDescriptor> knownRepos = repositoryService.getRepositories();
        loadRepositories(knownRepos);
        knownRepoTable.select(projectRepos.getCurrentRepository());
    }

    /**
     * Replaces both containers, so earlier selections and edits are lost. Both tables show only
     * the url and user columns.
     */
    protected void loadRepositories(Collection<RepositoryDescriptor> repositories) {
        knownRepoContainer = new BeanItemContainer<>(RepositoryDescriptor.class, repositories);
        knownRepoTable.setContainerDataSource(knownRepoContainer);
        knownRepoTable.setVisibleColumns(new Object[]{"url", "user"});

        //initialize project repositories
        List<RepositoryDescriptor> projRepos = new ArrayList<>();
        // Project entries are built from the RepositoryDescriptor constructor rather than reused,
        // so at the start the known and project lists hold separate objects.
        projRepos.addAll(projectRepos.getRepositories().stream()
                .map(RepositoryDescriptor::new).collect(Collectors.toList()));

        projectRepoContainer = new BeanItemContainer<>(RepositoryDescriptor.class, projRepos);
        projectRepoTable.setContainerDataSource(projectRepoContainer);
        projectRepoTable.setVisibleColumns(new Object[]{"url", "user"});
    }

    /**
     * Commit values from edit field to bean
     */
    @Override
    protected  void commit() {
        // Checks run in this order: unique known URLs, a non-empty project list, then a network
        // probe. Any failure shows a message and keeps the window open, with nothing written to
        // the service or to projectRepos.
        if (!checkUniqueUrls()) {
            return;
        }

        List<RepositoryDescriptor> descriptors = new ArrayList<>(projectRepoContainer.getItemIds());
        if (descriptors.isEmpty()) {
            app.showMessage(msg.getMessage("ManagedRepositoriesEditor.cubaRepoNotFound"));
            return;
        }

        RepositoryDescriptor cubaRepository = findCubaRepository(descriptors);
        if (cubaRepository == null) {
            app.showMessage(msg.getMessage("ManagedRepositoriesEditor.cubaRepoNotFound"));
            return;
        }

        // The known list is pushed to the service only after all checks have passed.
        syncRepositories();
        // The entry found by the probe is swapped for a ProjectRepository built from it at the
        // same index, so the saved order stays the same.
        int idx = descriptors.indexOf(cubaRepository);
        descriptors.remove(cubaRepository);
        descriptors.add(idx, new ProjectRepository(cubaRepository));
        projectRepos.setRepositories(new ArrayList<>(descriptors));

        close();
    }

    @Nullable
    private RepositoryDescriptor findCubaRepository(List<RepositoryDescriptor> descriptors) {
        for (RepositoryDescriptor descriptor : descriptors) {
            String repositoryUrl = descriptor.getUrl();
            if (!repositoryUrl.endsWith("/")) {
                repositoryUrl = repositoryUrl + "/";
            }
            String mavenMetadataUrl = repositoryUrl + "com/telsaria/cuba/cuba-global/maven-metadata.xml";
            try {
                String xmlData = metadataClient.readText(
                        mavenMetadataUrl, descriptor.getUser(), descriptor.getPassword());

                if (StringUtils.isNotBlank(xmlData)) {
                    return descriptor;
                }
            } catch (Exception e) {
                log.warn("Unable to read maven-metadata.xml from '" + mavenMetadataUrl + "'", e);
            }
        }

        return null;
    }

    /**
     * Checks only the known list, comparing URL strings exactly. For example, a URL with a
     * trailing slash and the same URL without one count as different. The first duplicate found is
     * reported.
     */
    protected boolean checkUniqueUrls() {
        Set<String> uniqueUrls = new HashSet<>();
        for (RepositoryDescriptor repositoryDescriptor : knownRepoContainer.getItemIds()) {
            if (uniqueUrls.contains(repositoryDescriptor.getUrl())) {
                app.showMessage(msg.formatMessage("AllRepositoriesEditor.duplicateRepoUrl",
                        new Object[]{repositoryDescriptor.getUrl()}));
                return false;
            } else {
                uniqueUrls.add(repositoryDescriptor.getUrl());
            }
        }
        return true;
    }

    /**
     * Brings the service's repository list in line with the known table. Identical lists (same
     * order, compared with equals) cause no calls at all.
     */
    protected void syncRepositories() {
        List<RepositoryDescriptor> oldRepositories = new ArrayList<>(repositoryService.getRepositories());
        List<RepositoryDescriptor> newRepositories = knownRepoContainer.getItemIds();
        if (newRepositories.equals(oldRepositories)) {
            return;
        }
        // Service entries with no matching entry in the table are removed. Entries that differ
        // only in order match each other, so a pure reordering triggers no removals or additions.
        for (RepositoryDescriptor descriptor : oldRepositories) {
            if (!containsRepository(newRepositories, descriptor)) {
                repositoryService.removeRepository(descriptor);
            }
        }
        // Table entries with no matching entry in the service are added with an empty list and the
        // "platform" value.
        for (RepositoryDescriptor descriptor : newRepositories) {
            if (!containsRepository(oldRepositories, descriptor)) {
                repositoryService.addRepository(
                        descriptor, Collections.emptyList(), "platform"
                );
            }
        }
    }

    /**
     * Matching here uses RepositoryDescriptor.matches, not equals, so the rules in matches decide
     * whether an edited entry counts as new.
     */
    private boolean containsRepository(Collection<RepositoryDescriptor> repositories,
                                       RepositoryDescriptor descriptor) {
        return repositories.stream().anyMatch(r -> r.matches(descriptor));
    }
}
