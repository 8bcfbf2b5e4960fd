/*
 * Offers an editor intention on a method of a service interface that registers the method as a
 * REST method in one or more REST service configs. searchContext runs for the availability check
 * and again on invoke. It resolves the caret to a UAST method, matches the enclosing class to a
 * project service, and collects the configs that do not yet hold the method. invoke first creates
 * a config in the web module when none exist. register then either registers straight away for a
 * single config or shows a chooser popup, deferring the write command actions through invokeLater.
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UMethod;
import org.jetbrains.uast.UastUtils;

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
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile element) {
        // The intention is shown exactly when invoke would find something to register.
        RegisterRestMethodContext context = searchContext(project, editor, element);
        return context != null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile element) {
        // Recomputed from the current caret and files; null here means there is nothing to do.
        RegisterRestMethodContext context = searchContext(project, editor, element);

        if (context == null) {
            return;
        }

        // No REST config exists yet: create one in the web module first
        if (context.createConfig) {
            StudioProject studioProject = StudioProject.getInstance(project);
            String rootPath = studioProject.getRootPath();
            SearchHelper searchHelper = SearchHelper.getInstance(project);
            CubaModuleManager manager = CubaModuleManager.getInstance(project);
            GlobalSearchScope searchScope = manager.getMainModulesScope(CubaModule.WEB);
            PsiDirectory defaultPsiDirectory = searchHelper.findDirectory(rootPath, searchScope);

            // If the project root is not found in the web module's main scope, invoke stops
            // without creating a config or registering anything.
            if (defaultPsiDirectory == null) {
                return;
            }

            XmlFile newConfig = RestConfigActionHandler.restServicesHandler().createConfig(project, defaultPsiDirectory);
            // The context list was empty in this case, so after this add it holds one config and
            // register skips the chooser.
            context.configsToRegisterMethodIn.add(new RestServiceConfig(newConfig));
        }
        register(project, editor, context);
    }

    @Nullable
    private RegisterRestMethodContext searchContext(Project project, Editor editor, PsiFile element) {
        StudioProject studioProject = StudioProject.getInstance(project);
        RestServiceHelper restServiceHelper = RestServiceHelper.getInstance(project);

        // Only files that own classes qualify; any other file, such as an XML descriptor, makes
        // the intention unavailable.
        if (!(element instanceof PsiClassOwner)) {
            return null;
        }

        PsiElement elementAtCaret = element.findElementAt(editor.getCaretModel().getOffset());
        if (elementAtCaret == null) {
            return null;
        }

        // The caret's element is lifted to the UAST parent of its identifier, so a UMethod results
        // only when the caret sits on a method's name.
        UElement uast = UastUtils.getUParentForIdentifier(elementAtCaret);
        if (!(uast instanceof UMethod)) {
            return null;
        }

        UMethod method = (UMethod) uast;
        UClass methodContainingClass = (UClass) UastUtils.getParentOfType(method, UClass.class);
        if (methodContainingClass == null) {
            return null;
        }

        // The enclosing class must be the interface class of a project service, compared with the
        // UAST class's Java PSI; the first match supplies the service name.
        Service service = StreamEx.of(studioProject.getServices())
                .findFirst(s -> s.getInterfaceClass().equals(methodContainingClass.getJavaPsi()))
                .orElse(null);
        if (service == null) {
            return null;
        }

        RestServiceLoader restServiceLoader = RestServiceLoader.getInstance(project);
        List<RestServiceConfig> configs = restServiceLoader.getAllConfigs();
        boolean createConfig = false;
        // With no configs at all, the context stays valid with an empty list because a config will
        // be created on invoke.
        if (configs.isEmpty()) {
            createConfig = true;
        }

        // Configs of every REST service that already exposes this Java method, gathered as a set
        // so several entries in one config count once.
        Set<RestServiceConfig> registeredIn = StreamEx.of(restServiceHelper.findRestMethodForJavaMethod(method.getJavaPsi()))
                .map(restMethod -> restMethod.getRestService().getConfig())
                .toSet();

        // This removes configs that already register the method: for configs A, B and C with the
        // method in B, only A and C remain.
        configs.removeAll(registeredIn);

        // Configs existed but every one already registers the method, so the intention is not
        // offered.
        if (configs.isEmpty() && !createConfig) {
            return null;
        }

        return new RegisterRestMethodContext(configs, method, service.getName(), createConfig);
    }

    private void register(Project project, Editor editor, RegisterRestMethodContext context) {

        if (context.configsToRegisterMethodIn.size() == 1) {
            // Registration is queued rather than run inside the intention call.
            invokeLater(() -> registerMethodInServices(project, context.method.getJavaPsi(), context.configsToRegisterMethodIn, context.serviceName));
            return;
        }

        List<RestServiceNavigable> navigables = StreamEx.of(context.configsToRegisterMethodIn)
                .map(RestServiceNavigable::new)
                .toList();

        CollectionListModel<RestServiceNavigable> model = new CollectionListModel<>(navigables);
        JBList<RestServiceNavigable> componentsList = new JBList<>(model);
        componentsList.setCellRenderer(new Renderer());
        // JBList keeps Swing's default multiple-interval selection, so the user may pick several
        // configs and each selected one gets the method.
        JBPopup popup = new PopupChooserBuilder(componentsList)
                .setItemChoosenCallback(() -> {
                    List<RestServiceConfig> selectedConfigs = componentsList.getSelectedValuesList()
                            .stream()
                            .map(n -> n.config)
                            .collect(Collectors.toList());
                    invokeLater(() -> registerMethodInServices(project, context.method.getJavaPsi(), selectedConfigs, context.serviceName));
                })
                .setTitle("Choose service to register method in")
                .createPopup();

        // The popup is shown later through the application's event queue, positioned relative to
        // the editor.
        invokeLater(() -> popup.showInBestPositionFor(editor));
    }

    private void registerMethodInServices(Project project, PsiMethod method, List<RestServiceConfig> configs, String serviceName) {
        // All chosen configs are registered under one command named for undo; each registerMethod
        // call opens its own write command action inside it.
        WriteCommandAction.runWriteCommandAction(project, "Register REST method", null,
                () -> configs.forEach(config -> registerMethod(project, config, method, serviceName)), new PsiFile[0]);
    }

    private void registerMethod(Project project, RestServiceConfig config, PsiMethod method, String serviceName) {
        WriteCommandAction.runWriteCommandAction(project, "Register REST method", null,
                () -> RestServiceHelper.getInstance(project).registerMethod(config, method, serviceName), new PsiFile[0]);
    }

    private void invokeLater(Runnable it) {
        ApplicationManager.getApplication().invokeLater(it);
    }
}
