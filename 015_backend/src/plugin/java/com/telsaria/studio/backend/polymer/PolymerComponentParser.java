/*
 * Reads component files through the PSI as XML and describes them as PolymerComponent objects.
 * loadComponent keeps the first top-level dom-module tag, and its id becomes the component name.
 * getImportReferences resolves that component's link rel="import" tags to src-relative references.
 * PSI reads in both methods happen inside read actions. Both rely on getComponentTags, which sees
 * only the document's direct children.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.front.PolymerComponent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PolymerComponentParser {

    private final Project project;

    public PolymerComponentParser(Project project) {

        this.project = project;
    }

    /**
     * Instances are per-project services, so each holds the project it resolves files against.
     */
    public static PolymerComponentParser getInstance(Project project) {
        return ServiceManager.getService(project, PolymerComponentParser.class);
    }

    public @Nullable
    PolymerComponent loadComponent(VirtualFile file) {
        // A read action is needed because PSI may only be read under the read lock; each failed
        // check returns null instead of throwing.
        return ReadAction.compute(() -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

            if (!(psiFile instanceof XmlFile)) {
                return null;
            }

            XmlFile xmlFile = (XmlFile) psiFile;
            XmlDocument document = xmlFile.getDocument();

            if (document == null) {
                return null;
            }

            // Only top-level tags are searched, so a dom-module nested inside another element is
            // not found.
            XmlTag domModuleTag = getComponentTags(document).stream()
                    .filter(xmlTag -> xmlTag.getName().equals("dom-module"))
                    .findFirst()
                    .orElse(null);

            if (domModuleTag == null) {
                return null;
            }

            String id = domModuleTag.getAttributeValue("id");
            if (Strings.isNullOrEmpty(id)) {
                return null;
            }

            PolymerComponent polymerComponent = new PolymerComponent();
            polymerComponent.setName(id);
            // Components loaded from project files are marked non-external, and their reference is
            // their src-relative path with '/' separators.
            polymerComponent.setExternal(false);
            polymerComponent.setDocument(document);
            polymerComponent.setReference(FrontDesignHelper.getComponentReference(project, file));
            return polymerComponent;
        });
    }


    public List<String> getImportReferences(PolymerComponent polymerComponent) {
        return ReadAction.compute(() -> {
            final VirtualFile srcDir = FrontDesignHelper.getFrontSrcDirectoryNN(project);
            // Resolves the component's own file from its stored reference, and returns an empty
            // list if it no longer exists.
            final VirtualFile dir = srcDir.findFileByRelativePath(polymerComponent.getReference());

            if (dir == null) {
                return Collections.emptyList();
            }

            return getComponentTags(polymerComponent.getDocument()).stream()
                    .filter(xmlTag -> xmlTag.getName().equals("link") && Objects.equals(xmlTag.getAttributeValue("rel"), "import"))
                    .map(xmlTag -> xmlTag.getAttributeValue("href"))
                    .filter(link -> !Strings.isNullOrEmpty(link))
                    .map(link -> {
                        // Each href is resolved against the component's folder and re-expressed
                        // relative to src; for example, reference "views/a.html" with href
                        // "../shared/b.html" gives "shared/b.html". Links that do not resolve are
                        // dropped.
                        VirtualFile componentFile = dir.getParent().findFileByRelativePath(link);
                        return componentFile != null ? VfsUtilCore.getRelativePath(componentFile, srcDir, '/') : null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        });
    }

    public @NotNull List<XmlTag> getComponentTags(@Nullable XmlDocument document) {
        // A null document gives an empty list, and only direct children of the document that are
        // tags are kept.
        return Optional.ofNullable(document)
                .map(PsiElement::getChildren)
                .map(xmlElements -> Arrays.stream(xmlElements)
                        .filter(xmlElement -> xmlElement instanceof XmlTag)
                        .map(xmlElement -> (XmlTag) xmlElement)
                        .collect(Collectors.toList())
                )
                .orElse(Collections.emptyList());
    }

}
