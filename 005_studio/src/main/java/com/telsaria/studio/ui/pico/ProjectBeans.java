/*
 * Builds and owns the dependency-injection container for one open project, registering backend
 * services, UI parts and project-scoped plugin extensions as component classes that PicoContainer
 * creates on demand. The container is a child of the application-wide container from AppBeans, so
 * project beans can take application beans as constructor arguments and lookups that miss here
 * fall back to the parent. The constructor registers the Project itself, then backend beans, then
 * UI beans, then plugin extensions, and only then starts the container. Once the container has
 * started, the application StatManager is told that the project is loaded. Callers later fetch
 * beans through getBean or getBeanOrNull and release them all through dispose.
 */
package com.telsaria.studio.ui.pico;

import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.DbPropertiesListener;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.HotDeployer;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.MessagesCache;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesManager;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.SingleWarWebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.SourceParserFactory;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityLoader;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.RegisteredEntitiesLoader;
import com.telsaria.studio.backend.ed.TypeHandler;
import com.telsaria.studio.backend.ed.datatypes.DatatypesManager;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.CustomEntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.ddl.EntityDbLoaderFactory;
import com.telsaria.studio.backend.ed.ddl.HsqlControl;
import com.telsaria.studio.backend.ed.ddl.HsqlDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.HsqlEntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.Mssql2012DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.MssqlDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.MssqlEntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.MysqlDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.MysqlEntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.OracleDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.OracleEntityDbLoader;
import com.telsaria.studio.backend.ed.ddl.PostgresDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.PostgresEntityDbLoader;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewLoader;
import com.telsaria.studio.backend.ed.view.ViewXmlParser;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.backend.enumd.EnumSourceParser;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.fts.FtsConfigLoader;
import com.telsaria.studio.backend.fts.FtsXmlParser;
import com.telsaria.studio.backend.git.GitBranchWatcher;
import com.telsaria.studio.backend.history.LocalHistoryWatcher;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.backend.listener.RegisteredEntityListenersLoader;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.md.MenuXmlParser;
import com.telsaria.studio.backend.plugin.ExtensionPointScope;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.ProjectExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.dynamic.DynamicPluginGenerator;
import com.telsaria.studio.backend.pm.IdeConnectionWatcher;
import com.telsaria.studio.backend.pm.JelasticWriter;
import com.telsaria.studio.backend.pm.ProjectChecker;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWatcher;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.pm.TomcatLogWatcher;
import com.telsaria.studio.backend.pm.UberJarWriter;
import com.telsaria.studio.backend.pm.WarBuildWriter;
import com.telsaria.studio.backend.pm.appprops.CoreAppPropertiesUpdater;
import com.telsaria.studio.backend.pm.appprops.DesktopAppPropertiesUpdater;
import com.telsaria.studio.backend.pm.appprops.PortalAppPropertiesUpdater;
import com.telsaria.studio.backend.pm.appprops.WebAppPropertiesUpdater;
import com.telsaria.studio.backend.polymer.FrontModuleCreator;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.PolymerComponentCreator;
import com.telsaria.studio.backend.polymer.PolymerLoader;
import com.telsaria.studio.backend.polymer.PolymerServe;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.rest.RestQueryXmlParser;
import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.backend.rest.RestServiceXmlParser;
import com.telsaria.studio.backend.sd.DsContextParser;
import com.telsaria.studio.backend.sd.HaloThemeLoader;
import com.telsaria.studio.backend.sd.InheritanceProcessor;
import com.telsaria.studio.backend.sd.RegisteredScreensLoader;
import com.telsaria.studio.backend.sd.ScreenControllerParser;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.backend.sd.ThemeConstantsProcessor;
import com.telsaria.studio.backend.sd.XmlInheritanceProcessor;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.serviced.RegisteredServicesLoader;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.serviced.ServiceParser;
import com.telsaria.studio.backend.serviced.ServiceXmlParser;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.backend.transactionlistener.RegisteredTransactionListenersLoader;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerLoader;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerParser;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.backend.watch.FileChangeAccumulator;
import com.telsaria.studio.backend.watch.WatchEngine;
import com.telsaria.studio.backend.watch.WatchExcludes;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Disposable;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.AppEventEngineRegistrar;
import com.telsaria.studio.ui.app.ConsolePanel;
import com.telsaria.studio.ui.app.HelpPanel;
import com.telsaria.studio.ui.app.ModelUpdateManager;
import com.telsaria.studio.ui.app.Navigator;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.PageHistoryManager;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.SearchManager;
import com.telsaria.studio.ui.app.SearchWindow;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.MessagePackFilesHandler;
import com.telsaria.studio.ui.dbupdates.DbState;
import com.telsaria.studio.ui.dbupdates.DbUtils;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.GenerateDbUpdatesButtonFactory;
import com.telsaria.studio.ui.ed.InheritanceTypeChangeProcessor;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.ScreenAttributeModifyUtil;
import com.telsaria.studio.ui.ed.attr.appender.ScreenAttributeAppender;
import com.telsaria.studio.ui.ed.attr.appender.ViewAttributeAppender;
import com.telsaria.studio.ui.ed.attr.remover.ScreenAttributeRemover;
import com.telsaria.studio.ui.license.LicenseViolationEventHandler;
import com.telsaria.studio.ui.licenseudpcommon.ConcurrentLicenseUsageHandler;
import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.telsaria.studio.ui.migration.Migration50;
import com.telsaria.studio.ui.migration.Migration51;
import com.telsaria.studio.ui.migration.Migration52;
import com.telsaria.studio.ui.migration.Migration53;
import com.telsaria.studio.ui.migration.Migration54;
import com.telsaria.studio.ui.migration.MigrationTo55;
import com.telsaria.studio.ui.migration.MigrationTo56;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.migrators.MigrationProcessor;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_0;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_1;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_10;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_2;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_3;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_4;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_5;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_6;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_7;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_8;
import com.telsaria.studio.ui.pm.migrators.Migrator_6_9;
import com.telsaria.studio.ui.pm.migrators.SpringVersionMigrator;
import com.telsaria.studio.ui.polymer.FrontCreationWindow;
import com.telsaria.studio.ui.polymer.PolymerNavigatorContent;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.template.ScreenValidator;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

