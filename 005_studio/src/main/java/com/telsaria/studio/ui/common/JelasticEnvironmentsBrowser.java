/*
 * Lists the Jelastic environments for one account in a selectable table with name, engine, server
 * and database columns, and hands the chosen environment's name to a CommitListener. The table is
 * filled when the browser is built and refilled each time a JelasticEnvironmentCreatedEvent
 * reports success. The browser registers with EventEngine in its constructor and unregisters in
 * close, so the subscriber method only receives events while the browser is open. A button and an
 * indeterminate progress bar start environment creation through EnvironmentCreateListener.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.events.JelasticEnvironmentCreatedEvent;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.jelastic.api.system.persistence.SoftwareNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class JelasticEnvironmentsBrowser extends AbstractEditor {
    /**
     * Container property ids for the four table columns; they also serve as suffixes of the column
     * header message keys.
     */
    private static final String NAME = "name";
    private static final String ENGINE = "engine";
    private static final String SERVER = "server";
    private static final String DATABASE = "database";

    public interface CommitListener {
        void afterCommit(String key);
    }

    /**
     * Commit listener that writes the selected environment name into a form field.
     */
    public static class CommitToField implements CommitListener {
        private Field field;

        public CommitToField(Field field){
            this.field = field;
        }

        @Override
        public void afterCommit(String key) {
            field.setValue(key);
        }
    }

    private CommitListener commitListener;
    Jelastic jelastic;
    JelasticIntegration jelasticIntegration;
    private EventEngine eventEngine;

    private Table table;
    /**
     * Item id of the last selected row, which is the environment's domain name.
     */
    private String selectedEnv = null;

    ProgressBar progressBar;
    Button createEnvBtn;
    /**
     * Set when the environment list could not be fetched at all, so callers can test isInitFailed
     * after construction.
     */
    private boolean initFailed;

    public JelasticEnvironmentsBrowser(App app, String caption, Jelastic jelastic, CommitListener commitListener){
        super(app, caption);
        this.jelastic = jelastic;
        this.jelasticIntegration = app.getBean(JelasticIntegration.class);
        this.eventEngine = app.getBean(EventEngine.class);
        eventEngine.register(this);
        // populateTable uses table, so it relies on initContentLayout having already created it.
        populateTable();
        this.commitListener = commitListener;
    }

    @Override
    public void close() {
        // Unregisters before closing so later creation events no longer reach this browser.
        eventEngine.unregister(this);
        super.close();
    }

    /**
     * If getEnvironments throws, nothing is removed, the previous rows stay, and initFailed is
     * set. Otherwise the table is cleared and rebuilt, and each environment is wrapped in its own
     * try, so one failing row is recorded in errors and the rest still load.
     */
    private void populateTable(){
        initFailed = false;
        try {
            Set<EnvironmentInfoResponse> environments = jelasticIntegration.getEnvironments(jelastic.getLogin(), jelastic.getPassword(), jelastic.getApi());
            Container container = table.getContainerDataSource();
            container.removeAllItems();

            List<String> errors = new ArrayList<>();
            for(EnvironmentInfoResponse response : environments){
                try {
                    // The domain name is both the first column and the item id, so the table's
                    // value on selection is this name.
                    String name = response.getEnv().getDomain().getDomain();
                    String engineName = jelasticIntegration.findEngine(response).getName();
                    SoftwareNode cpNode = jelasticIntegration.findNodeByNodeMission(response, "cp");
                    String server = convertNodeToString(cpNode);
                    String db = convertNodeToString(jelasticIntegration.findNodeByNodeMission(response, "sqldb"));

                    // IndexedContainer returns null for an id it already holds, so a duplicate
                    // domain makes the next line throw and ends up in errors.
                    Item item = container.addItem(name);
                    FormHelper.setPropertyValue(item.getItemProperty(NAME), name);
                    FormHelper.setPropertyValue(item.getItemProperty(ENGINE), engineName);
                    FormHelper.setPropertyValue(item.getItemProperty(SERVER), server);
                    FormHelper.setPropertyValue(item.getItemProperty(DATABASE), db);
                } catch (Exception e){
                    // Some exceptions carry no message, so toString keeps an entry for each
                    // failure.
                    errors.add(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
            if(!errors.isEmpty()) {
                // All row failures are joined with newlines into a single notification.
                app.showWrapNotification("An error has occurred while loading the environments", Joiner.on('\n').join(errors));
            }
        } catch (JelasticException e) {
            initFailed = true;
            app.showWrapNotification(e.getMessage());
        }
    }

    public boolean isInitFailed(){
        return initFailed;
    }

    private String convertNodeToString(@Nullable SoftwareNode node){
        // Gives "name version" text, for example a node named X with version Y shows "X Y"; a
        // missing node leaves the cell null.
        return node == null ? null : node.getProperties().getName() + " " + node.getProperties().getVersion();
    }

    private void initCreateEnvironmentLaout(VerticalLayout contentLayout){
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth("100%");

        createEnvBtn = new StudioButton(msg.get("JelasticEnvironmentsBrowser.createDefaultEnvironment"));
        // The button stays disabled in read-only mode, and the event handler re-applies this rule.
        createEnvBtn.setEnabled(!app.isReadOnlyMode());
        layout.addComponent(createEnvBtn);

        progressBar = new ProgressBar();
        progressBar.setIndeterminate(true);
        // Hidden until creation starts; onJelasticEnvironmentCreated hides it again.
        progressBar.setVisible(false);
        layout.addComponent(progressBar);
        layout.setExpandRatio(progressBar, 1f);
        layout.setComponentAlignment(progressBar, Alignment.MIDDLE_LEFT);

        createEnvBtn.addClickListener(new EnvironmentCreateListener(this));

        contentLayout.addComponent(layout);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        initCreateEnvironmentLaout(contentLayout);

        table = new Table();
        table.setSizeFull();

        table.setSelectable(true);
        table.setImmediate(true);
        IndexedContainer container = new IndexedContainer();
        container.addContainerProperty(NAME, String.class, null);
        container.addContainerProperty(ENGINE, String.class, null);
        container.addContainerProperty(SERVER, String.class, null);
        container.addContainerProperty(DATABASE, String.class, null);
        table.setContainerDataSource(container);
        table.setColumnHeaders(new String[]{
                getColumnHeader(NAME), getColumnHeader(ENGINE),
                getColumnHeader(SERVER), getColumnHeader(DATABASE)});

        // OK is enabled only while a row is selected. Deselecting disables OK but leaves
        // selectedEnv at the previous name.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (event.getProperty().getValue() != null) {
                selectedEnv = event.getProperty().getValue().toString();
                getOkButton().setEnabled(true);
            } else {
                getOkButton().setEnabled(false);
            }
        });
        // A double click commits at once, without pressing OK.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                commit();
            }
        });
        contentLayout.addComponent(table);
        contentLayout.setExpandRatio(table, 1f);
        super.initContentLayout(contentLayout, bottomLayout);
    }

    private String getColumnHeader(String prop){
        return msg.get("JelasticEnvironmentsBrowser." + prop);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);
        // OK starts disabled because nothing is selected yet.
        getOkButton().setEnabled(false);
        cancelBtn.setCaption(msg.get("JelasticEnvironmentsBrowser.close"));
    }

    @Override
    protected void commit() {
        if(commitListener != null)
            commitListener.afterCommit(selectedEnv);
        close();
    }

    @Subscribe
    public void onJelasticEnvironmentCreated(JelasticEnvironmentCreatedEvent event) {
        progressBar.setVisible(false);
        createEnvBtn.setEnabled(!app.isReadOnlyMode());
        if (event.isSuccess()) {
            populateTable();
        }
    }
}
