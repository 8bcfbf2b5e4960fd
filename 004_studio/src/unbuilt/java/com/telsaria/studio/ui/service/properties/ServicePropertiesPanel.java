/*
 * Form tab for a service's interface name, bean name, service name and source language. The three
 * listeners read and write this panel's package-private fields directly: typing in the interface
 * field rewrites the bean and name fields, and picking a language regenerates sources through the
 * generator. load fills the form from a model with the updating flag raised so the language
 * listener stays quiet. validate checks the texts in a fixed order before writing them back to the
 * model and asking the updater to apply them.
 */
package com.telsaria.studio.ui.service.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.parser.lang.ReservedWords;
import com.telsaria.studio.backend.service.ServiceSourceGenerator;
import com.telsaria.studio.backend.service.ServiceUpdater;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedClassName;
import com.telsaria.studio.common.model.ProjectSettings;
import com.telsaria.studio.common.model.ServiceModel;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.service.ServiceTab;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nonnull;

public class ServicePropertiesPanel extends StudioPanel implements ServiceTab {

    protected App app;
    protected ProjectSettings settings;
    ServiceUpdater updater;

    private Messages messages;

    final ServiceSourceGenerator registry;

    protected TextField nameField;
    protected TextField interfaceField;
    protected TextField beanField;
    protected OptionGroup languageGroup;

    /**
     * Names last recorded by the listeners; while either is null, the interface listener rebuilds
     * the bean name from the interface text.
     */
    QualifiedClassName interfaceName = null;
    QualifiedClassName beanName = null;

    /**
     * True only while load runs; the finally block there clears it even if loading throws.
     */
    boolean updating;

    /**
     * Model from the last load; LanguageChangeListener generates sources for it.
     */
    ServiceModel model;

    public ServicePropertiesPanel(
            App app,
            ProjectSettings settings,
            ServiceUpdater updater,
            Messages messages,
            ServiceSourceGenerator registry) {

        this.app = app;
        this.settings = settings;
        this.updater = updater;
        this.messages = messages;

        this.registry = registry;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("100%");
        setContent(layout);

        setSizeFull();
        setStyleName("light-bg");

        buildLayout();
    }

    private void buildLayout() {
        FormGridLayout layout = new FormGridLayout();
        addComponent(layout);

        interfaceField = new TextField(messages.getMessage("ServicePropertiesPanel.interface"));
        interfaceField.setRequired(true);
        interfaceField.setNullSettingAllowed(false);
        interfaceField.setWidth(350, Unit.PIXELS);
        interfaceField.setImmediate(true);
        interfaceField.addTextChangeListener(new InterfaceNameListener(this));
        layout.addField(interfaceField);

        beanField = new TextField(messages.getMessage("ServicePropertiesPanel.bean"));
        beanField.setImmediate(true);
        beanField.setRequired(true);
        beanField.setWidth(350, Unit.PIXELS);
        beanField.addTextChangeListener(new BeanNameListener(this));
        layout.addField(beanField);

        nameField = new TextField(messages.getMessage("ServicePropertiesPanel.name"));
        nameField.setRequired(true);
        nameField.setWidth(350, Unit.PIXELS);
        layout.addField(nameField);

        languageGroup = new OptionGroup(messages.getMessage("ServicePropertiesPanel.lang"));
        languageGroup.setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
        languageGroup.setStyleName("horizontal");
        languageGroup.addValueChangeListener(new LanguageChangeListener(this));
        languageGroup.setImmediate(true);
        layout.addField(languageGroup);

        // The language choice is shown only when project settings allow Groovy.
        layout.setVisibleField(languageGroup, settings.isGroovySupport());
    }

    @Override
    public void load(ServiceModel descriptor) {
        // Raised before any field is touched, so that setting languageGroup below does not trigger
        // source regeneration.
        updating = true;
        model = descriptor;
        try {
            updater.updateLanguage(descriptor.getLanguage());

            String interfaceText = descriptor.getInterfaceClassName() != null ? descriptor.getInterfaceClassName().getFullName() : "";
            interfaceField.setValue(interfaceText);
            // Without a bean class, the bean text falls back to the interface name plus Bean. For
            // example, com.a.OrderService gives com.a.OrderServiceBean; with no interface either,
            // the text is empty.
            String beanText = descriptor.getBeanClassName() != null ? descriptor.getBeanClassName().getFullName() :
                    descriptor.getInterfaceClassName() != null ? descriptor.getInterfaceClassName().getFullName() + "Bean" : "";
            beanField.setValue(beanText);
            nameField.setValue(descriptor.getName() != null ? descriptor.getName() : "");
            for (SourceLanguage language : SourceLanguage.values()) {
                languageGroup.addItem(language);
            }
            languageGroup.setValue(descriptor.getLanguage());
            // The language choice can be changed only when the updater accepts the current bean
            // source.
            languageGroup.setEnabled(updater.checkBeanSource(descriptor.getBeanSource()));

            interfaceField.focus();
        } finally {
            updating = false;
        }
    }