/**
 * Initializes all backend and UI beans for a project scope
 */
public class ProjectBeans implements BeanProvider, Disposable {

    /**
     * Container holding every project-scoped bean; it is created once in the constructor and is
     * used by getBean, getBeanOrNull, getPico and dispose.
     */
    private MutablePicoContainer pico;

    public ProjectBeans(AppBeans appBeans, Project project) {
        // Passing the application container as parent lets project beans declare application beans
        // as constructor parameters. Caching makes each registered class resolve to one shared
        // instance per project. The Java EE 5 lifecycle makes start and dispose invoke the beans'
        // @PostConstruct and @PreDestroy methods.
        pico = new PicoBuilder(appBeans.getPico())
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();
        // Registering the instance, not a class, means every bean asking for a Project in its
        // constructor receives this exact object, so all beans in this container work against the
        // same project.
        pico.addComponent(project);

        // All registration happens before start, so every bean added here, including plugin
        // extensions, takes part in the container lifecycle. A component added after start would
        // fall outside the startup pass.
        initBackendBeans();
        initUiBeans();
        initPluginBeans(appBeans);

        // If any bean fails while starting, the partly started container is disposed so that beans
        // already started get their shutdown callbacks, and the original failure is rethrown to
        // the caller.
        try {
            pico.start();
        } catch (RuntimeException e) {
            try {
                pico.dispose();
            } catch (RuntimeException disposeException) {
                // A failure during cleanup is attached to the startup exception instead of
                // replacing it, so the caller still sees the root cause.
                e.addSuppressed(disposeException);
            }
            throw e;
        }

        // Reached only after a successful start; when start throws, the exception leaves the
        // constructor first and the project is never reported as loaded.
        StatManager statManager = appBeans.getBean(StatManager.class);
        statManager.onProjectLoaded(project);
    }

    /**
     * Asks the application-level plugin repository to add every extension declared for project
     * scope to this container. Because this runs before start, those extensions can depend on the
     * backend and UI beans registered earlier and are started together with them.
     */
    private void initPluginBeans(AppBeans appBeans) {
        PluginsRepository pluginsRepository = appBeans.getBean(PluginsRepository.class);
        pluginsRepository.registerExtensionsInContainer(ExtensionPointScope.PROJECT, pico);
    }

