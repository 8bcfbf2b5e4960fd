/*
 * Decides whether a key in a properties file counts as used even when nothing refers to it
 * directly, so the unused-property inspection leaves it alone. isUsed applies its tests in order:
 * blank keys are unused, and keys matching a name pattern or the fixed list are used. Any other
 * message-bundle key is unused, and the remaining keys are looked up in AppPropertyUsageIndex.
 * Each file the index returns is filtered through CubaAppPropertyScope and then inspected by file
 * type. Java files are searched for config methods naming the key or for AppContext.getProperty
 * calls, XML files with PlaceholderSearchVisitor, and properties files for a ${key} placeholder.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.indexing.properties.AppPropertyUsageIndex;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.codeInspection.unused.ImplicitPropertyUsageProvider;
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
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppPropertyImplicitUsageProvider implements ImplicitPropertyUsageProvider {

    /**
     * Matched by exact key, in message bundles and other properties files alike.
     */
    private static final List<String> STUDIO_PROPERTIES = ImmutableList.of("cuba.dataSource.customUrl");

    private static final Logger LOGGER = Logger.getInstance(AppPropertyImplicitUsageProvider.class);

    public AppPropertyImplicitUsageProvider() {
    }

    /**
     * The pattern and fixed-list tests run before the message-bundle return, so bundle keys such
     * as rowLevelSecurity.* can still count as used. Bundle keys never reach the index lookup.
     */
    @Override
    public boolean isUsed(Property property) {
        String propertyName = property.getKey();
        // A null, empty or whitespace-only key is reported unused without any lookup.
        if (StringUtils.isBlank(propertyName)) {
            return false;
        }

        PsiFile file = property.getPropertiesFile().getContainingFile();
        // Computed once; it picks the pattern set and also decides whether the index lookup runs.
        boolean messageBundle = CubaMessages.isMessageBundle(file);

        if (isDynamicProperty(propertyName, messageBundle)) {
            return true;
        }

        if (isStudioProperty(propertyName)) {
            return true;
        }

        if (messageBundle) {
            return false;
        }

        return isUsedInApplication(propertyName, file, property.getProject());
    }

    private boolean isStudioProperty(String propertyName) {
        return STUDIO_PROPERTIES.contains(propertyName);
    }

    /**
     * Uses two pattern sets chosen by the flag. For bundles, "IDX_USER_NAME" becomes "IDXUSERNAME"
     * once underscores are removed; that is all upper case and starts with "IDX_", so it is used.
     * "MAX_SIZE" passes the upper-case test but not the prefix, so it is not.
     */
    private boolean isDynamicProperty(@NotNull String propertyName, boolean messages) {
        if (messages) {
            if (StringUtils.startsWith(propertyName, "rowLevelSecurity.")) {
                return true;
            }

            if (StringUtils.isAllUpperCase(StringUtils.remove(propertyName, '_'))) {
                return StringUtils.startsWith(propertyName, "IDX_");
            }

            return false;

        } else {
            // Outside bundles, keys match by prefix, so a suffixed key such as "cuba.dbmsType_x"
            // counts. "cuba.automaticDatabaseUpdate" is also accepted as an exact key.
            return (StringUtils.startsWith(propertyName, "cuba.persistenceConfig_")
                    || StringUtils.startsWith(propertyName, "cuba.dataSourceJndiName_")
                    || StringUtils.startsWith(propertyName, "cuba.dbmsType_")
                    || StringUtils.startsWith(propertyName, "cuba.dbmsVersion_")
                    || StringUtils.startsWith(propertyName, "cuba.dataSource_")
                    || StringUtils.startsWith(propertyName, "cuba.dataSource.")
                    || StringUtils.startsWith(propertyName, "cuba.dataSourceProvider_")
                    || StringUtils.startsWith(propertyName, "cuba.storeImpl_")
                    || Objects.equals(propertyName, "cuba.automaticDatabaseUpdate")
                    || StringUtils.startsWith(propertyName, "cuba.automaticDatabaseUpdate_")
                    || StringUtils.startsWith(propertyName, "eclipselink.cache"));
        }
    }

    /**
     * Queries the index over the whole project and then narrows each hit with
     * CubaAppPropertyScope.isInScope. It returns true at the first file whose contents confirm the
     * key, and false when no file does.
     */
    private boolean isUsedInApplication(String propertyName, PsiFile file, Project project) {
        CubaAppPropertyScope cubaScope = new CubaAppPropertyScope(file, project);
        Collection<VirtualFile> containingFiles;
        try {
            // The index only yields candidate files; each candidate is parsed and checked again
            // below.
            containingFiles = FileBasedIndex.getInstance()
                    .getContainingFiles(AppPropertyUsageIndex.NAME, propertyName, cubaScope.globalScope);
        } catch (IndexNotReadyException e) {
            // While indexes are being built the key is reported unused instead of waiting for
            // them.
            LOGGER.warn("Index not ready exception on AppPropertyImplicitUsageProvider.isUsedInApplication");
            return false;
        }
        PsiManager psiManager = PsiManager.getInstance(project);

        for (VirtualFile vf : containingFiles) {
            // Files that became invalid since indexing are skipped, as are files outside the
            // module-related scope.
            if (!vf.isValid() || !cubaScope.isInScope(vf)) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(vf);
            if (psiFile != null) {
                if (psiFile instanceof PsiJavaFile) {
                    if (checkContainsProperty(((PsiJavaFile) psiFile), propertyName)) {
                        return true;
                    }
                    if (checkContainsAppContextGetPropertyCall((PsiJavaFile) psiFile, propertyName)) {
                        return true;
                    }

                } else if (psiFile instanceof XmlFile) {
                    if (checkContainsAttributePlaceholder(((XmlFile) psiFile), propertyName)) {
                        return true;
                    }
                } else if (psiFile instanceof PropertiesFile) {
                    if (checkContainsPropertyPlaceholder((PropertiesFile) psiFile, propertyName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A method names the key in one of two ways: a Property annotation whose value equals the key,
     * or, in a class with a Prefix annotation, the prefix joined to the name NamingUtil derives
     * from the method name. An annotated method never falls through to the prefix rule.
     */
    private boolean checkContainsProperty(PsiJavaFile javaFile, String propertyName) {
        for (PsiClass psiClass : javaFile.getClasses()) {
            String prefix = getPrefixIfPresents(psiClass);
            for (PsiMethod psiMethod : psiClass.getMethods()) {
                PsiAnnotation annotation =
                        AnnotationUtil.findAnnotation(psiMethod, "com.telsaria.cuba.core.config.Property");
                if (annotation != null) {
                    String property = CubaAnnotationUtil.getStringAttributeValue(annotation, null);
                    if (propertyName.equals(property)) {
                        return true;
                    }
                } else if (prefix != null) {
                    String methodName = psiMethod.getName();
                    String property = NamingUtil.methodNameToPropertyName(methodName);
                    // The prefix is concatenated directly, with no separator added here.
                    if (property != null && propertyName.equals(prefix + property)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the class has no Prefix annotation, which turns off the name-based rule
     * for all its methods.
     */
    @Nullable
    private String getPrefixIfPresents(PsiClass psiClass) {
        PsiAnnotation prefixAnnotation = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.config.Prefix");
        if (prefixAnnotation == null) {
            return null;
        }
        return CubaAnnotationUtil.getStringAttributeValue(prefixAnnotation, null);
    }

    /**
     * The visitor stops descending once it has a match; its found field is read after accept
     * returns.
     */
    private boolean checkContainsAppContextGetPropertyCall(PsiJavaFile psiFile, String propertyName) {
        AppContextGetPropertyFinder visitor = new AppContextGetPropertyFinder(propertyName);
        psiFile.accept(visitor);
        return visitor.found;
    }

    private boolean checkContainsAttributePlaceholder(XmlFile xmlFile, String propertyName) {
        PlaceholderSearchVisitor visitor = new PlaceholderSearchVisitor(propertyName);
        xmlFile.accept(visitor);
        return visitor.found;
    }

    /**
     * Only property values are searched, by plain substring, so "a=${x}/path" counts as a use of
     * x.
     */
    private boolean checkContainsPropertyPlaceholder(PropertiesFile propertiesFile, String propertyName) {
        String placeholder = "${" + propertyName + "}";
        for (IProperty property : propertiesFile.getProperties()) {
            String value = property.getValue();
            if (value != null && value.contains(placeholder)) {
                return true;
            }
        }
        return false;
    }
}
