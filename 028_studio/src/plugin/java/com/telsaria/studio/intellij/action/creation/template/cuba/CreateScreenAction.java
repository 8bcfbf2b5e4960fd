/*
 * Creates a CUBA screen from a template chosen in a wizard. It gathers the built-in screen
 * templates and any the project keeps in its "studio-templates" folder. It presets their entity,
 * view, modal and column-width properties from the current selection and the project settings. The
 * target directory goes to the wizard only when its package lies under a web screen base package
 * declared in the web module's Spring config XML. After the user confirms, ScreenCreator writes
 * the screen inside a non-cancellable write action, and afterCreation selects the results in the
 * IDE view.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CubaConfigImpl;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.action.creation.template.CreateFromTemplateWizard;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaEntityViewTreeNode;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ScreensSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeView;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An IDE action for the web module; the overrides below decide where it is shown and enabled.
 */
public class CreateScreenAction extends CubaElementCreationAction {

    public CreateScreenAction() {
        super(CubaTreeBundle.message("Actions.new.screen.text"), CubaIcons.Cuba);
    }

    /**
     * Returns whatever the wizard creates, or an empty array when the user cancels; the directory
     * argument only reaches the wizard when its package passes the base-package check below.
     */
    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
        DataContext dataContext = e.getDataContext();

        ApplicationTemplateLoader templateLoader = ApplicationTemplateLoader.getInstance();
        // Built-in templates are added first and project templates after them, so the wizard
        // receives them in that order.
        List<CommonTemplate> templates = new ArrayList<>();
        //Add standard templates
        templates.addAll(templateLoader.loadTemplates(StudioProject.getInstance(project),
                Studio.getTemplatesPath(),
                CommonTemplate.TemplateType.SCREEN, true));
        //Add specific templates from project
        VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
        // When no project directory can be guessed, only the built-in templates are offered.
        if (projectDir != null) {
            templates.addAll(templateLoader.loadTemplates(StudioProject.getInstance(project),
                    Paths.get(projectDir.getPath(), "studio-templates"),
                    CommonTemplate.TemplateType.SCREEN, false));
        }

