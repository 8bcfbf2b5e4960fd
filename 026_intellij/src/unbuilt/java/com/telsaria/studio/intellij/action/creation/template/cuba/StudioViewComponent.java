/*
 * Provides a Swing wizard panel for choosing or editing the view of an entity picked elsewhere in
 * a template wizard, and turns that choice into a stored view when the step is committed. update()
 * builds a ViewEditor around a working ViewModel and fills its combo with the entity's views plus
 * generated-view options. commitCurrentStep() decides from the combo selection and the edits
 * whether to keep, update or create a view, recording the result in the entity's view list and in
 * the wizard context. postProcessAction() later writes the chosen view to its views file or
 * creates it there.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.template.GeneratedViewOptions;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.action.creation.template.CommitCurrentStepScreenComponentAction;
import com.telsaria.studio.intellij.action.creation.template.CommonTemplateWizardKeys;
import com.telsaria.studio.intellij.action.creation.template.PostProcessScreenComponentAction;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.telsaria.studio.intellij.ui.ChooseViewFilePopup;
import com.telsaria.studio.intellij.ui.view.ViewEditor;
import com.intellij.ide.wizard.CommitStepCancelledException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.InputValidator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlFile;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class StudioViewComponent extends JPanel implements CommitCurrentStepScreenComponentAction, PostProcessScreenComponentAction {

    private final Project project;
    private final TemplateProperty property;
    private final TemplateWizardContext context;

    private ComboBox viewsCombo;

    /**
     * Working copy edited by the ViewEditor; it is never the property's value object itself.
     */
    private ViewModel view;
    private ViewCode code;
    /**
     * Copy of the view most recently added by createNewView, kept so a later commit can take it
     * back out of the entity list and the combo.
     */
    private ViewModel lastCreated;
    /**
     * Becomes true once update() has built a fresh view for the entity; only then does
     * saveViewToContext() store the view as the last edited one, and later update() calls stop
     * adopting that stored view.
     */
    private boolean saveViewToContext = false;

    public StudioViewComponent(Project project, TemplateProperty property, ViewCode viewCode, TemplateWizardContext context) {
        super(new BorderLayout());
        this.project = project;
        this.code = viewCode;
        this.property = property;
        this.context = context;

        // The property value is copied so that editing in the panel leaves the template property
        // unchanged.
        View view = (View) property.getValue();
        if (view != null) {
            this.view = (ViewModel) new ViewModel().copyFrom(view);
        }
    }

    public View getSelectedItem() {
        return view;
    }

    /**
     * Rebuilds the editor panel for the entity currently chosen in the related property; returns
     * early when no entity is chosen yet.
     */
    public void update() {
        Entity entity = getSelectedEntity();
        if (entity == null) {
            return;
        }

        View lastEditedView = getLastEditedView();
        if (lastEditedView != null
                && !saveViewToContext) {
            view = (ViewModel) new ViewModel().copyFrom(lastEditedView);
        }

        // A view that is missing or belongs to another entity is replaced by a new one extending
        // "_local"; a panel that already exists for a view built here is kept as is.
        if (view == null || !Objects.equals(view.getEntity(), entity)) {
            saveViewToContext = true;
            view = new ViewModel();
            view.setEntity(entity);
            view.setParentName("_local");
            view.setName(ViewHelper.generateNewViewName(entity, code.propertyCode));
        } else if (isInitialized() && saveViewToContext) {
            return;
        }

        ViewEditor frame = new ViewEditor(project, entity, view, true, true, false);

        frame.getViewNameField().setVisible(false);
        frame.getViewNameLabel().setVisible(false);
        frame.getViewConfigLabel().setVisible(false);
        frame.getViewConfigSelect().setVisible(false);
        frame.getOverwriteField().setVisible(false);

        viewsCombo = frame.getViewComboBox();
        viewsCombo.removeAllItems();
        // Items are added before the listener is attached on the next line, so filling the combo
        // does not trigger onViewSelected.
        entity.getViews().forEach(e -> viewsCombo.addItem(e));
        viewsCombo.insertItemAt(GeneratedViewOptions.NEW_SHARED_VIEW, 0);

        frame.getViewComboBox().addItemListener(e -> onViewSelected(frame));

        // On 7.2 and later, INLINE_VIEW goes to index 0 and is selected, so the combo order
        // becomes INLINE_VIEW, NEW_SHARED_VIEW, then the entity's views.
        if (PlatformVersion.platform_7_2_plus(project)) {
            viewsCombo.insertItemAt(GeneratedViewOptions.INLINE_VIEW, 0);
            frame.getSystemProperties().setSelected(false);
            viewsCombo.setSelectedIndex(0);
        } else if (saveViewToContext) {
            viewsCombo.setSelectedItem(entity.getView("_local"));
        }

        // A view restored from the context wins over the default selections made above.
        if (!saveViewToContext) {
            viewsCombo.setSelectedItem(lastEditedView);
        }

        // Any earlier editor panel is removed, so the component always holds a single child.
        if (isInitialized()) {
            removeAll();
        }
        add(frame.getPanel(), BorderLayout.CENTER);
    }

    /**
     * Loads the chosen item into the editor; a system view gets systemProperties, overwrite and
     * parent cleared and the extends selector disabled.
     */
    private void onViewSelected(ViewEditor frame) {
        Object selectedItem = frame.getViewComboBox().getSelectedItem();
        if (selectedItem == null) {
            return;
        }

        if (selectedItem instanceof View) {
            View selectedView = new ViewModel().copyFrom((View) selectedItem);
            // The working view's config is carried over, so picking another view keeps the file
            // chosen earlier.
            selectedView.setViewConfig(view.getViewConfig());
            frame.getPresentationModel().update((ViewModel) view.copyFrom(selectedView));

            if (view.isSystem()) {
                frame.getPresentationModel().setValue("systemProperties", false);
                frame.getPresentationModel().setValue("overwrite", false);
                frame.getPresentationModel().setValue("parentName", null);
                frame.getExtendsSelect().setEnabled(false);
            } else {
                frame.getPresentationModel().setValue("systemProperties", selectedView.isSystemProperties());
                frame.getPresentationModel().setValue("overwrite", selectedView.isOverwrite());
                frame.getExtendsSelect().setEnabled(true);
            }

        } else if (selectedItem == GeneratedViewOptions.INLINE_VIEW || selectedItem == GeneratedViewOptions.NEW_SHARED_VIEW) {
            frame.getPresentationModel().setValue("systemProperties", false);
            frame.getPresentationModel().setValue("overwrite", false);
            frame.getPresentationModel().setValue("parentName", "_local");
            frame.getExtendsSelect().setEnabled(true);
        }
    }

    /**
     * Counts as initialized once update() has added the editor panel.
     */
    private boolean isInitialized() {
        return getComponentCount() > 0;
    }

    /**
     * Replaces the entity's view with the same name by the working view itself, and stores a
     * separate copy in the context only when saveViewToContext is true.
     */
    private void saveViewToContext() {
        ViewModel view = (ViewModel) new ViewModel().copyFrom(this.view);
        Entity entity = getSelectedEntity();
        View selected = StreamEx.of(entity.getViews())
                .findFirst(v -> v.getName().equals(this.view.getName()))
                .orElse(null);
        if (selected != null) {
            entity.getViews().remove(selected);
            entity.getViews().add(this.view);
        }
        if (saveViewToContext) {
            CommonTemplateWizardKeys.LAST_EDITED_VIEW.putData(context, view);
        }
    }

    /**
     * Undoes the last createNewView addition in both the entity list and the combo; does nothing
     * when no view was created here.
     */
    private void removeLastCreated() {
        if (lastCreated != null) {
            getSelectedEntity().getViews().remove(lastCreated);
            viewsCombo.removeItem(lastCreated);
            lastCreated = null;
        }
    }

    /**
     * Reads the entity from the property this one depends on and, when the context holds an entity
     * map, returns its mapped model instead; that lookup gives null for an entity missing from the
     * map.
     */
    final Entity getSelectedEntity() {
        Map<Entity, Entity> data = CommonTemplateWizardKeys.ENTITY_MODELS.getData(context);
        Entity entity = (Entity) property.getTemplate()
                .getProperty(property.getRelatedProperty()).getValue();
        if (data != null) {
            return data.get(entity);
        }
        return entity;
    }

    @Nullable
    private View getLastEditedView() {
        return CommonTemplateWizardKeys.LAST_EDITED_VIEW.getData(context);
    }

    /**
     * Runs after the wizard finishes: a matching PSI view is committed with the edits, a matching
     * system view is only copied back, the inline option just drops the config, and any other name
     * is created as a new PSI view.
     */
    @Override
    public void postProcessAction() {
        Entity entity = view.getEntity();
        Optional<View> viewOptional = entity.getViews().stream()
                .filter(v -> Objects.equals(v.getName(), view.getName()))
                .filter(v -> v instanceof ViewPsi || v.isSystem())
                .findFirst();

        if (viewOptional.isPresent()) {
            View selectedView = viewOptional.get();
            if (selectedView instanceof ViewPsi) {
                ViewController.getInstance(project).commitView((ViewPsi) selectedView, view);
            }
            view.copyFrom(selectedView);

        } else if (GeneratedViewOptions.INLINE_VIEW.name().equals(view.getName())) {
            view.setViewConfig(null);
            viewsCombo.setSelectedItem(view);

        } else {
            ViewPsi newView = ViewController.getInstance(project).createView((ViewModel) new ViewModel().copyFrom(view));
            entity.getViews().add(newView);
        }
    }

    /**
     * Throws CommitStepCancelledException whenever the user cancels a dialog, so the wizard stays
     * on this step.
     */
    @Override
    public void commitCurrentStep() {
        Object selectedItem = viewsCombo.getSelectedItem();
        if (selectedItem instanceof GeneratedViewOptions) {
            switch (((GeneratedViewOptions) selectedItem)) {
                case INLINE_VIEW:
                    view.setName(((GeneratedViewOptions) selectedItem).name());
                    removeLastCreated();
                    saveViewToContext();
                    break;
                case NEW_SHARED_VIEW:
                    createNewView();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown GeneratedViewOptions");
            }

        } else {
            assert selectedItem instanceof View;

            View selectedView = (View) selectedItem;
            // The view created by this component on an earlier commit is saved again and not
            // treated as an edit of an existing view.
            if (lastCreated != null && view.getName().equals(lastCreated.getName())) {
                saveViewToContext();

            } else if (!isViewNotChange(selectedView)) {
                // System views, and PSI views whose config has no CUBA module, cannot be updated
                // in place, so a new view is created instead of asking.
                if (isNotUpdatedView(selectedView)) {
                    createNewView();
                } else {
                    view.setViewConfig(selectedView.getViewConfig());
                    int answer = Messages.showDialog(project,
                            "<html>The configuration of an existing view has been updated.<br/>Please select an action to continue</html>",
                            "Configuration View Has Been Updated",
                            new String[]{"Update Existing", "Create New", "Cancel"},
                            0, Messages.getInformationIcon());

                    // 0 replaces the entity's same-named view with a copy of the edits, 1 creates
                    // a new view, and 2 or closing the dialog cancels the step.
                    switch (answer) {
                        case 0:
                            getSelectedEntity().getViews().removeIf(v -> v.getName().equals(view.getName()));
                            getSelectedEntity().getViews().add(new ViewModel().copyFrom(view));

                            removeLastCreated();
                            saveViewToContext();
                            break;
                        case 1:
                            createNewView();
                            break;
                        case 2:
                        default:
                            throw new CommitStepCancelledException();
                    }
                }
            }
        }
    }

    /**
     * True when the view is a system view, or a PSI view whose config has no CUBA module; false
     * for other non-system views.
     */
    public boolean isNotUpdatedView(View selectedView) {
        boolean viewNotUpdated = !selectedView.isSystem();
        if (viewNotUpdated && selectedView instanceof ViewPsi) {
            viewNotUpdated = ((ViewPsi) selectedView).getViewConfig().getCubaModule() != null;
        }
        return !viewNotUpdated;
    }

    /**
     * Asks for a name and a views file, then adds the view to the combo and to the entity,
     * dropping the view this component created before.
     */
    public void createNewView() {
        String viewName = updateViewName();
        // Covers both a cancelled dialog, which returns null, and an empty name.
        if (StringUtil.isEmpty(viewName)) {
            throw new CommitStepCancelledException();
        }
        view.setName(viewName);

        ViewConfig viewConfig = getViewConfig(getSelectedEntity());
        if (viewConfig == null) {
            throw new CommitStepCancelledException();
        }
        view.setViewConfig(viewConfig);

        viewsCombo.addItem(new ViewModel().copyFrom(view));
        viewsCombo.setSelectedItem(view);

        removeLastCreated();

        // The entity list and lastCreated each get their own copy, so later edits of the working
        // view do not alter them.
        getSelectedEntity().getViews().add(new ViewModel().copyFrom(view));
        lastCreated = (ViewModel) new ViewModel().copyFrom(view);

        saveViewToContext();
    }

    /**
     * For a PSI entity, the user picks a views file in the entity's module; otherwise the first
     * production views file that yields a config is used, and null comes back when none does.
     */
    public ViewConfig getViewConfig(Entity entity) {
        ViewConfig viewConfig;
        if (entity instanceof EntityPsi) {
            PsiClass persistentPsiClass = ((EntityPsi) entity).getPsiClass();
            Module module = ModuleUtilCore.findModuleForPsiElement(persistentPsiClass);
            XmlFile viewFile = ChooseViewFilePopup.showAndGetViewFile(project, module);
            viewConfig = ViewConfig.getInstance(viewFile);
            view.setViewConfig(viewConfig);

        } else {
            // take the first views file in production sources that yields a config
            AtomicReference<ViewConfig> value = new AtomicReference<>();
            ViewSearch.getInstance(project).processViewFiles(GlobalSearchScopesCore.projectProductionScope(project), file -> {
                ViewConfig config = ViewConfig.getInstance((XmlFile) file);
                if (config != null) {
                    value.set(config);
                    // Returning false stops processViewFiles after the first usable config.
                    return false;
                }
                return true;
            });

            viewConfig = value.get();
        }
        return viewConfig;
    }

    /**
     * Compares overwrite, systemProperties, entity and the full property lists; the lists match
     * when they have equal size and one contains all of the other, so order is ignored.
     */
    public boolean isViewNotChange(View selectedView) {
        View another = new ViewModel().copyFrom(selectedView);
        if (another.isOverwrite() != view.isOverwrite()) {
            return false;

        } else if (another.isSystemProperties() != view.isSystemProperties()) {
            return false;

        } else if (another.getEntity() != null && !another.getEntity().equals(view.getEntity())) {
            return false;

        } else if (another.getEntity() == null && view.getEntity() != null) {
            return false;
        }

        List<String> allProperties = view.getAllProperties(project);
        List<String> properties = another.getAllProperties(project);
        return allProperties.size() == properties.size()
                && allProperties.containsAll(another.getAllProperties(project));
    }

    /**
     * Suggests a generated name; the validator rejects any name already used by one of the
     * entity's views, so OK stays blocked for duplicates.
     */
    public String updateViewName() {
        return Messages.showInputDialog(project, "Specify name for new View", "Enter View Name",
                null, ViewHelper.generateNewViewName(getSelectedEntity(), code.propertyCode), new InputValidator() {
            @Override
            public boolean checkInput(String inputString) {
                return Objects.requireNonNull(getSelectedEntity())
                        .getViews().stream().noneMatch(view -> Objects.equals(view.getName(), inputString));
            }

            @Override
            public boolean canClose(String inputString) {
                return checkInput(inputString);
            }
        });
    }

    /**
     * Gives the property code that ViewHelper.generateNewViewName uses when suggesting view names.
     */
    public enum ViewCode {
        VIEW("browseView"),
        EDIT_VIEW("editView");

        public final String propertyCode;

        ViewCode(String propertyCode) {
            this.propertyCode = propertyCode;
        }

        /**
         * Returns null for a code that matches no constant.
         */
        public static ViewCode viewCodeFromPropertyCode(String propertyCode) {
            return StreamEx.of(values())
                    .findFirst(c -> c.propertyCode.equals(propertyCode))
                    .orElse(null);
        }
    }
}
