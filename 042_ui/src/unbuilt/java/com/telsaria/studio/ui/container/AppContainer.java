/*
 * Builds the dependency container for one ProjectModel: a PicoContainer that is a child of the
 * backend container, holding the given project instance plus backend and UI component classes.
 * Lookups resolve here first and fall back to the backend parent, which cannot see what is
 * registered here. The constructor registers everything, hands the container to the PluginManager
 * under project scope, starts it, and only then adds the project to the backend Workspace. getBean
 * and findBean expose lookups by type through ComponentContext, and dispose ends the container's
 * lifecycle.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.BackendContext;
import com.telsaria.studio.backend.ModuleRegistry;
import com.telsaria.studio.backend.ProjectMetadata;
import com.telsaria.studio.backend.ProjectPaths;
import com.telsaria.studio.backend.ProjectSettings;
import com.telsaria.studio.backend.build.BuildScriptGenerator;
import com.telsaria.studio.backend.codegen.CodeGenerator;
import com.telsaria.studio.backend.codegen.model.ModelBuilder;
import com.telsaria.studio.backend.codegen.source.SourceWriter;
import com.telsaria.studio.backend.entity.EntityCache;
import com.telsaria.studio.backend.entity.EntityModelService;
import com.telsaria.studio.backend.entity.EntityResolver;
import com.telsaria.studio.backend.entity.handler.AnnotationHandler;
import com.telsaria.studio.backend.entity.handler.AttributeHandler;
import com.telsaria.studio.backend.entity.handler.ConstraintHandler;
import com.telsaria.studio.backend.entity.handler.DatatypeHandler;
import com.telsaria.studio.backend.entity.handler.EntityHandler;
import com.telsaria.studio.backend.entity.handler.EnumHandler;
import com.telsaria.studio.backend.entity.handler.FetchPlanHandler;
import com.telsaria.studio.backend.entity.handler.GeneratedValueHandler;
import com.telsaria.studio.backend.entity.handler.IndexHandler;
import com.telsaria.studio.backend.entity.handler.JoinHandler;
import com.telsaria.studio.backend.entity.handler.ListenerHandler;
import com.telsaria.studio.backend.entity.handler.SequenceHandler;
import com.telsaria.studio.backend.entity.handler.ValidationHandler;
import com.telsaria.studio.backend.entity.handler.ViewHandler;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.PluginScope;
import com.telsaria.studio.backend.polymer.template.PolymerTemplateHelper;
import com.telsaria.studio.backend.project.ProjectDependencies;
import com.telsaria.studio.backend.project.ProjectDescriptor;
import com.telsaria.studio.backend.project.ProjectImporter;
import com.telsaria.studio.backend.project.ProjectRefresher;
import com.telsaria.studio.backend.project.ProjectStructure;
import com.telsaria.studio.backend.project.ProjectUpgrader;
import com.telsaria.studio.backend.sd.template.ScreenTemplateHelper;
import com.telsaria.studio.backend.services.ConfigStore;
import com.telsaria.studio.backend.services.EventBus;
import com.telsaria.studio.backend.services.LocaleResolver;
import com.telsaria.studio.backend.services.ResourceLoader;
import com.telsaria.studio.backend.services.SessionManager;
import com.telsaria.studio.backend.services.TemplateRegistry;
import com.telsaria.studio.common.ComponentContext;
import com.telsaria.studio.common.Disposable;
import com.telsaria.studio.common.FileSystemService;
import com.telsaria.studio.common.PathResolver;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.ui.app.AppActions;
import com.telsaria.studio.ui.app.AppClipboard;
import com.telsaria.studio.ui.app.AppLayout;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.AppNotifications;
import com.telsaria.studio.ui.app.AppShortcuts;
import com.telsaria.studio.ui.app.AppStatusService;
import com.telsaria.studio.ui.sd.ScreenDesignerView;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Holds no state besides its container, so every ComponentContext call and dispose() is a straight
 * delegation to it.
 */
public class AppContainer implements ComponentContext, Disposable {

    /**
     * Assigned as the constructor's first step, before any register method touches it, and not
     * reassigned anywhere in this class.
     */
    private MutablePicoContainer container;

