/*
 * Edits a service definition's interface class, bean class, name and script language in a form
 * panel that implements the service design view calls. loadService fills the fields from a
 * definition and sets the generator's languages, with the updating flag raised for the whole load.
 * validate checks the field text, writes it back into the same definition, and asks the generator
 * to regenerate code and update references. While the interface name changes, a listener derives
 * the bean class and service name from it. It remembers the last interface and bean names so that
 * a bean placed in its own package stays there. The language listener gets this panel and reads
 * its package-private fields.
 */
package com.telsaria.studio.ui.serviced.prop;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.util.EntitySourceStore;
import com.telsaria.studio.backend.codegen.CodeGenerator;
import com.telsaria.studio.backend.codegen.ServiceFactory;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.ServiceDefinition;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.service.ServiceDesignView;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nonnull;

public class ServicePropertiesPanel extends StudioPanel implements ServiceDesignView {
    /**
     * Width shared by the interface, bean and name fields.
     */
    private final String fieldWidth = "400px";

    protected App app;
    protected Project project;
    CodeGenerator generator;
    private Messages messages;

    final ServiceFactory synchronizer;

    protected TextField nameField;
    protected ClassNameField interfaceField;
    protected ClassNameField beanField;
    protected OptionGroup languageGroup;

    /**
     * Last interface and bean names seen by the field listeners. interfaceName is set only by the
     * interface listener, so until it has run once the bean's separate package is never kept.
     */
    private ClassName interfaceName = null;
    private ClassName beanName = null;

    /**
     * True only while loadService runs; the finally block clears it even when loading throws.
     */
    boolean updating;
    /**
     * Definition last passed to loadService.
     */
    ServiceDefinition service;

    public ServicePropertiesPanel(App app, Project project, CodeGenerator generator, Messages messages,
                                  ServiceFactory synchronizer) {
        this.app = app;
        this.project = project;
        this.generator = generator;

        this.messages = messages;
        this.synchronizer = synchronizer;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("100%");

        setContent(layout);

        setSizeFull();

        setStyleName("light-bg");

        // Runs last because it reads app, project and messages, which must already be assigned.
        createComponents();
    }

    private void createComponents() {
        FormGridLayout layout = new FormGridLayout();
        addComponent(layout);

        interfaceField = new ClassNameField(app);
        interfaceField.setCaption(messages.getMessage("ServicePropertiesPanel.interface"));
        // Both class fields start browsing at the root package turned into a path, so root package
        // a.b.c gives base path a/b/c, and both accept classes that don't exist yet.
        interfaceField.setModule(project.getModule(CommonDependencyGroup.class));
        interfaceField.setBasePath(project.getRootPackage().replace('.', '/'));
        interfaceField.setAllowNewClasses(true);
        interfaceField.setRequired(true);
        interfaceField.setRequiredError(messages.formatMessage("ServicePropertiesPanel.formatRequiredError", interfaceField.getCaption()));
        interfaceField.setWidth(fieldWidth);
        interfaceField.setImmediate(true);
        // Any change here rewrites the bean and name fields; see onInterfaceFieldChanged.
        interfaceField.addValueChangeListener(this::onInterfaceFieldChanged);
        layout.addField(interfaceField);

        beanField = new ClassNameField(app);
        beanField.setCaption(messages.getMessage("ServicePropertiesPanel.bean"));
        beanField.setModule(project.getModule(BeanAnnotation.class));
        beanField.setBasePath(project.getRootPackage().replace('.', '/'));
        beanField.setAllowNewClasses(true);
        beanField.setImmediate(true);
        beanField.setRequired(true);
        beanField.setRequiredError(messages.formatMessage("ServicePropertiesPanel.formatRequiredError", beanField.getCaption()));
        beanField.setWidth(fieldWidth);
        beanField.addValueChangeListener(this::onBeanFieldChanged);
        layout.addField(beanField);

        nameField = new TextField(messages.getMessage("ServicePropertiesPanel.name"));
        nameField.setRequired(true);
        nameField.setRequiredError(messages.formatMessage("ServicePropertiesPanel.formatRequiredError", nameField.getCaption()));
        nameField.setWidth(fieldWidth);
        layout.addField(nameField);

        languageGroup = new OptionGroup(messages.getMessage("ServicePropertiesPanel.lang"));
        languageGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        languageGroup.setStyleName("horizontal");
        // Immediate mode sends each selection to the server at once, so the listener runs on every
        // click.
        languageGroup.addValueChangeListener(new LanguageChangeListener(this));
        languageGroup.setImmediate(true);
        layout.addField(languageGroup);

        // Without Groovy support the language group stays in the layout but hidden.
        layout.setVisibleField(languageGroup, project.isGroovySupport());
    }