    private void initBackendBeans() {
        // Each addComponent call registers a class, keyed by that class, whose constructor
        // dependencies the container resolves when an instance is first needed. A bean whose
        // dependency is missing from both this container and the application container fails when
        // the container tries to build it.
        pico.addComponent(CustomDbLoader.class);
        // Started before BaseSources, whose loading checks the project's entities against the
        // subscription: a violation posted before the handler registers would be lost.
        pico.addComponent(LicenseViolationEventHandler.class);

        // The integration beans are registered per project here, so each open project gets its own
        // instances.
        pico.addComponent(IdeIntegration.class);
        pico.addComponent(JelasticIntegration.class);
        pico.addComponent(DatatypesManager.class);
        pico.addComponent(BaseSources.class);
        pico.addComponent(JavaParser.class);
        pico.addComponent(GroovyParser.class);
        pico.addComponent(ScriptRunner.class);
        pico.addComponent(EventEngine.class);
        pico.addComponent(WatchEngine.class);
        pico.addComponent(WatchExcludes.class);
        pico.addComponent(FileChangeAccumulator.class);
        pico.addComponent(HotDeployer.class);
        pico.addComponent(VcsSupport.class);
        pico.addComponent(DbManager.class);
        pico.addComponent(DbMappingManager.class);
        pico.addComponent(HsqlControl.class);
        pico.addComponent(DbPropertiesListener.class);
        pico.addComponent(ProjectWatcher.class);
        pico.addComponent(ProjectChecker.class);
        pico.addComponent(ProjectWriter.class);

        // Property loaders for each application module sit next to AppPropertiesFacade so the
        // facade can receive them as constructor arguments from this same container.
        pico.addComponent(CoreAppPropertiesLoader.class);
        pico.addComponent(SingleWarWebAppPropertiesLoader.class);
        pico.addComponent(WebAppPropertiesLoader.class);
        pico.addComponent(DesktopAppPropertiesLoader.class);
        pico.addComponent(PortalAppPropertiesLoader.class);
        pico.addComponent(AppPropertiesFacade.class);
        // Screen, template, enum, entity, listener and view loaders and parsers share the project
        // container, so they all read the one Project instance registered above.
        pico.addComponent(RegisteredScreensLoader.class);
        pico.addComponent(ScreenLoader.class);
        pico.addComponent(TemplateLoader.class);
        pico.addComponent(ScreenCreator.class);
        pico.addComponent(TemplateApi.class);
        pico.addComponent(EnumLoader.class);
        pico.addComponent(EnumSourceParser.class);
        pico.addComponent(RegisteredEntitiesLoader.class);
        pico.addComponent(RegisteredEntityListenersLoader.class);
        pico.addComponent(EntityLoader.class);
        pico.addComponent(EntityListenerLoader.class);
        pico.addComponent(EntitySourceParser.class);
        pico.addComponent(EntityListenerParser.class);
        pico.addComponent(EntityDesignHelper.class);
        pico.addComponent(TypeHandler.class);
        pico.addComponent(RegisteredTransactionListenersLoader.class);
        pico.addComponent(TransactionListenerLoader.class);
        pico.addComponent(TransactionListenerParser.class);
        pico.addComponent(ViewLoader.class);
        pico.addComponent(ViewController.class);
        pico.addComponent(ViewXmlParser.class);

        // Service loaders and parsers follow the same per-project registration as the groups
        // above.
        pico.addComponent(RegisteredServicesLoader.class);
        pico.addComponent(ServiceLoader.class);
        pico.addComponent(ServiceXmlParser.class);
        pico.addComponent(ServiceParser.class);
        pico.addComponent(HaloThemeLoader.class);

        // Each DDL generator is registered under its own concrete class, so getBean with one of
        // these classes returns that generator. DdlGeneratorFactory is registered in the same
        // container, which means the generators are available to it by type.
        pico.addComponent(DdlLoader.class);
        pico.addComponent(DdlGeneratorFactory.class);
        pico.addComponent(SourceParserFactory.class);
        pico.addComponent(HsqlDdlGenerator.class);
        pico.addComponent(PostgresDdlGenerator.class);
        pico.addComponent(MssqlDdlGenerator.class);
        pico.addComponent(Mssql2012DdlGenerator.class);
        pico.addComponent(OracleDdlGenerator.class);
        pico.addComponent(MysqlDdlGenerator.class);

        // The entity database loaders are registered per database in the same way, next to their
        // factory. CustomEntityDbLoader sits in this list as well as the standalone CustomDbLoader
        // added at the top of this method.
        pico.addComponent(EntityDbLoaderFactory.class);
        pico.addComponent(HsqlEntityDbLoader.class);
        pico.addComponent(CustomEntityDbLoader.class);
        pico.addComponent(PostgresEntityDbLoader.class);
        pico.addComponent(MssqlEntityDbLoader.class);
        pico.addComponent(OracleEntityDbLoader.class);
        pico.addComponent(MysqlEntityDbLoader.class);

        pico.addComponent(MenuXmlParser.class);
        pico.addComponent(MenuConfigLoader.class);
        pico.addComponent(FtsXmlParser.class);
        pico.addComponent(FtsConfigLoader.class);

        // Property updaters mirror the loaders above for the core, web, desktop and portal
        // modules. No single-war updater is registered to match SingleWarWebAppPropertiesLoader.
        pico.addComponent(CoreAppPropertiesUpdater.class);
        pico.addComponent(WebAppPropertiesUpdater.class);
        pico.addComponent(DesktopAppPropertiesUpdater.class);
        pico.addComponent(PortalAppPropertiesUpdater.class);

        // Project run-time watchers and control are registered with the backend beans.
        // ModelUpdateManager comes from the UI package but is added in this group.
        pico.addComponent(LocMessageLoader.class);
        pico.addComponent(ProjectControl.class);
        pico.addComponent(RunningProjectWatcher.class);
        pico.addComponent(IdeConnectionWatcher.class);
        pico.addComponent(TomcatLogWatcher.class);
        pico.addComponent(ModelUpdateManager.class);

        pico.addComponent(ScreenXmlParser.class);
        pico.addComponent(DsContextParser.class);
        pico.addComponent(ScreenControllerParser.class);
        pico.addComponent(XmlInheritanceProcessor.class);
        pico.addComponent(InheritanceProcessor.class);
        pico.addComponent(ThemeConstantsProcessor.class);
        pico.addComponent(ThemeManager.class);
        pico.addComponent(JelasticWriter.class);
        pico.addComponent(WarBuildWriter.class);
        pico.addComponent(UberJarWriter.class);
        // The holder for listeners on constructed project extensions is registered before
        // initPluginBeans runs, so it is already in the container when plugin extensions are
        // added.
        pico.addComponent(ProjectExtensionConstructedListenerHolder.class);
        pico.addComponent(SubscriptionUtils.class);
        pico.addComponent(LocalHistoryWatcher.class);

        pico.addComponent(AppComponentDescriptorLoader.class);
        pico.addComponent(DataStoreManager.class);

        // The front-end generation and serving beans are registered like every other backend bean,
        // with one instance per project.
        pico.addComponent(PolymerLoader.class);
        pico.addComponent(PolymerComponentCreator.class);
        pico.addComponent(FrontModuleCreator.class);
        pico.addComponent(FrontGeneratorRunner.class);
        pico.addComponent(GradleNodeRunner.class);
        pico.addComponent(PolymerServe.class);

        pico.addComponent(ProjectModelExporter.class);

        pico.addComponent(RestServiceLoader.class);
        pico.addComponent(RestServiceXmlParser.class);
        pico.addComponent(RestQueryXmlParser.class);
        pico.addComponent(RestQueryLoader.class);
        pico.addComponent(GitBranchWatcher.class);

        // Registered last, but the container builds instances as dependencies require, so a bean
        // listed earlier can still take MessagesCache as a constructor argument.
        pico.addComponent(MessagesCache.class);
    }

