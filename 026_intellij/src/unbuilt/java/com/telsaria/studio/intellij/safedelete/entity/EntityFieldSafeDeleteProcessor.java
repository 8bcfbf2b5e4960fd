/*
 * Extends IntelliJ's Java safe delete for attribute members of entity classes, so that removing a
 * field or accessor also reaches screen XML, message keys, role annotations and table indexes that
 * refer to it. handlesElement selects the members, getElementsToSearch adds the field's accessors
 * to the search, getAdditionalElementsToDelete adds injected screen-controller fields, and
 * findUsages merges the default Java usages with entity-specific ones. The default search results
 * are kept in a separate list so that any usage lying inside an element already reported by a
 * specific usage can be dropped before the combined list is returned.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.dom.view.PropertyHolder;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.role.RoleAccessType;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.provider.EntityPropertyReference;
import com.telsaria.studio.intellij.reference.provider.MetaPropertyAttributeReference;
import com.telsaria.studio.intellij.reference.provider.NamePatternAttributeReference;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.telsaria.studio.intellij.safedelete.CubaPropertyUsage;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.generation.GetterSetterPrototypeProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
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
import com.intellij.util.Query;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotationUtils;
import org.jetbrains.uast.UastContextKt;

public class EntityFieldSafeDeleteProcessor extends JavaSafeDeleteProcessor {

    @Override
    public boolean handlesElement(PsiElement element) {
        // Only members qualify; the class is found by walking up from the member, so a member of a
        // nested class is judged by its nearest enclosing class, not the outer one.
        if (!(element instanceof PsiMember)) return false;
        if (!MetadataUtil.isEntity(PsiTreeUtil.getParentOfType(element, PsiClass.class))) return false;

        // A method must pass isActualEntityMethod and a field isActualEntityField; every other
        // member returns false and is left to other safe-delete processors.
        if (element instanceof PsiMethod && MetadataUtil.isActualEntityMethod((PsiMethod) element)) return true;
        if (element instanceof PsiField && MetadataUtil.isActualEntityField((PsiField) element)) return true;
        return false;
    }

    @NotNull
    private List<PsiElement> searchGetterAndSetter(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete) {
        List<PsiElement> result = new ArrayList<>();
        if (!(element instanceof PsiField)) return result;
        // The property name follows the project's code style for fields, so a configured field
        // prefix or suffix is stripped before accessors are looked up. With no prefix configured,
        // field "name" gives property "name", matching getName/isName and setName.
        String propertyName = JavaCodeStyleManager.getInstance(element.getProject())
                .variableNameToPropertyName(Objects.requireNonNull(((PsiField) element).getName()),
                        VariableKind.FIELD);
        PsiClass containingClass = ((PsiField) element).getContainingClass();
        if (containingClass != null) {
            // Accessors are searched with the field's own static modifier, so a static field only
            // matches static accessors.
            boolean isStatic = ((PsiField) element).hasModifierProperty(PsiModifier.STATIC);
            PsiMethod[] getters = GetterSetterPrototypeProvider.findGetters(containingClass, propertyName, isStatic);
            if (getters != null) {
                for (PsiMethod getter : getters) {
                    PsiElement getterNavigational = getter.getNavigationElement();
                    // The navigation element maps an accessor to its source element; a getter
                    // whose navigation element is null or not physical is skipped.
                    if (!allElementsToDelete.contains(getterNavigational)
                            && (getterNavigational != null && getterNavigational.isPhysical())) {
                        result.add(getterNavigational);
                    }
                }
            }
            // The final false limits the setter search to this class, while findGetters may return
            // several getters.
            PsiElement setter = PropertyUtilBase.findPropertySetter(containingClass, propertyName, isStatic, false);
            if (setter != null) {
                PsiElement setterNavigationalElement = setter.getNavigationElement();
                if (setterNavigationalElement != null && !allElementsToDelete.contains(setterNavigationalElement)) {
                    result.add(setterNavigationalElement);
                }
            }
        }
        return result;
    }

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @Nullable Module module, @NotNull Collection<PsiElement> allElementsToDelete) {
        // The accessors are listed before the element itself, so the refactoring searches usages
        // of the getter and setter as well as of the member being deleted.
        ArrayList<PsiElement> result = new ArrayList<>(searchGetterAndSetter(element, allElementsToDelete));
        result.add(element);
        return result;
    }

    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
        ArrayList<PsiElement> additionalElements = new ArrayList<>();
        searchForComponentInjections(element, additionalElements, element.getProject());
        return SafeDeleteUtils.resolveNavigationalElements(additionalElements);
    }

    private void searchForComponentInjections(@NotNull PsiElement element, List<PsiElement> additionalElements, Project project) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);
        // The search runs synchronously under a modal, non-cancellable progress, and all PSI
        // access inside it happens within the read action.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
                () -> ApplicationManager.getApplication().runReadAction(() -> {
                    GlobalSearchScope useScope =
                            GlobalSearchScopeUtil.toGlobalSearchScope(element.getUseScope(), element.getProject());
                    // Only references located in XML files of the element's use scope are visited.
                    ReferencesSearch.search(element, GlobalSearchScope.getScopeRestrictedByFileTypes(useScope, StdFileTypes.XML))
                            .forEach(psiReference -> {
                                // A reference counts only when it is a property path inside a tag
                                // the component library knows, or inside a "column" tag; any other
                                // reference is ignored.
                                if (!(psiReference instanceof EntityPropertyPathReference)) return;
                                XmlTag containingTag = XmlHelper.getContainingTag(((XmlElement) psiReference.getElement()));
                                if (containingTag == null) return;
                                String tagName = containingTag.getName();
                                if (!componentLibrary.knownComponent(tagName) && !"column".equals(tagName)) return;
                                // A "field" tag may also be injected through its field group, so
                                // those controller fields are collected before the tag's own id is
                                // examined.
                                if ("field".equals(containingTag.getLocalName())) {
                                    additionalElements.addAll(searchForFieldGroupFieldsInjections(containingTag));
                                }
                                // The component id's references are resolved, and only targets
                                // that are fields of a screen controller are collected; a tag
                                // without an id, or an id without a value, adds nothing further.
                                XmlAttribute id = containingTag.getAttribute("id");
                                if (id == null) return;
                                XmlAttributeValue attributeValue = id.getValueElement();
                                if (attributeValue == null) return;
                                PsiReference[] references = attributeValue.getReferences();
                                for (PsiReference reference : references) {
                                    PsiElement resolve = reference.resolve();
                                    if ((resolve instanceof PsiField) && CubaWindows.isScreenController(((PsiField) resolve).getContainingClass())) {
                                        additionalElements.add(resolve);
                                    }
                                }
                            });
                })
                , "Search Screen Descriptor Elements To Delete", false, project);
    }

    /**
     * Builds the key "groupId.property" and returns controller fields whose javax.inject.Named
     * value equals it. For <fieldGroup id="fg"><column><field
     * property="name"/></column></fieldGroup> the column level is skipped and the key is
     * "fg.name". Any missing tag, id or property yields an empty list.
     */
    private List<PsiField> searchForFieldGroupFieldsInjections(XmlTag tag) {
        ArrayList<PsiField> result = new ArrayList<>();

        if (!"field".equals(tag.getLocalName())) return result;
        String property = tag.getAttributeValue("property");
        if (StringUtils.isEmpty(property)) return result;
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) return result;
        // Only a "column" parent is stepped over, and only one level; a field nested any other way
        // does not reach its field group.
        if (!"fieldGroup".equals(parentTag.getLocalName()) && "column".equals(parentTag.getLocalName())) {
            parentTag = parentTag.getParentTag();
        }
        if (parentTag == null || !"fieldGroup".equals(parentTag.getLocalName())) return result;
        String fieldGroupId = parentTag.getAttributeValue("id");
        if (StringUtils.isEmpty(fieldGroupId)) return result;
        String fullPath = fieldGroupId + "." + property;
        // getAllFields also returns inherited fields, so controllers sharing a superclass produce
        // duplicates, which distinct removes.
        result.addAll(
                StreamEx.of(WindowDescriptorService.getInstance(tag.getProject()).getAllControllers(tag))
                        .flatArray(PsiClass::getAllFields)
                        .distinct()
                        .filter(field -> {
                            PsiAnnotation annotation = field.getAnnotation("javax.inject.Named");
                            if (annotation == null) return false;
                            return Objects.equals(CubaAnnotationUtil.getStringAttributeValue(annotation, "value"), fullPath);
                        }).toList()
        );
        return result;
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete, @NotNull List<UsageInfo> result) {
        // super.findUsages fills this private list instead of result, so its entries can be
        // filtered against the specific usages at the end.
        ArrayList<UsageInfo> usages = new ArrayList<>();
        NonCodeUsageSearchInfo nonCodeUsageSearchInfo = super.findUsages(element, allElementsToDelete, usages);
        ArrayList<UsageInfo> specificUsages = new ArrayList<>();

        List<XmlTag> tags = new ArrayList<>();

        // A second search over the full use scope classifies each reference; one reference can
        // produce several usages, for example both a view tag usage and a screen path usage.
        Query<PsiReference> search = ReferencesSearch.search(element, element.getUseScope());
        search.forEach((ref) -> {
            PsiElement refElement = ref.getElement();

            // A reference inside a tag mapped to a PropertyHolder DOM element marks that whole tag
            // for deletion.
            if (isView(refElement)) {
                XmlTag tag = PsiTreeUtil.getParentOfType(refElement, XmlTag.class);
                if (tag != null) {
                    specificUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true));
                }
            }

            if (ref instanceof NamePatternAttributeReference) {
                specificUsages.add(new NamePatternAttributeUsage(ref.getElement(), element, (NamePatternAttributeReference) ref));
            } else if (ref instanceof MetaPropertyAttributeReference) {
                specificUsages.add(new MetaPropertyAttributeUsage(ref.getElement(), element));
            }

            // Path references are recorded both as screen usages and in tags, which drives the
            // component reference search below.
            if (ref instanceof EntityPropertyPathReference) {
                XmlTag tag = XmlHelper.getContainingTag(((EntityPropertyPathReference) ref).getElement());
                if (tag != null) {
                    specificUsages.add(new EntityAttributeScreenUsage(tag, element));
                    tags.add(tag);
                }
            }

            if (ref instanceof EntityPropertyReference) {
                // The reference is converted to a UAST element to find the annotation entry around
                // it; when there is none the value is null and the permission check receives null.
                PsiElement annotationElement = Optional.ofNullable(UastContextKt.toUElement(refElement))
                        .map(uElement -> UAnnotationUtils.getContainingAnnotationEntry(UastContextKt.toUElement(refElement)))
                        .map(Pair::getFirst).orElse(null);
                if (RoleAccessType.EntityAttributePermissions.isAccessAnnotation(annotationElement)) {
                    RoleUsageFactory instance = RoleUsageFactory.Companion.getInstance(refElement);
                    // A role usage is created only when the factory finds an instance for this
                    // reference; otherwise the reference yields no role usage.
                    if (instance != null) {
                        specificUsages.add(instance.createAttributeUsage(refElement, element));
                    }
                }
            }
        });

        for (XmlTag tag : tags) {
            // Only tags with an id or property attribute are searched; references to such a tag
            // within its descriptor family and their controllers are reported as usages of the
            // deleted member.
            if (tag.getAttributeValue("id") != null || tag.getAttributeValue("property") != null) {
                SearchScope descriptorComponentSearchScope = createDescriptorComponentSearchScope(tag);
                Query<PsiReference> compSearch = ReferencesSearch.search(tag, descriptorComponentSearchScope);
                compSearch.forEach(componentRef -> {
                    PsiElement componentRefElement = componentRef.getElement();
                    specificUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(componentRefElement, element, false));
                });
            }
        }

        // Message keys have the form "EntityName.property"; for an entity Customer with field name
        // the key is "Customer.name". A method contributes the property name derived from it as a
        // getter.
        PsiClass parentEntity = PsiTreeUtil.getParentOfType(element, PsiClass.class);
        if (parentEntity != null) {
            String name;
            if (element instanceof PsiField) {
                name = ((PsiField) element).getName();
            } else {
                name = PropertyUtilBase.getPropertyNameByGetter(((PsiMethod) element));
            }
            String propertyKey = parentEntity.getName() + "." + name;
            MessageUtils.searchEntityProperties(parentEntity, false, true).forEach(property -> {
                if (Objects.equals(property.getKey(), propertyKey)) {
                    specificUsages.add(new CubaPropertyUsage(property, element));
                }
            });

            // Index usages are checked only for fields of an entity carrying
            // javax.persistence.Table. The field's column name is matched against each index's and
            // each unique constraint's attribute list, so a field mapped to column NAME matches an
            // index listing NAME, and one constraint naming the column gives one usage.
            PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(parentEntity, "javax.persistence.Table");
            if (tableAnnotation != null && element instanceof PsiField) {
                Map<Index, PsiAnnotationMemberValue> indexesMap = MetadataUtil.getIndexesMap(tableAnnotation);
                Map<Index, PsiAnnotationMemberValue> uniqueConstraintsMap = MetadataUtil.getUniqueConstraintsMap(tableAnnotation);
                String columnName = AttributeUtil.getColumnName(((PsiField) element));
                StreamEx.of(indexesMap.entrySet())
                        .filter(e -> e.getKey().getAttributes().contains(columnName))
                        .forEach(e -> specificUsages.add(new IndexAttributeUsage(e.getValue(), element, columnName, e.getKey())));

                StreamEx.of(uniqueConstraintsMap.entrySet())
                        .filter(e -> e.getKey().getAttributes().contains(columnName))
                        .forEach(e -> specificUsages.add(new IndexAttributeUsage(e.getValue(), element, columnName, e.getKey())));
            }
        }

        // The array is cloned before it is wrapped, so the list is not backed by the caller's
        // array; each accessor not already being deleted is reported so it goes together with the
        // field.
        List<PsiElement> getterAndSetter = searchGetterAndSetter(element, Arrays.asList(allElementsToDelete.clone()));
        for (PsiElement psiElement : getterAndSetter) {
            specificUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(psiElement, element, true));
        }

        // Specific usages are added first, so they come ahead of the default usages in result.
        result.addAll(specificUsages);
        // usages found by the default search are skipped when they lie inside an element already covered above
        Set<PsiElement> usedElements = StreamEx.of(specificUsages).map(UsageInfo::getElement).nonNull().toSet();
        for (UsageInfo usageInfo : usages) {
            if (!SafeDeleteUtils.isInside(usageInfo, usedElements)) {
                result.add(usageInfo);
            }
        }
        // The non-code search info from the default processor is returned unchanged; the specific
        // usages only affect the usage list.
        return nonCodeUsageSearchInfo;
    }

    @NotNull
    private SearchScope createDescriptorComponentSearchScope(XmlTag tag) {
        WindowDescriptorService service = WindowDescriptorService.getInstance(tag.getProject());
        List<XmlFile> parentDescriptors = service.collectAllParentDescriptors(tag);
        List<VirtualFile> files = StreamEx.of(StreamEx.of(parentDescriptors)
                        .flatCollection(service::getAllControllers)
                        .map(PsiElement::getContainingFile)
                        .distinct().toList())
                .append(parentDescriptors)
                .distinct()
                .map(PsiFile::getVirtualFile)
                .toList();
        return GlobalSearchScope.filesScope(tag.getProject(), files);
    }

    @Contract("null -> false")
    private boolean isView(@Nullable PsiElement element) {
        if (element == null) return false;

        DomManager domManager = DomManager.getDomManager(element.getProject());
        DomElement domElement = domManager.getDomElement((PsiTreeUtil.getParentOfType(element, XmlTag.class)));
        return domElement instanceof PropertyHolder;
    }
}
