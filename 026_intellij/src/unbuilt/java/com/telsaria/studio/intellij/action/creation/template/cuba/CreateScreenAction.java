/*
 * Adds an IDE action that gathers screen templates, pre-fills them from the current selection and
 * project settings, and runs a wizard that generates a new screen. createElements loads built-in
 * templates and any templates under the project's studio-templates folder, sets entity, view,
 * modal-dialog and column-width values, and decides whether the selected directory is handed to
 * the wizard. createAndShowScreenWizard runs the wizard and, if it is confirmed, creates the files
 * inside a write action. afterCreation then selects the created elements in the IDE view. The
 * remaining overrides decide where the action is hidden or enabled, based on the module, selected
 * entity classes and, when the Kotlin plugin is on, Kotlin class nodes.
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
import com.telsaria.studio.intellij.action.creation.template.CommonTemplateWizardKeys;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaKtClassOrObjectTreeNode;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ScreensSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.telsaria.studio.intellij.ui.sd.designer.toolwindow.ComponentToolWindowManager;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeView;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.nodes.AbstractPsiBasedNode;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport;
import org.jetbrains.kotlin.idea.projectView.KtClassOrObjectTreeNode;
import org.jetbrains.kotlin.psi.KtClassOrObject;

public class CreateScreenAction extends CubaElementCreationAction {

    /**
     * Computed once, in the constructor. When false, the Kotlin node checks in the enablement
     * methods are short-circuited by the preceding && and are not evaluated.
     */
    private final boolean kotlinPluginEnabled;

    public CreateScreenAction() {
        super(CubaTreeBundle.message("Actions.new.screen.text"), CubaIcons.Menu.Cuba);
        // getPlugin returns null when no plugin with this id is installed; the null check keeps
        // that case as disabled rather than failing.
        IdeaPluginDescriptor kotlinPlugin = PluginManagerCore.getPlugin(PluginId.getId("org.jetbrains.kotlin"));
        kotlinPluginEnabled = kotlinPlugin != null && kotlinPlugin.isEnabled();
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
        DataContext dataContext = e.getDataContext();
        List<CommonTemplate> templateList = new ArrayList<>();
        ApplicationTemplateLoader loader = ApplicationTemplateLoader.getInstance();
        // Flushes unsaved editor content to disk before any templates are read from their paths.
        FileDocumentManager.getInstance().saveAllDocuments();
        // Built-in templates are added first, so they come before any project-local ones in the
        // list the wizard receives.
        List<CommonTemplate> buildInTemplates = loader.loadTemplates(StudioProject.getInstance(project),
                Studio.getTemplatesPath(), CommonTemplate.TemplateType.SCREEN, true);
        templateList.addAll(buildInTemplates);

        VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
        // guessProjectDir can return null; in that case only the built-in templates are offered.
        if (baseDir != null) {
            List<CommonTemplate> projectTemplates = loader.loadTemplates(StudioProject.getInstance(project),
                    Paths.get(baseDir.getPath(), "studio-templates"), CommonTemplate.TemplateType.SCREEN, false);
            templateList.addAll(projectTemplates);
        }

        // With an entity selected, each template's ENTITY property, if it has one, gets that
        // entity as its value; templates without such a property are left unchanged.
        Entity entity = CubaActionUtil.getSelectedEntity(project, dataContext);
        if (entity != null) {
            templateList.forEach(template -> fillEntityProperty(template, entity));
        }
        // Unlike the entity case, fillViewProperty assigns the view to every VIEW-typed property
        // of a template, not only the first.
        ViewItem viewItem = CubaActionUtil.getSelectedView(project, dataContext);
        if (viewItem != null) {
            View view = ViewController.getInstance(project).findView(viewItem);
            templateList.forEach(template -> fillViewProperty(template, view));
        }

        ProjectState projectState = PluginProjectConfig.getInstance(project).getState();
        // Only default values are set here, so the wizard shows project-level preferences while
        // the user can still override them per screen.
        templateList.forEach(template -> {
            TemplateProperty forceModalEditor = template.getPropertyOrNull("modalDialog");
            if (forceModalEditor != null) {
                // The boolean setting is stored as the string "true" or "false".
                forceModalEditor.setDefaultValue(projectState.forceModalEditors ? Boolean.toString(true) : Boolean.toString(false));
            }

            TemplateProperty fieldColumnsCount = template.getPropertyOrNull("fieldColumnWidth");
            if (fieldColumnsCount != null) {
                fieldColumnsCount.setDefaultValue(projectState.defaultFieldGroupColumnWidth);
            }
        });

        JavaDirectoryService psiDirectoryService = JavaDirectoryService.getInstance();
        // getPackage returns null when the directory is not part of a package, and then the wizard
        // gets no directory.
        PsiPackage pkg = psiDirectoryService.getPackage(directory);

        // The selected directory is kept only if it lies inside one of the configured screen base packages
        if ((pkg != null) && StreamEx.of(SearchHelper.getInstance(project)
                        .findXmlConfigFiles(CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB),
                                        "cuba.springContextConfig", false))
                .map(XmlFile::getRootTag)
                .nonNull()
                .flatArray(rootTag -> rootTag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"))
                .map(screensTag -> screensTag.getAttributeValue("base-packages"))
                .nonNull()
                .flatArray(pckgs -> pckgs.split(","))
                .map(String::trim)
                .anyMatch(bPkg -> pkg.getQualifiedName().equals(bPkg) || pkg.getQualifiedName().startsWith(bPkg + "."))) {
            // Example: with base-packages "com.acme.web, com.acme.ext", package
            // com.acme.web.screens matches through the prefix check. com.acme.webapp does not
            // match, because a "." is appended to the base package before comparing.
            return createAndShowScreenWizard(project, directory, templateList);
        }

        // Reached when the package is null or lies outside every base package. The wizard then
        // starts with no preselected directory.
        return createAndShowScreenWizard(project, null, templateList);
    }

    /**
     * Stores the directory, which may be null, in a fresh wizard context under DIRECTORY_KEY.
     * Returns the created elements, or an empty array when the wizard is cancelled.
     */
    public static PsiElement[] createAndShowScreenWizard(Project project,
                                                         @Nullable PsiDirectory directory,
                                                         List<CommonTemplate> templateList) {
        TemplateWizardContext context = new TemplateWizardContext();
        CommonTemplateWizardKeys.DIRECTORY_KEY.putData(context, directory);
        CreateScreenWizard wizard = new CreateScreenWizard(project, templateList, context);
        if (wizard.showAndGet()) {
            ScreenCreateModel createModel = wizard.getModel();
            // May be null when no project screen config belongs to the module chosen in the
            // wizard; ScreenCreator receives that null as is.
            XmlFile windowConfig = findWindowConfig(project, createModel.getModule());
            ScreenCreator screenCreator = new ScreenCreator(project, createModel.getModule(), createModel.getPackageName(),
                    createModel.getTemplate(), windowConfig, createModel.getLanguage());

            // The lambda cannot assign a local variable, so the created elements are passed out
            // through this reference and read after the call returns.
            AtomicReference<PsiElement[]> createdElements = new AtomicReference<>();
            SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread("Creating Screen", project, null, indicator -> {
                createdElements.set(screenCreator.createInWriteCommandAction());
            });
            return createdElements.get();
        }
        return PsiElement.EMPTY_ARRAY;
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Hides the action in every place when the project is not a web-client project.
        return !StudioProject.getInstance(project).isWebClient();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when the file open in the editor holds a non-embeddable entity, or when the
        // inherited main-menu rule allows it.
        boolean enabledInFileEditor = CubaActionUtil.checkPsiFileInEditor(e, this::isSuitableClassOwner);
        return enabledInFileEditor || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled for files from the WEB or GUI module, for Java class nodes of non-embeddable
        // entities, and for matching Kotlin class nodes when the Kotlin plugin is enabled.
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, new CubaModule[]{CubaModule.WEB, CubaModule.GUI})
                || CubaActionUtil.checkSpecifySelectedNodes(e, ClassTreeNode.class, s -> isSuitableEntityClass(s.getPsiClass()))
                || kotlinPluginEnabled &&
                   CubaActionUtil.checkSpecifySelectedNodes(e, AbstractPsiBasedNode.class, n -> isSuitableKtClassNode(n, project));
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the CUBA tree, also enabled on the generic UI and screens sections, on anything under
        // a screens section, and anywhere under the WEB module's sources section.
        return CubaActionUtil.isOneOfNodesSelected(e, GenericUiSection.class, ScreensSection.class)
                || CubaActionUtil.hasSpecifiedParent(e, ScreensSection.class)
                || CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, CubaModule.WEB)
                || CubaActionUtil.checkSpecifySelectedNodes(e, ClassTreeNode.class, s -> isSuitableEntityClass(s.getPsiClass()))
                || kotlinPluginEnabled &&
                   CubaActionUtil.checkSpecifySelectedNodes(e, AbstractPsiBasedNode.class, n -> isSuitableKtClassNode(n, project));
    }

    /**
     * Accepts both the plugin's own Kotlin tree node and the Kotlin plugin's node; any other node
     * type is rejected.
     */
    private boolean isSuitableKtClassNode(AbstractPsiBasedNode<?> n, Project project) {
        if (!(n instanceof CubaKtClassOrObjectTreeNode) && !((Object) n instanceof KtClassOrObjectTreeNode)) {
            return false;
        }

        KtClassOrObject ktClassOrObject = (KtClassOrObject) n.getValue();
        // The light class is the Java view of the Kotlin declaration, so the same entity checks
        // used for Java classes apply to it.
        PsiClass lightClass = KotlinAsJavaSupport.getInstance(project).getLightClass(ktClassOrObject);
        return isSuitableEntityClass(lightClass);
    }

    private boolean isSuitableEntityClass(PsiClass psiClass) {
        return MetadataUtil.isEntity(psiClass) && !MetadataUtil.isEmbeddable(psiClass);
    }

    private boolean isSuitableClassOwner(PsiElement p) {
        // Only the file's first class is checked for being embeddable. The length check keeps the
        // [0] access from failing on a file without classes.
        return FilesFilterUtil.isEntity(p) && (p instanceof PsiClassOwner) && (((PsiClassOwner) p).getClasses().length != 0)
                && !MetadataUtil.isEmbeddable(((PsiClassOwner) p).getClasses()[0]);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.WEB;
    }

    private void fillEntityProperty(CommonTemplate template, Entity entity) {
        // getProperty returns a single property by type, or null when the template has none.
        TemplateProperty property = template.getProperty(TemplateProperty.PropertyType.ENTITY);
        if (property != null) {
            property.setValue(entity);
        }
    }

    private void fillViewProperty(CommonTemplate template, View view) {
        template.getProperties().forEach(property -> {
            if (TemplateProperty.PropertyType.VIEW.equals(property.getPropertyType())) {
                property.setValue(view);
            }
        });
    }

    @Nullable
    private static XmlFile findWindowConfig(Project project, Module uiModule) {
        // Picks the first screen config whose module matches the wizard's module. When several
        // match, the order of getProjectScreenConfigs decides which one is used.
        Optional<? extends CubaConfigImpl> windowConfig = ScreenLoader.getInstance(project).getProjectScreenConfigs().stream()
                .filter(cubaConfig -> cubaConfig.getCubaModule() == CubaModule.fromModule(uiModule))
                .findFirst();

        return (XmlFile) windowConfig.map(CubaConfigImpl::getDocument).orElse(null);
    }

    @Override
    protected void afterCreation(@NotNull AnActionEvent e, @Nullable PsiElement[] elements) {
        // Returns with nothing to select when there are no elements, no project, or no IDE view to
        // select in.
        if (elements == null) {
            return;
        }
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        IdeView currentIdeView = getIdeView(e);
        if (currentIdeView == null) {
            return;
        }
        // Null entries are dropped, and the list is reversed so that the first created element is
        // selected last. Example: created [a, b] becomes [b, a]; b is selected in multi-file mode,
        // then a is selected after that mode is turned off.
        ArrayList<PsiElement> elementsToOpen = new ArrayList<>(StreamEx.of(elements).nonNull().toList());
        if (elementsToOpen.isEmpty()) {
            return;
        }
        Collections.reverse(elementsToOpen);

        ComponentToolWindowManager viewerToolWindowManager = ComponentToolWindowManager.getInstance(project);
        // The finally block resets multi-file opening even if a selection throws, so the tool
        // window manager is not left in that mode.
        viewerToolWindowManager.setMultipleFileOpening(true);
        int lastElementIndex = elementsToOpen.size() - 1;
        try {
            // subList excludes the last index, so every element but the final one is selected
            // while the flag is set.
            elementsToOpen.subList(0, lastElementIndex).forEach(currentIdeView::selectElement);
        } finally {
            viewerToolWindowManager.setMultipleFileOpening(false);
        }
        currentIdeView.selectElement(elementsToOpen.get(lastElementIndex));
    }

    @Nullable
    private IdeView getIdeView(@NotNull AnActionEvent e) {
        // Prefers the IDE view from the event. Otherwise it falls back to the data context of the
        // current project view pane's focus component, and returns null when there is no project
        // or no pane.
        IdeView delegate = e.getData(LangDataKeys.IDE_VIEW);
        if (delegate != null) {
            return delegate;
        }

        Project project = e.getProject();
        if (project == null) {
            return null;
        }

        AbstractProjectViewPane view = ProjectView.getInstance(project).getCurrentProjectViewPane();
        if (view != null) {
            JComponent tree = view.getComponentToFocus();
            return LangDataKeys.IDE_VIEW.getData(DataManager.getInstance().getDataContext(tree));
        }

        return null;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // The update checks run on a background thread rather than the event dispatch thread.
        return ActionUpdateThread.BGT;
    }
}
