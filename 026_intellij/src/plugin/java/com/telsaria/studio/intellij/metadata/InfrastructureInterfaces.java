/*
 * Builds the list of infrastructure interface names that can be offered for injection at a given
 * PSI element. A static insertion-ordered map pairs each interface name with the module kind it
 * belongs to. get keeps the entries that apply to the element's module. It then appends DsContext
 * for legacy XML screen descriptors and UserSession for any XML file or screen controller. When no
 * module can be found, get returns every mapped name and none of the extras.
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

    /**
     * A LinkedHashMap keeps insertion order, so get always returns the names in the order they are
     * listed below.
     */
    private static final Map<String, CubaModule> commonInfrastructure;

    static {
        commonInfrastructure = new LinkedHashMap<>();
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
        commonInfrastructure.put("com.telsaria.cuba.core.app.UniqueNumbersAPI", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.Persistence", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.app.EmailerAPI", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.app.FileStorageAPI", CubaModule.CORE);
        commonInfrastructure.put("com.telsaria.cuba.core.global.DataManager", CubaModule.GLOBAL);
        commonInfrastructure.put("org.slf4j.Logger", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.core.global.Events", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.web.auth.CubaAuthProvider", CubaModule.WEB);
        commonInfrastructure.put("com.telsaria.cuba.web.auth.DomainAliasesResolver", CubaModule.WEB);
        commonInfrastructure.put("com.telsaria.cuba.core.global.MetadataTools", CubaModule.GLOBAL);
        commonInfrastructure.put("com.telsaria.cuba.gui.theme.ThemeConstants", CubaModule.GUI);
        commonInfrastructure.put("com.telsaria.cuba.core.global.EntityStates", CubaModule.GLOBAL);
    }

    public static List<String> get(Project project, PsiElement context) {
        // get works on a copy, so the static map itself is never modified.
        Map<String, CubaModule> interfaces = new LinkedHashMap<>(commonInfrastructure);

        Module module = ModuleUtilCore.findModuleForPsiElement(context);
        if (module == null) {
            // This early return skips the DsContext and UserSession additions below.
            return new ArrayList<>(interfaces.keySet());
        }

        List<String> result = new ArrayList<>();
        // For example, a context in a WEB module keeps the GLOBAL, WEB and GUI entries and drops
        // CORE. A CORE module keeps only the GLOBAL and CORE entries.
        CubaModule contextCubaModule = CubaModule.fromModule(module);

        for (Map.Entry<String, CubaModule> entry : interfaces.entrySet()) {
            CubaModule cubaModule = entry.getValue();
            if (cubaModule == contextCubaModule ||
                    cubaModule == CubaModule.GLOBAL ||
                    //web/desktop screens can inject gui types
                    (cubaModule == CubaModule.GUI
                            && (contextCubaModule == CubaModule.WEB || contextCubaModule == CubaModule.DESKTOP))) {

                result.add(entry.getKey());
            }
        }

        if (isLegacyScreenDescriptor(context)) {
            // Added after the filtered entries, so it follows them in the result.
            result.add("com.telsaria.cuba.gui.data.DsContext");
        }

        if (isScreenDescriptor(context) || isInScreenController(context)) {
            // An XML file that is not a UI controller descriptor receives both DsContext and
            // UserSession, with UserSession last.
            result.add("com.telsaria.cuba.security.global.UserSession");
        }

        return result;
    }

    private static boolean isInScreenController(PsiElement context) {
        // Passing false makes the element itself count when it is a PsiClass.
        PsiClass containingPsiClass = PsiTreeUtil.getParentOfType(context, PsiClass.class, false);
        return CubaWindows.isScreenController(containingPsiClass);
    }

    private static boolean isScreenDescriptor(PsiElement element) {
        // Any XML file counts here; the file's content is not checked.
        return element.getContainingFile() instanceof XmlFile;
    }

    private static boolean isLegacyScreenDescriptor(PsiElement element) {
        return isScreenDescriptor(element)
                && !CubaWindows.isUiControllerDescriptor((XmlFile) element.getContainingFile());
    }
}
