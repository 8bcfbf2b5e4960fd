/*
 * Repository list editor that highlights repositories reported as updated and saves every listed
 * repository on commit. knownUrls collects the URLs passed to onRepositoryUpdated and is cleared
 * whenever setRepositories loads a new list. The table's cell style generator marks rows whose URL
 * is in that set. Commit saves each item and closes the window, after which isCommitted reports
 * true.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.AbstractRepositoriesEditor;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.vaadin.data.Property;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RepositoriesEditor extends AbstractRepositoriesEditor {

    private Set<String> knownUrls = new LinkedHashSet<>();

    private boolean committed = false;

    protected Label descriptionLabel;

    public RepositoriesEditor(App app) {
        super(app);
        setCaption(msg.getMessage("RepositoriesEditor.caption"));
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        super.initContentLayout(contentLayout, buttonsLayout);

        descriptionLabel = new Label();
        descriptionLabel.setWidth("100%");
        descriptionLabel.setVisible(false);

        // Index 0 places the hidden description label above the content the superclass added.
        contentLayout.addComponent(descriptionLabel, 0);

        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository repository = (Repository) event.getProperty().getValue();
            // Removal is enabled only while a row is selected; a null value means the selection
            // was cleared.
            removeButton.setEnabled(repository != null);
        });

        table.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            if (!(itemId instanceof Repository)) {
                return null;
            }
            Repository repository = (Repository) itemId;
            String url = repository.getUrl();

            // After onRepositoryUpdated for a repository with URL u, every row whose URL equals u
            // gets the status-DEBUG style, including another item that shares u.
            if (knownUrls.contains(url)) {
                return "status-DEBUG";
            } else {
                return null;
            }
        });
    }

    public void setRepositories(Collection<Repository> repositories) {
        knownUrls.clear();
        fillTable(repositories);
    }

    @Override
    protected void commit() {
        // If the URL check fails, nothing is saved and the window stays open.
        if (!checkUniqueUrls())
            return;

        List<Repository> repositories = (List<Repository>) (List<?>) container.getItemIds();
        for (Repository repo : repositories) {
            repositoryService.saveRepository(repo, Collections.emptyList(), "platform");
        }
        committed = true;
        close();
    }

    @Override
    protected void onRepositoryUpdated(Repository repository) {
        knownUrls.add(repository.getUrl());
    }

    public boolean isCommitted() {
        return committed;
    }
}
