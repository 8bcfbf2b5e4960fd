/*
 * Dialog that lists the user's cloud environments in a table and returns the chosen domain name
 * through a StringSetter. Environments are fetched from JelasticService with the stored
 * credentials, and each becomes one row keyed by its domain, so the table's selection value is
 * that domain. While a creation started from the create button runs, the progress bar is shown and
 * the button disabled; an EnvironmentCreationFinishedEvent from the event bus restores both and
 * reloads the list after success.
 */
package com.telsaria.studio.ui.common;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.events.EnvironmentCreationFinishedEvent;
import com.telsaria.studio.common.exception.JelasticException;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.jelastic.api.system.persistence.SoftwareNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.ItemClickEvent.ItemClickListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Set;

/**
 * Browser to walk through cloud instances and select one of them
 *
 */
public class JelasticEnvironmentsBrowser extends AbstractDialog {
    
    /**
     * Container property ids; they also form the message keys for the column headers through
     * localize.
     */
    private static final String nameColumnId = "name";
    private static final String engineColumnId = "engine";
    private static final String serverColumnId = "server";
    private static final String databaseColumnId = "database";

    private StringSetter callback;
    /**
     * Package-visible, like progressBar and createButton, because CreateEnvironmentClickListener
     * and CreateEnvironmentCloseListener reach these fields directly.
     */
    JelasticSettings credentials;
    JelasticService environmentService;
    private EventBus eventBus;

    private Table environmentTable;
    private String selectedDomain = null;

    ProgressBar progressBar;
    Button createButton;

    public JelasticEnvironmentsBrowser(App app, String heading,
                                       JelasticSettings credentials, StringSetter callback) {
        super(app, heading);

        this.credentials = credentials;
        this.environmentService = app.getRequiredBean(JelasticService.class);
        this.eventBus = app.getRequiredBean(EventBus.class);
        // Registration lets onEnvironmentsRefreshed receive creation-finished events; close undoes
        // it.
        eventBus.register(this);

        // loadEnvironments uses environmentTable, which only initContentLayout assigns, so the
        // dialog layout must already be built by the time the constructor reaches this call.
        loadEnvironments();
        this.callback = callback;
    }

    @Override
    public void close() {
        // Drops the bus registration made in the constructor before the dialog closes.
        eventBus.unregister(this);
        super.close();
    }

    /**
     * The fetch happens before the table is cleared, so when the service throws, the old rows stay
     * and only a tray message appears.
     */
    private void loadEnvironments() {
        try {
            Set<EnvironmentInfoResponse> environments =
                    environmentService.getEnvironments(credentials.getLogin(), credentials.getPassword(), credentials.getApi());

            Container container = environmentTable.getContainerDataSource();
            container.removeAllItems();

            for (EnvironmentInfoResponse environment : environments) {
                String domainName = environment.getEnv().getDomain().getDomain();
                String engineVersion = environment.getEnv().getEngine().getName();

                String serverVersion = describeNode(environment, "cp");
                String databaseVersion = describeNode(environment, "sqldb");

                // The domain name is the row id, which is what the selection listener turns into
                // selectedDomain.
                Item item = container.addItem(domainName);
                FormHelper.setPropertyValue(item.getItemProperty(nameColumnId), domainName);
                FormHelper.setPropertyValue(item.getItemProperty(engineColumnId), engineVersion);
                FormHelper.setPropertyValue(item.getItemProperty(serverColumnId), serverVersion);
                FormHelper.setPropertyValue(item.getItemProperty(databaseColumnId), databaseVersion);
            }
        } catch (JelasticException e) {
            app.showTrayMessage(e.getMessage());
        }
    }

    /**
     * Describes the first node whose mission id matches as name and version joined by a space, so
     * name "srv" with version "1.2" gives "srv 1.2"; returns null when no node matches, leaving
     * that cell empty.
     */
    private String describeNode(EnvironmentInfoResponse environment, String nodeMissionId) {
        for (SoftwareNode softwareNode : environment.getNodes()) {
            if (nodeMissionId.equals(softwareNode.getProperties().getNodeMission())) {
                String softwareName = softwareNode.getProperties().getName();
                String softwareVersion = softwareNode.getProperties().getVersion();

                return softwareName + " " + softwareVersion;
            }
        }
        return null;
    }

    /**
     * Builds the row above the table: the create button, disabled in debug mode, and a hidden
     * indeterminate progress bar that takes the remaining width through its expand ratio.
     */
    private void buildCreateSection(VerticalLayout content) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth("100%");

        this.createButton = new StudioButton(msg.getMessage("JelasticEnvironmentsBrowser.createDefaultEnvironment"));
        createButton.setEnabled(!app.isDebugMode());
        layout.addComponent(createButton);

        this.progressBar = new ProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        layout.addComponent(progressBar);

        layout.setExpandRatio(progressBar, 1);
        layout.setComponentAlignment(progressBar, Alignment.MIDDLE_LEFT);

        createButton.addClickListener(new CreateEnvironmentClickListener(this));

        content.addComponent(layout);
    }

    /**
     * Adds the create section first and the table second, so they appear in that order, then calls
     * the superclass hook last.
     */
    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomLayout) {
        buildCreateSection(layout);

        this.environmentTable = new Table();
        environmentTable.setSizeFull();
        environmentTable.setSelectable(true);
        environmentTable.setImmediate(true);

        IndexedContainer container = new IndexedContainer();
        container.addContainerProperty(nameColumnId, String.class, null);
        container.addContainerProperty(engineColumnId, String.class, null);
        container.addContainerProperty(serverColumnId, String.class, null);
        container.addContainerProperty(databaseColumnId, String.class, null);

        environmentTable.setContainerDataSource(container);
        environmentTable.setColumnHeaders(
                localize(nameColumnId), localize(engineColumnId), localize(serverColumnId), localize(databaseColumnId));

        // OK is enabled only while a row is selected, so the OK path never commits without a
        // choice; selectedDomain keeps its last value when the selection clears.
        environmentTable.addValueChangeListener((Property.ValueChangeListener & Serializable) (event) -> {
            if (event.getProperty().getValue() != null) {
                selectedDomain = event.getProperty().getValue().toString();
                getOkButton().setEnabled(true);
            } else {
                getOkButton().setEnabled(false);
            }
        });

        environmentTable.addItemClickListener((ItemClickListener & Serializable) (event -> {
            if (event.isDoubleClick()) {
                commit();
            }
        }));

        layout.addComponent(environmentTable);
        layout.setExpandRatio(environmentTable, 1);

        super.initContentLayout(layout, bottomLayout);
    }

    private String localize(String key) {
        return msg.getMessage("JelasticEnvironmentsBrowser." + key);
    }

    /**
     * OK starts disabled and is enabled by the table's selection listener.
     */
    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);
        getOkButton().setEnabled(false);
        cancelBtn.setCaption(msg.getMessage("JelasticEnvironmentsBrowser.close"));
    }

    /**
     * Hands the selected domain to the callback when one was given, then closes, which also
     * unregisters from the event bus.
     */
    @Override
    protected void commit() {
        if (callback != null)
            callback.setValue(selectedDomain);
        close();
    }

    /**
     * Hides the progress bar and re-enables the create button whether creation succeeded or
     * failed; the list is reloaded only on success.
     */
    @Subscribe
    public void onEnvironmentsRefreshed(EnvironmentCreationFinishedEvent event) {
        progressBar.setVisible(false);
        createButton.setEnabled(true);
        if (event.isSuccessful()) {
            loadEnvironments();
        }
    }
}
