/*
 * Shows a transaction listener's properties in an unbuffered, immediate Vaadin form whose fields
 * come from PropertyFieldFactory. load binds the form to the listener bean and hooks the class
 * name field so edits also change the bean name. save commits the form and requires at least one
 * listener kind switched on. Only then does it hand the listener to the TextMerger to apply the
 * properties.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.backend.transactionlistener.TextMerger;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerPropertiesPanel extends StudioPanel implements TransactionListenerPanel {

    protected App app;
    protected Navigator navigator;
    protected Project project;
    protected Messages messages;

    protected TextMerger service;

    // Layouts
    protected VerticalLayout propertiesLayout;
    protected Form form;

    protected TransactionListener listener;

    /**
     * Properties shown in the form, in this order; bean properties left out of the list get no
     * field.
     */
    private static final List<String> propertyNames = Arrays.asList(
            "className",
            "packageName",

            "afterCompleteTransactionListener",
            "beforeCommitTransactionListener",

            "beanName"
    );

    /**
     * True only while load is binding the form.
     */
    protected boolean updating;

    public TransactionListenerPropertiesPanel(
            App app,
            Project project,
            Messages messages,
            TextMerger service,
            Navigator navigator
    ) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.service = service;
        this.navigator = navigator;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout layout = new VerticalLayout();

        setContent(layout);
        layout.setMargin(true);

        propertiesLayout = new VerticalLayout();
        propertiesLayout.setSpacing(true);
        propertiesLayout.setWidth("420px");

        form = new Form();
        form.getLayout().setStyleName("properties-tab");
        form.setFormFieldFactory(new PropertyFieldFactory(this));
        // Errors stay hidden while editing and are reported only by the error dialog in save.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        // Unbuffered, so field edits go straight into the bound listener bean.
        form.setBuffered(false);
        form.setSizeFull();
        propertiesLayout.addComponent(form);

        addComponent(propertiesLayout);
    }

    @Override
    public void load(TransactionListener listener) {
        updating = true;
        this.listener = listener;
        BeanItem item = new BeanItem(listener);
        // The form creates its fields here, so the text change hook has to be attached after this
        // call.
        form.setItemDataSource(item, propertyNames);

        bindTextChangeListener();
        updating = false;
    }

    private void bindTextChangeListener() {
        Field beanName = form.getField("beanName");

        TextField className = (TextField) form.getField("className");
        className.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            // Only a bean name that already has a value is rewritten, so namespace app and typed
            // text MyListener give app_MyListener, while a blank bean name stays blank.
            if (StringUtils.isNotBlank((String) beanName.getValue()))
                beanName.setValue(project.getNamespace() + "_" + event.getText());
        });
    }

    @Override
    public boolean save(TransactionListener listener) {
        try {
            // Runs the field validators, and on the first failure shows it and stops the save
            // before anything is applied.
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }

        // With both listener kinds switched off, a message is shown and nothing is applied.
        if (!hasListenerEnabled()) {
            app.showMessage(messages.getMessage("TransactionListenerPropertiesPanel.notImpl"));
            return false;
        }

        service.applyProperties(listener);
        return true;
    }

    private boolean hasListenerEnabled() {
        List<String> listenerNames = Arrays.asList(
                "afterCompleteTransactionListener",
                "beforeCommitTransactionListener"
                );

        // Counts the flags that are off: with two flags, a count of two means both are off and
        // false is returned, while one or zero means at least one is on.
        int count = 0;
        for (String name : listenerNames) {
            boolean val = (boolean) form.getField(name).getValue();
            if (!val) {
                count++;
            }
        }

        return count < listenerNames.size();
    }

    @Override
    public void discard() {
    }

    @Override
    public void focusFirst() {
        if (form != null) {
            form.focus();
        } else {
            focus();
        }
    }
}
