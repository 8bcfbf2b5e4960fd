/*
 * Builds a template-creation form. The constructor asks the subclass for the dialog, then walks
 * the template's visible properties for the dialog's step and creates one Swing input per
 * property, registering it in the dialog's properties and components maps under the property code.
 * A view combo reads the entity combo registered under its related property, so the entity
 * property must come earlier in the template's property list. Entities go through a per-wizard
 * cache of editable models kept in the wizard context. Creating or editing a view updates every
 * view combo bound to the same entity combo, and build then lays out the dialog.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.AgentType;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateProperty.PropertyType;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.model.template.ServiceMethodInfo;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtilsKt;
import com.telsaria.studio.intellij.action.creation.template.cuba.StudioViewComponent;
import com.telsaria.studio.intellij.action.creation.template.front.ComboWithEditField;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.FactoryMap;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.model.TemplateProperty.PropertyType.*;

public abstract class BaseTemplateCreationForm$Builder<T extends BaseTemplateCreationForm<M>, M extends CreateFromTemplateModel> {
    /**
     * Sentinel entry placed at the top of view combos. The handlers compare against this exact
     * instance with ==, so the inserted item must be this constant and not an equal string.
     */
    private final String CREATE_VIEW = "Create view...";

    protected T dialog;
    protected TemplateWizardContext context;
    protected Project project;
    protected StudioProject studioProject;

    /**
     * Maps each entity to the object the view fields work on. It is stored in the wizard context,
     * so every step sees the same models and the view changes made on them.
     */
    private Map<Entity, Entity> entityModels;

    public BaseTemplateCreationForm$Builder(Project project, TemplateStep step, TemplateWizardContext context, M model) {
        this.studioProject = StudioProject.getInstance(project);
        this.project = project;
        this.context = context;
        // The dialog must exist before the step, title and fields are set. Field creation writes
        // into its maps, and setTemplate uses its stepFilter, which compares against the step
        // assigned on the next line.
        this.dialog = createDialog(project, context, model);
        this.dialog.step = step;
        dialog.titleLabel.setText(model.getTemplate().getName());

        // Must run before setTemplate, because entity and view fields look up entityModels while
        // they are being built.
        initEntityModels();
        setTemplate(model.getTemplate());
    }


    protected abstract T createDialog(Project project, TemplateWizardContext context, M template);

    /**
     * Reuses the map that an earlier step already stored in the context, or creates one and stores
     * it.
     */
    private void initEntityModels() {
        entityModels = CommonTemplateWizardKeys.ENTITY_MODELS.getData(context);

        if (entityModels == null) {
            //noinspection unchecked
            entityModels = FactoryMap.create(key -> {
                Entity entity = (Entity) key;
                if (!AppStudioUtils.b())
                    return entity;

                if (entity instanceof BaseEntity)
                    return ((BaseEntity) entity).createBaseEntityModel();
                else if (entity instanceof EntityPsi)
                    return entity.getModel();

                return entity;
            });

            CommonTemplateWizardKeys.ENTITY_MODELS.putData(context, entityModels);
        }
    }

    private void setTemplate(CommonTemplate template) {
        this.dialog.template = template;

        // Hidden properties and properties of other steps get no component, so they have no entry
        // in properties or components either.
        for (TemplateProperty templateProperty : template.getProperties()) {
            if (!templateProperty.isHide() && dialog.stepFilter.test(templateProperty)) {
                field(templateProperty);
            }
        }
    }

    /**
     * A second property with the same code fails before any component is created. A null component
     * leaves both maps untouched.
     */
    protected void field(TemplateProperty property) {
        checkField(property.getCode());

        JComponent field = createField(property);

        if (field != null) {
            dialog.properties.put(property.getCode(), property);
            dialog.components.put(property.getCode(), field);
        }
    }

    /**
     * Dispatches on property type. A type without a branch here, such as FILE_NAME, throws
     * UnsupportedOperationException unless a subclass overrides this method.
     */
    protected JComponent createField(TemplateProperty property) {
        PropertyType propertyType = property.getPropertyType();
        if (propertyType == STRING) {
            return createTextField(property);
        } else if (propertyType == INTEGER) {
            return createIntegerField(property);
        } else if (propertyType == PX_SIZE) {
            return createPxField(property);
        } else if (propertyType == BOOLEAN) {
            return createBooleanField(property);
        } else if (propertyType == MULTI_OPTION) {
            return createMultiOptionField(property);
        } else if (propertyType == OPTION) {
            return createOptionField(property);
        } else if (propertyType == TABLE_TYPE) {
            return createTableTypeField();
        } else if (propertyType == AGENT_TYPE) {
            return createAgentField();
        } else if (propertyType == ENTITY) {
            return createEntityField(property);
        } else if (propertyType == VIEW) {
            return createViewField(property);
        } else if (propertyType == PropertyType.VIEW_COMPONENT) {
            return createViewComponentField(property);
        } else if (propertyType == SCREEN) {
            return createScreenField();
        } else if (propertyType == REST_QUERY) {
            return createRestQueryField(property);
        } else if (propertyType == REST_SERVICE_METHOD) {
            return createRestServiceMethodField(property);
        }

        throw new UnsupportedOperationException();
    }

    private JComponent createViewComponentField(TemplateProperty property) {
        StudioViewComponent viewComponent = new StudioViewComponent(project, property,
                StudioViewComponent.ViewCode.viewCodeFromPropertyCode(property.getCode()), context);

        // The component refreshes each time the form's activate method runs the update listeners.
        dialog.updateListeners.add(viewComponent::update);
        return viewComponent;
    }

    private void checkField(String fieldName) {
        if (dialog.properties.containsKey(fieldName)) {
            throw new IllegalStateException(String.format("Field with name %s already exists", fieldName));
        }
    }

    /**
     * Lays out the dialog after all fields are registered and returns the same dialog instance
     * created in the constructor.
     */
    public T build() {
        dialog.init();
        return dialog;
    }

    @NotNull
    protected JBTextField createTextField(TemplateProperty property) {
        return new JBTextField(property.getDefaultValue());
    }

    @NotNull
    private JBTextField createIntegerField(TemplateProperty property) {
        return createTextField(property);
    }

    @NotNull
    private JBTextField createPxField(TemplateProperty property) {
        return createTextField(property);
    }

    @NotNull
    private JBCheckBox createBooleanField(TemplateProperty property) {
        JBCheckBox checkBox = new JBCheckBox();
        String defaultValue = property.getDefaultValue();
        // A missing or empty default leaves the box unchecked. Any text other than true (in any
        // case) also gives false.
        if (StringUtils.isNotEmpty(defaultValue)) {
            checkBox.setSelected(Boolean.parseBoolean(defaultValue));
        }
        return checkBox;
    }

    @NotNull
    private JComponent createMultiOptionField(TemplateProperty property) {
        // The default is a comma-separated list matched exactly against option names, with no
        // trimming. For example, a default of a,c with options a, b and c checks a and c, but "a,
        // c" would not match c because of the space.
        String defaultValue = property.getDefaultValue();
        List<String> defaultValues = StringUtils.isNotEmpty(defaultValue) ?
                Arrays.stream(defaultValue.split(","))
                        .collect(Collectors.toList()) :
                Collections.emptyList();

        JPanel checkBoxPanel = new JPanel();
        // Three rows with as many columns as needed, filled row by row. Seven options give three
        // rows of three columns, with the last row holding one box.
        checkBoxPanel.setLayout(new GridLayout(3, 0));
        for (String value : property.getOptions()) {
            JBCheckBox checkBox = new JBCheckBox(value);
            checkBox.setSelected(defaultValues.contains(value));
            // The option text is stored as the component name, and getValue reads the selected
            // names back from it.
            checkBox.setName(value);
            checkBoxPanel.add(checkBox);
        }
        return checkBoxPanel;
    }

    @NotNull
    private ComboBox<?> createOptionField(TemplateProperty property) {
        ComboBox<Object> comboBox = new ComboBox<>();
        for (String option : property.getOptions()) {
            comboBox.addItem(option);
        }
        String defaultValue = property.getDefaultValue();
        if (StringUtils.isNotEmpty(defaultValue)) {
            // On a non-editable combo, setSelectedItem ignores a value that is not in the list. An
            // unknown default therefore leaves the first option selected.
            comboBox.setSelectedItem(defaultValue);
        }
        return comboBox;
    }

    @NotNull
    private ComboBox<?> createTableTypeField() {
        ComboBox<Object> comboBox = new ComboBox<>();

        String version = studioProject.getBaseProjectsGroup().getVersion();

        // compare(...) >= 0 keeps only the table types whose minimum version is at or below the
        // project's platform version.
        StreamEx.of(TableType.values())
                .filter(item -> PlatformVersion.compare(version, item.getMinVersion()) >= 0)
                .forEach(comboBox::addItem);

        comboBox.setSelectedItem(TableType.GROUP_TABLE);
        return comboBox;
    }

    @NotNull
    private ComboBox<?> createAgentField() {
        ComboBox<Object> comboBox = new ComboBox<>();
        for (AgentType agentType : AgentType.values()) {
            comboBox.addItem(agentType);
        }
        return comboBox;
    }

    /**
     * Offers entities of this project and all base projects, except embeddables, mapped
     * superclasses and sys$KeyValueEntity. It preselects the property's stored value when there is
     * one, and otherwise selects nothing.
     */
    protected SGroupEntityCombo<Entity> createEntityField(TemplateProperty property) {
        SGroupEntityCombo<Entity> combo = new SGroupEntityCombo<>();


        List<Entity> entities = studioProject.getProjectEntities();

        entities.addAll(StreamEx.of(studioProject.allBaseProjects())
                .flatCollection(BaseProject::getAllEntities).toList());

        combo.setItems(StreamEx.of(entities)
                .filter(item -> !item.isEmbeddable() && !item.isMappedSuperclass() &&
                        !"sys$KeyValueEntity".equals(item.getName()))
                .toList());

        if (property.getValue() != null) {
            combo.selectItem((Entity) property.getValue());
        } else {
            combo.setSelectedItem(null);
        }

        // Attaches type-to-search to the combo. The created object installs itself, so no
        // reference to it is kept.
        new ComboboxSpeedSearch(combo);

        return combo;
    }

    /**
     * Returns the cached model for the selected entity rather than the entity itself, or null when
     * nothing is selected.
     */
    private Entity getEntity(SGroupEntityCombo<Entity> combo) {
        Entity item = combo.getSelectedObject();

        return item != null ? entityModels.get(item) : null;
    }

    /**
     * Collects screens from this project, its base projects and each CUBA module's main module
     * scope, and keeps only the extendable ones.
     */
    private ComboBox<Screen> createScreenField() {
        ComboBox<Screen> combo = new ComboBox<>();

        // add screens from this and dependent projects
        List<Screen> screens = new ArrayList<>(studioProject.getScreens());
        studioProject.allBaseProjects().forEach(baseProject -> {
            screens.addAll(baseProject.getScreens());
        });

        StreamEx.of(CubaModuleUtilsKt.getCubaModules(project)).flatCollection(cubaModule -> {
            Module module = cubaModule.getMain(project);
            if (module != null) {
                ScreenLoader loader = ScreenLoader.getInstance(project);
                return loader.loadScreens(module.getModuleWithDependenciesAndLibrariesScope(false));
            }
            // Screens loaded from modules are kept only when they have an XML descriptor.
            return null;
        }).filter(s -> s != null && s.getDescriptor() != null).forEach(screens::add);

        // distinct drops a screen that was found through more than one source, using Screen's
        // equals.
        screens.stream().distinct()
                .filter(this::isScreenExtendable)
                .sorted(Comparator.comparing((Screen s) -> s instanceof BaseScreen)
                        .thenComparing(this::getScreenSortingKey))
                .forEach(combo::addItem);
        return combo;
    }

    /**
     * A screen counts as extendable only when getSingleController returns a class that is not
     * final and the screen has a screen item.
     */
    private boolean isScreenExtendable(Screen screen) {
        PsiClass controller = screen.getSingleController();
        if (controller == null) {
            return false;
        }

        if (controller.hasModifierProperty(PsiModifier.FINAL)) {
            return false;
        }

        return screen.getScreenItem() != null;
    }

    private String getScreenSortingKey(Screen screen) {
        XmlFile descriptor = screen.getDescriptor();
        if (descriptor != null) {
            return descriptor.getName();
        }
        return screen.getId();
    }

    protected ComboBox<RestQuery> createRestQueryField(TemplateProperty property) {
        ComboBox<RestQuery> combo = new ComboBox<>();
        // The leading null entry lets the user leave the query unset, in which case getValue
        // returns null.
        combo.addItem(null);

        studioProject.getRestQueries().forEach(combo::addItem);
        return combo;
    }

    protected ComboBox<ServiceMethodInfo> createRestServiceMethodField(TemplateProperty property) {
        ComboBox<ServiceMethodInfo> combo = new ComboBox<>();
        // Null entry first so that no service method can be chosen.
        combo.addItem(null);
        // Adds one entry per method of every REST service, pairing each method with its service.
        studioProject.getRestServices().forEach(restService -> {
            restService.getMethods().forEach(method -> {
                combo.addItem(new ServiceMethodInfo(restService, method));
            });
        });
        return combo;
    }

    /**
     * The entity combo named by the related property must already be registered. Otherwise the
     * view combo is returned empty and not linked to any entity.
     */
    private JComponent createViewField(TemplateProperty property) {
        ComboWithEditField<View> viewsCombo = new ComboWithEditField<>();

        SGroupEntityCombo<Entity> entitiesCombo = (SGroupEntityCombo<Entity>) dialog.components.get(property.getRelatedProperty());

        if (entitiesCombo == null) return viewsCombo;

        // Each item event of the entity combo rebuilds the view list, which also discards the
        // current view selection.
        entitiesCombo.addItemListener(e -> updateViewsForEntity(viewsCombo, entitiesCombo));

        updateViewsForEntity(viewsCombo, entitiesCombo);
        // Applied after the list is filled so the stored view can be found. It overrides the
        // default _local selection.
        if (property.getValue() != null)
            viewsCombo.setSelectedItem(property.getValue());

        // The edit button and the create/edit handling exist only when AppStudioUtils.b() is true.
        // Otherwise this is a plain view selector.
        viewsCombo.getButton().setVisible(AppStudioUtils.b());

        if (AppStudioUtils.b()) {
            updateViewEditButton(viewsCombo);

            viewsCombo.addItemListener(e ->
                    onViewChanged(e.getItem(), viewsCombo, entitiesCombo));

            // Opens the editor when the combo fires an action and the selected item is a View, so
            // the Create view entry never opens it.
            viewsCombo.addActionListener(e -> {
                Object item = viewsCombo.getSelectedItem();
                if (item instanceof View) {
                    editView(entitiesCombo, (View) item);
                }
            });
        }
        return viewsCombo;
    }

    /**
     * A ViewPsi is first replaced by an editable ViewModel copy, both in the entity model and in
     * every view combo bound to this entity combo. The editor then works on the copy, and the
     * combos show the object being edited.
     */
    private void editView(SGroupEntityCombo<Entity> entitiesCombo, View view) {
        if (view instanceof ViewPsi) {
            ViewPsi viewPsi = (ViewPsi) view;

            ViewModel viewModel = new ViewModel();
            viewModel.copyFrom(view);

            Entity entityModel = entityModels.get(view.getEntity());
            entityModel.getViews().remove(view);
            entityModel.getViews().add(viewModel);
            viewModel.setEntity(entityModel);

            replaceView(entitiesCombo, (ViewPsi) view, viewModel);

            // The write is queued with NON_MODAL modality, so it runs only once no modal dialog is
            // open. At that point it copies the model's state back into the PSI view and saves the
            // view config.
            ApplicationManager.getApplication().invokeLater(() -> {
                WriteCommandAction.runWriteCommandAction(project, "Edit View", null, () -> {
                    viewPsi.copyFrom(viewModel);
                    viewPsi.getViewConfig().save();
                });
            }, ModalityState.NON_MODAL);

            view = viewModel;
        }

        new ViewEditorDialog(project, view, false, true).show();
    }

    /**
     * Swaps the PSI view for its model in each VIEW field whose related component is this exact
     * entity combo (compared by identity). The model stays selected if the PSI view was selected.
     */
    protected void replaceView(SGroupEntityCombo<Entity> entitiesCombo, ViewPsi viewPsi, ViewModel viewModel) {
        //noinspection unchecked
        for (TemplateProperty viewProperty : dialog.properties.values()) {
            if (viewProperty.getPropertyType() == VIEW) {
                if (dialog.components.get(viewProperty.getRelatedProperty()) == entitiesCombo) {
                    ComboWithEditField<View> viewsCombo = (ComboWithEditField<View>) dialog.components.get(viewProperty.getCode());

                    boolean isSelected = viewsCombo.getSelectedItem() == viewPsi;
                    viewsCombo.removeItem(viewPsi);
                    viewsCombo.addItem(viewModel);

                    if (isSelected)
                        viewsCombo.setSelectedItem(viewModel);
                }
            }
        }
    }


    @SuppressWarnings("unchecked")
    private void onViewChanged(Object item, ComboWithEditField<View> viewsCombo, SGroupEntityCombo<Entity> entitiesCombo) {
        assert AppStudioUtils.b() : "Listener should added only if premium mode is available";

        updateViewEditButton(viewsCombo);

        // do not handle standart operations
        if (item == CREATE_VIEW) return;

        Entity entity = getEntity(entitiesCombo);
        // Without an entity no view can be created, so the item from the event is selected back.
        if (entity == null) {
            viewsCombo.setSelectedItem(item);
            return;
        }

        if (viewsCombo.getSelectedItem() == CREATE_VIEW) {
            // Deferred until the current event finishes, so the create dialog opens after the
            // combo completes this selection change.
            ApplicationManager.getApplication().invokeLater(() -> {
                View newView = CreateViewAction.createViewPremium(project, entity, null,true);
                if (newView != null) {
                    // The new view is added to the entity model's list and to every view combo
                    // bound to this entity combo before it is selected.
                    entity.getViews().add(newView);

                    addView(entitiesCombo, newView);
                    viewsCombo.setSelectedItem(newView);
                } else {
                    viewsCombo.setSelectedItem(item);
                }
            });
        }
    }

    /**
     * Adds the view to each VIEW field whose related component is this exact entity combo,
     * compared by identity.
     */
    private void addView(SGroupEntityCombo<Entity> entitiesCombo, View newView) {
        //noinspection unchecked
        for (TemplateProperty viewProperty : dialog.properties.values()) {
            if (viewProperty.getPropertyType() == VIEW) {
                if (dialog.components.get(viewProperty.getRelatedProperty()) == entitiesCombo) {
                    ComboWithEditField<View> viewsCombo =
                            (ComboWithEditField<View>) dialog.components.get(viewProperty.getCode());
                    viewsCombo.addItem(newView);
                }
            }
        }
    }

    private void updateViewEditButton(ComboWithEditField<View> viewsCombo) {
        Object item = viewsCombo.getSelectedItem();

        // The edit button is enabled only for a View that is not a system view. The sentinel or an
        // empty selection disables it.
        viewsCombo.setButtonEnabled(item instanceof View && !((View) item).isSystem());
    }

    @SuppressWarnings("unchecked")
    private void updateViewsForEntity(ComboWithEditField<View> viewsCombo, SGroupEntityCombo<Entity> entitiesCombo) {
        // Rebuilding starts from an empty list, so clearing the entity leaves no views.
        viewsCombo.removeAllItems();

        Entity entity = getEntity(entitiesCombo);
        if (entity == null) return;

        entity.getViews().forEach(viewsCombo::addItem);

        // Selects the view named _local. A null result clears the selection.
        viewsCombo.setSelectedItem(entity.getView("_local"));

        // The sentinel is inserted first only for persistent or embeddable entities that are not
        // mapped superclasses. The raw cast lets a String go into a View combo.
        if (AppStudioUtils.b() && !entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
            ((ComboWithEditField) viewsCombo).insertItemAt(CREATE_VIEW, 0);
        }
    }
}