        // The entity selected in the tree or editor is written into every template that has an
        // ENTITY property; templates without one are left as they are.
        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, dataContext);
        if (selectedEntity != null) {
            for (CommonTemplate template : templates) {
                fillEntityProperty(template, selectedEntity);
            }
        }

        ViewItem selectedView = CubaActionUtil.getSelectedView(project, dataContext);
        if (selectedView != null) {
            // The resolved view is set on every VIEW property of every template, so a template
            // with two such properties gets the same view in both.
            View view = ViewController.getInstance(project).findView(selectedView);
            for (CommonTemplate template : templates) {
                fillViewProperty(template, view);
            }
        }

        // Project settings only change default values here, and only on templates that declare the
        // property by that exact name.
        ProjectState projectConfig = PluginProjectConfig.getInstance(project).getState();
        for (CommonTemplate template : templates) {
            TemplateProperty windowScopeModalProperty = template.getPropertyOrNull("modalDialog");
            if (windowScopeModalProperty != null) {
                // The boolean setting becomes the string "true" or "false", since the property
                // default is passed as text here.
                windowScopeModalProperty.setDefaultValue(projectConfig.forceModalEditors ? "true" : "false");
            }

            TemplateProperty fieldColumnWidth = template.getPropertyOrNull("fieldColumnWidth");
            if (fieldColumnWidth != null) {
                fieldColumnWidth.setDefaultValue(projectConfig.defaultFieldGroupColumnWidth);
            }
        }

        // A null package means the directory does not map to a Java package, so the wizard gets no
        // directory.
        PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackage(directory);
        if (psiPackage != null) {
            // Reads every Spring context XML named by cuba.springContextConfig in the main web
            // module and collects base-packages from each screens tag in the cuba-gui namespace.
            // Files without a root tag and tags without the attribute are skipped. A value such as
            // "a.web, b.web" is split on commas and trimmed into "a.web" and "b.web".
            List<String> webScreenBasePackages = StreamEx.of(SearchHelper.getInstance(project).findXmlConfigFiles(
                    CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB),
                    "cuba.springContextConfig", false))
                    .map(XmlFile::getRootTag)
                    .nonNull()
                    .flatArray(tag -> tag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"))
                    .map(tag -> tag.getAttributeValue("base-packages"))
                    .nonNull()
                    .flatArray(basePackages -> basePackages.split(","))
                    .map(String::trim)
                    .toList();

            // A package matches if it is a base package or lies below one. With base "a.web",
            // "a.web" and "a.web.screens" match, but "a.webx" does not.
            if (webScreenBasePackages.stream()
                    .anyMatch(basePackage -> psiPackage.getQualifiedName().equals(basePackage)
                            || psiPackage.getQualifiedName().startsWith(basePackage + "."))) {
                // The directory is handed to the form builder only in this case.
                return createAndShowScreenWizard(project, directory, templates);
            }
        }

        // Outside any web screen base package, and when no package is found, the form is built
        // with a null directory.
        return createAndShowScreenWizard(project, null, templates);
    }

    /**
     * Builds one ScreenCreationForm per template the user picks. On OK it takes the module,
     * package and language from the form, finds that module's screen config, and runs
     * ScreenCreator in a non-cancellable write action with progress on the dispatch thread.
     */
    public static PsiElement[] createAndShowScreenWizard(Project project, @Nullable PsiDirectory directory,
                                                         List<CommonTemplate> templates) {
        CreateFromTemplateWizard templateWizard = new CreateFromTemplateWizard(project, templates, false,
                template -> new ScreenCreationForm.Builder(project, template.getName(), directory).setTemplate(template).build());
        if (templateWizard.showAndGet()) {
            // The cast holds because the factory passed to the wizard only ever builds
            // ScreenCreationForm.
            ScreenCreationForm form = (ScreenCreationForm) templateWizard.getTemplateSettingsForm();
            // May be null when no project screen config belongs to the chosen module;
            // ScreenCreator receives it as is.
            XmlFile windowConfig = findWindowConfig(project, form.getModule());
            ScreenCreator windowCreator = new ScreenCreator(project, form.getModule(), form.getPackageName(),
                    templateWizard.getSelectedTemplate(), windowConfig, form.getLanguage());
            // The holder lets the lambda hand back the created elements, and it is read once the
            // progress call returns.
            AtomicReference<PsiElement[]> result = new AtomicReference<>();
            ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                    "Creating Screen", project, null, indicator -> result.set(windowCreator.createInWriteCommandAction()));
            return result.get();
        } else {
            // Cancel yields an empty array rather than null.
            return PsiElement.EMPTY_ARRAY;
        }
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Hidden everywhere unless the project has a web client.
        return !StudioProject.getInstance(project).isWebClient();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when the editor shows an entity file, and otherwise falls back to the parent's
        // main-menu rule.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isEntity) || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled for files from the WEB or GUI module, or when the selected class nodes are
        // entities.
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, new CubaModule[]{CubaModule.WEB, CubaModule.GUI})
                || CubaActionUtil.checkSpecifySelectedNodes(e, ClassTreeNode.class, node -> MetadataUtil.isEntity(node.getPsiClass()));
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled on the generic UI or screens sections, on entity view nodes, on anything under
        // the screens section, under a WEB module settings section, or on entity class nodes.
        return CubaActionUtil.isOneOfNodesSelected(e, GenericUiSection.class, ScreensSection.class, CubaEntityViewTreeNode.class)
                || CubaActionUtil.hasSpecifiedParent(e, ScreensSection.class)
                || CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, CubaModule.WEB)
                || CubaActionUtil.checkSpecifySelectedNodes(e, ClassTreeNode.class, node -> MetadataUtil.isEntity(node.getPsiClass()));
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.WEB;
    }

    /**
     * Only the single property returned for the ENTITY type receives the entity, unlike views,
     * where every matching property is set.
     */
    private void fillEntityProperty(CommonTemplate templateModel, Entity entity) {
        TemplateProperty entityProperty = templateModel.getProperty(TemplateProperty.PropertyType.ENTITY);
        if (entityProperty != null) {
            entityProperty.setValue(entity);
        }
    }

    private void fillViewProperty(CommonTemplate templateModel, View view) {
        for (TemplateProperty property : templateModel.getProperties()) {
            if (TemplateProperty.PropertyType.VIEW.equals(property.getPropertyType())) {
                property.setValue(view);
            }
        }
    }

    /**
     * Returns the document of the first project screen config whose CUBA module matches the given
     * IDE module, or null when none matches.
     */
    @Nullable
    private static XmlFile findWindowConfig(Project project, Module actionModule) {
        return ScreenLoader.getInstance(project)
                .getProjectScreenConfigs()
                .stream()
                .filter(it -> it.getCubaModule() == CubaModule.fromModule(actionModule))
                .findFirst()
                .map(CubaConfigImpl::getDocument)
                .orElse(null);
    }

    @Override
    protected void afterCreation(@NotNull AnActionEvent e, @Nullable PsiElement[] createdElements) {
        // Nothing is selected when creation returned null.
        if (createdElements != null) {
            IdeView view = getIdeView(e);
            if (view != null) {
                // Select elements in reverse order
                ArrayList<PsiElement> list = new ArrayList<>(Arrays.asList(createdElements));
                // Reversing makes the first created element the last one selected; null entries
                // are skipped.
                Collections.reverse(list);
                StreamEx.of(list)
                        .nonNull()
                        .forEachOrdered(view::selectElement);
            }
        }
    }

    /**
     * Prefers the IDE view carried by the event. Otherwise it asks the focus component of the
     * current project view pane for one, and returns null when there is no project or no pane.
     */
    @Nullable
    private IdeView getIdeView(@NotNull AnActionEvent e) {
        IdeView dataIdeView = e.getData(LangDataKeys.IDE_VIEW);
        if (dataIdeView != null) return dataIdeView;

        Project project = e.getProject();
        if (project == null) return null;

        AbstractProjectViewPane pane = ProjectView.getInstance(project).getCurrentProjectViewPane();

        if (pane != null) {
            JComponent tree = pane.getComponentToFocus();
            return LangDataKeys.IDE_VIEW.getData(DataManager.getInstance().getDataContext(tree));
        } else {
            return null;
        }
    }
}
