/*
 * A Vaadin form panel that edits a service's interface class name, bean class name, service name
 * and source language. activate copies a Service into the fields, and commit validates them and
 * writes them back. The edited Service is then handed to ServiceParser to regenerate the interface
 * and bean. While the user types an interface name, its listener derives the bean name and the
 * service name. It also tracks the previous interface and bean names, so that a bean kept in a
 * different package stays there. A language change reloads the source through ServiceLoader,
 * unless it happens during activate, which sets a flag to suppress it.
 */
package com.telsaria.studio.ui.serviced.prop;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.serviced.ServiceParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.serviced.ServiceDesignPanel;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ServicePropertiesPanel extends StudioPanel implements ServiceDesignPanel {
    private final String FIELD_WIDTH = "400px";

    protected App app;

    protected Project project;
    ServiceParser serviceParser;
    private Messages msg;
    final ServiceLoader serviceLoader;

    protected TextField nameField;
    protected ReferencePackageField interfaceReferenceField;
    protected ReferencePackageField beanReferenceField;
    protected OptionGroup langField;

    /**
     * Last seen values of the interface and bean fields. Both are null until the fields first
     * change. The interface listener compares their packages to tell whether the bean lives in a
     * different package from the interface.
     */
    private ClassName prevInterfaceClassname = null;
    private ClassName prevBeanClassname = null;
    /**
     * True only while activate runs. LangChangeListener returns early when it is set, so loading
     * the option group does not reload sources.
     */
    boolean activating;
    /**
     * The service set by the last activate, which LangChangeListener passes to ServiceLoader.
     */
    Service service;

    public ServicePropertiesPanel(App app, Project project, ServiceParser serviceParser, Messages msg,
                                  ServiceLoader serviceLoader) {
        this.app = app;
        this.project = project;
        this.serviceParser = serviceParser;
        this.msg = msg;
        this.serviceLoader = serviceLoader;

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        createComponents();
    }

    private void createComponents() {
        FormGridLayout form = new FormGridLayout();
        addComponent(form);

        interfaceReferenceField = new ReferencePackageField(app);
        interfaceReferenceField.setCaption(msg.get("ServicePropertiesPanel.interface"));
        // The interface resolves against the Global module, while the bean field below resolves
        // against the Core module. Both use the project's root package as their source root path.
        interfaceReferenceField.setModule(project.getModule(Module.Global.class));
        interfaceReferenceField.setSrcRootPath(project.getRootPackage().replace('.', '/'));
        interfaceReferenceField.setFileNameToEnd(true);
        interfaceReferenceField.setRequired(true);
        interfaceReferenceField.setRequiredError(msg.format("ServicePropertiesPanel.formatRequiredError",
                interfaceReferenceField.getCaption()));
        interfaceReferenceField.setWidth(FIELD_WIDTH);
        interfaceReferenceField.setImmediate(true);
        interfaceReferenceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String curValue = (String) event.getProperty().getValue();
            ClassName interfaceValue = ClassName.from(curValue);
            ClassName beanValue = ClassName.from(beanReferenceField.getValue());

            // The bean keeps its own package only when the new interface package differs from it
            // and the previous interface/bean pair also sat in different packages. Example: with
            // com.a.api.FooService and com.a.impl.FooServiceBean, typing com.a.api.BarService
            // gives com.a.impl.BarServiceBean. With both in com.a, typing com.a.BarService gives
            // com.a.BarServiceBean.
            if (!Objects.equal(interfaceValue.getPackage(), beanValue.getPackage())
                    && prevBeanClassname != null && prevInterfaceClassname != null
                    && !Objects.equal(prevInterfaceClassname.getPackage(), prevBeanClassname.getPackage())) {
                beanReferenceField.setValue(beanValue.getPackage() + "." + interfaceValue.getSimple() + "Bean");
            } else {
                beanReferenceField.setValue(curValue + "Bean");
            }

            // For example, namespace "app" and interface com.a.FooService give the name
            // "app_FooService".
            nameField.setValue(project.getNamespace() + "_" + interfaceValue.getSimple());

            // These are recorded after the bean field is set, so the next change compares against
            // this pair.
            prevInterfaceClassname = interfaceValue;
            prevBeanClassname = ClassName.from(beanReferenceField.getValue());
        });

        form.addField(interfaceReferenceField);

        beanReferenceField = new ReferencePackageField(app);
        beanReferenceField.setCaption(msg.get("ServicePropertiesPanel.bean"));
        beanReferenceField.setModule(project.getModule(Module.Core.class));
        beanReferenceField.setSrcRootPath(project.getRootPackage().replace('.', '/'));
        beanReferenceField.setFileNameToEnd(true);
        beanReferenceField.setImmediate(true);
        beanReferenceField.setRequired(true);
        beanReferenceField.setRequiredError(msg.format("ServicePropertiesPanel.formatRequiredError",
                beanReferenceField.getCaption()));
        beanReferenceField.setWidth(FIELD_WIDTH);
        beanReferenceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String curValue = (String) event.getProperty().getValue();
            // Manual bean edits update the tracked bean name, so a bean moved by hand to another
            // package is kept there by later interface edits.
            prevBeanClassname = ClassName.from(curValue);
        });

        form.addField(beanReferenceField);

        nameField = new TextField(msg.get("ServicePropertiesPanel.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(msg.format("ServicePropertiesPanel.formatRequiredError",
                nameField.getCaption()));
        nameField.setWidth(FIELD_WIDTH);
        form.addField(nameField);

        langField = new OptionGroup(msg.get("ServicePropertiesPanel.lang"));
        langField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        langField.setStyleName("horizontal");
        langField.addValueChangeListener(new LangChangeListener());
        langField.setImmediate(true);
        form.addField(langField);
        // The language choice is only shown when the project supports Groovy.
        form.setVisibleField(langField, project.isGroovySupport());
    }

    @Override
    public void activate(Service service) {
        // The flag is set before any field changes, and the finally block clears it even if
        // loading fails.
        activating = true;
        this.service = service;
        try {
            serviceParser.setSourceType(service.getLanguage());
            serviceParser.setBeanSourceType(service.getBeanLanguage());

            // Setting the interface field fires its listener, which overwrites the bean and name
            // fields. For that reason the stored bean name and service name are set after it. Null
            // names become empty strings.
            String interfaceReferenceActivateValue = service.getInterfaceClassName() != null ? service.getInterfaceClassName().getFull() : "";
            interfaceReferenceField.setValue(interfaceReferenceActivateValue);

            // With no stored bean name, this falls back to the interface name plus "Bean", or to
            // an empty string when there is no interface either.
            String beanReferenceFieldActivateValue = service.getBeanClassName() != null ? service.getBeanClassName().getFull() :
                    (service.getInterfaceClassName() != null ? service.getInterfaceClassName().getFull() + "Bean" : "");
            beanReferenceField.setValue(beanReferenceFieldActivateValue);

            nameField.setValue(service.getName() != null ? service.getName() : "");

            // The items are added before setValue so that the stored language exists in the group.
            for (SourceType sourceType : SourceType.values()) {
                langField.addItem(sourceType);
            }
            langField.setValue(service.getLanguage());

            // The language can only be switched while the bean source counts as an empty code
            // block for the parser.
            langField.setEnabled(serviceParser.isEmptyCodeBlock(service.getBeanSource()));

            interfaceReferenceField.focus();
        } finally {
            activating = false;
        }
    }

    @Override
    public boolean commit(Service service) {
        // The checks run in order. The first failure shows a notification and returns false before
        // anything on the service is changed.
        String interfaceReference = interfaceReferenceField.getValue();
        String beanReference = beanReferenceField.getValue();
        String name = nameField.getValue();

        if (Strings.isNullOrEmpty(interfaceReference) || Strings.isNullOrEmpty(beanReference) ||
                Strings.isNullOrEmpty(name)) {
            app.showWrapNotification("Validation error",
                    msg.get("ServicePropertiesPanel.required"));
            return false;
        } else if (!(hasPackage(interfaceReference) && hasPackage(beanReference))) {
            app.showWrapNotification("Validation error", msg.get("ServicePropertiesPanel.packageRequired"));
            return false;
        } else if (!isValidFqn(interfaceReference)) {
            app.showWrapNotification("Validation error", "Illegal interface classname");
            return false;
        } else if (!isValidFqn(beanReference)) {
            app.showWrapNotification("Validation error", "Illegal bean classname");
            return false;
        } else if (!(isValidRootPackage(interfaceReference) && isValidRootPackage(beanReference))) {
            app.showWrapNotification("Validation error", "Package should be inside root package: " + project.getRootPackage());
            return false;
        } else if (!interfaceReference.endsWith("Service")) {
            app.showWrapNotification("Validation error", msg.get("ServicePropertiesPanel.incorrectNameConvention"));
            return false;
        } else {

            ClassName interfaceClassName = ClassName.from(interfaceReferenceField.getValue());
            ClassName beanClassName = ClassName.from(beanReferenceField.getValue());

            service.setName(nameField.getValue());
            service.getRestService().setName(nameField.getValue());

            // The old interface name is captured before it is overwritten. It is used to rewrite
            // the name expression and is also passed to updateBean.
            ClassName oldClassname = service.getInterfaceClassName();
            String nameExpression = service.getNameExpression();
            // The name expression is patched as plain text, with every occurrence of the old full
            // name replaced by the new one.
            if (nameExpression != null && oldClassname != null && !Objects.equal(interfaceClassName, oldClassname)) {
                nameExpression = nameExpression.replace(oldClassname.getFull(), interfaceClassName.getFull());
                service.setNameExpression(nameExpression);
            }
            service.setInterfaceClassName(interfaceClassName);
            service.setBeanClassName(beanClassName);

            SourceType sourceType = (SourceType) langField.getValue();

            // A language change applies to both the interface and the bean.
            if (sourceType != service.getLanguage()) {
                service.setLanguage(sourceType);
                service.setBeanLanguage(sourceType);
            }

            // The parser runs only after all service fields hold the new values.
            serviceParser.updateServiceInterface(service);
            serviceParser.updateBean(service, oldClassname);

            return true;
        }
    }

    /**
     * Every dot-separated segment except the last must pass isValidPackage, and the last must pass
     * isValidClassname. For example, "com.a.FooService" checks "com" and "a" as packages and
     * "FooService" as the class.
     */
    private boolean isValidFqn(@Nonnull String value) {
        String[] parts = value.split("\\.");

        for (int i = 0; i < parts.length - 1; i++) {
            if (!isValidPackage(parts[i])) {
                return false;
            }
        }

        return isValidClassname(parts[parts.length - 1]);
    }

    private boolean isValidRootPackage(@Nonnull String fqn) {
        // The trailing dot keeps look-alike prefixes out. With root com.a, com.a.FooService
        // passes, while com.ab.FooService fails.
        return fqn.startsWith(project.getRootPackage() + ".");
    }

    private boolean isValidClassname(@Nonnull String value) {
        // A class name must start with an uppercase letter, followed only by word characters or $.
        return value.matches("\\b[A-Z]+[\\w\\d_$]*");
    }

    private boolean isValidPackage(@Nonnull String value) {
        // A segment must start with a letter. It is also rejected if JavaParser reports it as a
        // reserved keyword, such as "int".
        boolean matchesRegexp = value.matches("\\b[a-zA-Z]+[\\w\\d_$]*");
        if (!matchesRegexp) return false;

        String[] parts = value.split("\\.");
        for (String part : parts) {
            if (JavaParser.isReservedKeyword(part)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (interfaceReferenceField != null && FormHelper.isEditable(interfaceReferenceField)) {
            interfaceReferenceField.focus();
        } else {
            focus();
        }
    }

    private boolean hasPackage(String fqn) {
        if (Strings.isNullOrEmpty(fqn)) {
            return false;
        }

        // Examples: "FooService" gives -1, ".Foo" gives 0 and "com.a." ends in the dot, so all
        // three fail, while "com.a.Foo" passes.
        int idx = fqn.lastIndexOf('.');
        return idx != -1 && idx != 0 && idx != fqn.length() - 1;
    }

    private class LangChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // This ignores changes made by activate and the null value of a cleared selection.
            if (activating) return;

            SourceType sourceType = (SourceType) event.getProperty().getValue();
            if (sourceType == null) return;

            String interfaceReferenceValue = interfaceReferenceField.getValue();
            ClassName interfaceClassName = ClassName.from(interfaceReferenceValue);

            // The source is reloaded for the interface field's current package in the new language
            // before the parser switches to that language.
            serviceLoader.refreshSource(service, interfaceClassName.getPackage(), sourceType);

            serviceParser.setSourceType(sourceType);
            serviceParser.setBeanSourceType(sourceType);
        }
    }
}
