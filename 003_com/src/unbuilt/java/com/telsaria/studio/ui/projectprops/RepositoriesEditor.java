/*
 * Edits a list of repositories in a table and saves them all when committed. URLs reported through
 * onRepositoryChanged are collected and highlighted with a row style. A hidden info label is
 * placed at the top of the content. A commit is refused unless hasUniqueUrls passes, and on
 * success every item is saved, the committed flag is set and the window closes.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.vaadin.data.Property;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table.CellStyleGenerator;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RepositoriesEditor extends AbstractRepositoriesEditor {

    /**
     * Holds the URLs passed to onRepositoryChanged. Insertion order is kept, and duplicates
     * collapse.
     */
    private Set<String> existingUrls = new LinkedHashSet<>();
    private boolean committed = false;

    protected Label infoLabel;

    public RepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("RepositoriesEditor.caption"));
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout mainLayout) {
        super.initContentLayout(contentLayout, mainLayout);

        infoLabel = new Label();
        infoLabel.setWidth("100%");
        infoLabel.setVisible(false);
        // Index 0 puts the label above everything the base class added.
        contentLayout.addComponent(infoLabel, 0);

        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository value = (Repository) event.getProperty().getValue();
            // The edit button is enabled only while a row is selected.
            editButton.setEnabled(value != null);
        });

        table.setCellStyleGenerator((CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            if (!(itemId instanceof Repository)) {
                return null;
            }

            String url = ((Repository) itemId).getUrl();
            // Rows whose URL is in the tracked set get the status-DEBUG style. All other rows get
            // no extra style.
            if (existingUrls.contains(url)) {
                return "status-DEBUG";
            } else {
                return null;
            }
        });
    }

    public void resetRepositories(Collection<Repository> list) {
        // The tracked URLs are cleared before the new list is set, so highlights from a previous
        // list do not carry over.
        existingUrls.clear();
        setRepositories(list);
    }

    @Override
    protected void commit() {
        // If this check fails, nothing is saved and the window stays open.
        if (!hasUniqueUrls()) {
            return;
        }

        for (Repository repo : (List<Repository>) (List) items.getItemIds()) {
            // Each item is saved with an empty list and the "platform" argument, one call per
            // repository.
            repository.save(repo, Collections.emptyList(), "platform");
        }
        // The flag is set before close, so callers reading isCommitted after close see true only
        // after a successful save.
        committed = true;
        close();
    }

    @Override
    protected void onRepositoryChanged(Repository repository) {
        // mark as new
        existingUrls.add(repository.getUrl());
    }

    public boolean isCommitted() {
        return committed;
    }
}
