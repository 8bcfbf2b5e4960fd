/*
 * Picks the Java package for newly generated code of a given kind, based on the directory the code
 * will go into.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;

import org.jetbrains.annotations.NotNull;

public class CubaDefaultPackagesUtil {
    /**
     * Each kind maps to a suffix appended to the project root package. ENTITY and ENUM share
     * entity, and COMPONENT and CORE_INTEGRATION_TEST share core.
     */
    public enum PackageType {
        ENTITY("entity"),
        ENUM("entity"),
        SERVICE("service"),
        COMPONENT("core"),
        CORE_INTEGRATION_TEST("core"),
        WEB_INTEGRATION_TEST("web"),
        CONFIG("config"),
        JMX_BEAN("jmx"),
        ROLE("core.role"),
        ENTITY_LISTENER("listener");

        String postfix;

        PackageType(String postfix) {
            this.postfix = postfix;
        }

        public String getPostfix() {
            return postfix;
        }
    }

    /**
     * Returns the root package plus "." plus the postfix when the directory has no package, is in
     * the default package, or is the root package itself. For example, root com.example.app with
     * ENTITY gives com.example.app.entity. Any other package is returned as is and the type is
     * ignored, so a directory in com.example.app.web yields com.example.app.web.
     */
    @NotNull
    public static String getAppropriatePackageForDirectory(PsiDirectory directory, PackageType type) {
        StudioProject studioProject = StudioProject.getInstance(directory.getProject());
        PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackage(directory);
        String packageName = psiPackage != null ? psiPackage.getQualifiedName() : null;
        if (packageName == null || studioProject.getRootPackage().equals(packageName) || packageName.isEmpty()) {
            return studioProject.getRootPackage() + "." + type.postfix;
        }
        return packageName;
    }
}
