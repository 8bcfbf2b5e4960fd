/*
 * Builds the per-project dependency-injection scope on PicoContainer. It is a child of the parent
 * service container and holds the open Project plus the backend and UI components that work on it.
 * The constructor registers everything, hands the container to the plugin registry under the
 * project scope, starts it, and only then attaches the project to the parent's EditorSettings.
 * Components are built lazily on lookup through getBean or findBean, at most once per container
 * because of caching. Constructor dependencies are resolved here first and then in the parent, and
 * UiBeanContainer builds its own child scope from getContainer.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.BackendFacade;
import com.telsaria.studio.backend.BackendService;
import com.telsaria.studio.backend.BackendTaskRunner;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.HotDeployService;
import com.telsaria.studio.backend.actions.ActionRegistry;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesLoader;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.appprops.CoreAppProperties;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.artifacts.ArtifactCache;
import com.telsaria.studio.backend.artifacts.ArtifactRepository;
import com.telsaria.studio.backend.artifacts.ArtifactResolver;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.ast.parser.ParserCache;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.backend.cache.CacheInvalidator;
import com.telsaria.studio.backend.cache.CacheManager;
import com.telsaria.studio.backend.configuration.ServiceConfigurator;
import com.telsaria.studio.backend.data.DataAccessor;
import com.telsaria.studio.backend.data.DataDictionary;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.EntityChangeHandler;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.EntityMetaStore;
import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatypeStore;
import com.telsaria.studio.backend.ed.ddl.DdlColumnBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlConstraintBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlDialectProvider;
import com.telsaria.studio.backend.ed.ddl.DdlFileWriter;
import com.telsaria.studio.backend.ed.ddl.DdlForeignKeyBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorProvider;
import com.telsaria.studio.backend.ed.ddl.DdlIndexBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlNameResolver;
import com.telsaria.studio.backend.ed.ddl.DdlOptions;
import com.telsaria.studio.backend.ed.ddl.DdlPrimaryKeyBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlScriptRunner;
import com.telsaria.studio.backend.ed.ddl.DdlSequenceBuilder;
import com.telsaria.studio.backend.ed.ddl.DdlStatementWriter;
import com.telsaria.studio.backend.ed.ddl.DdlTableCreator;
import com.telsaria.studio.backend.ed.ddl.DdlTypeMapper;
import com.telsaria.studio.backend.ed.ddl.DdlTypeResolver;
import com.telsaria.studio.backend.ed.ddl.DdlViewBuilder;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.views.EditorBackend;
import com.telsaria.studio.backend.ed.views.ViewConfigWriter;
import com.telsaria.studio.backend.ed.views.ViewPersister;
import com.telsaria.studio.backend.events.EventLogger;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.files.FileWatcher;
import com.telsaria.studio.backend.fts.EntityFilter;
import com.telsaria.studio.backend.fts.FtsStorage;
import com.telsaria.studio.backend.gui.GuiDataHandler;
import com.telsaria.studio.backend.gui.GuiEntityHandler;
import com.telsaria.studio.backend.gui.GuiMetaHandler;
import com.telsaria.studio.backend.gui.ServerGuiHandler;
import com.telsaria.studio.backend.init.BackendInitializer;
import com.telsaria.studio.backend.listener.EntityListenerBean;
import com.telsaria.studio.backend.listener.EntityListenerClass;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.backend.plugin.PluginConfigStore;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.PluginScope;
import com.telsaria.studio.backend.plugin.dynamic.PluginGenerator;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.LogService;
import com.telsaria.studio.backend.pm.ProjectBuilder;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.ProjectFileUpdater;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.backend.pm.ProjectPersister;
import com.telsaria.studio.backend.pm.ProjectPropertiesStore;
import com.telsaria.studio.backend.pm.ProjectSettingsStore;
import com.telsaria.studio.backend.pm.ProjectStateStore;
import com.telsaria.studio.backend.pm.ProjectTemplateWriter;
import com.telsaria.studio.backend.pm.settings.ProjectSettingsMigrator;
import com.telsaria.studio.backend.pm.settings.ProjectSettingsReader;
import com.telsaria.studio.backend.pm.settings.ProjectSettingsValidator;
import com.telsaria.studio.backend.pm.settings.ProjectSettingsWriter;
import com.telsaria.studio.backend.polymer.PolymerAppService;
import com.telsaria.studio.backend.polymer.PolymerGenerator;
import com.telsaria.studio.backend.polymer.PolymerNameGenerator;
import com.telsaria.studio.backend.polymer.PolymerResourceCopier;
import com.telsaria.studio.backend.polymer.PolymerTemplateLoader;
import com.telsaria.studio.backend.polymer.generation.PolymerSourceGenerator;
import com.telsaria.studio.backend.sd.DatasourceRegistry;
import com.telsaria.studio.backend.sd.ScreenController;
import com.telsaria.studio.backend.sd.ScreenControllerFactory;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.ScreenMetadataStore;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.backend.sd.ScreenRepository;
import com.telsaria.studio.backend.sd.ScreenUpdater;
import com.telsaria.studio.backend.sd.StyleNameService;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.backend.server.ServerManager;
import com.telsaria.studio.backend.services.CodeGenerator;
import com.telsaria.studio.backend.services.ServiceConfigReader;
import com.telsaria.studio.backend.services.ServiceFactory;
import com.telsaria.studio.backend.services.ServiceRegistry;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.transaction.TransactionListenerFactory;
import com.telsaria.studio.backend.transaction.TransactionListenerScanner;
import com.telsaria.studio.backend.transaction.TransactionSupport;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.PageBase;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.AppBackendBinding;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.EntityModelSynchronizer;
import com.telsaria.studio.ui.app.HelpPanel;
import com.telsaria.studio.ui.app.NavigatorLayout;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.SearchManager;
import com.telsaria.studio.ui.app.SearchResults;
import com.telsaria.studio.ui.app.SearchWindow;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.ReadOnlyGuard;
import com.telsaria.studio.ui.dbupdate.DbSchemaManager;
import com.telsaria.studio.ui.dbupdate.DbUpdateNavigatorContent;
import com.telsaria.studio.ui.explorer.DataModelNavigatorContent;
import com.telsaria.studio.ui.explorer.GenerateDbUpdatesController;
import com.telsaria.studio.ui.explorer.InheritanceTypeChangeProcessor;
import com.telsaria.studio.ui.explorer.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.ElementLocator;
import com.telsaria.studio.ui.ed.attr.appender.ScreenXmlAppender;
import com.telsaria.studio.ui.ed.attr.appender.ViewAttributeAppender;
import com.telsaria.studio.ui.ed.attr.catalog.AttributeCatalog;
import com.telsaria.studio.ui.license.LicenseEventHandler;
import com.telsaria.studio.ui.md.FtsNavigatorPanel;
import com.telsaria.studio.ui.peer.PeerNoticeHandler;
import com.telsaria.studio.ui.projectprops.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.migrators.MigrationRunner;
import com.telsaria.studio.ui.pm.migrators.Migration61;
import com.telsaria.studio.ui.pm.migrators.Migration62;
import com.telsaria.studio.ui.pm.migrators.Migration63;
import com.telsaria.studio.ui.pm.migrators.Migration64;
import com.telsaria.studio.ui.pm.migrators.Migration65;
import com.telsaria.studio.ui.pm.migrators.Migration66;
import com.telsaria.studio.ui.pm.migrators.Migration67;
import com.telsaria.studio.ui.pm.migrators.Migration68;
import com.telsaria.studio.ui.pm.migrators.Migration69;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_0;
import com.telsaria.studio.ui.pm.migrators.SpringSchemaMigrator;
import com.telsaria.studio.ui.polymer.FrontCreationWindow;
import com.telsaria.studio.ui.polymer.PolymerNavigatorContent;
import com.telsaria.studio.ui.screendesigner.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.conflict.ScreenValidator;
import com.telsaria.studio.ui.service.MiddlewareNavigatorContent;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Service locator for one project. Each ProjectBeanContainer owns its own Pico container, so each
 * gets its own cached component instances, and two projects opened side by side never share a
 * project-scoped component object.
 */