    @Override
    public boolean validate(ServiceModel descriptor) {
        // Checks run in this order and stop at the first failure, each showing a tray message: all
        // three fields filled, both class names with a package, legal names, inside the root
        // package, and an interface name ending in Service. Only then is the descriptor changed.
        String interfaceText = interfaceField.getValue();
        String beanText = beanField.getValue();
        String nameText = nameField.getValue();

        if (!Strings.isNullOrEmpty(interfaceText) && !Strings.isNullOrEmpty(beanText) && !Strings.isNullOrEmpty(nameText)) {
            if (hasPackage(interfaceText) && hasPackage(beanText)) {
                if (!isValidQualifiedName(interfaceText)) {
                    app.showTrayMessageWithDescription("Validation error", "Illegal interface classname");
                    return false;
                }
                if (!isValidQualifiedName(beanText)) {
                    app.showTrayMessageWithDescription("Validation error", "Illegal bean classname");
                    return false;
                }

                if (!isInRootPackage(interfaceText) || !isInRootPackage(beanText)) {
                    app.showTrayMessageWithDescription("Validation error", "Package should be inside root package: " + settings.getRootPackage());
                    return false;
                }

                if (!interfaceText.endsWith("Service")) {
                    app.showTrayMessageWithDescription("Validation error", messages.getMessage("ServicePropertiesPanel.incorrectNameConvention"));
                    return false;
                }

                QualifiedClassName newInterfaceName = QualifiedClassName.parse(interfaceField.getValue());
                QualifiedClassName newBeanName = QualifiedClassName.parse(beanField.getValue());

                descriptor.setName(nameField.getValue());
                // Captured before it is overwritten, so updateInterface can compare the old and
                // new names.
                QualifiedClassName previousInterfaceName = descriptor.getInterfaceClassName();
                descriptor.setInterfaceClassName(newInterfaceName);
                descriptor.setBeanClassName(newBeanName);
                descriptor.setLanguage((SourceLanguage) languageGroup.getValue());

                // The model is updated before the interface, which receives the name it had before
                // this call.
                updater.updateModel(descriptor);

                updater.updateInterface(descriptor, previousInterfaceName);

                return true;
            } else {
                app.showTrayMessageWithDescription("Validation error", messages.getMessage("ServicePropertiesPanel.packageRequired"));
                return false;
            }
        } else {
            app.showTrayMessageWithDescription("Validation error", messages.getMessage("ServicePropertiesPanel.required"));
            return false;
        }
    }

    /**
     * Splits on dots: every part but the last must be a package segment and the last a class name.
     * com.acme.OrderService passes; com.acme.orderService fails on the class name.
     */
    private boolean isValidQualifiedName(@Nonnull String name) {
        String[] parts = name.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!isValidPackageSegment(parts[i])) {
                return false;
            }
        }
        return isValidClassName(parts[parts.length - 1]);
    }

    private boolean isInRootPackage(@Nonnull String name) {
        // The trailing dot stops a sibling prefix from matching: with root com.acme, com.acmex.Foo
        // fails while com.acme.Foo passes. The root alone does not match either.
        return name.startsWith(settings.getRootPackage() + ".");
    }

    private boolean isValidClassName(@Nonnull String name) {
        // A class name must start with an upper-case letter followed by word characters or dollar
        // signs, e.g. OrderService but not orderService or _Order.
        return name.matches("\\b[A-Z]+[\\w\\d_$]*");
    }

    private boolean isValidPackageSegment(@Nonnull String segment) {
        // A segment must start with a letter, then word characters or dollar signs, and must not
        // be a word ReservedWords reports as reserved.
        if (!segment.matches("\\b[a-zA-Z]+[\\w\\d_$]*"))
            return false;

        String[] words = segment.split("\\.");
        for (String word : words) {
            if (ReservedWords.isReserved(word))
                return false;
        }

        return true;
    }

    private boolean hasPackage(String name) {
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }

        // True only when a dot sits strictly inside the name: a.B passes, while .B, a. and B fail.
        int lastIndexOf = name.lastIndexOf('.');
        return lastIndexOf != -1 && lastIndexOf != 0 && lastIndexOf != name.length() - 1;
    }

    @Override
    public void unload() {
    }

    @Override
    public void refresh() {
        // Focus goes to the interface field when it can be edited, otherwise to the panel.
        if (interfaceField != null && FormHelper.isEditable((Field) interfaceField)) {
            interfaceField.focus();
        } else {
            focus();
        }
    }
}