    public AppContainer(BackendContainer backend, ProjectModel project) {
        // Child of the backend container, so its beans are resolvable from here as well
        container = new PicoBuilder(backend.getContainer())
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();
        // Added as a ready-made instance rather than a class, so components here that depend on
        // ProjectModel receive this very object instead of a newly built one.
        container.addComponent(project);
        // Both register methods only add class keys to the same container and instantiate nothing,
        // so the split into backend and UI lists, and the order within them, has no effect on how
        // dependencies resolve.
        registerBackendComponents();
        // Keys must be unique within one container, so registering a class a second time, in
        // either list, throws at registration.
        registerUiComponents();

        // Runs before start(), so anything added to the container through the PluginManager's
        // reference at this point is still covered by the lifecycle pass.
        registerPluginServices(backend);

        // An exception from any component's start propagates out of the constructor, so the
        // project never reaches the Workspace.
        container.start();
        // Reached only after a successful start(); the Workspace is looked up from the backend
        // container, not from this one.
        backend.getBean(com.telsaria.studio.backend.workspace.Workspace.class).addProject(project);
    }

    /**
     * Passes the container itself, so registrations or lookups the PluginManager later makes
     * through it act on this project's components.
     */
    private void registerPluginServices(BackendContainer backend) {
        backend.getBean(PluginManager.class).registerContainer(PluginScope.PROJECT, container);
    }

