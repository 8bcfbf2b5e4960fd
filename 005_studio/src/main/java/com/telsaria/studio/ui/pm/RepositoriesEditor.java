/*
 * Repository list editor that loads a given set of repositories, highlights those edited since the
 * last activate call, and on commit saves every listed repository. URLs of edited repositories are
 * kept in processedRepoUrls, which afterEditCommit fills and the cell style generator reads.
 */
package com.telsaria.studio.ui.pm;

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
import java.util.Set;

public class RepositoriesEditor extends AbstractRepositoriesEditor {

    private Set<String> processedRepoUrls = new LinkedHashSet<>();

    protected Label descrLab;

    private boolean committed = false;

    public RepositoriesEditor(App app) {
        super(app);
        setCaption(msg.get("RepositoriesEditor.caption"));
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        super.initContentLayout(contentLayout, bottomLayout);

        descrLab = new Label();
        descrLab.setWidth("100%");
        descrLab.setVisible(false);
        // Index 0 places the hidden description above the components the superclass added.
        contentLayout.addComponent(descrLab, 0);

        repositoriesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Repository selectedRepo = (Repository)event.getProperty().getValue();
            // Edit is enabled only while a row is selected.
            editBtn.setEnabled(selectedRepo != null);
        });

        repositoriesTable.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            if(!(itemId instanceof Repository)) {
                return null;
            }

            String url = ((Repository)itemId).getUrl();

            // Rows whose URL was edited get the "status-DEBUG" style; all other rows get no style.
            return processedRepoUrls.contains(url) ? "status-DEBUG" : null;
        });
    }

    public void activate(Collection<Repository> unknownRepositories) {
        // Cleared before the container is reloaded, so highlights from an earlier activation do
        // not carry over.
        processedRepoUrls.clear();

        initContainer(unknownRepositories);
    }

    @Override
    protected void commit() {
        // When the duplicate check fails, nothing is saved and the window stays open.
        if (!checkDuplicateRepositories()) {
            return;
        }

        for (Repository repository : container.getItemIds()) {
            // Each repository is saved with an empty group list and the "platform" argument.
            baseProjectsRepo.saveBaseProjectGroups(repository, Collections.emptyList(), "platform");
        }

        committed = true;
        close();
    }

    @Override
    protected void afterEditCommit(Repository editedRepo) {
        processedRepoUrls.add(editedRepo.getUrl());
    }

    public boolean isCommitted() {
        return committed;
    }
}
