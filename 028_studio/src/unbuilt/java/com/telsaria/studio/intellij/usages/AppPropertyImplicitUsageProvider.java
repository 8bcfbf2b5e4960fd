/*
 * Decides whether a key in a properties file counts as used without a direct reference. Blank keys
 * are unused and keys matching fixed dynamic patterns are used. Other message bundle keys are
 * unused. Remaining keys go through an index of files that may mention them. Each candidate file
 * is then parsed and checked by file type: Java config methods and AppContext.getProperty calls,
 * XML placeholders, or ${key} inside other property values. The first file that matches ends the
 * search.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.indexing.properties.AppPropertyUsageIndex;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInspection.unused.ImplicitPropertyUsageProvider;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppPropertyImplicitUsageProvider extends ImplicitPropertyUsageProvider {

    private static final Logger LOGGER = Logger.getInstance(AppPropertyImplicitUsageProvider.class);

    @Override
    protected boolean isUsed(Property property) {
        String key = property.getKey();
        if (StringUtils.isBlank(key)) {
            return false;
        }
        // This PSI file feeds both the message-bundle check and the search scope.
        PsiFile propertiesFile = property.getPropertiesFile().getContainingFile();

        boolean isMessageBundle = CubaMessages.isMessageBundle(propertiesFile);

        // Dynamic patterns are checked before the bundle shortcut, so a bundle key such as
        // IDX_ORDER is still reported used.
        if (isDynamicProperty(key, isMessageBundle)) {
            return true;
        }
        // Bundle keys that are not dynamic skip the index search entirely.
        if (isMessageBundle) {
            return false;
        }

        return isUsedInApplication(key, propertiesFile, property.getProject());
    }

    private boolean isDynamicProperty(@NotNull String key, boolean isMessageBundle) {
        if (isMessageBundle) {
            if (StringUtils.startsWith(key, "rowLevelSecurity.")) {
                return true;
            }
            // Only all-uppercase keys qualify, so IDX_ORDER matches and IDX_order does not.
            // toUpperCase uses the default locale.
            if (key.equals(key.toUpperCase())) {
                if (StringUtils.startsWith(key, "IDX_")) {
                    return true;
                }
            }
        } else if (StringUtils.startsWith(key, "cuba.persistenceConfig_")
                || StringUtils.startsWith(key, "cuba.dataSourceJndiName_")
                || StringUtils.startsWith(key, "cuba.dbmsType_")
                || StringUtils.startsWith(key, "cuba.storeImpl_")
        ) {
            // Outside message bundles, a key with one of these four prefixes counts as used. For
            // example, cuba.dbmsType_x counts, while cuba.dbmsType without the underscore does
            // not.
            return true;
        }
        return false;
    }

    private boolean isUsedInApplication(String key, PsiFile propertiesFile, Project project) {
        // The scope supplies a global search scope for the index query and a per-file filter that
        // is applied afterwards.
        CubaAppPropertyScope scope = new CubaAppPropertyScope(propertiesFile, project);
        Collection<VirtualFile> affectedFiles;

        try {
            // Index hits are only candidates; each file is still parsed and checked below.
            affectedFiles = FileBasedIndex.getInstance().getContainingFiles(AppPropertyUsageIndex.NAME, key,
                    scope.globalScope);
        } catch (IndexNotReadyException e) {
            // While indexes are not ready the lookup throws, and the property is then reported as
            // unused.
            LOGGER.warn("Index not ready exception during EnumDesigner#updatePanel", e);
            return false;
        }

        PsiManager psiManager = PsiManager.getInstance(project);

        for (VirtualFile virtualFile : affectedFiles) {
            if (!virtualFile.isValid()) {
                continue;
            }
            if (!scope.isInScope(virtualFile)) {
                continue;
            }
            PsiFile file = psiManager.findFile(virtualFile);
            if (file == null) {
                continue;
            }

            // Java files are checked two ways: first config methods, then direct getProperty
            // calls.
            if (file instanceof PsiJavaFile) {
                if (checkContainsProperty((PsiJavaFile) file, key)) {
                    return true;
                }
                if (checkContainsAppContextGetPropertyCall((PsiJavaFile) file, key)) {
                    return true;
                }
            } else if (file instanceof XmlFile) {
                if (checkContainsAttributePlaceholder((XmlFile) file, key)) {
                    return true;
                }
            } else if (file instanceof PropertiesFile) {
                if (checkContainsPropertyPlaceholder((PropertiesFile) file, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A method with a Property annotation matches on that annotation's value alone. Only
     * unannotated methods fall back to the class Prefix plus the name derived from the method
     * name. For example, prefix cuba. and derived name x give cuba.x. Methods with neither
     * annotation nor class prefix are ignored.
     */
    private boolean checkContainsProperty(PsiJavaFile file, String key) {
        for (PsiClass t : file.getClasses()) {
            String prefix = getPrefixIfPresents(t);

            for (PsiMethod m : t.getMethods()) {
                PsiAnnotation annotation = AnnotationUtil.findAnnotation(m, "com.telsaria.cuba.core.config.Property");
                if (annotation != null) {
                    // A null attribute name reads the annotation's value attribute.
                    String value = AnnotationUtil.getStringAttributeValue(annotation, null);
                    if (key.equals(value)) {
                        return true;
                    }
                } else if (prefix != null) {
                    String name = NamingUtil.methodNameToPropertyName(m.getName());
                    if (name != null && key.equals(prefix + name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the class has no Prefix annotation, which disables the derived-name
     * fallback for its methods.
     */
    @Nullable
    private String getPrefixIfPresents(PsiClass pc) {
        PsiAnnotation prefix = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.core.config.Prefix");
        return prefix == null ?
                null :
                AnnotationUtil.getStringAttributeValue(prefix, null);
    }

    private boolean checkContainsAppContextGetPropertyCall(PsiJavaFile file, String key) {
        // A new finder is made for each file, because its found flag is never reset.
        AppContextGetPropertyFinder finder = new AppContextGetPropertyFinder(key);
        file.accept(finder);
        return finder.found;
    }

    private boolean checkContainsAttributePlaceholder(XmlFile file, String key) {
        PlaceholderSearchVisitor searchVisitor = new PlaceholderSearchVisitor(key);
        file.accept(searchVisitor);

        return searchVisitor.found;
    }

    /**
     * Unlike the XML check, the plain form may sit anywhere inside a value, as in
     * url=jdbc:${db.host}/x. The ${key?:default} form is not matched here.
     */
    private boolean checkContainsPropertyPlaceholder(PropertiesFile file, String key) {
        String plainForm = "${" + key + "}";
        for (IProperty property : file.getProperties()) {
            String value = property.getValue();
            if (value != null && value.contains(plainForm)) {
                return true;
            }
        }
        return false;
    }
}
