package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.Repository;
import com.intellij.ui.CheckBoxList;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

/**
 * Checkbox list that tracks repositories per URL so entries sharing a URL show their user.
 */
class RepositorySelection$RepositoryCheckBoxList extends CheckBoxList<Repository> {

    private MultiMap<String, Repository> urlToRepositoryMap = new MultiMap<>();

    RepositorySelection$RepositoryCheckBoxList(DefaultListModel<JCheckBox> dataModel) {
        super(dataModel);
    }

    void addItem(@NotNull Repository item, boolean isChecked) {
        addItem(item, getText(item), isChecked);
    }

    void updateItem(@NotNull Repository oldItem, @NotNull Repository newItem) {
        updateItem(oldItem, newItem, getText(newItem));
    }

    void removeFromMap(Repository item) {
        urlToRepositoryMap.getModifiable(item.getUrl())
                .remove(item);
    }

    // Repositories sharing a URL are shown with their user names
    String getText(Repository item) {
        Collection<Repository> repositories = urlToRepositoryMap.get(item.getUrl());

        String text = getText(item, !repositories.isEmpty());

        repositories.forEach(repository -> updateItem(repository, repository, getText(repository, true)));

        // The item is registered after its own text is computed, so it never counts as its own
        // duplicate.
        urlToRepositoryMap.putValue(item.getUrl(), item);

        return text;
    }

    String getText(Repository item, boolean addUser) {
        String url = item.getUrl();

        // A null user leaves the plain URL even when a suffix is requested.
        if (addUser && item.getUser() != null) {
            url += " (user: " + item.getUser() + ")";
        }

        return url;
    }

    @Override
    public void clear() {
        // Stale map entries would otherwise make later additions show user suffixes.
        urlToRepositoryMap.clear();

        super.clear();
    }
}
