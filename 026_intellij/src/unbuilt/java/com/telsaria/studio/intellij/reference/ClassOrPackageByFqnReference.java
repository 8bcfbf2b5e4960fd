/*
 * Turns a dotted Java name inside a PSI element into one reference per name segment, each pointing
 * at the package or class named by the text up to and including that segment. divideReferences
 * splits the name and builds the references. resolve looks each prefix up as a package first and
 * as a class second. getVariants offers completion from the parent package. bindToElement rewrites
 * the text when a reference is bound to a new class or package.
 */
package com.telsaria.studio.intellij.reference;

import com.google.common.base.Preconditions;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassOrPackageByFqnReference extends PsiReferenceBase<PsiElement> {

    /**
     * Full prefix ending at this reference's segment, not just the segment. For "a.b.C" the middle
     * reference holds "a.b"; both resolve and getVariants query this value.
     */
    private String fqn;

    public ClassOrPackageByFqnReference(String fqn, TextRange range, PsiElement element, boolean soft) {
        super(element, range, soft);
        this.fqn = fqn;
    }

    @Override
    public @Nullable PsiElement resolve() {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(getElement().getProject());
        // A package takes priority over a class with the same qualified name. The class lookup in
        // the project's all-scope runs only when no package is found.
        PsiPackage aPackage = javaPsiFacade.findPackage(fqn);
        if (aPackage == null) {
            GlobalSearchScope scope = determineSearchScope();
            return javaPsiFacade.findClass(fqn, scope);
        }
        return aPackage;
    }

    @Override
    public @NotNull
    Object[] getVariants() {
        // Completion lists the siblings of this segment. For "a.b.C" the parent is "a.b", and its
        // subpackages are offered followed by its classes.
        String packageFqn = removeTrailingPart(fqn);
        PsiPackage psiPackage = JavaPsiFacade.getInstance(myElement.getProject()).findPackage(packageFqn);

        if (psiPackage == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The PSI package and class queries run inside a read action, and the collected elements
        // are then copied into an array.
        List<LookupElement> lookupElements = ApplicationManager.getApplication()
                .runReadAction((Computable<List<LookupElement>>) () -> suggestLookupElements(psiPackage));

        return lookupElements.toArray(new LookupElement[0]);
    }

    private List<LookupElement> suggestLookupElements(PsiPackage psiPackage) {
        // The package list must be mutable, so the package converter returns a fresh ArrayList
        // even when empty. The class converter may return an immutable empty list, which is fine
        // only because it is used as the addAll argument.
        List<LookupElement> lookupElements = convertToLookupElements(psiPackage.getSubPackages(determineSearchScope()));
        lookupElements.addAll(convertToLookupElements(psiPackage.getClasses()));
        return lookupElements;
    }

    private GlobalSearchScope determineSearchScope() {
        return GlobalSearchScope.allScope(myElement.getProject());
    }

    private List<LookupElement> convertToLookupElements(PsiPackage[] packages) {
        if (packages.length == 0) {
            return new ArrayList<>();
        }

        List<LookupElement> lookupElements = new ArrayList<>(packages.length);
        for (PsiPackage aPackage : packages) {
            String name = aPackage.getName();
            // Packages without a name produce no lookup element, so the result can be shorter than
            // the input array.
            if (name != null) {
                LookupElementBuilder packageLookup = LookupElementBuilder.create(name)
                        .withIcon(AllIcons.Nodes.Package);
                lookupElements.add(packageLookup);
            }
        }

        return lookupElements;
    }

    private List<LookupElement> convertToLookupElements(PsiClass[] classes) {
        if (classes.length == 0) {
            return Collections.emptyList();
        }

        List<LookupElement> lookupElements = new ArrayList<>(classes.length);
        for (PsiClass aPackage : classes) {
            LookupElementBuilder packageLookup = LookupElementBuilder.create(aPackage.getName())
                    .withIcon(AllIcons.FileTypes.Java);
            lookupElements.add(packageLookup);
        }

        return lookupElements;
    }

    private String removeTrailingPart(String fqn) {
        int index = fqn.lastIndexOf('.');
        if (index == -1) {
            return "";
        }

        return fqn.substring(0, index);
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) {
        String fqn;
        if (element instanceof PsiClass) {
            fqn = ((PsiClass) element).getQualifiedName();
        } else if (element instanceof PsiPackage) {
            fqn = ((PsiPackage) element).getQualifiedName();
        } else {
            return super.bindToElement(element);
        }

        TextRange originTextRange = ElementManipulators.getValueTextRange(myElement);
        // Spans from the start of the value text to the end of this segment, so the whole prefix
        // is replaced by the new name and later segments are kept. For value "a.b.C", binding the
        // "a.b" reference to package "x.y" gives "x.y.C".
        TextRange myRangeInElement = new TextRange(originTextRange.getStartOffset(), getRangeInElement().getEndOffset());

        PsiElement newElement = ElementManipulators.getManipulator(myElement)
                .handleContentChange(myElement, myRangeInElement, fqn);

        return newElement;
    }

    public static List<PsiReference> divideReferences(String fqn, PsiElement element, int startIndex, boolean soft) {
        // A negative start index throws IllegalArgumentException before any work is done.
        Preconditions.checkArgument(startIndex >= 0, "Start index is invalid");

        List<PsiReference> references = new ArrayList<>();

        // Any name containing a slash yields no references at all.
        if (fqn.contains("/")) {
            return references;
        }

        int endIndex = fqn.length();
        int pastDotIndex = endIndex;
        // The loop walks from the last dot backwards, shifting ranges by startIndex. For "a.b.C"
        // with startIndex 1 it creates "a.b.C" at (5,6), then "a.b" at (3,4), then "a" at (1,2).
        // Ranges come out last segment first, and an empty name yields an empty list.
        do {
            pastDotIndex = fqn.lastIndexOf('.', pastDotIndex - 1);
            // Skips empty segments, such as those from a trailing dot or "..". For "a." only "a"
            // is produced.
            if (pastDotIndex + 1 <= endIndex - 1) {
                String part = fqn.substring(0, endIndex);
                TextRange rangeInElement = new TextRange(pastDotIndex + 1 + startIndex, endIndex + startIndex);
                ClassOrPackageByFqnReference reference = new ClassOrPackageByFqnReference(part,
                        rangeInElement, element, soft);
                references.add(reference);
            }

            endIndex = pastDotIndex;
        } while (endIndex >= 0);

        return references;
    }
}
