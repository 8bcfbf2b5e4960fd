/*
 * Models one slash-separated segment of a resource path held in an XML value, such as each part of
 * "com/foo/bar.xml". The last segment resolves to a file through SearchHelper, and each earlier
 * segment carries the package name of the path up to itself and resolves to a directory of that
 * package, preferring one in the element's own module. divideReferences builds the references for
 * a whole value, completion lists the subpackages and XML files of the parent package, and
 * bindToElement rewrites the path text when the target moves or is renamed.
 */
package com.telsaria.studio.intellij.reference;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileOrPackageReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider {
    /**
     * fullPath is the whole path value shared by every segment; partialPackage is this segment's
     * package name and is null for the final file segment.
     */
    private String fullPath;
    private String partialPackage;

    public FileOrPackageReference(String fullPath, @Nullable String partialPackage,
                                  TextRange range, PsiElement element, boolean soft) {
        super(element, range, soft);
        this.fullPath = fullPath;
        this.partialPackage = partialPackage;
    }

    @Nullable
    public PsiElement resolve() {
        Project project = getElement().getProject();

        if (partialPackage == null) {
            return SearchHelper.getInstance(project).findFile(fullPath, PsiFile.class, true);
        } else { // otherwise, we are trying to get package PsiElement
            Module module = ModuleUtil.findModuleForPsiElement(getElement());

            PsiPackage pack = JavaPsiFacade.getInstance(project).findPackage(partialPackage);
            if (pack == null) {
                return null;
            }
            // Package directories are looked up in the module's scope with dependencies and
            // libraries, or in the whole project when there is no module.
            PsiDirectory[] directories = pack.getDirectories(determineSearchScope());
            if (directories.length == 0) {
                return null;
            }

            if (module != null) {
                PsiDirectory moduleDir = chooseDirFromModule(directories, project, module);
                if (moduleDir != null) {
                    return moduleDir;
                }
            }

            // With no module, or no directory in that module, the first directory is used in the
            // order getDirectories returns them.
            return directories[0];
        }
    }

    @Nullable
    private PsiDirectory chooseDirFromModule(PsiDirectory[] directories, Project project, Module module) {
        for (PsiDirectory directory : directories) {
            if (module.equals(ModuleUtil.findModuleForFile(directory.getVirtualFile(), project))) {
                return directory;
            }
        }

        return null;
    }

    @NotNull
    public Object[] getVariants() {
        // Folder segments list the children of their own package's parent, the final segment uses
        // the package derived from the full path, and with neither the empty string is used.
        String packageQName = partialPackage != null ? partialPackage :
                fullPath != null ? NamingUtil.convertToPackageName(fullPath) : "";

        // Dropping the last component gives the parent of the segment being typed, so completion
        // offers its siblings; "com.foo.bar" becomes "com.foo", and a name with no dot becomes the
        // empty string.
        packageQName = removeTrailingPart(packageQName);

        final PsiPackage pack = JavaPsiFacade.getInstance(myElement.getProject()).findPackage(packageQName);

        if (pack == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // Reading packages, directories and files needs read access, so the lookup runs inside a
        // read action.
        List<LookupElement> lookupElements = ApplicationManager.getApplication().runReadAction(new Computable<List<LookupElement>>() {
            @Override
            public List<LookupElement> compute() {
                return suggestLookupElements(pack);
            }
        });

        return lookupElements.toArray(new LookupElement[lookupElements.size()]);
    }

    final List<LookupElement> suggestLookupElements(PsiPackage pack) {
        GlobalSearchScope scope = determineSearchScope();

        // This list must be mutable because the XML file elements are appended to it; the package
        // converter returns an ArrayList, while the file converter may return an immutable empty
        // list that is only read.
        List<LookupElement> lookupElements = convertToLookupElements(pack.getSubPackages(scope));

        List<XmlFile> files = findXmlFiles(pack, scope);

        List<LookupElement> fileLookupElements = convertToLookupElements(files);
        lookupElements.addAll(fileLookupElements);
        return lookupElements;
    }

    private List<XmlFile> findXmlFiles(PsiPackage pack, GlobalSearchScope scope) {
        List<XmlFile> result = new ArrayList<>();
        PsiDirectory[] directories = pack.getDirectories(scope);

        for (PsiDirectory directory : directories) {

            // Only XML files placed directly in each package directory are offered, not files in
            // subdirectories.
            for (PsiFile file : directory.getFiles()) {
                if (file instanceof XmlFile) {
                    result.add((XmlFile) file);
                }
            }
        }

        return result;
    }

    private GlobalSearchScope determineSearchScope() {
        Project project = myElement.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(myElement);
        GlobalSearchScope scope;
        if (module != null) {
            scope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module);
        } else {
            scope = GlobalSearchScope.allScope(project);
        }

        return scope;
    }

    private List<LookupElement> convertToLookupElements(PsiPackage[] packages) {
        if (packages.length == 0) {
            return new ArrayList<>();
        }

        List<LookupElement> lookupElements = new ArrayList<LookupElement>(packages.length);
        for (PsiPackage pack : packages) {
            final String name = pack.getName();
            // Packages without a name produce no lookup element.
            if (name != null) {
                lookupElements.add(LookupElementBuilder.create(name).withIcon(AllIcons.Nodes.Package));
            }
        }
        return lookupElements;
    }

    private List<LookupElement> convertToLookupElements(List<XmlFile> files) {
        if (files.size() == 0) {
            return Collections.emptyList();
        }

        List<LookupElement> lookupElements = new ArrayList<LookupElement>(files.size());
        for (XmlFile file : files) {
            lookupElements.add(LookupElementBuilder.create(file.getName()).withIcon(AllIcons.FileTypes.Xml));
        }

        return lookupElements;
    }

    private String removeTrailingPart(String packageQName) {
        int index = packageQName.lastIndexOf('.');
        if (index == -1) {
            return "";
        }

        return packageQName.substring(0, index);
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) {
        String refStr;
        if (element instanceof PsiFile) {
            refStr = SearchHelper.getInstance(element.getProject()).getResourcePath((PsiFile) element);
        } else if (element instanceof PsiDirectory) {
            refStr = SearchHelper.getInstance(element.getProject()).getResourcePath((PsiDirectory) element);
        } else
            return super.bindToElement(element);

        // The replaced range runs from the start of the value to the end of this segment, so the
        // path up to and including this segment becomes the new resource path and any text after
        // it is kept; binding the "foo" segment of "com/foo/bar.xml" to a directory replaces
        // "com/foo" and keeps "/bar.xml".
        TextRange valueTextRange = ElementManipulators.getValueTextRange(myElement);
        TextRange newRange = new TextRange(
                valueTextRange.getStartOffset(),
                getRangeInElement().getEndOffset());

        return ElementManipulators.getManipulator(myElement).handleContentChange(myElement, newRange, refStr);
    }

    @NotNull
    public String getUnresolvedMessagePattern() {
        return partialPackage != null ? "Package does not exist" : "File does not exist";
    }

    public static List<PsiReference> divideReferences(String value, PsiElement element, int startIndex, boolean soft) {
        // startIndex is where the value begins inside the element, and it is added to every range
        // built below.
        Preconditions.checkArgument(startIndex >= 0, "Start index is invalid");

        List<PsiReference> result = new ArrayList<>();

        // An empty value gets one zero-length reference whose partialPackage equals the value, so
        // null resolves as a file while an empty string takes the package branch.
        if (StringUtils.isEmpty(value)) {
            TextRange range = new TextRange(0, 0);
            result.add(new FileOrPackageReference(value, value, range, element, soft));
            return result;
        }

        int endIndex = value.length();
        int nextIndex;
        String name = value;
        do {
            // References are produced from the last segment back to the first. For
            // "com/foo/bar.xml" with startIndex 1 the slashes are at 3 and 7: slashIndex 7 gives
            // range 9..16 with no package (the file); endIndex 7 gives slashIndex 3 and range 5..8
            // for "com/foo"; endIndex 3 gives slashIndex -1 and range 1..4 for "com", and the loop
            // ends.
            int slashIndex = name.lastIndexOf('/', endIndex - 1);

            // An empty segment gets no reference: in "a//b" the part between the slashes is
            // skipped, and in "a/" the empty last segment is skipped, leaving only a package
            // reference for "a".
            if (slashIndex + 1 <= endIndex - 1) { // slashIndex can be -1 or can be index of '/' so we have to take it in account
                TextRange range = new TextRange(slashIndex + 1 + startIndex, endIndex + startIndex);
                String partialPackage = endIndex == value.length() ? null : toPackage(value, endIndex);
                FileOrPackageReference folderRef = new FileOrPackageReference(value, partialPackage, range, element, soft);
                result.add(folderRef);
            }
            // prepare the next reference
            nextIndex = slashIndex;
            endIndex = nextIndex;
        } while (nextIndex >= 0);
        return result;
    }

    private static String toPackage(String path, int nextIndex) {
        // The package name is derived from the path text before the slash that ends this segment.
        return NamingUtil.convertToPackageName(path.substring(0, nextIndex));
    }
}
