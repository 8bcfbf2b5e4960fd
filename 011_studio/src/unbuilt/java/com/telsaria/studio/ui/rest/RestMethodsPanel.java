/*
 * Edits how one service is exposed over REST: a config combo box bound to the service's
 * restServiceConfig, followed by a row per method built by RestMethodLayout. showService must run
 * before applyTo, since it sets restService and fills the selector; the method rows share
 * restService, configSelector, savedConfig and messages with this panel. applyTo rejects a missing
 * config while any method is allowed, then saves the service and, once, any default config made
 * for it.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.backend.rest.RestServiceConfigManager;
import com.telsaria.studio.backend.rest.RestServiceStore;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenTemplate;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

@SuppressWarnings("serial")
public class RestMethodsPanel extends StudioPanel implements ServicePanel {
    private App app;
    private Project project;
    /**
     * The package-visible fields are read and written by the method rows.
     */
    Messages messages;
    private RestServiceStore restServiceStore;
    private RestServiceConfigManager configManager;

    ComboBox configSelector;

    /**
     * Set only when no module has a config; saved on the next successful applyTo that has an
     * allowed method, then cleared.
     */
    private RestServiceConfig defaultConfig;

    private VerticalLayout methodsLayout;
    RestService restService;
    /**
     * Config restored when a method is allowed again; refreshConfigs resets it to the first sorted
     * config.
     */
    RestServiceConfig savedConfig;

    public RestMethodsPanel(App app, Project project, Messages messages, RestServiceStore restServiceStore, RestServiceConfigManager configManager) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.restServiceStore = restServiceStore;
        this.configManager = configManager;

        VerticalLayout panelLayout = new VerticalLayout();
        panelLayout.setMargin(true);
        panelLayout.setSpacing(true);
        panelLayout.setWidth(600f, Sizeable.Unit.PIXELS);

        setContent(panelLayout);
        setSizeFull();
        setStyleName("light-bg");

        createConfigRow();
    }

    /**
     * The config row and the methods layout are added to the panel in this order, config row
     * first.
     */
    private void createConfigRow() {
        HorizontalLayout configLayout = new HorizontalLayout();
        configLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        configLayout.setSpacing(true);
        configLayout.setMargin(new MarginInfo(true, false));
        addComponent(configLayout);

        Label configLabel = new Label(messages.getMessage("RestMethodsPanel.config"));
        configLabel.setWidth(120f, Sizeable.Unit.PIXELS);
        configLayout.addComponent(configLabel);
        configLayout.setComponentAlignment(configLabel, Alignment.MIDDLE_LEFT);

        configSelector = new ComboBox();
        configSelector.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        configSelector.setImmediate(true);
        configSelector.setNullSelectionAllowed(false);
        configLayout.addComponent(configSelector);
        configLayout.setExpandRatio(configSelector, 1f);

        methodsLayout = new VerticalLayout();
        methodsLayout.setSpacing(true);
        methodsLayout.setMargin(new MarginInfo(true, false, false, true));
        methodsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        methodsLayout.setCaptionAsHtml(true);
        addComponent(methodsLayout);
    }

    private void refreshConfigs() {
        configSelector.setEnabled(restService.hasAllowedMethods());
        // The selector is unbound first so clearing the items cannot reset a previously shown
        // service's config. The current config is still captured first and written back afterwards.
        configSelector.setPropertyDataSource(null);
        RestServiceConfig selectedConfig = restService.getRestServiceConfig();
        configSelector.removeAllItems();
        restService.setRestServiceConfig(selectedConfig);
        List<RestServiceConfig> configs = new ArrayList<>();
        for (Module module : project.getModules()) {
            if (module == null) {
                continue;
            }
            configs.addAll(module.getRestServiceConfigs());
        }
        // With no configs in any module a default is created in memory only; it reaches the config
        // manager later, in applyTo.
        if (configs.isEmpty()) {
            defaultConfig = configManager.createDefaultConfig();
            configs.add(defaultConfig);
        }
        // Sorted by display text, and ObjectUtils.compare puts a null string first; e.g. configs
        // shown as beta and alpha end up as alpha, beta.
        configs.sort((a, b) -> ObjectUtils.compare(a.toString(), b.toString()));

        configSelector.addItems(configs);
        BeanItem restServiceItem = new BeanItem(restService);
        // Binding only after the items are loaded lets the selector show the service's current
        // config.
        configSelector.setPropertyDataSource(restServiceItem.getItemProperty("restServiceConfig"));

        // The first sorted config becomes the fallback a method row assigns when a method is
        // allowed on a service with no config; the list is never empty here because of the default
        // above.
        savedConfig = configs.get(0);
    }

    @Override
    public void showService(Service bean) {
        // restService must be set before refreshConfigs, which binds the selector to it.
        restService = bean.getRestService();
        refreshConfigs();
        String captionCode;
        if (restService.getMethods().isEmpty()) {
            captionCode = "RestMethodsPanel.noMethods";
        } else {
            captionCode = "RestMethodsPanel.methods";
        }
        methodsLayout.setCaption(messages.getMessage(captionCode));
        // Rows from the previously shown service are removed before the new ones are added.
        methodsLayout.removeAllComponents();
        List<ScreenTemplate> methods = restService.getMethods();
        for (ScreenTemplate method : methods) {
            RestMethodLayout service = new RestMethodLayout(this, method);
            methodsLayout.addComponent(service);
        }
    }

    @Override
    public boolean applyTo(Service bean) {
        // A missing config is accepted only when no method is allowed for REST invocation.
        if (configSelector.getValue() == null && restService.hasAllowedMethods()) {
            app.showTrayNotificationWithDescription("Validation error", messages.getMessage("RestMethodsPanel.required.config"));
            return false;
        }

        restServiceStore.save(bean.getRestService());
        // Clearing defaultConfig after saving keeps a later applyTo from saving it again.
        if (defaultConfig != null && restService.hasAllowedMethods()) {
            configManager.saveConfig(defaultConfig);
            defaultConfig = null;
        }
        return true;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void activate() {

    }
}
