/*
 * Builds the list of fully qualified type names offered as injectable at a given PSI location. A
 * static, insertion-ordered table maps each type to the module kind that provides it. get filters
 * that table by the kind of the element's module. It then appends screen-specific types, depending
 * on whether the element sits in an XML file or inside a class that CubaWindows recognises as a
 * screen controller.
 */
package com.telsaria.studio.intellij.metadata;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InfrastructureInterfaces {
    // interface to module that it implemented in
    private static final Map<String, CubaModule> commonInfrastructure = new LinkedHashMap<>();

    static {
        // Core & common UI
        commonInfrastructure.put("com.telsaria.cuba.core.global.Configuration", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Messages", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Metadata", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Scripting", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.TimeSource", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.UuidSource", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.MessageTools", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.PasswordEncryption", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Resources", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Security", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.ViewRepository", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.UserSessionSource", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.FileLoader", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.gui.WindowContext", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.gui.xml.layout.ComponentsFactory", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.gui.export.ExportDisplay", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.gui.executors.BackgroundWorker", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.gui.data.DataSupplier", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.gui.upload.FileUploadingAPI", CubaModule.GUI);

        // core
        commonInfrastructure.put("com.telsaria.cuba.core.app.UniqueNumbersAPI", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.Persistence", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.app.EmailerAPI", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.app.FileStorageAPI", CubaModule.CORE);

        // global
        commonInfrastructure.put("com.telsaria.cuba.core.global.DataManager", CubaModule.GLOBAL);
        commonInfrastructure.put("org.slf4j.Logger", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Events", CubaModule.GLOBAL);

        // web
        commonInfrastructure.put("com.telsaria.cuba.web.auth.CubaAuthProvider", CubaModule.WEB);
        commonInfrastructure.put("com.telsaria.cuba.web.auth.DomainAliasesResolver", CubaModule.WEB);

        commonInfrastructure.put("com.telsaria.cuba.core.global.MetadataTools", CubaModule.GLOBAL);
        // This is mapped to GUI, not GLOBAL, so it is offered only in GUI, WEB and DESKTOP
        // modules.
        commonInfrastructure.put("com.telsaria.cuba.gui.theme.ThemeConstants", CubaModule.GUI);
    }

    /**
     * Returns a new list on each call: filtered table entries in put order, then the extras. For
     * example, a CORE module keeps the GLOBAL and CORE entries, while a WEB module keeps the
     * GLOBAL, WEB and GUI entries but not the CORE ones.
     */
    public static List<String> get(Project project, PsiElement context) {
        // Filtering runs on a copy of the shared table; the LinkedHashMap copy keeps the put
        // order, which fixes the order of the returned names.
        Map<String, CubaModule> injectables = new LinkedHashMap<>(commonInfrastructure);

        final Module module = ModuleUtilCore.findModuleForPsiElement(context);
        // Without a module there is nothing to filter by, so every table entry is returned and the
        // DsContext and UserSession extras below are never added.
        if (module == null) {
            return new ArrayList<>(injectables.keySet());
        }

        final List<String> resultInjectables = new ArrayList<>();
        CubaModule currentCubaType = CubaModule.fromModule(module);

        for (Map.Entry<String, CubaModule> entry : injectables.entrySet()) {
            CubaModule injectableModule = entry.getValue();
            // GLOBAL entries are offered in every module kind, and an entry whose kind equals the
            // module's own kind is offered there.
            if (injectableModule == currentCubaType || injectableModule == CubaModule.GLOBAL) {
                resultInjectables.add(entry.getKey());
            } else if (injectableModule == CubaModule.GUI && (currentCubaType == CubaModule.WEB || currentCubaType == CubaModule.DESKTOP)) {
                resultInjectables.add(entry.getKey());
            }
        }

        // An XML file that CubaWindows does not treat as a UI controller descriptor also gets
        // DsContext, which is added before UserSession.
        if (isLegacyScreenDescriptor(context)) {
            resultInjectables.add("com.telsaria.cuba.gui.data.DsContext");
        }

        // UserSession is appended for any element in an XML file, or within a class that
        // CubaWindows reports as a screen controller.
        if (isScreenDescriptor(context) || isInScreenController(context)) {
            resultInjectables.add("com.telsaria.cuba.security.global.UserSession");
        }

        return resultInjectables;
    }

    private static boolean isInScreenController(PsiElement context) {
        // The false argument lets the context itself count when it is a PsiClass; otherwise the
        // nearest enclosing class is checked.
        return CubaWindows.isScreenController(PsiTreeUtil.getParentOfType(context, PsiClass.class, false));
    }

    private static boolean isScreenDescriptor(PsiElement context) {
        return context.getContainingFile() instanceof XmlFile;
    }

    /**
     * The && short-circuits, so the cast to XmlFile runs only once the containing file is known to
     * be one.
     */
    private static boolean isLegacyScreenDescriptor(PsiElement context) {
        return isScreenDescriptor(context) &&
                !CubaWindows.isUiControllerDescriptor((XmlFile) context.getContainingFile());
    }
}
