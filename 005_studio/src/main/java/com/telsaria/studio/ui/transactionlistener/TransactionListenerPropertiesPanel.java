/*
 * Shows a transaction listener's properties in a Vaadin form bound to the page's working copy,
 * with validation and naming rules for each field. activate binds the form and sets the parser's
 * language. commit validates the fields, requires at least one of the two interface flags, and has
 * the parser rewrite the source from the attributes. Editing the class name keeps a non-blank bean
 * name in step with it, and choosing another language regenerates the source through the loader.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.backend.transactionlistener.TransactionListenerLoader;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.validator.BeanNameValidation;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerPropertiesPanel extends StudioPanel implements TransactionListenerDesignPanel {
    protected App app;
    protected PageContainer pageContainer;
    protected Project project;
    protected Messages msg;
    protected TransactionListenerParser listenerParser;

    protected VerticalLayout listenerMainLayout;

    protected Form form;
    protected TransactionListener listener;

    protected TransactionListenerLoader listenerLoader;

    /**
     * Sets which bean properties the form shows and in what order.
     */
    private static final List<String> propertyIds = Arrays.asList("className", "packageName", "afterCompleteTransactionListener",
            "beforeCommitTransactionListener", "beanName", "language");

    public TransactionListenerPropertiesPanel(App app, Project project, Messages msg, TransactionListenerParser listenerParser, PageContainer pageContainer, TransactionListenerLoader listenerLoader) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.listenerParser = listenerParser;
        this.pageContainer = pageContainer;
        this.listenerLoader = listenerLoader;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout content = new VerticalLayout();
        setContent(content);
        content.setMargin(true);

        listenerMainLayout = new VerticalLayout();
        listenerMainLayout.setSpacing(true);
        listenerMainLayout.setWidth("420px");

        form = new Form();
        form.getLayout().setStyleName("properties-tab");
        form.setFormFieldFactory(new FormFieldFactory());
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        // With buffering off, field edits go straight into the bound listener, and validation
        // messages stay hidden until commit reports them in a notification.
        form.setBuffered(false);
        form.setSizeFull();

        listenerMainLayout.addComponent(form);
        addComponent(listenerMainLayout);
    }

    /**
     * True while activate binds a new data source, so LangChangeListener ignores the value change
     * fired when the form fills the language field.
     */
    protected boolean activating;

    @Override
    public void activate(TransactionListener listener, boolean isNew) {
        activating = true;
        try {
            this.listener = listener;

            // The parser must know the language before commit calls attributeToSource.
            listenerParser.setSourceType(listener.getLanguage());

            // Setting a new data source rebuilds the fields through FormFieldFactory, so
            // initFields must run afterwards to attach listeners to the new fields.
            final BeanItem<TransactionListener> listenerBeanItem = new BeanItem<>(listener);
            form.setItemDataSource(listenerBeanItem, propertyIds);

            initFields(isNew);
        } finally {
            activating = false;
        }
    }

    private void initFields(boolean isNew) {
        final Field beanNameField = form.getField("beanName");

        final TextField classNameField = ((TextField) form.getField("className"));
        // Updates the bean name only if one is already set, to the namespace, "_" and the typed
        // text. For example, namespace "sal" and class "OrderTx" give "sal_OrderTx". A blank bean
        // name stays blank.
        classNameField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            if (StringUtils.isNotBlank((String) beanNameField.getValue())) {
                beanNameField.setValue(project.getNamespace() + "_" + event.getText());
            }
        });

        Field langField = form.getField("language");
        // The language choice is hidden unless the project supports Groovy, and can only change
        // for a listener that has not yet been saved.
        langField.setVisible(project.isGroovySupport());
        langField.setEnabled(isNew);
    }

    /**
     * The null check covers a form whose fields are not bound yet.
     */
    public void disableLanguageField() {
        Field langField = form.getField("language");
        if (langField != null)
            langField.setEnabled(false);
    }

    @Override
    public boolean commit(TransactionListener listener) {
        try {
            // The fields were already written unbuffered, so this mainly runs the validators and
            // the required checks.
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        if (!checkImplements()) {
            app.showWrapNotification(msg.get("TransactionListenerPropertiesPanel.notImpl"));
            return false;
        }

        // Reached only after validation and the interface check, so the source is regenerated only
        // from valid attributes.
        listenerParser.attributeToSource(listener);
        return true;
    }

    /**
     * Counts the unchecked flags among the two interface options and passes if at least one is
     * checked. Example: both unchecked gives a count of 2, which is not below 2, so the check
     * fails.
     */
    private boolean checkImplements() {
        List<String> impls = Arrays.asList("afterCompleteTransactionListener", "beforeCommitTransactionListener");
        int countUnImpl = 0;
        for (String impl : impls) {
            if (!(boolean) form.getField(impl).getValue()) {
                countUnImpl++;
            }
        }
        return countUnImpl < impls.size();
    }

    /**
     * Nothing to flush, because the unbuffered form has already written every edit into the bean.
     */
    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (form != null) {
            form.focus();
        } else {
            focus();
        }
    }

    private class FormFieldFactory extends DefaultFieldFactory {
        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field field = super.createField(item, propertyId, uiContext);
            String caption = msg.get(String.format("TransactionListenerPropertiesPanel.%s", propertyId));
            // Every field starts optional; only the class name and package name are made required
            // below.
            field.setRequired(false);

            if ("className".equals(propertyId)) {
                field.addValidator(new JavaClassNameValidator());
                field.setRequired(true);
            } else if ("packageName".equals(propertyId)) {
                // Replaces the default field with a package picker scoped to the Core module. The
                // root package becomes a path, for example "org.sample" becomes "org/sample".
                field = new ReferencePackageField(app);
                ((ReferencePackageField) field).setModule(project.getModule(Module.Core.class));
                ((ReferencePackageField) field).setSrcRootPath(project.getRootPackage().replace('.', '/'));
                field.addValidator(new JavaPackageNameValidator());
                field.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
                field.setRequired(true);
            } else if ("beanName".equals(propertyId)) {
                field.addValidator(new BeanNameValidation(project.getNamespace()));
            } else if ("language".equals(propertyId)) {
                // Language becomes a horizontal option group with one item per SourceType, each
                // captioned by its toString.
                OptionGroup optionGroup = new OptionGroup(caption);
                for (SourceType sourceType : SourceType.values()) {
                    optionGroup.addItem(sourceType);
                }
                optionGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                optionGroup.setStyleName("horizontal");
                optionGroup.addValueChangeListener(new LangChangeListener());
                optionGroup.setImmediate(true);
                field = optionGroup;
            }
            // Shows a null property as an empty box instead of the text "null".
            if (field instanceof AbstractTextField) {
                ((AbstractTextField) field).setNullRepresentation("");
            }
            // Runs for replaced fields too, so every field gets the same caption, required message
            // and width.
            field.setCaption(caption);
            field.setRequiredError(String.format("Field %s is required\n", caption));
            field.setWidth("100%");
            return field;
        }
    }

    /**
     * Regenerates the source for the chosen language using the package name currently in the form,
     * then switches the parser to that language.
     */
    private class LangChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Ignore event on activate
            if (activating) {
                return;
            }

            SourceType sourceType = (SourceType) event.getProperty().getValue();
            // A cleared selection leaves the source untouched.
            if (sourceType == null) {
                return;
            }

            String packageName = (String) form.getField("packageName").getValue();
            listenerLoader.refreshSource(listener, packageName, sourceType);
            listenerParser.setSourceType(sourceType);
        }
    }
}
