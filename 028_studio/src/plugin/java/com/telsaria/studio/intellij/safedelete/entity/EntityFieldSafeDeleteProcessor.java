/*
 * Extends Java safe delete to persistent fields and accessor methods of entity classes, so that
 * deleting one of them also deals with what refers to it outside Java code. handlesElement selects
 * those members. getAdditionalElementsToDelete adds the field's physical getters and setter, plus
 * the screen controller fields bound to components that show the element. findUsages merges the
 * usages found by the Java processor with screen XML usages, localized message keys, and @Table
 * index and unique constraint entries. The new usages take precedence: any plain Java usage that
 * lies inside one of their elements is dropped, so each spot is reported once.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.dom.view.PropertyHolder;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.provider.NamePatternAttributeReference;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.generation.GetterSetterPrototypeProvider;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.codeStyle.VariableKind;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityFieldSafeDeleteProcessor extends JavaSafeDeleteProcessor {

    /**
     * Accepts a member only when its enclosing class passes MetadataUtil.isEntity and MetadataUtil
     * classifies it as an actual entity method or entity field. It returns false for every other
     * element.
     */
    @Override
    public boolean handlesElement(PsiElement element) {
        if (!(element instanceof PsiMember)) {
            return false;
        }

        PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);
        if (!MetadataUtil.isEntity(psiClass)) {
            return false;
        }

        if (element instanceof PsiMethod && MetadataUtil.isActualEntityMethod((PsiMethod) element)) {
            return true;
        } else if (element instanceof PsiField && MetadataUtil.isActualEntityField((PsiField) element)) {
            return true;
        }
        return false;
    }

    /**
     * For a method, only component injections are collected. For a field, the getter and setter
     * are offered for deletion only if they are physical and not already selected.
     */
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
        List<PsiElement> result = new ArrayList<>();
        // A method has no accessors of its own; only its component injections are added.
        if (!(element instanceof PsiField)) {
            searchForComponentInjections(element, result, element.getProject());
            return result;
        }

        PsiField field = (PsiField) element;
        Project project = element.getProject();

        // Accessor lookup works on the property name, so the field name is first converted under
        // the project's code style rules, which strip any configured field prefix.
        String propertyName = JavaCodeStyleManager.getInstance(project)
                .variableNameToPropertyName(Objects.requireNonNull(field.getName()), VariableKind.FIELD);

        PsiClass aClass = field.getContainingClass();
        if (aClass != null) {
            boolean isStatic = field.hasModifierProperty(PsiModifier.STATIC);
            // The result can be null or hold several getters. The loop below keeps only those that
            // are not already selected and that have real source.
            PsiMethod[] getters = GetterSetterPrototypeProvider.findGetters(aClass, propertyName, isStatic);

            if (getters != null) {
                List<PsiMethod> resultGetters = new ArrayList<>(1);

                for (PsiMethod getter : getters) {
                    if (!allElementsToDelete.contains(getter) && getter != null && getter.isPhysical()) {
                        resultGetters.add(getter);
                    }
                }

                // An empty filtered list becomes null, so the later addAll is skipped.
                getters = resultGetters.isEmpty() ? null : resultGetters.toArray(PsiMethod.EMPTY_ARRAY);
            }

            // The last argument keeps the setter search to this class and leaves out superclasses.
            PsiMethod setter = PropertyUtilBase.findPropertySetter(aClass, propertyName, isStatic, false);
            // A setter that is already selected or has no physical source is dropped, so it is
            // neither offered twice nor deleted.
            if (allElementsToDelete.contains(setter) || (setter != null && !setter.isPhysical())) {
                setter = null;
            }
            // The setter is added first, then the getters, and component injections last.
            if (setter != null) {
                result.add(setter);
            }

            if (getters != null) {
                Collections.addAll(result, getters);
            }
        }

        // Fields go through the same injection search as methods.
        searchForComponentInjections(element, result, project);

        return result;
    }

    /**
     * Collects screen controller fields resolved from the ids of screen components bound to the element.
     */
    private void searchForComponentInjections(@NotNull PsiElement element,
                                              List<PsiElement> result,
                                              Project project) {
        // The library is fetched before the progress task starts and is captured by the search
        // callback below.
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);

        // Runs the search synchronously in a read action with a progress dialog that cannot be
        // cancelled. result is filled from inside the search callback.
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        ProgressManager.getInstance()
                .runProcessWithProgressSynchronously(() -> ApplicationManager.getApplication().runReadAction(() ->
                        ReferencesSearch.search(element,
                                GlobalSearchScope.getScopeRestrictedByFileTypes(
                                        GlobalSearchScopeUtil.toGlobalSearchScope(element.getUseScope(), element.getProject()),
                                        StdFileTypes.XML))
                                .forEach(psiReference -> {
                                    // Only entity property path references count here. The search
                                    // is already limited to XML files within the element's use
                                    // scope.
                                    if (psiReference instanceof EntityPropertyPathReference) {
                                        XmlTag tag = XmlHelper.getContainingTag((XmlElement) psiReference.getElement());
                                        if (tag == null) {
                                            return;
                                        }

                                        String tagName = tag.getLocalName();
                                        // Only tags of components the library knows, or "column"
                                        // tags, can carry an id that a controller field resolves
                                        // from.
                                        if (componentLibrary.knownComponent(tagName) || "column".equals(tagName)) {
                                            // A field tag inside a fieldGroup is matched through a
                                            // composite @Named value, so it gets an extra search
                                            // on top of the id lookup below.
                                            if ("field".equals(tag.getLocalName())) {
                                                result.addAll(searchForFieldGroupFieldsInjections(tag));
                                            }

                                            XmlAttribute attr = tag.getAttribute("id");
                                            if (attr == null)
                                                return;

                                            XmlAttributeValue xmlAttributeValue = attr.getValueElement();
                                            if (xmlAttributeValue == null)
                                                return;

                                            // The id value's references resolve to whatever they
                                            // name. Only fields declared in screen controllers are
                                            // kept, for example the controller field that an id
                                            // such as "nameField" resolves to.
                                            for (PsiReference ref : xmlAttributeValue.getReferences()) {
                                                PsiElement refElement = ref.resolve();
                                                if (refElement instanceof PsiField &&
                                                        CubaWindows.isScreenController(((PsiField) refElement).getContainingClass())) {
                                                    result.add(refElement);
                                                }
                                            }
                                        }
                                    }
                                })), "Search Screen Descriptor Elements To Delete", false, project);
    }

    private List<PsiField> searchForFieldGroupFieldsInjections(XmlTag fieldTag) {
        List<PsiField> result = new ArrayList<>();
        if (!"field".equals(fieldTag.getLocalName())) {
            return result;
        }
        String property = fieldTag.getAttributeValue("property");
        if (StringUtils.isEmpty(property)) {
            return result;
        }
        XmlTag parentTag = fieldTag.getParentTag();
        if (parentTag == null) {
            return result;
        }
        // A field inside a column of a fieldGroup sits one level deeper, so the step up the tree
        // is repeated once. Any other parent stays as it is and fails the next check.
        if (!"fieldGroup".equals(parentTag.getLocalName()) && "column".equals(parentTag.getLocalName())) {
            parentTag = parentTag.getParentTag();
        }
        if (parentTag == null || !"fieldGroup".equals(parentTag.getLocalName())) {
            return result;
        }

        String fieldGroupId = parentTag.getAttributeValue("id");
        if (StringUtils.isEmpty(fieldGroupId)) {
            return result;
        }

        fieldGroupId += "." + property;
        // The lambda below needs an effectively final copy of the composite id.
        String finalFieldGroupId = fieldGroupId;

        // Scans every field, including inherited ones, of all controllers tied to the tag.
        // distinct removes a field that is reached through more than one controller.
        return StreamEx.of(WindowDescriptorService.getInstance(fieldTag.getProject())
                .getAllControllers(fieldTag))
                .flatArray(PsiClass::getAllFields)
                .distinct()
                .filter(field -> {
                    // A field without @Named cannot be bound to a component path, so it never
                    // matches.
                    PsiAnnotation namedAnnotation = field.getAnnotation("javax.inject.Named");
                    if (namedAnnotation == null) {
                        return false;
                    }

                    // CubaAnnotationUtil for AnnotationUtil.getStringAttributeValue, which kotlin-compiler's AnnotationUtil lacks
                    String componentPath = CubaAnnotationUtil.getStringAttributeValue(namedAnnotation, "value");
                    return Objects.equals(componentPath, finalFieldGroupId);
                })
                .toList();
    }

    /**
     * Collects the usages in three passes: direct references, then references to the bound
     * component tags, then message keys and table entries. Each pass appends to newUsages, which
     * are all added to result before the filtered Java usages.
     */
    @Override
    @Nullable
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                             @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {
        ArrayList<UsageInfo> simpleUsages = new ArrayList<>();
        // The Java processor's usages go into a separate list so they can be filtered against the
        // new ones before they reach result. Its search info is returned unchanged.
        NonCodeUsageSearchInfo searchInfo = super.findUsages(element, allElementsToDelete, simpleUsages);

        List<UsageInfo> newUsages = new ArrayList<>();
        List<XmlTag> componentsWithValidId = new ArrayList<>();

        // One reference can match several of the checks below, and each match adds its own usage.
        ReferencesSearch.search(element,
                element.getUseScope())
                .forEach(psiReference -> {
                    PsiElement refElement = psiReference.getElement();
                    // If the reference sits under a tag whose DOM element is a PropertyHolder,
                    // that enclosing tag becomes the usage, so the whole tag is deleted.
                    if (isView(refElement)) {
                        XmlTag refElementTag = PsiTreeUtil.getParentOfType(refElement, XmlTag.class);
                        if (refElementTag != null)
                            newUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(refElementTag, element, true));
                    }
                    // Name pattern references get their own usage type, which carries the
                    // reference itself.
                    if (psiReference instanceof NamePatternAttributeReference) {
                        newUsages.add(new NamePatternAttributeUsage(psiReference.getElement(),
                                element, (NamePatternAttributeReference) psiReference));
                    }
                    // The component tag bound to the property becomes a usage, and it is also
                    // remembered for the second pass over references to the tag.
                    if (psiReference instanceof EntityPropertyPathReference) {
                        PsiElement psiReferenceElement = psiReference.getElement();
                        XmlTag xmlTag = XmlHelper.getContainingTag((XmlAttributeValue) psiReferenceElement);
                        if (xmlTag != null) {
                            newUsages.add(new EntityAttributeScreenUsage(xmlTag, element));
                            componentsWithValidId.add(xmlTag);
                        }
                    }
                });

        // The second pass looks for references to each bound component tag, searching only
        // descriptor and controller files. These usages pass false as the last flag, unlike the
        // true used for the tags themselves.
        for (XmlTag componentTag : componentsWithValidId) {
            // Only a tag with an id or a property attribute can be referenced from elsewhere, so
            // other tags are skipped.
            if (componentTag.getAttributeValue("id") != null ||
                    componentTag.getAttributeValue("property") != null) {

                ReferencesSearch.search(componentTag, createDescriptorComponentSearchScope(componentTag))
                        .forEach(psiReference -> {
                            PsiElement refElement = psiReference.getElement();
                            newUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(refElement, element, false));
                        });
            }
        }

        // The enclosing entity class supplies the message key prefix and the @Table annotation.
        PsiClass entityClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);

        if (entityClass != null) {
            String propPrefix;
            if (element instanceof PsiField) {
                propPrefix = ((PsiField) element).getName();
            } else {
                // For a method, the property name comes from the getter name; for example, getName
                // gives "name".
                propPrefix = PropertyUtilBase.getPropertyNameByGetter((PsiMethod) element);
            }

            // For example, field name in class Customer gives the key "Customer.name".
            String propertyKey = entityClass.getName() + "." + propPrefix;

            // Every entity message property whose key is exactly propertyKey becomes a usage.
            MessageUtils.searchEntityProperties(entityClass, false, true).forEach((IProperty property) -> {
                if (Objects.equals(property.getKey(), propertyKey)) {
                    newUsages.add(new EntityMessageUsage(property, element));
                }
            });

            PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Table");
            // Only fields have a column name, so index and constraint checks are skipped for
            // methods.
            if (tableAnnotation != null && element instanceof PsiField) {
                Map<Index, PsiElement> indexMap = MetadataUtil.getIndexesMap(tableAnnotation);
                Map<Index, PsiElement> constraintsMap = MetadataUtil.getUniqueConstraintsMap(tableAnnotation);

                // Each index or unique constraint whose attribute list contains this column
                // becomes a usage, placed on the annotation element that the map pairs with it.
                String columnName = AttributeUtil.getColumnName((PsiField) element);
                StreamEx.of(indexMap.entrySet())
                        .filter(entry -> entry.getKey().getAttributes().contains(columnName))
                        .forEach(entry -> {
                            newUsages.add(new IndexAttributeUsage(entry.getValue(), element, columnName, entry.getKey()));
                        });

                StreamEx.of(constraintsMap.entrySet())
                        .filter(entry -> entry.getKey().getAttributes().contains(columnName))
                        .forEach(entry -> {
                            newUsages.add(new IndexAttributeUsage(entry.getValue(), element, columnName, entry.getKey()));
                        });
            }
        }

        // The new usages go into result ahead of any Java usages.
        result.addAll(newUsages);

        // These are the elements the new usages will delete, such as whole XML tags. A Java usage
        // inside one of them is dropped below, because deleting the outer element already removes
        // it.
        Set<PsiElement> parentElements = StreamEx.of(newUsages).map(UsageInfo::getElement).nonNull().toSet();

        for (UsageInfo usageInfo : simpleUsages) {
            if (!SafeDeleteUtils.isInside(usageInfo, parentElements))
                result.add(usageInfo);
        }

        return searchInfo;
    }

    /**
     * Builds a files-only scope from the descriptors collected for the tag and the files holding
     * all of their controllers, with duplicates removed. With no descriptors the scope holds no
     * files.
     */
    @NotNull
    private SearchScope createDescriptorComponentSearchScope(XmlTag fieldTag) {
        WindowDescriptorService service = WindowDescriptorService.getInstance(fieldTag.getProject());

        List<PsiFile> scopeFiles = Collections.emptyList();
        List<XmlFile> descriptors = service.collectAllParentDescriptors(fieldTag);
        if (!descriptors.isEmpty()) {
            scopeFiles = StreamEx.of(descriptors)
                    .flatCollection(descriptor -> service.getAllControllers(descriptor))
                    .map(PsiElement::getContainingFile)
                    .distinct()
                    .toList();

            // The descriptors are appended after the controller files, and distinct drops any file
            // that appears in both lists.
            scopeFiles = StreamEx.of(scopeFiles)
                    .append(descriptors)
                    .distinct()
                    .toList();
        }

        List<VirtualFile> files = StreamEx.of(scopeFiles)
                .map(PsiFile::getVirtualFile)
                .toList();

        return GlobalSearchScope.filesScope(fieldTag.getProject(), files);
    }

    /**
     * Returns true when the nearest enclosing XML tag maps to a DOM element that is a
     * PropertyHolder.
     */
    @Contract("null -> false")
    private boolean isView(@Nullable PsiElement element) {
        if (element == null) {
            return false;
        }
        XmlTag xmlTag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
        DomManager domManager = DomManager.getDomManager(element.getProject());
        DomElement domElement = domManager.getDomElement(xmlTag);
        return domElement instanceof PropertyHolder;
    }
}
