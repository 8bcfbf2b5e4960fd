/*
 * Links a string literal in a controller annotation to the XML tag with that id in the
 * controller's screen descriptor. It resolves by searching the descriptor for each allowed element
 * type in order, and it offers completion from the controller's injectable objects filtered to the
 * same types. The provider picks the types and decides whether completion is shown.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AnnotationComponentIdReference extends PsiReferenceBase<PsiLiteralExpression> {

    private final String id;
    private final PsiClass controllerClass;
    private final Type[] searchTypes;
    private final boolean showVariants;

    /**
     * Keeps the provider that created this reference.
     */
    final ComponentFromAnnotationReferenceProvider provider;

    public AnnotationComponentIdReference(ComponentFromAnnotationReferenceProvider provider,
                                          PsiLiteralExpression element,
                                          String id, PsiClass controllerClass, boolean showVariants, Type... searchTypes) {
        // Covers the literal's text without its quotes and is not soft, so an id that matches
        // nothing is flagged.
        super(element, ElementManipulators.getValueTextRange(element), false);

        this.provider = provider;
        this.id = id;
        this.controllerClass = controllerClass;
        this.showVariants = showVariants;
        this.searchTypes = searchTypes;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(controllerClass.getProject());
        WindowDescriptorElementSearch elementSearch = new WindowDescriptorElementSearch();

        XmlFile descriptorFile = descriptorService.findDescriptor(controllerClass);
        // A controller with no descriptor file cannot resolve any id.
        if (descriptorFile == null) {
            return null;
        }

        // Types are tried in array order and the first match wins; with COMPONENT then ACTION, a
        // component with the id is found before an action with the same id. An empty type array
        // makes resolve return null.
        for (Type type : searchTypes) {
            XmlTag tag = elementSearch.findReferencedElement(id, type, descriptorFile);
            if (tag != null) {
                return tag;
            }
        }

        return null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        if (showVariants) {
            GenerateInjectsScanner scanner = GenerateInjectsScanner.getInstance(controllerClass.getProject());

            // Keeps only the injectable objects whose type is one of searchTypes and offers their
            // variable names.
            return StreamEx.of(scanner.getInitInfo(controllerClass).getObjects())
                    .filter(info -> Arrays.asList(searchTypes).contains(info.getType()))
                    .map(InjectableObject::getVariableName)
                    .toArray();
        }
        // Reached when the provider turned variants off, as it does for Subscribe.
        return EMPTY_ARRAY;
    }
}
