/*
 * Backs the view editor. It wraps a ViewEditorModelBean, revalidates on every bean property
 * change, and keeps a ViewBuilder and ViewTreeModel in step with the selected entity, parent view
 * and system-property flags. Changing the entity rebuilds both objects, while update swaps in a
 * new bean and reuses an existing tree model. Selecting a class property that the builder has
 * checked creates a nested PresentationModel, whose view and fetch-type changes are pushed into
 * the builder and tree. Validation errors are turned into ValidationInfo for the dialog, each
 * pointing at the component registered for its property.
 */
package com.telsaria.studio.intellij.ui.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.validation.Severity;
import com.jgoodies.validation.Validatable;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.message.AbstractValidationMessage;
import com.jgoodies.validation.util.DefaultValidationResultModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

public class ViewEditorPresentationModel extends PresentationModel<ViewEditorModelBean> implements Validatable {
    /**
     * Allows word characters, dollar, dot and hyphen in any count. For example, "my-view.v2"
     * matches, but "my view" fails because of the space.
     */
    private static final Pattern viewNamePattern = Pattern.compile("[\\w\\d_$\\.-]*");

    private final ViewController viewController;
    private final StudioProject studioProject;
    private final boolean isNew;

    private ViewTreeModel treeModel;
    private ViewBuilder viewBuilder;
    private PresentationModel<ViewPropertyBindingModel> selectedPropertyModel = null;
    private String error;
    /**
     * Each entry has the form EntityName.attributeName, one per id attribute not named id. The
     * list is filled once in the constructor.
     */
    private List<String> customIdAttributeNames = new ArrayList<>();

    private ValidationResultModel validationResultModel;
    /**
     * Maps a bean property name to the component that its validation messages should point at.
     */
    private Map<String, JComponent> componentsValidationBinding = new HashMap<>();

    ViewEditorPresentationModel(ViewEditorModelBean bean, ViewController viewController, StudioProject studioProject, boolean isNew) {
        super(bean);
        this.viewController = viewController;
        this.studioProject = studioProject;
        this.isNew = isNew;

        validationResultModel = new DefaultValidationResultModel();
        initCustomIdAttributes();

        // This listener has no property filter, so any bean property change reruns validate. The
        // explicit call below sets the initial result.
        addBeanPropertyChangeListener(evt -> validationResultModel.setResult(validate()));
        validationResultModel.setResult(validate());

        addBeanPropertyChangeListener("entity", evt -> onEntityChanged((Entity) evt.getOldValue(), (Entity) evt.getNewValue()));

        addBeanPropertyChangeListener("parentName", evt -> {
            Entity selectedEntity = getBean().getEntity();
            if (selectedEntity != null) {
                // The parent view is looked up on the current entity. The builder and tree are
                // updated only when both exist, which is not the case after a cyclic-reference
                // failure.
                View selectedEntityView = selectedEntity.getView((String) evt.getNewValue());
                if (viewBuilder != null && treeModel != null) {
                    viewBuilder.updateParent(selectedEntityView);
                    treeModel.update();
                }
            }
        });
        addBeanPropertyChangeListener("showSystemProperties", evt -> {
            if (treeModel != null) {
                treeModel.setShowSystemProperties(getBean().isShowSystemProperties());
            }
        });
        addBeanPropertyChangeListener("systemProperties", evt -> {
            if (treeModel != null) {
                treeModel.setSystemProperties((Boolean) evt.getNewValue());
            }
        });

        // Initialize view builder and view tree model
        onEntityChanged(null, bean.getEntity());
    }

    /**
     * @see #setBean(ViewEditorModelBean bean)
     */
    public void update(ViewModel viewModel) {
        // The fresh bean carries over only the showSystemProperties toggle from the old bean.
        // setBean then rebinds all property models to it.
        ViewEditorModelBean newBean = new ViewEditorModelBean(viewModel);
        newBean.setShowSystemProperties(getBean().isShowSystemProperties());
        setBean(newBean);

        // Clears any earlier cyclic-reference error before the new view is examined.
        setError(null);
        if (newBean.getEntity() != null) {
            try {
                ViewBuilder newBuilder = new ViewBuilder(newBean.getView(), viewController, customIdAttributeNames);
                setViewBuilder(newBuilder);

                // An existing tree receives the new builder instead of being replaced, so no
                // treeModel change event is fired.
                if (treeModel != null) {
                    treeModel.replaceViewBuilder(newBuilder);
                } else {
                    ViewTreeModel newTreeModel = new ViewTreeModel(getModel("properties"),
                            newBuilder, customIdAttributeNames,
                            newBean.isShowSystemProperties(), newBean.isSystemProperties());
                    this.setTreeModel(newTreeModel);
                }
            } catch (CyclicViewReferenceException e) {
                onCyclicReferenceException();
            }
        }
        // The selected property is looked up again by FQN in the current tree. If it is not found,
        // or there is no tree, onPropertySelected clears the selection.
        if (selectedPropertyModel != null) { // Rebind selected property model
            String propertyFqn = selectedPropertyModel.getBean().getProperty().getFqn();
            onPropertySelected(treeModel != null ? treeModel.getPropertyByFqn(propertyFqn) : null);
        }
        // resetChanged marks the freshly loaded state as unmodified, so isChanged, which the
        // dialog's cancel check reads, starts as false.
        resetChanged();
    }

