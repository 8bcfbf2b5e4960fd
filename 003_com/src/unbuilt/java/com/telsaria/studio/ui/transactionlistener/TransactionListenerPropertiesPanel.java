/*
 * Form tab that edits a listener's properties through a Vaadin Form built by
 * TransactionListenerFieldFactory. bindListener wraps the given listener in a BeanItem over
 * FORM_FIELDS. The form is unbuffered, so field edits are written straight to that listener.
 * applyChanges uses commit for validation and then requires at least one of the two callback flags
 * to be set. The form hides its own validation messages, and errors are reported through app
 * instead.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.backend.transactionlistener.TransactionListenerFactory;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerPropertiesPanel extends StudioPanel implements TransactionListenerPage {

    protected App app;
    protected PageNavigator context;
    protected Project model;
    protected Messages messages;

    protected TransactionListenerService service;

    protected VerticalLayout formLayout;
    protected Form form;

    protected TransactionListener listener;
    protected TransactionListenerFactory languageHandler;

    /**
     * Property ids bound to the form, in display order; the factory's branches and hasEnabledFlag
     * look fields up by these names.
     */
    private final static List<String> FORM_FIELDS = Arrays.asList(
            "className", "packageName", "afterCompleteTransactionListener",
            "beforeCommitTransactionListener", "beanName", "language"
    );

    protected boolean updating;

    public TransactionListenerPropertiesPanel(App app, Project model, Messages messages,
                                                      TransactionListenerService service, PageNavigator context,
                                                      TransactionListenerFactory languageHandler) {
        this.app = app;
        this.model = model;
        this.messages = messages;
        this.service = service;
        this.context = context;
        this.languageHandler = languageHandler;
        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout layout = new VerticalLayout();
        setContent(layout);
        layout.setMargin(true);

        formLayout = new VerticalLayout();
        formLayout.setSpacing(true);
        formLayout.setWidth("420px");
        form = new Form();
        form.getLayout().setStyleName("properties-tab");
        form.setFormFieldFactory(new TransactionListenerFieldFactory(this));

        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        // Unbuffered, so field edits reach the bound listener without waiting for commit.
        form.setBuffered(false);
        form.setSizeFull();
        formLayout.addComponent(form);

        addComponent(formLayout);
    }

    @Override
    public void bindListener(TransactionListener TransactionListener, boolean isNew) {
        // updating is cleared in finally even when binding throws.
        updating = true;
        this.listener = TransactionListener;
        try {
            service.a(TransactionListener.getLanguage());
            BeanItem item = new BeanItem(TransactionListener);
            // Setting the data source creates the fields through the factory, so initFields must
            // run after this line.
            form.setItemDataSource(item, TransactionListenerPropertiesPanel.FORM_FIELDS);
            initFields(isNew);
        } finally {
            updating = false;
        }
    }

    private void initFields(boolean newListener) {
        Field beanNameField = form.getField("beanName");
        TextField classNameField = (TextField) form.getField("className");
        // While the bean name is not blank, typing a class name rewrites it: namespace demo and
        // typed text OrderListener give demo_OrderListener. A blank bean name stays blank.
        classNameField.addTextChangeListener(event -> {
            if (StringUtils.isNotBlank((String) beanNameField.getValue()))
                beanNameField.setValue(model.getNamespace() + "_" + event.getText());
        });

        Field language = form.getField("language");
        // The language field is shown only with Groovy support and can be changed only for a
        // listener that has not been saved yet.
        language.setVisible(model.isGroovySupport());
        language.setEnabled(newListener);
    }

    public void disableLanguage() {
        Field language = form.getField("language");
        // Before the first bind the form has no language field, so null is skipped.
        if (language != null)
            language.setEnabled(false);
    }

    @Override
    public boolean applyChanges(TransactionListener listener) {
        try {
            // commit runs the field validators. A failure is reported as a validation error, and
            // nothing is passed to service.d.
            form.commit();
        } catch (Validator.InvalidValueException e1) {
            app.b("Validation error", e1.getMessage());
            return false;
        }

        // With both callback flags off there is no callback at all, so the edit is rejected.
        if (!hasEnabledFlag()) {
            app.b(messages.a("TransactionListenerPropertiesPanel.notImpl"));
            return false;
        }

        service.d(listener);
        return true;
    }

    /**
     * Example: after-complete false and before-commit true leave 1 of 2 disabled, so the result is
     * true; both false give 2 of 2 and the result is false.
     */
    private boolean hasEnabledFlag() {
        List<String> flags = Arrays.asList("afterCompleteTransactionListener", "beforeCommitTransactionListener");

        int disabledListeners = 0;

        for (String flag : flags) {
            if (!(Boolean) form.getField(flag).getValue())
                disabledListeners += 1;
        }

        return disabledListeners < flags.size();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void focusField() {
        // Before a form exists the panel itself takes focus.
        if (form != null)
            form.focus();
        else
            focus();
    }

}
