/*
 * Window that lists the cloud environments available to the given credentials in a four-column
 * table keyed by domain, and returns the chosen domain through a StringCallback. Selecting a row
 * enables OK; OK or a double click passes the selected domain to the callback and closes the
 * window. The create button opens the settings dialog through EnvironmentCreateListener. Any
 * OperationCompletedEvent on the event bus hides the progress bar, re-enables the button and, on
 * success, reloads the table. The window registers on the bus in its constructor and unregisters
 * in close.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.events.OperationCompletedEvent;
import com.telsaria.studio.common.exception.ConnectionException;
import com.telsaria.studio.common.model.jelastic.Credentials;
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
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class JelasticEnvironmentsBrowser extends AbstractEditorWindow {
    /**
     * Each key is both a container property id and, after the "JelasticEnvironmentsBrowser."
     * prefix, the message key for its column header.
     */
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_ENGINE = "engine";
    private static final String COLUMN_SERVER = "server";
    private static final String COLUMN_DATABASE = "database";

    private StringCallback callback;

    Credentials credentials;
    CloudService environmentService;

    private EventBus eventBus;

    private Table table;

    /**
     * Domain of the most recently selected row. It is not cleared when the selection is removed;
     * OK is disabled instead.
     */
    private String selectedDomain = null;

    ProgressBar progressBar;
    Button createButton;

    /**
     * Set only when the whole list cannot be fetched; failures on single environments leave it
     * false.
     */
    private boolean loadFailed;

    public JelasticEnvironmentsBrowser(App app, String caption, Credentials credentials, StringCallback callback) {
        super(app, caption);
        this.credentials = credentials;
        this.environmentService = app.getBean(CloudService.class);
        this.eventBus = app.getBean(EventBus.class);
        this.eventBus.register(this);

        loadEnvironments();

        this.callback = callback;
    }

    @Override
    public void close() {
        // Unregistering before closing stops the bus from delivering further events to this window
        // and from holding a reference to it.
        eventBus.unregister(this);
        super.close();
    }

    @SuppressWarnings("unchecked")
    private void loadEnvironments() {
        this.loadFailed = false;
        try {
            Set<EnvironmentInfoResponse> envs = environmentService.getEnvironments(
                    credentials.getLogin(), credentials.getPassword(), credentials.getApi());

            Container ds = table.getContainerDataSource();
            ds.removeAllItems();

            List<String> errors = new ArrayList<>();

            for (EnvironmentInfoResponse env : envs) {
                try {
                    String domain = env.getEnv().getDomain().getDomain();
                    String version = environmentService.getEngine(env).getName();
                    String appServer = describeNode(environmentService.findNode(env, "cp"));
                    String database = describeNode(environmentService.findNode(env, "sqldb"));

                    // The domain is the row id, so OK hands back exactly this string.
                    // IndexedContainer returns null for an id already present; the following call
                    // then fails and the duplicate is reported with the other per-environment
                    // errors.
                    Item item = ds.addItem(domain);
                    FormHelper.setPropertyValue(item.getItemProperty(COLUMN_NAME), domain);
                    FormHelper.setPropertyValue(item.getItemProperty(COLUMN_ENGINE), version);
                    FormHelper.setPropertyValue(item.getItemProperty(COLUMN_SERVER), appServer);
                    FormHelper.setPropertyValue(item.getItemProperty(COLUMN_DATABASE), database);
                } catch (Exception e) {
                    // Exceptions without a message, such as a NullPointerException, fall back to
                    // toString so each error line has text.
                    errors.add(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }

            if (!errors.isEmpty()) {
                app.showError("An error has occurred while loading the environments",
                        Joiner.on('\n').join(errors));
            }
        } catch (ConnectionException e) {
            loadFailed = true;
            app.showMessage(e.getMessage());
        }
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * Joins the node's name and version with a space, so name "A" and version "1.0" give "A 1.0".
     * A missing node gives null, which leaves that cell empty.
     */
    private String describeNode(@Nullable SoftwareNode node) {
        return node == null ? null
                : node.getProperties().getName() + " " + node.getProperties().getVersion();
    }

    @SuppressWarnings("unchecked")
    private void buildCreatePanel(VerticalLayout vbox) {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);
        hbox.setWidth(100, Unit.PERCENTAGE);

        createButton = new StudioButton(msg.getMessage("JelasticEnvironmentsBrowser.createDefaultEnvironment"));
        // Starts disabled while the app reports it is busy, so a new creation cannot begin during
        // a running operation.
        createButton.setEnabled(!app.isBusy());
        hbox.addComponent(createButton);

        progressBar = new ProgressBar();
        // Indeterminate because creation reports no amount of progress; the bar stays hidden until
        // a creation starts.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        hbox.addComponent(progressBar);
        hbox.setExpandRatio(progressBar, 1);
        hbox.setComponentAlignment(progressBar, Alignment.MIDDLE_LEFT);

        createButton.addClickListener(new EnvironmentCreateListener(this));

        vbox.addComponent(hbox);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initContentLayout(VerticalLayout vbox, HorizontalLayout hbox) {
        // The create panel is added first so it sits above the table, and the table gets expand
        // ratio 1 so it fills the remaining height. The superclass is called last, once the table
        // is in place.
        buildCreatePanel(vbox);

        table = new Table();
        table.setSizeFull();

        table.setSelectable(true);
        table.setImmediate(true);

        IndexedContainer ds = new IndexedContainer();
        ds.addContainerProperty("name", String.class, null);
        ds.addContainerProperty("engine", String.class, null);
        ds.addContainerProperty("server", String.class, null);
        ds.addContainerProperty("database", String.class, null);

        table.setContainerDataSource(ds);

        table.setColumnHeaders(
                localize(COLUMN_NAME),
                localize(COLUMN_ENGINE),
                localize(COLUMN_SERVER),
                localize(COLUMN_DATABASE));

        // Any selection enables OK and records its domain; clearing the selection disables OK.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (event.getProperty().getValue() != null) {
                selectedDomain = event.getProperty().getValue().toString();
                getOkButton().setEnabled(true);
            } else {
                getOkButton().setEnabled(false);
            }
        });

        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                commit();
            }
        });

        vbox.addComponent(table);
        vbox.setExpandRatio(table, 1);

        super.initContentLayout(vbox, hbox);
    }

    private String localize(String key) {
        return msg.getMessage("JelasticEnvironmentsBrowser." + key);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout hbox) {
        super.initBottomLayout(hbox);

        // OK stays disabled until a row is selected.
        getOkButton().setEnabled(false);

        cancelBtn.setCaption(msg.getMessage("JelasticEnvironmentsBrowser.close"));
    }

    @Override
    protected void commit() {
        // With no callback the window just closes without passing a domain.
        if (callback != null){
            callback.accept(selectedDomain);
        }
        close();
    }

    @Subscribe
    public void onOperationCompleted(OperationCompletedEvent event) {
        progressBar.setVisible(false);
        createButton.setEnabled(true);

        if (event.isSuccessful()) {
            loadEnvironments();
        }
    }
}