    private void onCyclicReferenceException() {
        setError("View has cyclic reference, that is not permitted. You should fix it manually, to edit it.");
    }

    private void initCustomIdAttributes() {
        for (Entity entity : studioProject.getEntities()) {
            for (EntityAttribute attribute : entity.getAllAttributes()) {
                // For example, an entity Order with an id attribute named code adds "Order.code",
                // while an id attribute named id is skipped.
                if (attribute.isId() && !attribute.getName().equals("id")) {
                    customIdAttributeNames.add(entity.getName() + "." + attribute.getName());
                }
            }
        }
    }

    private void onEntityChanged(Entity oldEntity, Entity newEntity) {
        ViewEditorModelBean bean = getBean();
        if (newEntity != null) {
            // The builder and tree are rebuilt only when the entity actually differs. A null
            // entity drops both.
            if (!newEntity.equals(oldEntity)) {
                setError(null);
                try {
                    ViewBuilder newBuilder = new ViewBuilder(bean.getView(), viewController, customIdAttributeNames);
                    // The toggle is set from hasCheckedSystemProperties before the tree is built,
                    // because the tree reads it in its constructor.
                    bean.setShowSystemProperties(newBuilder.hasCheckedSystemProperties());
                    setViewBuilder(newBuilder);
                    ViewTreeModel newTreeModel = new ViewTreeModel(getModel("properties"), newBuilder,
                            customIdAttributeNames, bean.isShowSystemProperties(), bean.isSystemProperties());
                    setTreeModel(newTreeModel);
                } catch (CyclicViewReferenceException e) {
                    // On a cycle, both the tree and builder are cleared and the error is set, so
                    // no tree is offered for this entity.
                    setTreeModel(null);
                    setViewBuilder(null);
                    onCyclicReferenceException();
                }
            }
        } else {
            setTreeModel(null);
            setViewBuilder(null);
        }
    }


    /**
     * Collects ERROR-severity messages keyed by bean property. A name can collect several messages
     * at once, such as a pattern failure and a duplicate.
     */
    public ValidationResult validate() {
        ValidationResult result = new ValidationResult();
        Entity entity = (Entity) getValue("entity");
        if (entity == null) {
            result.add(new PropertyValidationMessage("entity", "Field is mandatory"));
        }

        String name = StringUtils.trimToNull((String) getValue("name"));
        if (name == null) {
            result.add(new PropertyValidationMessage("name", "Field is mandatory"));
        }

        ViewConfig viewConfig = (ViewConfig) getValue("viewConfig");
        if (viewConfig == null) {
            result.add(new PropertyValidationMessage("viewConfig", "Field is mandatory"));
        }

        String parentName = StringUtils.trimToNull((String) getValue("parentName"));
        // isOverwrite returns a primitive boolean, so this value is boxed and never null.
        boolean overwrite = (Boolean) getValue("overwrite");

        if (entity != null && name != null && viewConfig != null) {
            String nameValue = Strings.nullToEmpty(name);
            for (View view : entity.getViews()) {
                if (view.getViewConfig() == null) continue;

                // Duplicate names are checked only for new views. A view with the same name and
                // the same config always clashes. A same-named view in another config is allowed
                // only when it is the chosen parent or overwrite is set. For example, a new view
                // "browse" in config A, where the entity has "browse" in config B, is an error
                // unless parentName is "browse" or overwrite is on.
                if (isNew && nameValue.equals(view.getName())) {
                    if (view.getViewConfig().equals(viewConfig)) {
                        result.add(new PropertyValidationMessage("name",
                                EntityResourceBundle.message("ViewPropertiesPanel.viewNameExist")));
                    } else if (!view.getName().equals(parentName) && !Boolean.TRUE.equals(overwrite)) {
                        result.add(new PropertyValidationMessage("name",
                                EntityResourceBundle.message("ViewPropertiesPanel.viewNameExist")));
                    }
                }
            }
        }
        if (name != null) {
            Matcher matcher = viewNamePattern.matcher(name);
            if (!matcher.matches()) {
                result.add(new PropertyValidationMessage("name", "Not valid view name"));
            }
            // Built-in view names are reserved. The match is exact and case-sensitive, applied to
            // the trimmed name.
            if (Arrays.asList("_local", "_minimal", "_base").contains(name)) {
                result.add(new PropertyValidationMessage("name",
                        EntityResourceBundle.message("ViewPropertiesPanel.reservedSystemViewName")));
            }
        }

        return result;
    }

