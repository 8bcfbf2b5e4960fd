/*
 * Builds the application-scope PicoContainer as a child of the server container and supplies beans
 * through the BeanProvider interface. The constructor registers backend components, then UI
 * components and the App itself, then plugin extensions, and only then starts the container.
 * withCaching makes each component a single shared instance within this container. The JavaEE5
 * lifecycle runs @PostConstruct on start and @PreDestroy on dispose. Lookups that miss here fall
 * through to the server container, and getBean turns a final miss into an IllegalStateException.
 */
package com.telsaria.studio.ui.pico;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.DynamicJarsLoader;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.UiWrapper;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.git.GitWorker;
import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.backend.licensecommon.SubscriptionEntitiesNumberValidator;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.backend.maven.LocalMavenRepository;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.plugin.AppExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.ExtensionPointScope;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.dynamic.DynamicBaseProjectGroupLoader;
import com.telsaria.studio.backend.plugin.dynamic.DynamicBaseProjectsGroupCreator;
import com.telsaria.studio.backend.plugin.dynamic.DynamicPluginsRepository;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.backend.pm.ProjectGenerationBindingHelper;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.sd.AssignProcessor;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppLockImpl;
import com.telsaria.studio.ui.app.LicenseWindow;
import com.telsaria.studio.ui.app.MainWindow;
import com.telsaria.studio.ui.app.ReopenProjectScreen;
import com.telsaria.studio.ui.app.StudioElectronUpdate;
import com.telsaria.studio.ui.app.UiWrapperImpl;
import com.telsaria.studio.ui.app.WelcomeView;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.exception.CyclicViewReferenceExceptionHandler;
import com.telsaria.studio.ui.exception.DbmsConnectionExceptionHandler;
import com.telsaria.studio.ui.exception.DefaultExceptionHandler;
import com.telsaria.studio.ui.exception.ExceptionHandlers;
import com.telsaria.studio.ui.exception.GridLayoutExceptionHandler;
import com.telsaria.studio.ui.exception.HsqlConnectionExceptionHandler;
import com.telsaria.studio.ui.exception.JdbcDriverNotFoundExceptionHandler;
import com.telsaria.studio.ui.exception.TomcatCleanupExceptionHandler;
import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.pm.sample.GitHubApiWorker;
import com.telsaria.studio.ui.sd.layout.resources.IconImageResource;

import java.util.Locale;

import javax.annotation.Nullable;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.ComponentParameter;

public class AppBeans implements BeanProvider {

    private MutablePicoContainer pico;

    public AppBeans(ServerBeans serverBeans, App app) {
        // Passing the server container as parent lets components registered here depend on
        // server-level components. The reverse is not possible: the parent cannot see components
        // registered in this child.
        pico = new PicoBuilder(serverBeans.getPico())
                .withCaching()
                .withJavaEE5Lifecycle()
                .build();

        initBackendBeans();
        initUiBeans(app);
        // Plugin extensions are registered last, so that they can depend on any backend or UI
        // component added before them.
        initPluginBeans();

        // Starting after every registration lets lifecycle callbacks see a fully populated
        // container.
        pico.start();
    }

    private void initPluginBeans() {
        // PluginsRepository is not added by this class, so the lookup is answered by this
        // container or, failing that, by the server container.
        PluginsRepository pluginsRepository = pico.getComponent(PluginsRepository.class);
        pluginsRepository.registerExtensionsInContainer(ExtensionPointScope.APPLICATION, pico);
    }