    /**
     * Each class registered here gets its own cached instance in this container, even if the
     * backend parent holds one of the same class, since lookups from here find the local one
     * first.
     */
    private void registerBackendComponents() {
        container.addComponent(FileSystemService.class);
        container.addComponent(PathResolver.class);
        container.addComponent(ProjectSettings.class);
        container.addComponent(SourceWriter.class);
        container.addComponent(ModelBuilder.class);
        container.addComponent(BackendContext.class);
        container.addComponent(ProjectPaths.class);
        container.addComponent(com.telsaria.studio.backend.build.BuildConfigurator.class);
        container.addComponent(BuildScriptGenerator.class);
        container.addComponent(com.telsaria.studio.backend.build.BuildRunner.class);
        container.addComponent(ModuleRegistry.class);
        container.addComponent(com.telsaria.studio.backend.deploy.DeploymentService.class);
        container.addComponent(EntityHandler.class);
        container.addComponent(com.telsaria.studio.backend.data.DataStoreManager.class);
        container.addComponent(EnumHandler.class);
        container.addComponent(ProjectStructure.class);
        container.addComponent(ProjectDependencies.class);

        // Registered per project like the rest, so each AppContainer holds its own EventBus,
        // SessionManager and so on, distinct from those of any other AppContainer.
        container.addComponent(SessionManager.class);
        container.addComponent(LocaleResolver.class);
        container.addComponent(EventBus.class);
        container.addComponent(ResourceLoader.class);
        container.addComponent(TemplateRegistry.class);
        container.addComponent(ConfigStore.class);

        container.addComponent(com.telsaria.studio.backend.sd.ScreenGenerator.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenNamingService.class);
        container.addComponent(com.telsaria.studio.backend.widgets.WidgetCatalog.class);
        container.addComponent(com.telsaria.studio.backend.sd.template.ScreenTemplateRegistry.class);

        container.addComponent(ScreenTemplateHelper.class);
        container.addComponent(PolymerTemplateHelper.class);

        container.addComponent(com.telsaria.studio.backend.files.FileWatcher.class);
        container.addComponent(com.telsaria.studio.backend.files.FileIndexer.class);
        container.addComponent(EntityResolver.class);
        container.addComponent(com.telsaria.studio.backend.messages.MessageBundleService.class);

        container.addComponent(com.telsaria.studio.backend.entity.EntityLoader.class);
        container.addComponent(com.telsaria.studio.backend.messages.MessageReader.class);
        container.addComponent(com.telsaria.studio.backend.entity.EntityPersister.class);
        container.addComponent(com.telsaria.studio.backend.messages.MessageWriter.class);
        container.addComponent(EntityModelService.class);
        container.addComponent(EntityCache.class);

        container.addComponent(com.telsaria.studio.backend.version.VersionChecker.class);
        container.addComponent(com.telsaria.studio.backend.version.VersionResolver.class);
        container.addComponent(com.telsaria.studio.backend.version.VersionStore.class);

        container.addComponent(com.telsaria.studio.backend.entity.schema.SchemaReader.class);
        container.addComponent(com.telsaria.studio.backend.entity.schema.SchemaComparer.class);
        container.addComponent(com.telsaria.studio.backend.entity.schema.SchemaUpdater.class);

        container.addComponent(com.telsaria.studio.backend.runtime.RuntimeLauncher.class);
        container.addComponent(com.telsaria.studio.backend.runtime.RuntimeConsole.class);
        container.addComponent(com.telsaria.studio.backend.runtime.RuntimeMonitor.class);
        container.addComponent(com.telsaria.studio.backend.runtime.RuntimeSettings.class);

        // Entity handlers are spread across the list; since resolution is by type and not by
        // position, they can be regrouped freely.
        container.addComponent(ViewHandler.class);

        container.addComponent(AttributeHandler.class);
        container.addComponent(CodeGenerator.class);
        container.addComponent(com.telsaria.studio.backend.entity.handler.AssociationHandler.class);
        container.addComponent(IndexHandler.class);
        container.addComponent(ConstraintHandler.class);
        container.addComponent(ListenerHandler.class);
        container.addComponent(FetchPlanHandler.class);
        container.addComponent(com.telsaria.studio.backend.entity.handler.CompositionHandler.class);
        container.addComponent(SequenceHandler.class);
        container.addComponent(ValidationHandler.class);
        container.addComponent(JoinHandler.class);
        container.addComponent(AnnotationHandler.class);
        container.addComponent(GeneratedValueHandler.class);
        container.addComponent(DatatypeHandler.class);

        container.addComponent(com.telsaria.studio.backend.theme.ThemeManager.class);
        container.addComponent(com.telsaria.studio.backend.theme.ThemeCompiler.class);

        container.addComponent(com.telsaria.studio.backend.generator.GeneratorEngine.class);
        container.addComponent(com.telsaria.studio.backend.generator.GeneratorContext.class);

        container.addComponent(com.telsaria.studio.backend.project.addon.AddonCatalog.class);
        container.addComponent(com.telsaria.studio.backend.project.addon.AddonInstaller.class);
        container.addComponent(com.telsaria.studio.backend.project.addon.AddonDescriptorReader.class);
        container.addComponent(com.telsaria.studio.backend.project.addon.AddonUpdater.class);

        container.addComponent(ProjectMetadata.class);
        container.addComponent(com.telsaria.studio.backend.project.ProjectProperties.class);
        container.addComponent(ProjectImporter.class);
        container.addComponent(com.telsaria.studio.backend.project.ProjectMigrator.class);
        container.addComponent(ProjectUpgrader.class);
        // A class from the ui.app package in the backend list; which list registers it makes no
        // difference to lookups.
        container.addComponent(AppStatusService.class);

        container.addComponent(com.telsaria.studio.backend.sd.ScreenParser.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenDescriptorService.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenLayoutService.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenStorage.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenEditorService.class);
        container.addComponent(com.telsaria.studio.backend.sd.ScreenQueryService.class);
        container.addComponent(ProjectRefresher.class);
        container.addComponent(com.telsaria.studio.backend.project.ProjectObserver.class);

        container.addComponent(ProjectDescriptor.class);
        container.addComponent(com.telsaria.studio.backend.plugin.PluginExtensionRegistry.class);

        container.addComponent(com.telsaria.studio.backend.lookup.LookupService.class);
        container.addComponent(com.telsaria.studio.backend.index.IndexService.class);
        container.addComponent(com.telsaria.studio.backend.entity.validation.EntityValidator.class);

        container.addComponent(com.telsaria.studio.backend.analysis.CodeAnalyzer.class);
        container.addComponent(com.telsaria.studio.backend.entity.EntityAnalyzer.class);
        container.addComponent(com.telsaria.studio.backend.polymer.PolymerClientGenerator.class);
        container.addComponent(com.telsaria.studio.backend.polymer.PolymerProjectService.class);
        container.addComponent(com.telsaria.studio.backend.polymer.template.PolymerTemplateRegistry.class);

        container.addComponent(com.telsaria.studio.backend.query.QueryBuilder.class);
        container.addComponent(com.telsaria.studio.backend.query.QueryParser.class);
        container.addComponent(com.telsaria.studio.backend.query.QueryValidator.class);
        container.addComponent(com.telsaria.studio.backend.query.QueryExecutor.class);
    }