    public boolean isNew() {
        return isNew;
    }


    public List<ValidationInfo> collectValidationInfo() {
        // While a cyclic-reference error is present, field validation is hidden and the dialog
        // receives no messages.
        if (error != null) {
            return Collections.emptyList();
        }

        // Only PropertyValidationMessage errors are converted. Each is attached to the component
        // bound for its property, or to no component when no binding exists.
        return StreamEx.of(validationResultModel.getResult().getErrors())
                .select(PropertyValidationMessage.class)
                .map(o -> new ValidationInfo(o.formattedText(), componentsValidationBinding.get(o.property)))
                .toList();
    }


    public ValidationResultModel getValidationResultModel() {
        return this.validationResultModel;
    }


    public void bindComponentToPropertyValidationMessage(String property, JComponent component) {
        componentsValidationBinding.put(property, component);
    }

    public void handleShowSystemPropertiesLink() {
        getBean().setShowSystemProperties(!getBean().isShowSystemProperties());
    }

    public ViewTreeModel getTreeModel() {
        return treeModel;
    }
    private void setTreeModel(ViewTreeModel treeModel) {
        this.treeModel = treeModel;
        // Passing null as the old value makes the event fire every time, even when the same model
        // or null is set again.
        firePropertyChange("treeModel", null, treeModel);
    }

    public ViewBuilder getViewBuilder() {
        return viewBuilder;
    }
    private void setViewBuilder(ViewBuilder viewBuilder) {
        this.viewBuilder = viewBuilder;
        firePropertyChange("viewBuilder", null, viewBuilder);
    }

    public String getError() {
        return error;
    }
    private void setError(String error) {
        // Equal values, including two nulls, return early so listeners see only real changes.
        if (Objects.equals(error, this.error)) {
            return;
        }
        String oldError = this.error;
        this.error = error;
        firePropertyChange("error", oldError, error);
    }

    public PresentationModel<ViewPropertyBindingModel> getSelectedProperty() {
        return selectedPropertyModel;
    }
    private void setSelectedPropertyModel(PresentationModel<ViewPropertyBindingModel> selectedPropertyModel) {
        // The previous nested model is released before being replaced, so it stops listening to
        // its bean.
        if (this.selectedPropertyModel != null) {
            this.selectedPropertyModel.release();
        }

        this.selectedPropertyModel = selectedPropertyModel;
        firePropertyChange("selectedProperty", null, selectedPropertyModel);
        if (selectedPropertyModel != null) {
            // Listeners are attached only when a model is newly created here. onPropertySelected
            // reuses an existing model through setBean, which keeps the listeners already added.
            setupSelectedPropertyModel(selectedPropertyModel);
        }
    }

    public boolean isPropertyEnabled(View.Property propertyNode) {
        return viewBuilder != null && !viewBuilder.isDisabled(propertyNode);
    }

    public void onPropertySelected(View.Property property) {
        // Only class-typed properties that the builder has checked get a detail model; anything
        // else clears the selection. viewBuilder must be non-null whenever a property is passed.
        if (property != null && property.isClass() && viewBuilder.isChecked(property)) {
            if (selectedPropertyModel != null) {
                selectedPropertyModel.setBean(new ViewPropertyBindingModel(property));
            } else {
                setSelectedPropertyModel(new PresentationModel<>(new ViewPropertyBindingModel(property)));
            }
        } else {
            setSelectedPropertyModel(null);
        }
    }

    private void setupSelectedPropertyModel(PresentationModel<ViewPropertyBindingModel> propertyModel) {
        propertyModel.addBeanPropertyChangeListener("view", evt -> {
            View viewNew = (View) evt.getNewValue();
            View viewOld = (View) evt.getOldValue();
            View.Property property = propertyModel.getBean().getProperty();
            try {
                // The builder needs both the old and new views to swap the property's view.
                viewBuilder.changeView(property, viewOld, viewNew);
            } catch (CyclicViewReferenceException e) {
                // On a cycle, the property is unchecked and rechecked in the builder, and an error
                // dialog is shown.
                viewBuilder.uncheck(property);
                viewBuilder.check(property);
                Messages.showErrorDialog("Selected view has cyclic reference, you should fix it manually.",
                        "Cyclic View Reference");
            } finally {
                // The tree node is refreshed whether or not the change succeeded.
                treeModel.updatePropertyNode(property);
            }
        });
        // A fetch-type change only needs the node redrawn; the builder is not touched.
        propertyModel.addBeanPropertyChangeListener("fetchType", evt -> treeModel.updatePropertyNode(propertyModel.getBean().getProperty()));
    }



    public static class PropertyValidationMessage extends AbstractValidationMessage {
        /**
         * The name of the bean property the message belongs to, used to find the component in
         * collectValidationInfo.
         */
        final String property;

        protected PropertyValidationMessage(String property, String formattedText) {
            super(formattedText, Severity.ERROR);
            this.property = property;
        }
    }


}
