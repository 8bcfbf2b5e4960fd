/*
 * Lets the user pick a REST service configuration for a service and set, per method, whether REST
 * invocation and anonymous access are allowed. activate collects configurations from every
 * non-null project module, or creates one when there are none, and binds the combo box to the
 * service's restServiceConfig property. It then builds one row per method. The checkboxes write
 * straight into each RestMethod through a BeanItem. Turning invocation off on every method clears
 * the service's configuration and keeps it in prevConfig, and turning it back on restores it.
 * commit requires a configuration while any method is invocable and writes a newly created
 * configuration at most once.
 */
package com.telsaria.studio.ui.serviced;

import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.backend.rest.RestServiceXmlParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestMethodParam;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.RestServiceConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class RestMethodsPanel extends StudioPanel implements ServiceDesignPanel {

    private App app;
    private Project project;
    private Messages msg;
    private RestServiceXmlParser restServiceXmlParser;
    private RestServiceLoader restServiceLoader;

    private ComboBox configSelect;
    /**
     * Configuration created by the loader because no module had one; it stays non-null until a
     * commit writes it out.
     */
    private RestServiceConfig configToSave;
    private VerticalLayout methodsLayout;

    private RestService restService;
    /**
     * Configuration to put back on the service when invocation is re-enabled on a service whose
     * configuration was cleared.
     */
    private RestServiceConfig prevConfig;

    public RestMethodsPanel(App app, Project project, Messages msg, RestServiceXmlParser restServiceXmlParser, RestServiceLoader restServiceLoader) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.restServiceXmlParser = restServiceXmlParser;
        this.restServiceLoader = restServiceLoader;

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setWidth(600, Sizeable.Unit.PIXELS);
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        createComponents();
    }

    private void createComponents() {
        HorizontalLayout configLayout = new HorizontalLayout();
        configLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        configLayout.setSpacing(true);
        configLayout.setMargin(new MarginInfo(true, false));
        addComponent(configLayout);

        Label configLab = new Label(msg.get("RestMethodsPanel.config"));
        configLab.setWidth(120, Sizeable.Unit.PIXELS);
        configLayout.addComponent(configLab);
        configLayout.setComponentAlignment(configLab, Alignment.MIDDLE_LEFT);

        configSelect = new ComboBox();
        configSelect.setWidth(100, Sizeable.Unit.PERCENTAGE);
        configSelect.setImmediate(true);
        configSelect.setNullSelectionAllowed(false);
        configLayout.addComponent(configSelect);
        configLayout.setExpandRatio(configSelect, 1f);

        methodsLayout = new VerticalLayout();
        methodsLayout.setSpacing(true);
        methodsLayout.setMargin(new MarginInfo(true, false, false, true));
        methodsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        methodsLayout.setCaptionAsHtml(true);
        addComponent(methodsLayout);
    }

    /**
     * Rebuilds the combo box items for the current restService and binds the selection to it.
     */
    private void initRestServiceConfigSelect() {

        // The selector is usable only while at least one method is marked for REST invocation.
        configSelect.setEnabled(restService.hasRestMethods());

        // The service's configuration is saved before the items are cleared and set back
        // afterwards, so the service keeps its selection across the reset of the list.
        RestServiceConfig config = restService.getRestServiceConfig();
        configSelect.removeAllItems();

        restService.setRestServiceConfig(config);

        List<RestServiceConfig> restServiceConfigs = new ArrayList<>();
        for (Module m : project.getModules()) {
            if (m == null)
                continue;
            restServiceConfigs.addAll(m.getRestServiceConfigs());
        }

        // With no configuration in any module, a fresh one is offered and remembered so commit can
        // write it.
        if (restServiceConfigs.isEmpty()) {
            configToSave = restServiceLoader.createRestServicesConfig();
            restServiceConfigs.add(configToSave);
        }
        // Items are ordered by their string form; for example, entries shown as "b" and "a" are
        // listed "a", then "b".
        restServiceConfigs.sort(
                (o1, o2) -> ObjectUtils.compare(o1.toString(), o2.toString()));

        configSelect.addItems(restServiceConfigs);

        BeanItem<RestService> item = new BeanItem<>(restService);
        // Binding to the bean property makes a selection call setRestServiceConfig on the service
        // directly.
        configSelect.setPropertyDataSource(item.getItemProperty("restServiceConfig"));

        // Defaults prevConfig to the first sorted entry, so re-enabling invocation on a service
        // without a configuration picks that entry.
        prevConfig = restServiceConfigs.get(0);
    }

    @Override
    public void activate(Service service) {
        restService = service.getRestService();

        initRestServiceConfigSelect();
        // The caption depends on whether the method list is empty, not on whether any method
        // allows invocation.
        String captionKey = restService.getMethods().isEmpty() ? "RestMethodsPanel.noMethods" : "RestMethodsPanel.methods";
        methodsLayout.setCaption(msg.get(captionKey));
        // Rows from a previously activated service are removed before the new rows are added.
        methodsLayout.removeAllComponents();

        for (RestMethod method : restService.getMethods()) {
            methodsLayout.addComponent(new RestMethodLayout(method));
        }
    }

    @Override
    public boolean commit(Service service) {
        // A missing configuration is an error only while some method allows invocation.
        if (configSelect.getValue() == null && restService.hasRestMethods()) {
            app.showWrapNotification("Validation error", msg.get("RestMethodsPanel.required.config"));
            return false;
        }

        restServiceXmlParser.attributesToXml(service.getRestService());
        // The created configuration is written only if it is needed, then cleared so a later
        // commit does not write it again.
        if (configToSave != null && restService.hasRestMethods()) {
            restServiceLoader.writeRestServicesConfig(configToSave);
            configToSave = null;
        }

        return true;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {

    }

    /**
     * One row per method: an HTML label with the method's name and parameters, plus two checkboxes
     * bound to the method's flags.
     */
    private class RestMethodLayout extends HorizontalLayout {

        private RestMethod method;

        public RestMethodLayout(RestMethod method) {
            this.method = method;

            setSpacing(true);
            setWidth(100, Sizeable.Unit.PERCENTAGE);

            initContent();

            setMargin(true);
            addStyleName("rest-method-layout");
        }

        private void initContent() {
            StringBuilder sb = new StringBuilder();
            sb.append("<b>").append(method.getName()).append("</b>");
            for (RestMethodParam methodParam : method.getParams()) {
                sb.append("<br/>");
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp");
                // Parameter types are HTML-escaped because they can contain angle brackets, such
                // as List<String>, which the HTML label would otherwise treat as tags.
                sb.append(StringEscapeUtils.escapeHtml(String.valueOf(methodParam.getType())));
                sb.append("&nbsp;&nbsp");
                sb.append("<b>").append(methodParam.getName()).append("</b>");
            }

            Label methodLab = new Label(sb.toString());
            methodLab.setContentMode(ContentMode.HTML);
            methodLab.setWidth(100, Sizeable.Unit.PERCENTAGE);
            addComponent(methodLab);
            setExpandRatio(methodLab, 1f);
            setComponentAlignment(methodLab, Alignment.MIDDLE_LEFT);

            // A two-by-two grid with a checkbox and its label in each row: invocation first,
            // anonymous access second.
            GridLayout fieldsLayout = new GridLayout(2, 2);
            fieldsLayout.setSpacing(true);
            addComponent(fieldsLayout);
            setComponentAlignment(fieldsLayout, Alignment.MIDDLE_LEFT);

            BeanItem<RestMethod> item = new BeanItem<>(method);

            CheckBox invocationAllowedField = new CheckBox();
            CheckBox anonymousAllowedField = new CheckBox();

            invocationAllowedField.setPropertyDataSource(item.getItemProperty("restInvocationAllowed"));
            // hasRestMethods is re-evaluated on each toggle. The configuration is changed on the
            // bean, not through the combo box, so the combo box is marked dirty to show the new
            // value.
            invocationAllowedField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                boolean hasRestMethods = restService.hasRestMethods();
                configSelect.setEnabled(hasRestMethods);

                if (!hasRestMethods) {
                    prevConfig = restService.getRestServiceConfig();
                    restService.setRestServiceConfig(null);
                    configSelect.markAsDirty();
                } else if (restService.getRestServiceConfig() == null && prevConfig != null) {
                    restService.setRestServiceConfig(prevConfig);
                    configSelect.markAsDirty();
                }

                // Anonymous access can be edited only while invocation is allowed. Unticking
                // invocation also sets anonymousAllowed to false on the method.
                boolean invocationAllowed = invocationAllowedField.getValue();
                anonymousAllowedField.setEnabled(invocationAllowed);
                if (!invocationAllowed) {
                    anonymousAllowedField.setValue(false);
                }
            });
            fieldsLayout.addComponent(invocationAllowedField);
            fieldsLayout.setComponentAlignment(invocationAllowedField, Alignment.MIDDLE_LEFT);

            Label invocationAllowedLab = new Label(msg.get("RestMethodsPanel.restInvocation"));
            invocationAllowedLab.setWidth(150, Sizeable.Unit.PIXELS);
            fieldsLayout.addComponent(invocationAllowedLab);
            fieldsLayout.setComponentAlignment(invocationAllowedLab, Alignment.MIDDLE_LEFT);

            anonymousAllowedField.setPropertyDataSource(item.getItemProperty("anonymousAllowed"));
            // Sets the initial enabled state from the bound value; Boolean.TRUE.equals treats a
            // null value as not allowed.
            anonymousAllowedField.setEnabled(Boolean.TRUE.equals(invocationAllowedField.getValue()));
            fieldsLayout.addComponent(anonymousAllowedField);
            fieldsLayout.setComponentAlignment(anonymousAllowedField, Alignment.MIDDLE_LEFT);

            Label anonymousAllowedLab = new Label(msg.get("RestMethodsPanel.anonymousAllowed"));
            anonymousAllowedLab.setWidth(180, Sizeable.Unit.PIXELS);
            fieldsLayout.addComponent(anonymousAllowedLab);
            fieldsLayout.setComponentAlignment(anonymousAllowedLab, Alignment.MIDDLE_LEFT);
        }
    }
}