    @Override
    public void loadService(ServiceDefinition service) {
        updating = true;

        this.service = service;

        try {
            // The generator's languages come from the definition before any field is touched.
            generator.setInterfaceLanguage(service.getLanguage());
            generator.setBeanLanguage(service.getBeanLanguage());

            String interfaceClassNameText = service.getInterfaceClassName() != null ? service.getInterfaceClassName().getFullName() : "";
            // Setting this value fires the interface listener, which overwrites the bean and name
            // fields.
            interfaceField.setValue(interfaceClassNameText);

            // Bean falls back to the interface name plus Bean, so a.b.OrderService gives
            // a.b.OrderServiceBean; with neither name set it is empty.
            String beanClassNameText = service.getBeanClassName() != null
                    ? service.getBeanClassName().getFullName()
                    : service.getInterfaceClassName() != null ? service.getInterfaceClassName().getFullName() + "Bean" : "";

            // Bean and name are set after the interface so the stored values replace the ones the
            // interface listener just derived.
            beanField.setValue(beanClassNameText);

            nameField.setValue(service.getName() != null ? service.getName() : "");

            for (ScriptLanguage scriptLanguage : ScriptLanguage.values()) {
                languageGroup.addItem(scriptLanguage);
            }

            languageGroup.setValue(service.getLanguage());
            // Language can only be changed when the generator allows it for the current bean
            // source.
            languageGroup.setEnabled(generator.canChangeLanguage(service.getBeanSource()));

            interfaceField.focus();
        } finally {
            updating = false;
        }
    }

    @Override
    public boolean validate(ServiceDefinition service) {
        // Checks run in a fixed order and the first failure shows a notification and returns false
        // before the definition is touched. a.b.OrderService passes every check if the root
        // package is a.b.
        String interfaceValue = interfaceField.getValue();
        String beanValue = beanField.getValue();
        String nameValue = nameField.getValue();

        if (Strings.isNullOrEmpty(interfaceValue)
                || Strings.isNullOrEmpty(beanValue)
                || Strings.isNullOrEmpty(nameValue)) {
            app.showErrorNotification("Validation error", messages.getMessage("ServicePropertiesPanel.required"));
            return false;
        }

        // Rejects OrderService (no dot), .OrderService (dot first) and a.b. (dot last).
        if (!isQualifiedName(interfaceValue) || !isQualifiedName(beanValue)) {
            app.showErrorNotification("Validation error", messages.getMessage("ServicePropertiesPanel.packageRequired"));
            return false;
        }

        if (!isValidClassName(interfaceValue)) {
            app.showErrorNotification("Validation error", "Illegal interface classname");
            return false;
        }

        if (!isValidClassName(beanValue)) {
            app.showErrorNotification("Validation error", "Illegal bean classname");
            return false;
        }

        if (!(isInRootPackage(interfaceValue) && isInRootPackage(beanValue))) {
            app.showErrorNotification("Validation error", "Package should be inside root package: " + project.getRootPackage());
            return false;
        }

        // Only the interface must end with Service; the bean name has no suffix rule.
        if (!interfaceValue.endsWith("Service")) {
            app.showErrorNotification("Validation error", messages.getMessage("ServicePropertiesPanel.incorrectNameConvention"));
            return false;
        }

        ClassName interfaceClass = ClassName.parse(interfaceField.getValue());
        ClassName beanClass = ClassName.parse(beanField.getValue());

        service.setName(nameField.getValue());
        service.getRestService().setName(nameField.getValue());

        // The old interface name is read before it is overwritten, because both the name
        // expression rewrite and updateReferences need it.
        ClassName oldInterfaceName = service.getInterfaceClassName();
        String nameExpression = service.getNameExpression();
        // Every occurrence of the old full name is replaced, so an expression holding
        // a.b.OldService now holds a.b.NewService; nothing happens when either value is null or
        // the name is unchanged.
        if (nameExpression != null && oldInterfaceName != null && !Objects.equal(interfaceClass, oldInterfaceName)){
            service.setNameExpression(
                    nameExpression.replace(oldInterfaceName.getFullName(), interfaceClass.getFullName())
            );
        }

        service.setInterfaceClassName(interfaceClass);
        service.setBeanClassName(beanClass);

        ScriptLanguage language = (ScriptLanguage) languageGroup.getValue();

        // Both languages take the selected one only when it differs from the stored interface
        // language; otherwise the stored bean language is kept.
        if (language != service.getLanguage()) {
            service.setLanguage(language);
            service.setBeanLanguage(language);
        }

        generator.generate(service);
        // Runs after generate with the definition already updated, and gets the previous interface
        // name, which is null for a service that never had one.
        generator.updateReferences(service, oldInterfaceName);

        return true;
    }

