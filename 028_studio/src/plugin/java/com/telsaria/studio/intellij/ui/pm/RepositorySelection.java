/*
 * Backs a checkbox list of Maven repositories with a toolbar for adding, editing and removing
 * entries, and turns the checked entries into the repository set for a project. The expected order
 * of calls is: init or reset to fill the list, user edits tracked in addedRepositories and
 * removedRepositories, validate to collect the checked items and pick the platform repository,
 * then commit to write changes to the saved repository list and the application settings. validate
 * refills listedRepositories and selectedRepositories on each call, and commit and callers read
 * them later.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.intellij.project.create.RepositoryWindow;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.util.containers.MultiMap;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;

public class RepositorySelection {

    private Log log = LogFactory.getLog(getClass());

    private BaseProjectsRepo baseProjectsRepo;
    private PluginApplicationConfigState appConfig;
    private GradleSystemSettings gradleSystemSettings;

    private JPanel root;
    private CheckBoxList<Repository> reposList;
    private DefaultListModel<JCheckBox> reposListModel;

    /**
     * Snapshot of every list entry taken by validate; updateBaseProjectsXml compares it with the
     * saved list.
     */
    private List<Repository> listedRepositories = new ArrayList<>();
    private List<Repository> selectedRepositories = new ArrayList<>();
    /**
     * Repositories already probed and found not to be platform repositories, so later validate
     * calls skip the check for them; positive results are not stored.
     */
    private Set<Repository> nonCubaRepositoriesCache = new HashSet<>();
    private CubaRepository cubaRepository;

    /**
     * Toolbar edits since this object was created, kept in insertion order; reset does not clear
     * them.
     */
    private Set<Repository> addedRepositories = new LinkedHashSet<>();
    private Set<Repository> removedRepositories = new LinkedHashSet<>();

    private List<CheckBoxListener> checkBoxListeners = new ArrayList<>();

    public RepositorySelection() {
        baseProjectsRepo = BaseProjectsRepo.getInstance();
        appConfig = PluginApplicationConfigState.getInstance();
        gradleSystemSettings = GradleSystemSettings.getInstance();

        reposListModel = new DefaultListModel<>();
        reposList = new CheckBoxList<>(reposListModel);

        initToolbar();
    }

    private void initToolbar() {
        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(reposList);
        toolbarDecorator.setMinimumSize(new Dimension(0, 42));
        toolbarDecorator.setToolbarPosition(ActionToolbarPosition.TOP);
        toolbarDecorator
                .setAddAction(button -> addRepository());
        toolbarDecorator
                .setEditAction(button -> editRepository(getSelectedRepository()));
        toolbarDecorator
                .setRemoveAction(button -> removeRepository(reposList.getSelectedIndex()));
        // Edit and remove are disabled when nothing is selected and for the two fixed platform
        // repository URLs, so those entries stay in the list.
        AnActionButtonUpdater editRemoveUpdater = e -> {
            Repository repository = getSelectedRepository();
            if (repository == null) {
                return false;
            }
            String url = repository.getUrl();
            return !"https://repo.cuba-platform.com/content/groups/work".equals(url) && !"https://dl.bintray.com/cuba-platform/main".equals(url);
        };
        toolbarDecorator
                .setEditActionUpdater(editRemoveUpdater);
        toolbarDecorator
                .setRemoveActionUpdater(editRemoveUpdater);

        root = toolbarDecorator.createPanel();
    }

    public JPanel getRoot() {
        return root;
    }

    public List<Repository> getSelectedRepositories() {
        return selectedRepositories;
    }

    public CubaRepository getCubaRepository() {
        return cubaRepository;
    }

    /**
     * The listener is installed here and not in reset, so reset can refill the list without
     * touching it. External listeners are notified after the mutual unchecking.
     */
    public void init(List<Repository> presetRepositories) {
        reset(presetRepositories);
        // основной и рабочий репозитории CUBA не могут быть выбраны одновременно
        reposList.setCheckBoxListListener((index, value) -> {
            Repository newSelectedRepository = reposList.getItemAt(index);
            // Only checking an item triggers the unchecking of the other fixed platform URL;
            // unchecking passes straight through to the external listeners.
            if (value && newSelectedRepository != null) {
                String url = newSelectedRepository.getUrl();
                if ("https://dl.bintray.com/cuba-platform/main".equals(url)) {
                    Repository repository = findIndexByUrl("https://repo.cuba-platform.com/content/groups/work");
                    if (repository != null) {
                        reposList.setItemSelected(repository, false);
                    }
                } else if ("https://repo.cuba-platform.com/content/groups/work".equals(url)) {
                    Repository repository = findIndexByUrl("https://dl.bintray.com/cuba-platform/main");
                    if (repository != null) {
                        reposList.setItemSelected(repository, false);
                    }
                }
            }
            checkBoxListeners.forEach(listener ->
                    listener.checkBoxSelectionChanged(index, value));
        });
    }

    /**
     * Preset entries come first and are checked. Saved entries follow, unchecked, unless a preset
     * already has the same URL, whatever the user.
     */
    public void reset(List<Repository> presetRepositories) {
        reposListModel.clear();
        //составляем установленные на момент открытия окна
        presetRepositories.forEach(repository ->
                reposList.addItem(repository, repository.getUrl(), true));
        //составляем неактивные, которые добавлялись ранее, но на настоящий момент времени не установлены
        baseProjectsRepo.getSavedRepositories().forEach(repository -> {
            if (!containsByUrl(presetRepositories, repository)) {
                reposList.addItem(repository, repository.getUrl(), false);
            }
        });
    }

    private boolean containsByUrl(Collection<Repository> list, Repository repository) {
        // Matching is by URL alone; Objects.equals lets a null URL match only another null.
        return list.stream().anyMatch(v -> Objects.equals(v.getUrl(), repository.getUrl()));
    }

    /**
     * Returns true or throws; it never returns false. On success cubaRepository is set, and
     * selectedRepositories holds it at its original position.
     */
    public boolean validate() throws ConfigurationException {
        listedRepositories.clear();
        selectedRepositories.clear();
        listedRepositories.addAll(getListedRepositories());
        selectedRepositories.addAll(listedRepositories.stream()
                .filter(repository -> reposList.isItemSelected(repository))
                .collect(Collectors.toList()));
        // Having nothing checked is an error, raised before any repository is probed.
        if (selectedRepositories.isEmpty()) {
            throw new ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty"));
        }

        // An entry that is already a CubaRepository, such as the one from getInitRepositories, is
        // taken without probing.
        CubaRepository cubaRepo = selectedRepositories.stream()
                .filter(r -> r instanceof CubaRepository)
                .map(r -> (CubaRepository) r)
                .findFirst()
                .orElse(null);

        if (cubaRepo != null) {
            this.cubaRepository = cubaRepo;
        } else {
            Repository repo = getCubaRepository(selectedRepositories);
            if (repo == null) {
                // Gradle's offline setting selects a separate message; the other message lists the
                // selected repositories.
                if (gradleSystemSettings.isOfflineWork()) {
                    throw new ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFoundOfflineMode"));
                } else {
                    throw new ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFound",
                            selectedRepositories));
                }
            }

            // The found entry is replaced by a CubaRepository wrapper at the same index, so the
            // order of the selection is kept.
            int index = selectedRepositories.indexOf(repo);
            cubaRepo = new CubaRepository(repo);

            this.cubaRepository = cubaRepo;
            selectedRepositories.set(index, cubaRepo);
        }
        return true;
    }

    /**
     * Must follow a successful validate, because it reads cubaRepository and listedRepositories
     * set there. Only the URL and user are copied to the application settings; the password is
     * not.
     */
    public void commit() {
        updateBaseProjectsXml();

        if (!Objects.equals(appConfig.repositoryUrl, cubaRepository.getUrl())) {
            appConfig.repositoryUrl = cubaRepository.getUrl();
        }
        if (!Objects.equals(appConfig.repositoryUser, cubaRepository.getUser())) {
            appConfig.repositoryUser = cubaRepository.getUser();
        }
    }

    @Nullable
    private Repository getSelectedRepository() {
        int selectedIndex = reposList.getSelectedIndex();
        if (selectedIndex >= 0) {
            return reposList.getItemAt(selectedIndex);
        }
        return null;
    }

    public List<Repository> getInitRepositories() {
        // Lookup order: the URL and user stored in the settings, then the default platform URL
        // with no user, then a new entry for that URL with empty user and password. The result
        // therefore always has exactly one item.
        Repository repository = baseProjectsRepo.findRepositoryByUrl(appConfig.repositoryUrl, appConfig.repositoryUser);
        if (repository == null) {
            repository = baseProjectsRepo.findRepositoryByUrl("https://dl.bintray.com/cuba-platform/main", null);
        }
        if (repository == null) {
            repository = new Repository("https://dl.bintray.com/cuba-platform/main", "", "");
        }

        List<Repository> list = new ArrayList<>();
        list.add(new CubaRepository(repository));
        return list;
    }

    /**
     * Null items from the model are skipped, so the result may be shorter than the model.
     */
    private List<Repository> getListedRepositories() {
        List<Repository> list = new ArrayList<>();
        for (int i = 0; i < reposListModel.size(); i++) {
            Repository repository = reposList.getItemAt(i);
            if (repository != null) {
                list.add(repository);
            }
        }
        return list;
    }

    @Nullable
    private Repository getCubaRepository(List<Repository> repositories) {
        for (Repository repo : repositories) {
            if (!nonCubaRepositoriesCache.contains(repo)) {
                if (baseProjectsRepo.isCubaRepository(null, repo, false)) {
                    return repo;
                }
                nonCubaRepositoriesCache.add(repo);
            }
        }
        return null;
    }

    private void addRepository() {
        RepositoryWindow window = new RepositoryWindow();
        window.show();
        if (window.isOK()) {
            Repository repository = window.getRepository();
            // New entries start unchecked and are saved only by commit.
            reposList.addItem(repository, repository.getUrl(), false);
            addedRepositories.add(repository);
        }
    }

    private void editRepository(Repository oldRepository) {
        if (oldRepository == null)
            return;

        RepositoryWindow window = new RepositoryWindow(oldRepository);
        window.show();
        if (window.isOK()) {
            Repository newRepository = window.getRepository();

            reposList.updateItem(oldRepository, newRepository, newRepository.getUrl());

            // An edit is recorded as removing the old entry and adding the new one. If the old
            // entry was itself added in this session, it is dropped from addedRepositories, so
            // only the final version is saved.
            removedRepositories.add(oldRepository);
            addedRepositories.remove(oldRepository);
            addedRepositories.add(newRepository);
        }
    }

    /**
     * The remove action is enabled only when a row is selected (see the updater), so index points
     * at a real row.
     */
    private void removeRepository(int index) {
        Repository repository = reposList.getItemAt(index);
        if (repository != null) {
            DialogWrapper dialog = StudioDialogManager.buildConfirmDialog(null)
                    .setTextAsHtml(PmResourceBundle.message(
                            "RepositoryWindow.confirmRemoveMsg", repository.getUrl()))
                    .build();
            // Nothing changes if the user declines the confirmation.
            if (dialog.showAndGet()) {
                reposListModel.remove(index);
                // A repository added and then removed in one session leaves addedRepositories, so
                // commit never saves it; being marked removed matters only if it was already
                // saved.
                removedRepositories.add(repository);
                addedRepositories.remove(repository);
            }
        }
    }

    /**
     * List.equals also compares order, so a reordered but otherwise equal list still goes through
     * the loops below. Example: editing a saved entry R into R' gives removed {R} and added {R'};
     * R is deleted, and R' is saved with an empty group list under "platform".
     */
    private void updateBaseProjectsXml() {
        List<Repository> repositories = new ArrayList<>(baseProjectsRepo.getSavedRepositories());
        if (listedRepositories.equals(repositories)) {
            return;
        }

        for (Repository repository : repositories) {
            if (removedRepositories.contains(repository)) {
                baseProjectsRepo.removeRepository(repository);
            }
        }

        // сохранить добавленные репозитории в base-projects.xml
        for (Repository repository : addedRepositories) {
            // An added repository is saved when it is not yet stored, or when an equal stored one
            // was just removed above.
            if (!repositories.contains(repository) || removedRepositories.contains(repository)) {
                baseProjectsRepo.saveBaseProjectGroups(repository, Collections.emptyList(), "platform");
            }
        }
    }

    @Nullable
    private Repository findIndexByUrl(String url) {
        for (int i = 0; i < reposListModel.size(); i++) {
            Repository repository = reposList.getItemAt(i);
            if (repository != null && Objects.equals(url, repository.getUrl())) {
                return repository;
            }
        }
        return null;
    }

    public void addCheckBoxListener(CheckBoxListener listener) {
        checkBoxListeners.add(listener);
    }

    /**
     * Called from init's checkbox listener with the row index and the new checked state.
     */
    public interface CheckBoxListener {
        void checkBoxSelectionChanged(int index, boolean newValue);
    }

    /**
     * Checkbox list that labels entries by URL and adds each entry's user when several entries
     * share a URL.
     */
    static class RepositoryCheckBoxList extends CheckBoxList<Repository> {

        /**
         * Maps each URL to every repository labelled under it so far; only clear resets it.
         */
        private MultiMap<String, Repository> urlToRepositoryMap = new MultiMap<>();

        RepositoryCheckBoxList(DefaultListModel<JCheckBox> dataModel) {
            super(dataModel);
        }

        void addItem(@NotNull Repository item, boolean isChecked) {
            addItem(item, getText(item), isChecked);
        }

        void updateItem(@NotNull Repository oldItem, @NotNull Repository newItem) {
            updateItem(oldItem, newItem, getText(newItem));
        }

        void removeFromMap(Repository item) {
            urlToRepositoryMap.remove(item.getUrl(), item);
        }

        // Repositories sharing a URL are shown with their user names
        String getText(Repository item) {
            // Registers item in the map as a side effect. Example: adding A (URL u, user x) to an
            // empty map gives 'u'; then adding B (u, user y) gives 'u (user: y)' and relabels A to
            // 'u (user: x)'.
            Collection<Repository> repositories = urlToRepositoryMap.get(item.getUrl());

            String text = getText(item, !repositories.isEmpty());

            // Entries already shown under this URL are relabelled with their users, because the
            // URL alone no longer tells them apart.
            repositories.forEach(repository -> updateItem(repository, repository, getText(repository, true)));

            urlToRepositoryMap.putValue(item.getUrl(), item);

            return text;
        }

        String getText(Repository item, boolean addUser) {
            String url = item.getUrl();

            // A null user adds nothing even when several entries share the URL, so such an entry
            // shows the bare URL.
            if (addUser && item.getUser() != null) {
                url += " (user: " + item.getUser() + ")";
            }

            return url;
        }

        @Override
        public void clear() {
            // The map is replaced before the rows are cleared, so rows added later are not
            // labelled against removed ones.
            urlToRepositoryMap = new MultiMap<>();

            super.clear();
        }
    }
}
