/*
 * Turns a dotted fully qualified name into references that resolve to a package or a class and
 * that support completion and rebinding. divideReferences splits one string into one reference per
 * segment: each resolves the whole prefix ending at that segment, while its text range covers only
 * that segment. resolve looks for a package of that name first and falls back to a class in the
 * project's all scope. getVariants offers the subpackages and classes of the parent package of the
 * held name, and bindToElement rewrites the text from the value start through the end of this
 * reference.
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
     * The full dotted prefix this reference stands for, not just the segment that its range
     * covers.
     */
    private String fqn;

    public ClassOrPackageByFqnReference(String fqn, TextRange rangeInElement, PsiElement element, boolean soft) {
        super(element, rangeInElement, soft);
        this.fqn = fqn;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(getElement().getProject());
        // A package match wins, so a name that is both a package and a class resolves to the
        // package.
        PsiPackage aPackage = javaPsiFacade.findPackage(fqn);
        if (aPackage == null) {
            GlobalSearchScope searchScope = determineSearchScope();
            return javaPsiFacade.findClass(fqn, searchScope);
        }
        return aPackage;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // For "a.b.C" this is "a.b", so completion lists the siblings that could replace the last
        // segment.
        String parentPkg = removeTrailingPart(fqn);

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(myElement.getProject());
        final PsiPackage pkg = javaPsiFacade.findPackage(parentPkg);

        if (pkg == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The package's children are read inside a read action, since they come from the PSI
        // model.
        List<LookupElement> lookupElements = ApplicationManager.getApplication().runReadAction(new Computable<List<LookupElement>>() {
            @Override
            public List<LookupElement> compute() {
                return suggestLookupElements(pkg);
            }
        });

        return lookupElements.toArray(new LookupElement[lookupElements.size()]);
    }

    /**
     * Package lookups come first and class lookups follow; the package overload must return a
     * mutable list because addAll is called on it.
     */
    final List<LookupElement> suggestLookupElements(PsiPackage pkg) {
        List<LookupElement> lookupElements = convertToLookupElements(pkg.getSubPackages(determineSearchScope()));
        lookupElements.addAll(convertToLookupElements(pkg.getClasses()));
        return lookupElements;
    }

    private GlobalSearchScope determineSearchScope() {
        return GlobalSearchScope.allScope(myElement.getProject());
    }

    private List<LookupElement> convertToLookupElements(PsiPackage[] packages) {
        // Returns a fresh ArrayList rather than an immutable empty list, because
        // suggestLookupElements appends the class lookups to this result.
        if (packages.length == 0) {
            return new ArrayList<>();
        }

        List<LookupElement> lookups = new ArrayList<>(packages.length);
        for (PsiPackage pkg : packages) {
            String qualifiedName = pkg.getName();
            // Packages with a null name are skipped, so the result can be shorter than the input
            // array.
            if (qualifiedName != null) {
                lookups.add(LookupElementBuilder.create(qualifiedName).withIcon(AllIcons.Nodes.Package));
            }
        }
        return lookups;
    }

    private List<LookupElement> convertToLookupElements(PsiClass[] classes) {
        if (classes.length == 0) {
            // An immutable empty list is enough here, because this result is only passed to addAll
            // and is never modified.
            return Collections.emptyList();
        }

        List<LookupElement> lookups = new ArrayList<>(classes.length);
        for (PsiClass clazz : classes) {
            lookups.add(LookupElementBuilder.create(clazz.getName()).withIcon(AllIcons.FileTypes.Java));
        }
        return lookups;
    }

    private String removeTrailingPart(String qualifiedClassName) {
        // Only the last dot counts, so "a.b.C" becomes "a.b".
        int index = qualifiedClassName.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return qualifiedClassName.substring(0, index);
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) {
        String qName;
        if (element instanceof PsiClass) {
            qName = ((PsiClass) element).getQualifiedName();
        } else if (element instanceof PsiPackage) {
            qName = ((PsiPackage) element).getQualifiedName();
        } else {
            return super.bindToElement(element);
        }

        TextRange valueTextRange = ElementManipulators.getValueTextRange(myElement);
        // Example: the value starts at offset 1 and this reference covers "b" in "a.b.C" with
        // range 3..4. The replaced range is then 1..4, covering "a.b", so the whole prefix up to
        // this segment becomes qName and ".C" stays.
        TextRange rangeInElement = new TextRange(valueTextRange.getStartOffset(), getRangeInElement().getEndOffset());
        return ElementManipulators.getManipulator(myElement).handleContentChange(myElement, rangeInElement, qName);
    }

    public static List<PsiReference> divideReferences(String fqn, PsiElement element, int offset, boolean soft) {
        // Guava throws IllegalArgumentException for a negative offset before any work is done.
        Preconditions.checkArgument(offset >= 0, "Start index is invalid");

        List<PsiReference> references = new ArrayList<>();
        // A value containing a slash yields an empty list and no references.
        if (fqn.contains("/")) {
            return references;
        }

        int dotIndex;
        int firstCharacter = 0;
        // startIndex is the exclusive end of the current segment, and firstCharacter stays 0, so
        // every name is a prefix taken from the start.
        int startIndex = fqn.length();

        // walks the name from the end, adding one reference per dot-separated segment
        do {
            dotIndex = fqn.lastIndexOf('.', startIndex - 1);

            // Skips empty segments. In "a." the first pass has dotIndex 1 and startIndex 2, so the
            // trailing segment gets no reference; an empty fqn yields no references at all.
            if (dotIndex + 1 <= startIndex - 1) {
                String name = fqn.substring(firstCharacter, startIndex);
                // Trace for "a.b.C" at offset 1: the first pass has dotIndex 3 and gives "a.b.C"
                // over 5..6, then "a.b" over 3..4, then "a" over 1..2 when lastIndexOf returns -1,
                // which also ends the loop. The list runs from the full name down to the first
                // segment.
                TextRange textRange = new TextRange(dotIndex + 1 + offset, startIndex + offset);
                references.add(new ClassOrPackageByFqnReference(name, textRange, element, soft));
            }

            startIndex = dotIndex;
        } while (startIndex >= 0);

        return references;
    }
}
