/*
 * Base dialog that lists repository entries in a table and lets the user edit them. The
 * constructor fixes the size and looks up the projects repo bean. initContentLayout adds the
 * table, and initBottomLayout adds a left-aligned Edit button, each before delegating to the
 * superclass. Subclasses fill the table through setRepositories, which needs the table and so can
 * run only after initContentLayout. editSelected opens a RepositoryWindow for the selected row.
 * When that window closes, it rebuilds the container, reselects the row by URL and calls the
 * onRepositoryChanged hook.
 */
package com.telsaria.studio.ui.projectprops;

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
    protected final BaseProjectsRepo repository;
    /**
     * Created in initContentLayout and null until then.
     */
    protected Table table;
    /**
     * Replaced by each setRepositories call. Its item ids are the Repository beans themselves.
     */
    protected BeanItemContainer<Repository> items;
    protected HorizontalLayout bottomLayout;
    /**
     * Created disabled, and this class never enables it.
     */
    protected StudioButton editButton;

    public AbstractRepositoriesEditor(App app) {
        super(app);
        this.msg = app.getMessages();
        this.repository = app.getBean(BaseProjectsRepo.class);
        this.setWidth("700px");
        this.setHeight("330px");
        this.setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        this.table = new Table();
        this.table.setImmediate(true);
        this.table.setHeight("100%");
        this.table.setWidth("100%");
        // Uses the table's current selection, not the clicked item. The intersection cast makes
        // the lambda Serializable, which Vaadin needs to store listeners with the session.
        this.table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)(event) -> {
            Object selected = this.table.getValue();
            if (selected instanceof Repository && event.isDoubleClick()) {
                String url = ((Repository)selected).getUrl();
                // the two built-in repositories cannot be edited
                if (!"https://repo.vendor.example/content/groups/work".equals(url) && !"https://dl.bintray.com/vendor/main".equals(url)) {
                    this.editSelected();
                }

            }
        });
        contentLayout.addComponent(this.table);
        contentLayout.setExpandRatio(this.table, 1.0F);
        // The table is added to contentLayout before anything the superclass adds.
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        this.bottomLayout = new HorizontalLayout();
        this.bottomLayout.setSpacing(true);
        layout.addComponent(this.bottomLayout);
        layout.setComponentAlignment(this.bottomLayout, Alignment.MIDDLE_LEFT);
        layout.setWidth("100%");
        this.editButton = new StudioButton(this.msg.get(Messages.Common.EDIT), FontAwesome.PENCIL);
        this.editButton.setEnabled(false);
        this.editButton.addClickListener((Button.ClickListener & Serializable)(event) -> {
            this.editSelected();
        });
        this.bottomLayout.addComponent(this.editButton);
        this.bottomLayout.setComponentAlignment(this.editButton, Alignment.MIDDLE_LEFT);
        super.initBottomLayout(layout);
    }

    protected void editSelected() {
        Object selected = this.table.getValue();
        // Does nothing when no row is selected.
        if (selected != null) {
            RepositoryWindow window = new RepositoryWindow(this.app, this.msg);
            window.setRepository((Repository)selected);
            // Runs when the edit window closes. Removing and re-adding the same beans creates
            // fresh items, so the table shows any changed bean properties.
            window.setCloseCallback(() -> {
                List<Repository> entries = new ArrayList<>(this.items.getItemIds());
                this.items.removeAllItems();
                this.items.addAll(entries);
                // Matches by the selected bean's URL as it is when the callback runs. If nothing
                // matches, edited is null, no row is selected and the hook receives null.
                Repository edited = entries.stream().filter((candidate) -> {
                    return Objects.equals(candidate.getUrl(), ((Repository)selected).getUrl());
                }).findFirst().orElse(null);
                if (edited != null) {
                    this.table.select(edited);
                }

                this.onRepositoryChanged(edited);
            });
            this.app.showWindow(window);
        }

    }

    protected void setRepositories(Collection<Repository> repositories) {
        // Only the url and user properties are shown, in that order.
        this.items = new BeanItemContainer(Repository.class, repositories);
        this.table.setContainerDataSource(this.items);
        this.table.setVisibleColumns(new Object[]{"url", "user"});
    }

    /**
     * Walks the rows in container order and stops at the first repeated URL. For URLs a, b, a, the
     * third row is reported and the method returns false. Two null URLs also count as a repeat,
     * because HashSet stores null.
     */
    protected boolean hasUniqueUrls() {
        Set<String> urls = new HashSet<>();
        for (Repository entry : this.items.getItemIds()) {
            if (urls.contains(entry.getUrl())) {
                this.app.showError(this.msg.format("AllRepositoriesEditor.duplicateRepoUrl", new Object[]{entry.getUrl()}));
                return false;
            }
            urls.add(entry.getUrl());
        }
        return true;
    }

    /**
     * Hook called after an edit window closes, with the re-found entry or null. It is empty by
     * default.
     */
    protected void onRepositoryChanged(Repository entry) {
    }
}
