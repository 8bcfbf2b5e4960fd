/*
 * Base dialog for editing structured property values through a generated form. The constructor
 * calls init, which builds the empty main panel. editProperty stores the commit listener, takes a
 * copy of the given value or a fresh newValue, and asks createPropertiesForm for the form before
 * showing it. Subclasses supply the value type, the bean wrapper, the ordered property ids and one
 * field per id. On OK, commit checks that the OK action is enabled, builds the value from the
 * form's bean and passes it to the listener. Validation combines the base, form and subclass
 * results.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiNameHelper;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObjectPropertyInstanceEditor extends CubaDialogWrapper implements ObjectPropertyHandler {

    /**
     * Set by editProperty and used by commit, so OK only works after editProperty has run.
     */
    protected ObjectPropertyHandler.CommitListener commitListener;

    protected Screen screen;
    protected JPanel mainPanel;
    protected Project project;
    protected ValueModel valueModel;
    protected AbstractPropertyForm<ValueModelBean> form;

    /**
     * Set by setComponent, or directly by a subclass; defaultKeySupplier reads it each time a key
     * is needed.
     */
    protected Component component;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;
    protected Entity entity;

    public ObjectPropertyInstanceEditor(Project project) {
        super(project);

        this.project = project;

        isCtrlEnterCommitShortcut = true;
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        mainPanel = new JPanel(new BorderLayout());
        // Sets a 400 pixel minimum width with no minimum height; editProperty adds the form later.
        mainPanel.setMinimumSize(new Dimension(400, 0));
        return mainPanel;
    }

    @Override
    public void editProperty(@Nullable Object value, CommitListener commitListener) {
        this.commitListener = commitListener;

        // The form edits the result of copy() or newValue, not the passed reference. Subclass
        // getValueModelBean implementations read this field, so it must be set before
        // createPropertiesForm runs.
        valueModel = value == null ? newValue() : ((ValueModel) value).copy();
        createPropertiesForm();

        mainPanel.add(form, BorderLayout.CENTER);

        show();
    }

    protected abstract ValueModel newValue();

    protected void createPropertiesForm() {
        ValueModelFormFieldFactory formFieldFactory = new ValueModelFormFieldFactory(this);
        form = new ValueModelPropertyForm<>(formFieldFactory);
    }

    /**
     * Needs both the form from createPropertiesForm and valueModel, which is why subclasses call
     * it after super.createPropertiesForm.
     */
    protected void setFormBeanDataSource() {
        form.setBeanDataSource(getValueModelBean(), getPropertiesIds());
    }

    protected abstract ValueModelBean getValueModelBean();

    protected abstract List<String> getPropertiesIds();

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Before editProperty builds the form there is nothing to focus. Afterwards focus goes to
        // the field of the first property id, so getPropertiesIds must return at least one id.
        if (form == null) {
            return null;
        }
        return form.getField(getPropertiesIds().get(0));
    }

    /**
     * The screen is read by setComponent and passed to the message fields that subclasses create,
     * so set it before both.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    @Override
    protected void doOKAction() {
        commit();
    }

    protected void commit() {
        // When validation has disabled OK, the dialog stays open and nothing is committed.
        if (!getOKAction().isEnabled()) {
            return;
        }
        ValueModel valueModel = buildValue();
        commitListener.commitValue(valueModel);
        close(0);
    }

    protected ValueModel buildValue() {
        return form.getBean().getValueModel();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Copies the base results into a new list, then adds the form's errors and any that
        // collectValidateInfo appends.
        List<ValidationInfo> infoList = new ArrayList<>(super.doValidateAll());
        infoList.addAll(form.validateForm());
        collectValidateInfo(infoList);
        return infoList;
    }

    /**
     * Hook for subclasses to append their own validation errors; it adds nothing here.
     */
    protected void collectValidateInfo(List<ValidationInfo> infoList) {
    }

    /**
     * Uses the current screen to find the entity, so setScreen should come first.
     */
    public void setComponent(Component component) {
        this.component = component;

        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        entity = ObjectPropertyHelper.findEntity(screen, dataAwarePropertyUtils, component);
    }

    @NotNull
    protected Supplier<String> defaultKeySupplier(final String fieldName, final LocMessageField locMessageField) {
        // The name helper is fetched once. The returned supplier works out the key on every call
        // from the current component id and the field's current text.
        PsiNameHelper manager = PsiNameHelper.getInstance(project);
        return () -> {
            String componentId = ModelHelper.getComponentIdOrTag(component);
            String description = locMessageField.getText();

            // Priority goes to the component id or tag plus the field name, e.g.
            // ordersTable.valueDescription. Next comes the typed description converted to a Java
            // identifier, and last the bare field name.
            if (!Strings.isNullOrEmpty(componentId)) {
                return componentId + '.' + fieldName;
            } else if (!Strings.isNullOrEmpty(description)) {
                return NamingUtil.convertToJavaIdentifier(description, manager);
            } else {
                return fieldName;
            }
        };
    }

    /**
     * Subclasses return the field bound to the given property id's channel in formModel, or null
     * for ids they do not handle.
     */
    protected abstract JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String fieldName);
}