    /**
     * Registers UI classes into the same container, so UI and backend components can each take the
     * other as constructor dependencies.
     */
    private void registerUiComponents() {
        container.addComponent(AppNavigator.class);
        container.addComponent(AppActions.class);
        container.addComponent(AppNotifications.class);
        container.addComponent(AppLayout.class);
        container.addComponent(com.telsaria.studio.ui.app.AppHistory.class);
        container.addComponent(com.telsaria.studio.ui.app.AppSessionState.class);

        container.addComponent(AppShortcuts.class);
        container.addComponent(AppClipboard.class);

        container.addComponent(com.telsaria.studio.ui.nav.NavigationTree.class);
        container.addComponent(ScreenDesignerView.class);

        container.addComponent(com.telsaria.studio.ui.designer.DesignerPanel.class);

        container.addComponent(com.telsaria.studio.ui.console.ConsoleView.class);

        container.addComponent(com.telsaria.studio.ui.properties.PropertiesPanel.class);
        container.addComponent(com.telsaria.studio.ui.output.OutputPanel.class);

        container.addComponent(com.telsaria.studio.ui.commands.CommandRegistry.class);
        container.addComponent(com.telsaria.studio.ui.commands.CommandDispatcher.class);
        container.addComponent(com.telsaria.studio.ui.common.UiTaskExecutor.class);

        container.addComponent(com.telsaria.studio.ui.designer.DesignerToolbar.class);

        // Node classes are cached too, so every lookup of EntityNode, for example, returns the
        // same instance for this project, not a fresh node.
        container.addComponent(com.telsaria.studio.ui.nav.node.EntityNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ScreenNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.EnumNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ServiceNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.MessageNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ProjectNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ModuleNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ScriptNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ThemeNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ViewNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.BeanNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ConfigNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.ExtensionNode.class);
        container.addComponent(com.telsaria.studio.ui.nav.node.FolderNode.class);

        container.addComponent(com.telsaria.studio.ui.designer.entity.attributes.AttributeEditor.class);
        container.addComponent(com.telsaria.studio.ui.designer.entity.attributes.AttributeTable.class);

        container.addComponent(com.telsaria.studio.ui.designer.DesignerPalette.class);
        container.addComponent(com.telsaria.studio.ui.designer.entity.indexes.IndexEditor.class);
        container.addComponent(com.telsaria.studio.ui.designer.entity.EntityDesignerPanel.class);

        container.addComponent(com.telsaria.studio.ui.sd.template.ScreenValidator.class);
        container.addComponent(com.telsaria.studio.backend.plugin.loading.PluginResolver.class);

        container.addComponent(com.telsaria.studio.ui.inspection.InspectionView.class);
        container.addComponent(com.telsaria.studio.ui.wizard.GeneratorWizard.class);
    }

    /**
     * Exposes the live mutable container; components added or removed directly on it change this
     * project's lookups.
     */
    public MutablePicoContainer getContainer() {
        return container;
    }

    /**
     * Same lookup as findBean, but a missing component becomes an IllegalStateException naming the
     * class: getBean(EntityCache.class) returns the cached instance, while a class registered
     * neither here nor in the parent throws.
     */
    @Override
    public <T> T getBean(Class<T> beanClass) {
        T bean = findBean(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    /**
     * Returns null when neither this container nor the backend parent has a match. The first
     * lookup of a cached class builds it and its dependencies, so a failing constructor surfaces
     * as a Pico exception rather than null.
     */
    @Override
    @Nullable
    public <T> T findBean(Class<T> beanClass) {
        // Pico also matches by assignable type, so asking for a supertype returns a registered
        // implementation; more than one match throws instead of picking one.
        return (T) container.getComponent(beanClass);
    }

    @Override
    public void dispose() {
        container.dispose();
    }
}
