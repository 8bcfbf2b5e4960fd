/*
 * Offers to register a service interface method as a REST method when the caret is on that
 * method's identifier. searchContext accepts a Java file whose first class is the interface of a
 * project service. It lists every REST service config, drops those where the method is already
 * registered, and sets createConfig when the project has no configs. invoke creates a config in a
 * web module directory if needed, then register either writes directly or lets the user pick
 * configs in a popup. Every write runs in a write command action queued on the application's event
 * queue.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.rest.RestServiceHelper;
import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.rest.RestConfigActionHandler;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

/**
 * Registers a service method in REST service configs, creating a config if the project has none.
 */
public class RegisterRestMethodIntention extends CubaProjectIntention implements Iconable {

    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.registerRestMethod.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.registerRestMethod.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // Availability uses the same search as invoke, so the intention is only shown when invoke
        // has a target.
        return searchContext(project, editor, file) != null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        IntentionContext context = searchContext(project, editor, file);
        if (context == null) {
            return;
        }

        // createConfig is set only when no configs existed, so the list is empty here and the new
        // config becomes its only entry; register then takes the single-config path without a
        // popup.
        if (context.createConfig) {
            StudioProject studioProject = StudioProject.getInstance(project);
            // The directory is searched under the project root within the web module's main scope;
            // if none is found, nothing is created or registered.
            PsiDirectory directory = SearchHelper.getInstance(project)
                    .findDirectory(studioProject.getRootPath(),
                            CubaModuleManager.getInstance(project)
                                    .getMainModulesScope(CubaModule.WEB));
            if (directory == null) {
                return;
            }
            XmlFile fileToRegister = RestConfigActionHandler.restServicesHandler()
                    .createConfig(project, directory);
            context.configsToRegisterMethodIn
                    .add(new RestServiceConfig(fileToRegister));
        }

