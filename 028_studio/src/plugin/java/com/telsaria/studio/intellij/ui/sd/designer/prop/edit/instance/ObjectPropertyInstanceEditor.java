/*
 * Runs the shared dialog flow for editing one object-valued property. editProperty takes the
 * current value, or a fresh one from newValue, lets the subclass build a property form bound to a
 * bean over that value, and shows the dialog. Subclasses supply the value type, the bean, the
 * ordered property ids and the Swing component for each property; the nested factory routes field
 * creation back to createFormComponent. On OK, the bean's value model goes to the commit listener
 * and the dialog closes. setScreen and setComponent supply the context used by fields and key
 * suggestions.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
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
import com.intellij.ui.components.JBScrollPane;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObjectPropertyInstanceEditor extends CubaDialogWrapper implements ObjectPropertyHandler {
    protected CommitListener commitListener;
    protected Screen screen;
    protected JPanel mainPanel;
    protected Project project;
    protected ValueModel valueModel;
    protected AbstractPropertyForm<ValueModelBean> form;
    protected Component component;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;
    protected Entity entity;

    public ObjectPropertyInstanceEditor(Project project) {
        super(project);
        this.project = project;
        setResizable(false);
        isCtrlEnterCommitShortcut = true;
        // init() makes the dialog build its center panel here, so mainPanel exists before
        // editProperty adds the form to it.
        init();
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Each time the key is requested, the dialog width is fixed at 500 pixels and the current
        // height is kept.
        setSize(500, getSize().height);
        return super.getDimensionServiceKey();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        mainPanel = new JPanel(new BorderLayout());
        final JBScrollPane scrollPane = new JBScrollPane(mainPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }

    @Override
    public void editProperty(@Nullable Object instanceObject, CommitListener commitListener) {
        this.commitListener = commitListener;
        // A null instance starts from the subclass's empty value; otherwise the form edits
        // whatever copy() returns.
        valueModel = instanceObject == null ? newValue() : ((ValueModel) instanceObject).copy();
        createPropertiesForm();
        // The form built just above goes into the center of mainPanel, which sits inside the
        // scroll pane from createCenterPanel.
        mainPanel.add(form, BorderLayout.CENTER);
        show();
    }

    protected abstract ValueModel newValue();

    protected void createPropertiesForm() {
        FormFieldFactory<ValueModelBean> formFieldFactory = new ValueModelFormFieldFactory();
        form = new ValueModelPropertyForm<>(formFieldFactory);
    }

    protected void setFormBeanDataSource() {
        form.setBeanDataSource(getValueModelBean(), getPropertiesIds());
    }

    protected abstract ValueModelBean getValueModelBean();

    protected abstract List<String> getPropertiesIds();

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // Before editProperty has built a form there is nothing to focus; afterwards focus goes to
        // the field of the first property id.
        if (form == null)
            return null;
        else
            return form.getField(getPropertiesIds().get(0));
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    protected abstract JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName);

    @Override
    protected void doOKAction() {
        commit();
    }

    protected void commit() {
        // Skipping while the OK action is disabled keeps commit from delivering a value that the
        // OK button would not accept.
        if (!getOKAction().isEnabled())
            return;

        ValueModel value = buildValue();
        commitListener.commitValue(value);
        close(OK_EXIT_CODE);
    }

    protected ValueModel buildValue() {
        return form.getBean().getValueModel();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // The result lists the base dialog's checks first, then the form's field checks, then
        // whatever a subclass adds in collectValidateInfo.
        List<ValidationInfo> info = new ArrayList<>(super.doValidateAll());
        info.addAll(form.validateForm());
        collectValidateInfo(info);
        return info;
    }

    /**
     * Hook for subclasses to append extra problems; it adds nothing by default.
     */
    protected void collectValidateInfo(List<ValidationInfo> info) {
    }

    public void setComponent(Component component) {
        this.component = component;
        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        // findEntity receives whatever screen setScreen last stored, or null if setScreen was
        // never called, so call order decides which screen is searched.
        entity = ObjectPropertyHelper.findEntity(screen, dataAwarePropertyUtils, component);
    }

    @NotNull
    protected Supplier<String> defaultKeySupplier(final String fieldName, final LocMessageField locMessageField) {
        PsiNameHelper manager = PsiNameHelper.getInstance(project);
        // The key is worked out on each get() from the component id and field text at that moment.
        // A component id "nameField" with field "caption" gives "nameField.caption". With no id,
        // non-empty text is converted to a Java identifier. With neither, the plain field name is
        // used.
        return () -> {
            String componentId = ModelHelper.getComponentIdOrTag(component);
            String description = locMessageField.getText();

            if (!Strings.isNullOrEmpty(componentId)) {
                return componentId + '.' + fieldName;
            } else if (!Strings.isNullOrEmpty(description)) {
                return NamingUtil.convertToJavaIdentifier(description, manager);
            } else {
                return fieldName;
            }
        };
    }

    public class ValueModelFormFieldFactory implements FormFieldFactory<ValueModelBean> {

        protected ValueModelFormFieldFactory() {
        }

        @Nullable
        @Override
        public JComponent createComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName) {
            // Delegates to the editor's own createFormComponent, so each subclass decides the
            // widget for each property.
            return createFormComponent(formModel, propertyName);
        }
    }
}