public class ProjectBeanContainer
        implements ServiceLocator, PageBase {

    /**
     * Assigned once in the constructor and never replaced; child scopes such as UiBeanContainer
     * take this object as their parent through getContainer, so swapping it would leave them
     * attached to a stale container.
     */
    private MutablePicoContainer container;

    public ProjectBeanContainer(PicoServiceContainer parentContainer, Project project) {
        // A child of the parent's container, so components registered here can receive parent
        // beans as constructor arguments, while the parent cannot see anything registered here.
        // withCaching makes each component a singleton within this container, and
        // withJavaEE5Lifecycle makes start and dispose run the components' @PostConstruct and
        // @PreDestroy methods.
        container = new PicoBuilder(parentContainer.getContainer()).withCaching().withJavaEE5Lifecycle().build();
        // Registered as a ready-made instance rather than a class, so every component here that
        // declares a Project constructor parameter receives this exact object instead of a newly
        // constructed one.
        container.addComponent(project);
        // Registration only records classes and constructs nothing. Pico works out dependency
        // order from constructor signatures when a component is first requested, so a component
        // may depend on one that is registered later in these methods.
        registerBackendComponents();
        registerUiComponents();
        // Runs before start, so the plugin registry receives a fully populated container whose
        // components have not yet gone through their start-up step.
        registerProjectPlugin(parentContainer);
        // Runs the lifecycle start phase. An exception from a component's start-up step propagates
        // out of this constructor, and the caller then has no ProjectBeanContainer to use or
        // dispose.
        container.start();
        // Done last, after this scope has started. EditorSettings is looked up in the parent
        // through getBean, which throws IllegalStateException if the parent cannot supply it.
        parentContainer.getBean(EditorSettings.class).attach(project);
    }

    /**
     * The parameter shadows the field: here container is the parent, used only to find
     * PluginRegistry, while this.container is the project scope that is registered under
     * PluginScope.PROJECT.
     */
    private void registerProjectPlugin(PicoServiceContainer container) {
        container.getBean(PluginRegistry.class).register(PluginScope.PROJECT, this.container);
    }

    /**
     * Registers backend classes by class key, each becoming a lazily built singleton of this
     * project. Pico rejects a second registration of the same key, so listing a class twice, here
     * or across both registration methods, makes addComponent throw and aborts construction.
     */
    private void registerBackendComponents() {
        container.addComponent(DdlStatementWriter.class);
        container.addComponent(IdeIntegration.class);
        container.addComponent(CloudService.class);
        container.addComponent(CustomDatatypeStore.class);
        container.addComponent(BackendFacade.class);
        container.addComponent(EntitySourceStore.class);
        container.addComponent(ParserCache.class);
        container.addComponent(BackendService.class);
        container.addComponent(EventEngine.class);
        container.addComponent(ArtifactCache.class);
        container.addComponent(ArtifactResolver.class);
        container.addComponent(ArtifactRepository.class);
        container.addComponent(HotDeployService.class);
        container.addComponent(ServerManager.class);
        container.addComponent(DbManager.class);
        container.addComponent(BackendInitializer.class);
        container.addComponent(DdlDialectProvider.class);
        container.addComponent(ProjectTemplateWriter.class);
        container.addComponent(ProjectBuilder.class);
        container.addComponent(GradleEditor.class);
        container.addComponent(AppSettings.class);
        container.addComponent(CoreAppProperties.class);
        container.addComponent(AppProperties.class);
        container.addComponent(DesktopAppProperties.class);
        container.addComponent(PortalAppProperties.class);
        container.addComponent(AppPropertiesFacade.class);
        container.addComponent(ScreenRepository.class);
        container.addComponent(ScreenFactory.class);
        container.addComponent(ServiceConfigurator.class);
        container.addComponent(TemplateFactory.class);
        container.addComponent(TemplateApi.class);

        // Grouping into blocks is only for reading; a component in one block can take a component
        // from any other block, or from the parent container, as a constructor argument.
        container.addComponent(CacheManager.class);
        container.addComponent(CacheInvalidator.class);

        container.addComponent(RegisteredEntitiesLoader.class);
        container.addComponent(EntityListenerBean.class);
        container.addComponent(EntityLoader.class);
        container.addComponent(EntityListenerClass.class);
        container.addComponent(EntitySourceParser.class);
        container.addComponent(EntityListenerParser.class);
        container.addComponent(EntityDesignHelper.class);
        container.addComponent(EntityChangeHandler.class);

        container.addComponent(TransactionSupport.class);
        container.addComponent(TransactionListenerFactory.class);
        container.addComponent(TransactionListenerScanner.class);

        container.addComponent(ViewConfigWriter.class);
        container.addComponent(EditorBackend.class);
        container.addComponent(ViewPersister.class);

        container.addComponent(ServiceRegistry.class);
        container.addComponent(ServiceFactory.class);

        container.addComponent(ServiceConfigReader.class);
        container.addComponent(CodeGenerator.class);
        container.addComponent(StyleNameService.class);

        // The DDL builders are registered one by one; a builder that needs another gets it through
        // its constructor from this same container, as the same cached instance every other
        // consumer receives.
        container.addComponent(DdlOptions.class);
        container.addComponent(DdlGeneratorProvider.class);
        container.addComponent(SourceParserFactory.class);
        container.addComponent(DdlTypeResolver.class);
        container.addComponent(DdlPrimaryKeyBuilder.class);
        container.addComponent(DdlIndexBuilder.class);
        container.addComponent(DdlTableCreator.class);
        container.addComponent(DdlColumnBuilder.class);
        container.addComponent(DdlSequenceBuilder.class);
        container.addComponent(DdlScriptRunner.class);
        container.addComponent(DdlFileWriter.class);
        container.addComponent(DdlNameResolver.class);
        container.addComponent(DdlTypeMapper.class);
        container.addComponent(DdlConstraintBuilder.class);
        container.addComponent(DdlForeignKeyBuilder.class);
        container.addComponent(DdlViewBuilder.class);
        container.addComponent(DataDictionary.class);
        container.addComponent(DataAccessor.class);
        container.addComponent(FtsStorage.class);

        container.addComponent(EntityFilter.class);

        // The settings reader, writer, migrator and validator are separate singletons of this
        // project, so state held inside any one of them is visible to every component that injects
        // it.
        container.addComponent(ProjectSettingsReader.class);
        container.addComponent(ProjectSettingsWriter.class);
        container.addComponent(ProjectSettingsMigrator.class);
        container.addComponent(ProjectSettingsValidator.class);
        container.addComponent(DataService.class);

        container.addComponent(ProjectManager.class);
        container.addComponent(ProjectFileUpdater.class);
        container.addComponent(ProjectStateStore.class);
        container.addComponent(LogService.class);
        // Although it sits in a UI package, EntityModelSynchronizer is registered here with the
        // backend set; the scope a component lives in is decided only by which container it is
        // added to.
        container.addComponent(EntityModelSynchronizer.class);

        container.addComponent(ScreenProcessor.class);
        container.addComponent(ScreenControllerFactory.class);
        container.addComponent(ScreenController.class);
        container.addComponent(ScreenUpdater.class);
        container.addComponent(DatasourceRegistry.class);
        container.addComponent(ScreenMetadataStore.class);

        container.addComponent(ProjectDescriptors.class);
        container.addComponent(ProjectPersister.class);
        container.addComponent(ProjectPropertiesStore.class);
        container.addComponent(ProjectSettingsStore.class);
        container.addComponent(PluginConfigStore.class);
        container.addComponent(ProjectValidator.class);
        // FileWatcher is a cached singleton of this project, so every consumer that injects it
        // receives the same instance.
        container.addComponent(FileWatcher.class);
        container.addComponent(ActionRegistry.class);
        container.addComponent(EntityMetaStore.class);
        container.addComponent(PolymerAppService.class);
        container.addComponent(PolymerNameGenerator.class);
        container.addComponent(PolymerGenerator.class);
        container.addComponent(PolymerSourceGenerator.class);
        container.addComponent(PolymerTemplateLoader.class);
        container.addComponent(PolymerResourceCopier.class);

        container.addComponent(ProjectModelExporter.class);

        container.addComponent(GuiMetaHandler.class);
        container.addComponent(ServerGuiHandler.class);
        container.addComponent(GuiDataHandler.class);
        container.addComponent(GuiEntityHandler.class);

        container.addComponent(EventLogger.class);
        container.addComponent(BackendTaskRunner.class);
    }

    /**
     * Registers the project-wide UI classes. Being cached here, each is shared by all pages of one
     * project, unlike the page-level classes in UiBeanContainer, which are registered without
     * caching.
     */
    private void registerUiComponents() {
        container.addComponent(AppBackendBinding.class);

        container.addComponent(ProjectView.class);

        container.addComponent(ToolsPanel.class);
        container.addComponent(SearchManager.class);

        container.addComponent(PageNavigator.class);
        container.addComponent(ConsolePanel.class);
        container.addComponent(HelpPanel.class);
        container.addComponent(ProjectStateHandler.class);

        container.addComponent(NavigatorLayout.class);
        container.addComponent(ProjectNavigatorContent.class);
        container.addComponent(GenericUiNavigatorContent.class);
        container.addComponent(DataModelNavigatorContent.class);
        container.addComponent(FtsNavigatorPanel.class);
        container.addComponent(MiddlewareNavigatorContent.class);
        container.addComponent(PolymerNavigatorContent.class);
        container.addComponent(DbUpdateNavigatorContent.class);
        container.addComponent(DbSchemaManager.class);

        container.addComponent(ReadOnlyGuard.class);

        container.addComponent(GenerateDbUpdatesController.class);
        container.addComponent(MigrationRunner.class);

        // Every migrator is its own class key, so adding a migration step means registering its
        // class here on a line of its own; nothing in this method discovers migrators
        // automatically.
        container.addComponent(SpringSchemaMigrator.class);
        container.addComponent(Migrator_6_0.class);
        container.addComponent(Migration61.class);
        container.addComponent(Migration62.class);
        container.addComponent(Migration63.class);
        container.addComponent(Migration64.class);
        container.addComponent(Migration65.class);
        container.addComponent(Migration66.class);
        container.addComponent(Migration67.class);
        container.addComponent(Migration68.class);
        container.addComponent(Migration69.class);

        container.addComponent(ScreenXmlAppender.class);
        container.addComponent(ViewAttributeAppender.class);

        container.addComponent(RelatedAttributeRemover.class);
        container.addComponent(AttributeCatalog.class);
        container.addComponent(ElementLocator.class);
        container.addComponent(ScreenValidator.class);
        container.addComponent(InheritanceTypeChangeProcessor.class);
        container.addComponent(PluginGenerator.class);
        container.addComponent(PeerNoticeHandler.class);
        container.addComponent(LicenseEventHandler.class);

        container.addComponent(SearchWindow.class);
        container.addComponent(SearchResults.class);
        // AppPropertiesLoader comes from a backend package but is registered with the UI set;
        // either way it is a singleton of this project scope.
        container.addComponent(AppPropertiesLoader.class);

        container.addComponent(FrontCreationWindow.class);
    }

    /**
     * Exposes the mutable container so UiBeanContainer can use it as its parent. Callers can also
     * add components to it directly, outside the registration methods above.
     */
    public MutablePicoContainer getContainer() {
        return container;
    }

    @Override
    public <T> T getBean(Class<T> type) {
        T result = findBean(type);
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("Cannot get bean of class " + type.getName());
    }

    @Override
    @Nullable
    public <T> T findBean(Class<T> type) {
        // The cast is unchecked. Pico searches this container and then the parent chain, and
        // returns null when nothing matches. A first lookup constructs the component, so this can
        // also throw if one of its constructor dependencies cannot be satisfied.
        return (T) container.getComponent(type);
    }

    @Override
    public void dispose() {
        // Disposes this project scope only: components created here get their @PreDestroy methods
        // run, and the parent container is not disposed by this call.
        container.dispose();
    }
}