        register(project, editor, context);
    }

    private IntentionContext searchContext(Project project, Editor editor, PsiFile file) {
        StudioProject studioProject = StudioProject.getInstance(project);
        RestServiceHelper helper = RestServiceHelper.getInstance(project);
        if (!(file instanceof PsiJavaFile)) {
            return null;
        }
        // The caret must sit on an identifier whose direct context is a method, such as that
        // method's name.
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        if (!(element instanceof PsiIdentifier)) {
            return null;
        }
        if (!(element.getContext() instanceof PsiMethod)) {
            return null;
        }

        PsiJavaFile javaFile = (PsiJavaFile) file;
        if (javaFile.getClasses().length == 0) {
            return null;
        }
        // Only the file's first top-level class is matched against services.
        PsiClass clazz = javaFile.getClasses()[0];

        // The first project service whose interface class equals this class; a class that is not a
        // service interface gets no intention.
        Service service = StreamEx.of(studioProject.getServices())
                .findFirst(s -> s.getInterfaceClass().equals(clazz))
                .orElse(null);
        if (service == null) {
            return null;
        }

        RestServiceLoader loader = RestServiceLoader.getInstance(project);
        List<RestServiceConfig> configs = loader.getAllConfigs();
        boolean createConfig = false;
        if (configs.isEmpty()) {
            createConfig = true;
        }
        //remove configs where this method already registered
        Set<RestServiceConfig> occupied = StreamEx.of(helper.findRestMethodForJavaMethod((PsiMethod) element.getContext()))
                .map(method -> method.getRestService().getConfig())
                .toSet();
        // For example, three configs where one already holds the method leave two, so register
        // shows the chooser.
        configs.removeAll(occupied);

        // Every existing config already has the method and no config needs creating, so there is
        // nothing to offer.
        if (configs.isEmpty() && !createConfig) {
            return null;
        }

        return new IntentionContext(this,
                configs,
                (PsiMethod) element.getContext(),
                service.getName(),
                createConfig);
    }

    private void register(Project project, Editor editor, IntentionContext context) {
        // A single target config is written without asking, on a later event-queue turn.
        if (context.configsToRegisterMethodIn.size() == 1) {
            invokeLater(
                    () -> registerMethodInServices(project,
                            context.method,
                            context.configsToRegisterMethodIn,
                            context.serviceName));
        } else {
            // Each config is wrapped as a PSI element so the PSI list renderer can draw it by file
            // name.
            CollectionListModel<RestServiceNavigable> model = new CollectionListModel<>(StreamEx.of(context.configsToRegisterMethodIn)
                    .map(RestServiceNavigable::new).toList());
            JBList<RestServiceNavigable> jbList = new JBList<>(model);

            jbList.setCellRenderer(new Renderer());

            JBPopup popup = new PopupChooserBuilder(jbList)
                    .setItemChoosenCallback(() -> {
                        List<RestServiceConfig> configs = jbList.getSelectedValuesList()
                                .stream()
                                .map(navigable -> navigable.config)
                                .collect(Collectors.toList());
                        invokeLater(() ->
                                registerMethodInServices(project, context.method, configs, context.serviceName));
                    })
                    .setTitle("Choose service to register method in")
                    .createPopup();
            // The popup is shown on a later event-queue turn.
            invokeLater(() -> popup.showInBestPositionFor(editor));
        }
    }

    private void registerMethodInServices(Project project, PsiMethod method, List<RestServiceConfig> configs, String serviceName) {
        // One outer command covers all selected configs, and each registerMethod call opens its
        // own nested write command inside it.
        WriteCommandAction.runWriteCommandAction(project,
                "Register REST method",
                null,
                () -> {
                    configs.forEach(c -> registerMethod(project, c, method, serviceName));
                },
                new PsiFile[]{});
    }
    private void registerMethod(Project project,
                                RestServiceConfig config,
                                PsiMethod method,
                                String serviceName) {
        WriteCommandAction.runWriteCommandAction(project,
                "Register REST method",
                null,
                () -> {
                    RestServiceHelper.getInstance(project).registerMethod(config, method, serviceName);
                },
                new PsiFile[]{});
    }

    private void invokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }

    /**
     * Carries search results to invoke. configsToRegisterMethodIn is appended to by invoke when a
     * config is created.
     */
    static class IntentionContext {

        final RegisterRestMethodIntention intention;
        List<RestServiceConfig> configsToRegisterMethodIn;
        String serviceName;
        boolean createConfig;
        PsiMethod method;

        IntentionContext(RegisterRestMethodIntention intention,
                         List<RestServiceConfig> configs,
                         PsiMethod method,
                         String serviceName,
                         boolean createConfig) {
            this.intention = intention;
            this.configsToRegisterMethodIn = configs;
            this.method = method;
            this.serviceName = serviceName;
            this.createConfig = createConfig;
        }
    }

    /**
     * Lists each config by its file name only, with no container text and no extra icon flags.
     */
    static class Renderer extends PsiElementListCellRenderer<RestServiceNavigable> {

        @Override
        public String getElementText(RestServiceNavigable element) {
            return element.getContainingFile().getName();
        }

        @Nullable
        @Override
        protected String getContainerText(RestServiceNavigable element, String name) {
            return null;
        }

        @Override
        protected int getIconFlags() {
            return 0;
        }
    }

    /**
     * Adapts a RestServiceConfig to PSI for the popup list. The navigation element is the config's
     * document, and both the parent and the containing file come from it. getContainingFile casts
     * that element to PsiFile, so the document must be a file-level element here.
     */
    static class RestServiceNavigable extends FakePsiElement {
        RestServiceConfig config;

        RestServiceNavigable(RestServiceConfig config) {
            this.config = config;
        }

        @Override
        public PsiElement getParent() {
            return getNavigationElement().getParent();
        }

        @Override
        public @NotNull PsiElement getNavigationElement() {
            return config.getDocument();
        }

        @Override
        public PsiFile getContainingFile() {
            return (PsiFile) getNavigationElement();
        }
    }
}
