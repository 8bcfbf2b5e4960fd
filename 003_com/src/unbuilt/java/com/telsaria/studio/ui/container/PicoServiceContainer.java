/*
 * Builds the application-level PicoContainer as a child of the server bean container. It registers
 * backend services, exception handlers and UI screens, lets the plugin registry register
 * application-scoped plugins, and then starts the container. Components get their dependencies
 * through their constructors, and caching gives one shared instance per key. The class also serves
 * as the ServiceLocator, so getBean and findBean become container lookups, and shutdown disposes
 * the container.
 */
package com.telsaria.studio.ui.container;

import com.telsaria.studio.backend.DatabaseService;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.PluginManager;
import com.telsaria.studio.backend.ScriptService;
import com.telsaria.studio.backend.UiAccessor;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.events.EventService;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.PluginScope;
import com.telsaria.studio.backend.plugin.dynamic.DynamicLoader;
import com.telsaria.studio.backend.plugin.dynamic.DynamicRegistry;
import com.telsaria.studio.backend.plugin.dynamic.DynamicHook;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectMetadataReader;
import com.telsaria.studio.backend.pm.ProjectComponentService;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.backend.pm.ProjectHistory;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.NamespaceValidator;
import com.telsaria.studio.backend.pm.ProjectWatcher;
import com.telsaria.studio.backend.sd.SourceDataService;
import com.telsaria.studio.backend.query.QueryService;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.subscription.AppSubscriptionUtils;
import com.telsaria.studio.backend.group.GroupService;
import com.telsaria.studio.backend.index.IndexService;
import com.telsaria.studio.backend.index.IndexBuilder;
import com.telsaria.studio.backend.index.IndexSearch;
import com.telsaria.studio.backend.meta.MetaService;
import com.telsaria.studio.backend.service.BackendService;
import com.telsaria.studio.backend.options.OptionService;
import com.telsaria.studio.common.CommonService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.functionality.FunctionalityRegistry;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppEnvironment;
import com.telsaria.studio.ui.app.AppSynchronizer;
import com.telsaria.studio.ui.app.LicenseWindow;
import com.telsaria.studio.ui.app.ReopenProjectScreen;
import com.telsaria.studio.ui.app.ShortcutPanel;
import com.telsaria.studio.ui.app.UpdateChecker;
import com.telsaria.studio.ui.app.WelcomeView;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.exceptionhandling.CyclicViewReferenceHandler;
import com.telsaria.studio.ui.exceptionhandling.DbmsConnectionExceptionHandler;
import com.telsaria.studio.ui.exceptionhandling.ExceptionHandlerChain;
import com.telsaria.studio.ui.exceptionhandling.GenericExceptionHandler;
import com.telsaria.studio.ui.exceptionhandling.GridLayoutExceptionHandler;
import com.telsaria.studio.ui.exceptionhandling.HsqlConnectionExceptionHandler;
import com.telsaria.studio.ui.exceptionhandling.JdbcDriverNotFoundHandler;
import com.telsaria.studio.ui.exceptionhandling.TomcatCleanupExceptionHandler;
import com.telsaria.studio.ui.projectprops.ImportProjectWindow;
import com.telsaria.studio.ui.projectprops.NewProjectWindow;
import com.telsaria.studio.ui.projectprops.ProjectSelectionScreen;
import com.telsaria.studio.ui.pm.sample.GithubSampleLoader;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;

import java.util.Locale;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.ComponentParameter;

/**
 * A lookup that finds nothing in this container falls through to the parent built from
 * serverBeans, as PicoContainer child containers do.
 */
public class PicoServiceContainer implements ServiceLocator {

    private MutablePicoContainer container;

    public PicoServiceContainer(ServerBeanContainer serverBeans, App app) {
        // Using serverBeans' container as parent lets server-side beans be injected into
        // components registered here. The Java EE 5 lifecycle runs @PostConstruct methods on start
        // and @PreDestroy methods on dispose.
        container = new PicoBuilder(serverBeans.getContainer())
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();
        registerServices();
        registerUiComponents(app);

        // Runs after both registration passes and before start, so the registry sees every
        // component registered here, and start happens only once plugin registration has returned.
        initPlugins();

        container.start();
    }

    private void initPlugins() {
        // PluginRegistry is not registered by this class, so this lookup depends on the parent
        // container supplying it; a null result would fail on the next line.
        PluginRegistry pluginRegistry = container.getComponent(PluginRegistry.class);
        pluginRegistry.registerPlugins(PluginScope.APPLICATION, container);
    }