    private boolean isValidClassName(@Nonnull String s) {
        // All parts but the last must be package segments and the last a simple name.
        // a.b.OrderService checks a and b, then OrderService; a..B fails on the empty segment.
        String[] parts = s.split("\\.");

        for (int i = 0; i < parts.length - 1; i++) {
            if (!isValidPackageSegment(parts[i])) {
                return false;
            }
        }

        return isValidSimpleName(parts[parts.length - 1]);
    }

    private boolean isInRootPackage(@Nonnull String s) {
        // The appended dot keeps a sibling package out: with root a.b, a.b.X passes but a.bc.X
        // fails.
        return s.startsWith(project.getRootPackage() + ".");
    }

    private boolean isValidSimpleName(@Nonnull String s) {
        // Needs a leading uppercase letter run, then letters, digits, underscores or dollars:
        // Order$1 passes, orderService fails.
        return s.matches("\\b[A-Z]+[\\w\\d_$]*");
    }

    // Rejects malformed segments and reserved words
    private boolean isValidPackageSegment(@Nonnull String s) {
        if (!s.matches("\\b[a-zA-Z]+[\\w\\d_$]*")) {
            return false;
        }

        // The pattern above admits no dots, so this split yields just s and the reserved-word
        // check covers the whole segment.
        String[] groups = s.split("\\.");

        for (String segment : groups) {
            if (EntitySourceStore.isReservedWord(segment)) {
                return false;
            }
        }

        return true;
    }

    private boolean isQualifiedName(String s) {
        if (Strings.isNullOrEmpty(s)) {
            return false;
        }

        int lastIndexOf = s.lastIndexOf('.');

        // Needs a dot that is neither the first nor the last character.
        return lastIndexOf != -1 && lastIndexOf != 0 && lastIndexOf != s.length() - 1;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void activate() {
        // Focuses the interface field when it exists and can be edited, otherwise the panel
        // itself.
        if (interfaceField != null && FormHelper.isEditable(interfaceField)) {
            interfaceField.focus();
        } else {
            focus();
        }
    }

    private void onBeanFieldChanged(Property.ValueChangeEvent event) {
        // Also runs for values set by loadService and the interface listener, so it tracks every
        // bean change.
        beanName = ClassName.parse((String) event.getProperty().getValue());
    }

    // Keeps the bean in its own package if it was moved away from the interface package,
    // otherwise derives the bean name from the interface name
    private void onInterfaceFieldChanged(Property.ValueChangeEvent event) {
        final String value = (String) event.getProperty().getValue();
        ClassName interfaceClass = ClassName.parse(value);
        ClassName beanClass = ClassName.parse(beanField.getValue());
        // The bean keeps its package only when the new interface and current bean packages differ
        // and the last remembered pair also differed. Example: last pair a.b.OrderService and
        // a.c.OrderServiceBean, new interface a.b.PayService gives a.c.PayServiceBean; otherwise
        // the bean becomes the typed value plus Bean.
        if (!Objects.equal(interfaceClass.getPackageName(), beanClass.getPackageName())
                && beanName != null
                && interfaceName != null
                && !Objects.equal(interfaceName.getPackageName(), beanName.getPackageName())) {
            beanField.setValue(beanClass.getPackageName() + "." + interfaceClass.getSimpleName() + "Bean");
        } else {
            beanField.setValue(value + "Bean");
        }
        // Name is namespace, underscore, interface simple name, so namespace shop and OrderService
        // give shop_OrderService.
        nameField.setValue(project.getNamespace() + "_" + interfaceClass.getSimpleName());
        // Both names are stored for the next change; the bean is read back from the field it just
        // set.
        interfaceName = interfaceClass;
        beanName = ClassName.parse(beanField.getValue());
    }
}
