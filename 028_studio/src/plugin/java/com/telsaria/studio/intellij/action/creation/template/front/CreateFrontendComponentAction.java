/*
 * Defines the menu and tree action that creates a frontend component in front-client projects. The
 * visibility checks decide where the action is offered. createElements then picks the template
 * source and shows a wizard whose per-template form is a FrontComponentCreationForm. It hands the
 * chosen template, target directory and menu flag to FrontComponentCreator. Templates come either
 * from the project's external generators, turned into CommonTemplate objects with a resolved icon,
 * or from the application template loader filtered by Polymer version. Post-creation handling goes
 * through the creator's callback to the superclass, so this class's own afterCreation override
 * does nothing.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.CommonTemplate.TemplateType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.action.creation.template.CreateFromTemplateWizard;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateFrontendComponentAction extends CubaElementCreationAction {

    public CreateFrontendComponentAction() {
        super(CubaTreeBundle.message("Actions.new.frontComponent"), CubaIcons.Cuba);
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // The action is hidden everywhere unless the studio project is a front client.
        return !StudioProject.getInstance(project).isFrontClient();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Because && binds tighter than ||, this is true for an entity open in the editor, or for
        // a FRONT module file lying under the default component directory, or whenever the
        // superclass allows it.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isEntity) ||
                CubaActionUtil.isSelectedFileFromOneOfModules(e, project, new CubaModule[]{getCubaModule()}) && CubaActionUtil.checkPsiFileInEditor(e, this::psiFileInFrontComponentDefaultDir) ||
                super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // True when the frontend UI section node is selected, or a node under the FRONT module
        // settings section, or an entity class, or a node under the frontend UI section that sits
        // inside the default component directory.
        return CubaActionUtil.isOneOfNodesSelected(e, FrontendUiSection.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, CubaModule.FRONT) ||
                entitySelectedInTree(e) ||
                CubaActionUtil.hasSpecifiedParent(e, FrontendUiSection.class) && selectedInFrontDefaultDir(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // An entity class qualifies on its own; any other selection must belong to the FRONT
        // module and be either its Gradle module node or something inside the default component
        // directory.
        return entitySelectedInTree(e) ||
                CubaActionUtil.isSelectedFileFromOneOfModules(e, project, new CubaModule[]{getCubaModule()}) && (CubaActionUtil.gradleModuleNodeSelectedInTree(e) || selectedInFrontDefaultDir(e, project));
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.FRONT;
    }

    @Override
    protected @NotNull PsiDirectory foundPackageForCreation(@NotNull Project project, AnActionEvent e) {
        // Throws NullPointerException if the default component directory cannot be resolved to a
        // PsiDirectory.
        return Objects.requireNonNull(PsiManager.getInstance(project).findDirectory(FrontDesignHelper.getFrontComponentDefaultDir(project)));
    }

    @Override
    protected @NotNull PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
        // Projects whose front is generated outside use generator templates; the others use
        // templates from the application template loader.
        List<CommonTemplate> templates = StudioProject.getInstance(project).getFrontProject().isGeneratedOutside()
                ? loadGeneratorTemplates(project)
                : loadCubaTemplates(project);

        // The factory builds a template's settings form, passing the template name as title, the
        // directory resolved by the action and the entity selected in the data context, if any.
        CreateFromTemplateWizard dialog =
                new CreateFromTemplateWizard(project, templates, true, template ->
                        new FrontComponentCreationForm.Builder(project, template.getName(), directory,
                                CubaActionUtil.getSelectedEntity(project, e.getDataContext()))
                                .setTemplate(template).build());

        if (dialog.showAndGet()) {
            // The cast holds because the factory above only builds FrontComponentCreationForm
            // instances.
            FrontComponentCreationForm form = (FrontComponentCreationForm) dialog.getTemplateSettingsForm();

            try {
                // The directory is read from the form here, which may create it on disk; the
                // created elements reach super.afterCreation through the callback, bypassing this
                // class's empty override.
                new FrontComponentCreator(project, dialog.getSelectedTemplate(), form.getDirectory(), form.isAddToMenu())
                        .create(psiElements -> super.afterCreation(e, psiElements.toArray(PsiElement.EMPTY_ARRAY)));
            } catch (IOException ex) {
                // I/O failures from directory creation or the creator are posted as an
                // ExceptionEvent instead of propagating to the action framework.
                new ExceptionEvent(this, ex).post(project);
            }
        }
        // The created elements are delivered through the creator callback, not through this return
        // value.
        return PsiElement.EMPTY_ARRAY;
    }

    @Override
    protected void afterCreation(@NotNull AnActionEvent e, @Nullable PsiElement[] psiElements) {
        // post-creation handling runs in the creator callback instead
    }

    private boolean entitySelectedInTree(@NotNull AnActionEvent e) {
        return CubaActionUtil.checkSpecifySelectedNodes(e, ClassTreeNode.class,
                node -> MetadataUtil.isEntity(node.getPsiClass()));
    }

    private boolean selectedInFrontDefaultDir(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.checkElementHierarchyUpBy(e, PsiDirectoryNode.class, BasePsiNode::getVirtualFile,
                FrontDesignHelper.getFrontComponentDefaultDir(project));
    }

    private boolean psiFileInFrontComponentDefaultDir(@NotNull PsiFile psiFile) {
        VirtualFile frontComponentDir = FrontDesignHelper.getFrontComponentDefaultDir(psiFile.getProject());
        PsiFileSystemItem currentFile = psiFile;
        // The walk starts at the file itself and climbs through parent directories until getParent
        // returns null, so a file at any depth below the default directory matches.
        while (currentFile != null) {
            if (frontComponentDir.equals(currentFile.getVirtualFile()))
                return true;
            currentFile = currentFile.getParent();
        }
        return false;
    }

    private List<CommonTemplate> loadGeneratorTemplates(Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        return studioProject.getFrontProject().getGeneratorsInfo().getGenerators().stream()
                .filter(generatorInfo -> generatorInfo.getOptions() != null && generatorInfo.getOptions().containsKey("answers"))
                .map(generatorInfo -> generatorToCommonTemplate(project, generatorInfo))
                .collect(Collectors.toList());
    }

    private List<CommonTemplate> loadCubaTemplates(Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        Integer projectPolymerVersion = studioProject.getFrontProject().getPolymerVersion();
        ApplicationTemplateLoader loader = project.getComponent(ApplicationTemplateLoader.class);
        List<CommonTemplate> commonTemplates = StreamEx.of(loader.loadTemplates(studioProject,
                Studio.getTemplatesPath(),
                TemplateType.FRONT_COMPONENT,
                true))
                .filter(commonTemplate ->
                        commonTemplate.getPolymerVersion() == null && (projectPolymerVersion == null || projectPolymerVersion.equals(1)) ||
                                projectPolymerVersion == null ||
                                projectPolymerVersion.toString().equals(commonTemplate.getPolymerVersion()))
                .toList();
        return commonTemplates;
    }

    private CommonTemplate generatorToCommonTemplate(Project project, GeneratorInfo generatorInfo) {
        CommonTemplate template = new CommonTemplate();
        template.setName(generatorInfo.getName());
        template.setBase(true);
        template.setDescription(StringUtils.defaultIfBlank(generatorInfo.getDescription(), ""));
        template.setExternal(true);
        template.setTemplateType(TemplateType.FRONT_COMPONENT);
        template.setProperties(generatorInfo.getParams());
        // The icon is derived only when none is set on the template.
        if (template.getIcon() == null) {
            template.setIcon("resource://template/" + resolveIconName(project, generatorInfo) + ".svg");
        }
        return template;
    }

    private String resolveIconName(Project project, GeneratorInfo generatorInfo) {
        StudioProject studioProject = StudioProject.getInstance(project);
        FrontProject frontProject = studioProject.getFrontProject();
        // Polymer is tested first, so a project reporting both flags gets the blank Polymer icon.
        if (frontProject.isPolymerBased()) {
            return "polymer_template_blank";
        } else if (frontProject.isReactBased()) {
            switch (generatorInfo.getName()) {
                case "entity-cards":
                    return "polymer_template_entity_cards";
                case "entity-management":
                    return "polymer_template_filtered_list";
                default:
                    return "react_template";
            }
        } else {
            return "template_blank";
        }
    }
}