    private void registerServices() {
        // Maps the UiAccessor interface to the AppSynchronizer implementation; the
        // ComponentParameter pins its constructor argument to the component under the App.class
        // key instead of leaving it to type matching.
        container.addComponent(UiAccessor.class, AppSynchronizer.class,
                new ComponentParameter(App.class));

        // Same pattern: PluginManager is served by AppEnvironment, built with the App component.
        container.addComponent(PluginManager.class, AppEnvironment.class,
                new ComponentParameter(App.class));

        // Plain class registrations key each component by its own class, and constructor arguments
        // are filled by type from this container or its parent.
        container.addComponent(Messages.class);
        container.addComponent(ScriptService.class);
        container.addComponent(AstGenerator.class);
        container.addComponent(DeploymentService.class);
        container.addComponent(DatabaseService.class);
        container.addComponent(ProjectMetadataReader.class);
        container.addComponent(ProjectStore.class);
        container.addComponent(ProjectComponentService.class);

        container.addComponent(GithubSampleLoader.class);

        container.addComponent(NamespaceValidator.class);
        container.addComponent(BaseProjectsRepo.class);
        container.addComponent(ProjectHistory.class);

        container.addComponent(SourceDataService.class);

        container.addComponent(QueryService.class);
        container.addComponent(EditorSettings.class);

        container.addComponent(AppSubscriptionUtils.class);
        container.addComponent(GroupService.class);
        container.addComponent(DynamicLoader.class);
        container.addComponent(DynamicRegistry.class);
        container.addComponent(DynamicHook.class);
        container.addComponent(IndexService.class);
        container.addComponent(IndexBuilder.class);
        container.addComponent(IndexSearch.class);
        container.addComponent(MetaService.class);
        container.addComponent(PluginLoader.class);
        container.addComponent(BackendService.class);
        container.addComponent(ProjectWatcher.class);
        container.addComponent(OptionService.class);
        container.addComponent(EventService.class);
        container.addComponent(CommonService.class);

        container.addComponent(FunctionalityRegistry.class);
        container.addComponent(GradleVersions.class);
    }

    private void registerUiComponents(App app) {
        // Registers the existing App instance, keyed by its runtime class, so other components can
        // receive it as a constructor argument.
        container.addComponent(app);
        // The locale is read once and stored as a fixed instance under Locale.class; a later
        // change of the app's locale does not reach this component.
        container.addComponent(Locale.class, app.getLocale());

        container.addComponent(ExceptionHandlerChain.class);
        container.addComponent(GenericExceptionHandler.class);
        container.addComponent(HsqlConnectionExceptionHandler.class);
        container.addComponent(DbmsConnectionExceptionHandler.class);
        container.addComponent(TomcatCleanupExceptionHandler.class);
        container.addComponent(JdbcDriverNotFoundHandler.class);
        container.addComponent(GridLayoutExceptionHandler.class);
        container.addComponent(CyclicViewReferenceHandler.class);

        // Screens and windows are cached like everything else, so every lookup of, for example,
        // WelcomeView returns the same instance for the life of the container.
        container.addComponent(ShortcutPanel.class);
        container.addComponent(WelcomeView.class);
        container.addComponent(LicenseWindow.class);
        container.addComponent(ProjectSelectionScreen.class);
        container.addComponent(ReopenProjectScreen.class);
        container.addComponent(ImportProjectWindow.class);
        container.addComponent(NewProjectWindow.class);

        container.addComponent(IconImageResource.class);
        container.addComponent(ResourceManager.class);
        container.addComponent(UpdateChecker.class);
    }

    /**
     * Returns the live container itself, so callers share its cached instances and can register
     * further components.
     */
    public MutablePicoContainer getContainer() {
        return container;
    }

    /**
     * Strict lookup: a null from findBean becomes an IllegalStateException naming the requested
     * class, so callers never receive null.
     */
    @Override
    public <T> T getBean(Class<T> beanClass) {
        T bean = findBean(beanClass);
        if (bean != null) return bean;
        else throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
    }

    /**
     * Lenient lookup that returns null when neither this container nor its parent holds a
     * component for the class.
     */
    @Nullable
    @Override
    public <T> T findBean(Class<T> beanClass) {
        return (T) container.getComponent(beanClass);
    }

    public void shutdown() {
        // With the Java EE 5 lifecycle, disposing runs the @PreDestroy methods of the components
        // that were created.
        container.dispose();
    }
}
