/*
 * Links the text of an XML attribute value to a Java class so the IDE can navigate to it, report
 * it when unresolved, offer completion and rewrite it on rename. The class name is captured at
 * construction. resolve looks that name up in the scope from CubaScopeUtils and accepts the class
 * only if it passes an inheritor check against one of two base types. getVariants lists deep
 * inheritors of Consumer, and handleElementRename edits the attribute text in place.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidatorClassReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * Set once in the constructor and never updated; resolve and the unresolved message use it,
     * while handleElementRename reads the attribute's current text instead.
     */
    private String validatorClass;

    public ValidatorClassReference(String validatorClass, XmlAttributeValue value) {
        // The range is the value text inside the quotes, so navigation, highlighting and rename
        // replacement never touch the quote characters.
        super(value, ElementManipulators.getValueTextRange(value));
        this.validatorClass = validatorClass;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The captured name is inserted between literal quotes; a null name is formatted as the
        // text null.
        return String.format("Unknown validator class \"%s\"", validatorClass);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        // Null or empty text resolves to nothing without a class search, so the attribute is
        // reported with the message above.
        if (StringUtil.isEmpty(validatorClass)) {
            return null;
        }
        PsiClass aClass = JavaPsiFacade.getInstance(myElement.getProject())
                .findClass(validatorClass, CubaScopeUtils.getOptimalSearchScope(myElement));
        // A class that exists but fails both isDeepInheritor checks, against Field.Validator and
        // against Consumer, yields null and is reported as unknown just like a missing class.
        return aClass != null && (MetadataUtil.isDeepInheritor(aClass, "com.telsaria.cuba.gui.components.Field.Validator", true)
                || MetadataUtil.isDeepInheritor(aClass, "java.util.function.Consumer", true))
                ? aClass
                : null;
    }


    @Override
    @NotNull
    public Object[] getVariants() {
        Project project = myElement.getProject();
        // Consumer is looked up in the all-project scope; if it cannot be found, completion offers
        // nothing rather than failing.
        PsiClass consumerClass =
                JavaPsiFacade.getInstance(project).findClass("java.util.function.Consumer", GlobalSearchScope.allScope(project));
        if (consumerClass == null) {
            return new Object[0];
        }
        List<LookupElementBuilder> result = new ArrayList<>();
        // The flags request deep inheritors and exclude anonymous classes. Only the Consumer
        // hierarchy is searched here, so the Field.Validator hierarchy accepted by resolve
        // contributes no completion variants.
        Query<PsiClass> searchResult =
                ClassInheritorsSearch.search(consumerClass, CubaScopeUtils.getOptimalSearchScope(myElement), true, true, false);
        // Tracks qualified names already offered; a class whose qualified name is null is also
        // tracked, so only the first such class gets through.
        Set<String> foundClassNames = new HashSet<>();
        searchResult.forEach((PsiClass psiClass) -> {
            //skip classes with the same qualified name found more than once
            if (!foundClassNames.add(psiClass.getQualifiedName())) {
                return;
            }
            // Only public, non-abstract classes are offered, since the modifiers are tested by
            // their keyword strings.
            if (!psiClass.hasModifierProperty("abstract")
                    && psiClass.hasModifierProperty("public")) {
                LookupElementBuilder lookupElementBuilder = ClassPropertyCompletionHelper.createLookupElement(psiClass);
                // Classes for which the helper builds no lookup element are dropped silently.
                if (lookupElementBuilder != null) {
                    result.add(lookupElementBuilder);
                }
            }
        });
        return result.toArray(new Object[0]);
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) {
        // The new simple name is joined to the package part NamingUtil derives from the
        // attribute's current text, not from the captured field.
        String oldPackageName = getElement().getValue();
        oldPackageName = NamingUtil.getPackageName(oldPackageName);
        String newClassName = NamingUtil.concatPackageNames(oldPackageName, newElementName);
        // Only the text inside the quotes is replaced, and the element the manipulator returns is
        // handed back to the rename.
        return ElementManipulators.<XmlAttributeValue>getManipulator(myElement)
                .handleContentChange(myElement, getRangeInElement(), newClassName);

    }
}