    private void initUiBeans() {
        // UI beans go into the same container as the backend beans, so views and panels can take
        // backend services directly as constructor parameters.
        pico.addComponent(AppEventEngineRegistrar.class);

        // Caching means ProjectView, the panels and the navigator are each created once per
        // project, and every bean that requests them shares those instances.
        pico.addComponent(ProjectView.class);
        pico.addComponent(ToolsPanel.class);
        pico.addComponent(SearchManager.class);
        pico.addComponent(PageContainer.class);
        pico.addComponent(ConsolePanel.class);
        pico.addComponent(HelpPanel.class);
        pico.addComponent(ProjectState.class);
        pico.addComponent(Navigator.class);
        pico.addComponent(ProjectNavigatorContent.class);
        pico.addComponent(GenericUiNavigatorContent.class);
        pico.addComponent(DataModelNavigatorContent.class);
        pico.addComponent(OtherNavigatorContent.class);
        pico.addComponent(MiddlewareNavigatorContent.class);
        pico.addComponent(PolymerNavigatorContent.class);
        pico.addComponent(DbState.class);
        pico.addComponent(DbUtils.class);
        pico.addComponent(MessagePackFilesHandler.class);
        pico.addComponent(GenerateDbUpdatesButtonFactory.class);
        // The migration processor and every migration or migrator class are separate beans. A new
        // migration class has to be registered here or in the application container before the
        // container can supply it to anything that asks for it by type.
        pico.addComponent(MigrationProcessor.class);
        pico.addComponent(SpringVersionMigrator.class);
        pico.addComponent(Migration50.class);
        pico.addComponent(Migration51.class);
        pico.addComponent(Migration52.class);
        pico.addComponent(Migration53.class);
        pico.addComponent(Migration54.class);
        pico.addComponent(MigrationTo55.class);
        pico.addComponent(MigrationTo56.class);
        pico.addComponent(Migrator_6_0.class);
        pico.addComponent(Migrator_6_1.class);
        pico.addComponent(Migrator_6_2.class);
        pico.addComponent(Migrator_6_3.class);
        pico.addComponent(Migrator_6_4.class);
        pico.addComponent(Migrator_6_5.class);
        pico.addComponent(Migrator_6_6.class);
        pico.addComponent(Migrator_6_7.class);
        pico.addComponent(Migrator_6_8.class);
        pico.addComponent(Migrator_6_9.class);
        pico.addComponent(Migrator_6_10.class);
        // Attribute appenders, removers and validators share the container with the loaders and
        // parsers they may depend on.
        pico.addComponent(ScreenAttributeAppender.class);
        pico.addComponent(ViewAttributeAppender.class);
        pico.addComponent(RelatedAttributeRemover.class);
        pico.addComponent(ScreenAttributeRemover.class);
        pico.addComponent(ScreenAttributeModifyUtil.class);
        pico.addComponent(ScreenValidator.class);
        pico.addComponent(InheritanceTypeChangeProcessor.class);
        pico.addComponent(DynamicPluginGenerator.class);
        // Registered per project beside LicenseViolationEventHandler from the backend group, so
        // each open project gets its own license handlers.
        pico.addComponent(ConcurrentLicenseUsageHandler.class);
        pico.addComponent(SearchWindow.class);
        pico.addComponent(PageHistoryManager.class);
        pico.addComponent(AppPropertiesManager.class);
        pico.addComponent(FrontCreationWindow.class);
    }

    /**
     * Exposes the live container itself, not a copy, so anything added through it lands in the
     * same project scope that getBean searches and dispose tears down.
     */
    public MutablePicoContainer getPico() {
        return pico;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Delegates to getBeanOrNull and turns a null result into an IllegalStateException naming
        // the class, so callers that require a bean fail at the lookup rather than later on a null
        // value. For example, asking for a class that neither this container nor the application
        // container registers throws with that class name.
        T bean = getBeanOrNull(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    @Override
    @Nullable
    public <T> T getBeanOrNull(Class<T> beanClass) {
        // PicoContainer looks in this project container first and then in the parent application
        // container. The first call for a cached component builds it and later calls return the
        // same instance. When no component matches, the result is null.
        return pico.getComponent(beanClass);
    }

    @Override
    public void dispose() {
        // Ends the container lifecycle and runs the @PreDestroy methods of the started beans. This
        // is the same call the constructor uses to clean up after a failed start.
        pico.dispose();
    }
}