    private void initBackendBeans() {
        // The interface is bound to its implementation with the constructor argument pinned to the
        // App component. App is registered later in initUiBeans. This still works because Pico
        // resolves parameters when it instantiates a component, not when it registers it.
        pico.addComponent(AppLock.class, AppLockImpl.class, new Parameter[]{new ComponentParameter(App.class)});
        pico.addComponent(UiWrapper.class, UiWrapperImpl.class, new Parameter[]{new ComponentParameter(App.class)});

        // These are registered under their own class as key. Each component's constructor
        // dependencies are resolved by type the first time it is requested, and that instance is
        // then cached.
        pico.addComponent(Messages.class);
        pico.addComponent(ModelHolder.class);
        pico.addComponent(AstGenerator.class);
        pico.addComponent(FileProc.class);
        pico.addComponent(TemplateEngine.class);
        pico.addComponent(ProjectParser.class);
        pico.addComponent(RegisteredProjectsLoader.class);
        pico.addComponent(RegisteredProjects.class);
        pico.addComponent(GitHubApiWorker.class);
        pico.addComponent(ProjectCreator.class);
        pico.addComponent(BaseProjectsRepo.class);
        pico.addComponent(BaseProjectsUpdates.class);
        pico.addComponent(AssignProcessor.class);
        pico.addComponent(StudioUpdates.class);
        pico.addComponent(StatManager.class);
        pico.addComponent(AppSubscriptionUtils.class);
        pico.addComponent(SubscriptionEntitiesNumberValidator.class);
        pico.addComponent(DynamicBaseProjectGroupLoader.class);
        pico.addComponent(DynamicBaseProjectsGroupCreator.class);
        pico.addComponent(DynamicPluginsRepository.class);
        pico.addComponent(MavenRepository.class);
        pico.addComponent(DynamicJarsLoader.class);
        pico.addComponent(LocalMavenRepository.class);
        pico.addComponent(RemoteMavenRepository.class);
        pico.addComponent(ProjectStudioSettings.class);
        pico.addComponent(AppExtensionConstructedListenerHolder.class);
        pico.addComponent(LocalHistoryFacade.class);
        pico.addComponent(ProjectGenerationBindingHelper.class);
        pico.addComponent(ApplicationTemplateLoader.class);
        pico.addComponent(GitWorker.class);
        pico.addComponent(ExternalConfigManager.class);
        pico.addComponent(StudioFunctionalityManager.class);

        // GradleWorker is registered the same way as the others, so any component that takes it in
        // a constructor is resolved from this container.
        pico.addComponent(GradleWorker.class);
    }

    private void initUiBeans(App app) {
        // Registering the App instance lets any component request App in its constructor and
        // receive this same object.
        pico.addComponent(app);
        // The locale is registered as a fixed instance, so components get the locale the App had
        // when the container was built; later changes to the App's locale are not reflected. The
        // empty Parameter array applies no parameter constraints.
        pico.addComponent(Locale.class, app.getLocale(), new Parameter[0]);

        // The exception handler classes are registered here like any other component, so they can
        // receive backend beans and the App through their constructors.
        pico.addComponent(ExceptionHandlers.class);
        pico.addComponent(DefaultExceptionHandler.class);
        pico.addComponent(HsqlConnectionExceptionHandler.class);
        pico.addComponent(DbmsConnectionExceptionHandler.class);
        pico.addComponent(TomcatCleanupExceptionHandler.class);
        pico.addComponent(JdbcDriverNotFoundExceptionHandler.class);
        pico.addComponent(GridLayoutExceptionHandler.class);
        pico.addComponent(CyclicViewReferenceExceptionHandler.class);

        // Windows and screens are registered as cached components, so each one is a single
        // instance within this application container.
        pico.addComponent(MainWindow.class);
        pico.addComponent(WelcomeView.class);
        pico.addComponent(LicenseWindow.class);
        pico.addComponent(ProjectSelectionScreen.class);
        pico.addComponent(ReopenProjectScreen.class);
        pico.addComponent(ImportProjectWindow.class);
        pico.addComponent(NewProjectWindow.class);
        pico.addComponent(IconImageResource.class);
        pico.addComponent(ResourceManager.class);
        pico.addComponent(StudioElectronUpdate.class);
    }

    public MutablePicoContainer getPico() {
        return pico;
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // getBean is for required beans: a missing class becomes an IllegalStateException naming
        // that class, not a null.
        T bean = getBeanOrNull(beanClass);
        if (bean != null) {
            return bean;
        } else {
            throw new IllegalStateException("Cannot get bean of class " + beanClass.getName());
        }
    }

    @Nullable
    @Override
    public <T> T getBeanOrNull(Class<T> beanClass) {
        // The lookup is by class key and searches this container, then the server container. It
        // returns null when neither holds a matching component.
        return pico.getComponent(beanClass);
    }

    public void dispose() {
        // Disposing runs @PreDestroy on the instantiated components. Beans should not be requested
        // from this container afterwards.
        pico.dispose();
    }
}
