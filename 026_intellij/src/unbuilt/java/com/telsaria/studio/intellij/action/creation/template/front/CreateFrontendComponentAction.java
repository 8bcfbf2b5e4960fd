/*
 * An IDE action that opens a wizard to create a frontend component in the project's front client
 * module and then runs the chosen template. Whether the action shows depends on the front client
 * setup. Whether it is enabled is checked separately for the editor, the project tree and the
 * custom tree, based on entity selection and on whether the selection lies inside the default
 * front component directory. createElements picks its templates either from the generator list or
 * from the template loader filtered by Polymer version. It seeds the wizard context with the
 * target directory and the selected entity, then hands the wizard's model to
 * FrontComponentCreator, whose callback performs the parent's post-creation step.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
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
import com.telsaria.studio.intellij.action.creation.template.CommonTemplateWizardKeys;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.polymer.FrontendUiSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.intellij.action.CubaActionUtil.checkElementHierarchyUpBy;
import static com.telsaria.studio.intellij.action.CubaActionUtil.checkPsiFileInEditor;
import static com.telsaria.studio.intellij.action.CubaActionUtil.checkSpecifySelectedNodes;
import static com.telsaria.studio.intellij.action.CubaActionUtil.gradleModuleNodeSelectedInTree;
import static com.telsaria.studio.intellij.action.CubaActionUtil.hasSpecifiedParent;
import static com.telsaria.studio.intellij.action.CubaActionUtil.isOneOfNodesSelected;
import static com.telsaria.studio.intellij.action.CubaActionUtil.isSelectedFileFromOneOfModules;

public class CreateFrontendComponentAction extends CubaElementCreationAction {
    public CreateFrontendComponentAction() {
        super(CubaTreeBundle.message("Actions.new.frontComponent"), CubaIcons.Menu.Cuba);
    }

    /**
     * Because && binds tighter than ||, a missing generator list hides the action only for
     * externally generated front projects, while either of the first two conditions hides it on
     * its own.
     */
    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // Hidden unless the project has a front client with a loaded package.json and, when
        // generated outside, its generator list is known, since the wizard's templates then come
        // from that list.
        return !studioProject.isFrontClient()
                || studioProject.getFrontProject().getPackageJson() == null
                || studioProject.getFrontProject().isGeneratedOutside()
                && studioProject.getFrontProject().getGeneratorsInfo() == null;
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when the editor holds an entity file, or holds a front module file lying at or
        // below the default component directory; otherwise the parent's main-menu check decides.
        return checkPsiFileInEditor(e, FilesFilterUtil::isEntity) ||
               isSelectedFileFromOneOfModules(e, project, getCubaModule())
                       && checkPsiFileInEditor(e, this::psiFileInFrontComponentDefaultDir) ||
                super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Accepts the frontend UI section node itself, any node under a module sources section
        // whose module is FRONT, an entity class node, or a node under the frontend UI section
        // that also sits inside the default component directory.
        return isOneOfNodesSelected(e, FrontendUiSection.class) ||
                checkElementHierarchyUpBy(e,
                        ModuleSourcesSection.class,
                        ModuleSourcesSection::getCubaModule,
                        CubaModule.FRONT)
                || entitySelectedInTree(e) ||
                hasSpecifiedParent(e, FrontendUiSection.class) &&
                selectedInFrontDefaultDir(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // An entity class node enables it anywhere; otherwise the selection must belong to the
        // front module and be either a Gradle module node or a node inside the default component
        // directory.
        return entitySelectedInTree(e) ||
                isSelectedFileFromOneOfModules(e, project, getCubaModule()) &&
                (gradleModuleNodeSelectedInTree(e) || selectedInFrontDefaultDir(e, project));
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.FRONT;
    }

    @NotNull
    @Override
    protected PsiDirectory foundPackageForCreation(@NotNull Project project, @NotNull AnActionEvent e) {
        // Components are always created in the default front component directory, whatever was
        // selected; findDirectory returns null when that directory has no PSI counterpart, and
        // requireNonNull turns that into an exception instead of breaking the @NotNull contract.
        PsiDirectory component = PsiManager.getInstance(project)
                .findDirectory(FrontDesignHelper.getFrontComponentDefaultDir(project));
        return Objects.requireNonNull(component);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory component) {
        List<CommonTemplate> templates;

        StudioProject studioProject = StudioProject.getInstance(project);
        FrontProject frontProject = studioProject.getFrontProject();
        // Externally generated fronts take templates from their generator list; all others use the
        // bundled templates filtered by Polymer version.
        if (frontProject.isGeneratedOutside()) {
            templates = loadGeneratorTemplates(project);
        } else {
            templates = loadCubaTemplates(project);
        }
        TemplateWizardContext wizardContext = new TemplateWizardContext();
        // The target directory and the entity selected when the action was invoked reach the
        // wizard through these context keys.
        CommonTemplateWizardKeys.DIRECTORY_KEY.putData(wizardContext, component);

        CommonTemplateWizardKeys.ENTITY.putData(wizardContext, CubaActionUtil.getSelectedEntity(project, e.getDataContext()));

        CreateFrontWizard wizard = new CreateFrontWizard(project, templates, wizardContext);

        // Nothing is created when the wizard is cancelled; on confirmation the creator reports
        // results through a callback, which calls the parent's afterCreation via super because
        // this class overrides it with an empty body.
        if (wizard.showAndGet()) {
            FrontComponentCreateModel model = wizard.getModel();
            FrontComponentCreator componentCreator = new FrontComponentCreator(project,
                    model.getTemplate(),
                    model.getDirectory(),
                    model.isAddToMenu(),
                    model.isUpdateModel()
            );
            componentCreator.create(createdComponents ->
                    CreateFrontendComponentAction.super.afterCreation(e, createdComponents.toArray(PsiElement.EMPTY_ARRAY))
            );
        }
        // Empty both on cancel and on success, since created elements are reported only through
        // the callback above.
        return PsiElement.EMPTY_ARRAY;
    }

    // The parent's handling runs from the creator callback once the components exist
    @Override
    protected void afterCreation(@NotNull AnActionEvent e, @Nullable PsiElement[] createdElements) {}

    /**
     * Checks selected class tree nodes with MetadataUtil.isEntity against the class each node
     * holds.
     */
    private boolean entitySelectedInTree(@NotNull AnActionEvent e) {
        return checkSpecifySelectedNodes(e,
                ClassTreeNode.class,
                (node) -> MetadataUtil.isEntity(node.getPsiClass()));
    }

    /**
     * Compares the virtual files of the selected directory node and its ancestors with the default
     * component directory.
     */
    private boolean selectedInFrontDefaultDir(@NotNull AnActionEvent e, @NotNull Project project) {
        return checkElementHierarchyUpBy(e,
                PsiDirectoryNode.class,
                BasePsiNode::getVirtualFile,
                FrontDesignHelper.getFrontComponentDefaultDir(project));
    }

    /**
     * The file itself is checked first, then each parent in turn until getParent yields null at
     * the root; a file two folders below the default directory matches on the third pass.
     */
    private boolean psiFileInFrontComponentDefaultDir(@NotNull PsiFile psiFile) {
        VirtualFile frontComponentDefaultDir = FrontDesignHelper.getFrontComponentDefaultDir(psiFile.getProject());
        PsiFileSystemItem file = psiFile;
        do {
            if (frontComponentDefaultDir.equals(file.getVirtualFile())) {
                return true;
            }
            file = file.getParent();
        } while (file != null);
        return false;
    }

    /**
     * Without a generator list the wizard gets no templates; only generators whose options hold an
     * "answers" key are turned into templates.
     */
    private List<CommonTemplate> loadGeneratorTemplates(Project project) {
        FrontProject frontProject = StudioProject.getInstance(project).getFrontProject();
        if (frontProject.getGeneratorsInfo() == null) {
            return Collections.emptyList();
        }
        return frontProject.getGeneratorsInfo().getGenerators().stream()
                .filter(g -> g.getOptions()!= null && g.getOptions().containsKey("answers"))
                .map(g -> generatorToCommonTemplate(project, g))
                .collect(Collectors.toList());
    }

    private List<CommonTemplate> loadCubaTemplates(Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        ApplicationTemplateLoader templateLoader = project.getComponent(ApplicationTemplateLoader.class);
        // May be null, which the filter below treats as accepting every template.
        Integer polymerVersion = studioProject.getFrontProject().getPolymerVersion();
        Collection<CommonTemplate> templates = templateLoader.loadTemplates(studioProject,
                Studio.getTemplatesPath(),
                CommonTemplate.TemplateType.FRONT_COMPONENT,
                true
        );
        // Keeps a template when the project version is null; when it is unversioned and the
        // project version is 1; or when its version string equals the project's. For example,
        // project version 2 keeps only templates marked "2", version 1 keeps "1" and unversioned
        // ones, and null keeps all.
        return StreamEx.of(templates)
                .filter(it ->
                        (it.getPolymerVersion() == null && (polymerVersion == null || polymerVersion.equals(1))) ||
                                (polymerVersion == null || polymerVersion.toString().equals(it.getPolymerVersion())))
                .toList();
    }

    private CommonTemplate generatorToCommonTemplate(Project project, GeneratorInfo generatorInfo) {
        // Builds a base, external FRONT_COMPONENT template in which the generator's params become
        // the properties.
        CommonTemplate commonTemplate = new CommonTemplate();
        commonTemplate.setName(generatorInfo.getName());
        commonTemplate.setBase(true);
        // A blank or missing description becomes an empty string.
        commonTemplate.setDescription(StringUtils.defaultIfBlank(generatorInfo.getDescription(), ""));
        commonTemplate.setExternal(true);
        commonTemplate.setTemplateType(CommonTemplate.TemplateType.FRONT_COMPONENT);
        commonTemplate.setProperties(generatorInfo.getParams());
        // Every property is put on the default step, matching the single default step set as the
        // template's step list below.
        for (TemplateProperty property : commonTemplate.getProperties()) {
            TemplateStep defaultTemplateStep = TemplateStep.getDefaultTemplateStep();
            property.setStep(defaultTemplateStep);
        }
        if (commonTemplate.getIcon() == null) {
            commonTemplate.setIcon("resource://template/" + resolveIconName(project, generatorInfo) + ".svg");
        }
        commonTemplate.setTemplateSteps(Collections.singletonList(TemplateStep.getDefaultTemplateStep()));
        return commonTemplate;
    }

    private String resolveIconName(Project project, GeneratorInfo generatorInfo) {
        FrontProject frontProject = StudioProject.getInstance(project).getFrontProject();

        // Polymer-based fronts always get the blank Polymer icon. React-based fronts map two
        // generator names to Polymer icons, so "entity-management" yields
        // polymer_template_filtered_list, and any other name gets react_template. Fronts of
        // neither kind fall back to template_blank.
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
        }

        return "template_blank";
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
