/*
 * Flags XML elements in CUBA window descriptors that belong to the other screen API. In
 * descriptors that CubaWindows treats as UI controller based, it reports legacy constructs:
 * datasources, the invoke and openType action attributes, and replaced components. In other
 * descriptors, it reports data container attributes and tags. buildVisitor gives the inspection
 * framework a Visitor only for CUBA projects and otherwise falls back to the base tool's visitor.
 * The Visitor picks one of the two static detector lists for each element and registers a problem
 * for every detector whose pattern matches, so an element matching several detectors gets several
 * problems.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class InappropriateDescriptorApiInspection extends XmlSuppressableInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The project check runs once per visitor build, so non-CUBA projects get the superclass
        // visitor and none of the CUBA-specific reports.
        final PsiElementVisitor visitor = CubaConstants.isCubaProject(holder.getProject()) ?
                new Visitor(holder) : super.buildVisitor(holder, isOnTheFly);
        return visitor;
    }

    /**
     * Maps a replaced component tag name to its successor; the same three pairs are also passed to
     * DeprecatedComponentDetector in onlyLegacyScreenElements, which adds bulkEditor as a fourth.
     */
    private static final Map<String, String> DEPRECATED_COMPONENTS = new HashMap<>();
    static {
        DEPRECATED_COMPONENTS.put("searchPickerField", "suggestionPickerField");
        DEPRECATED_COMPONENTS.put("searchField", "suggestionField");
        DEPRECATED_COMPONENTS.put("fieldGroup", "form");
    }

    // Elements that are reported in new (UI controller based) screens
    static List<InvalidXmlDetector> onlyLegacyScreenElements = Arrays.asList(
            new InvalidXmlDetector(
                    XmlPatterns.xmlAttribute("invoke").withParent(XmlPatterns.xmlTag().withLocalName("action")),
                    "'invoke' attribute works only at legacy CUBA screens. Use @Subscribe functionality."
            ),
            new InvalidXmlDetector(
                    XmlPatterns.xmlAttribute("openType").withParent(XmlPatterns.xmlTag().withLocalName("action")),
                    "'openType' attribute works only at legacy CUBA screens."
            ),
            new InvalidXmlDetector(StandardPatterns.or(
                    XmlPatterns.xmlAttribute("datasource"),
                    XmlPatterns.xmlAttribute("optionsDatasource"),
                    XmlPatterns.xmlTag().withName("datasource"),
                    XmlPatterns.xmlTag().withName("collectionDatasource"),
                    XmlPatterns.xmlTag().withName("hierarchicalDatasource"),
                    XmlPatterns.xmlTag().withName("groupDatasource")
                    ),
                    CubaResourceBundle.message("cuba.inspection.inappropriateDescriptorApi.legacyComponent",
                            "Datasources", "data containers")
            ),
            new DeprecatedComponentDetector("fieldGroup", "form"),
            new DeprecatedComponentDetector("searchPickerField",
                    "suggestionPickerField"),
            new DeprecatedComponentDetector("searchField", "suggestionField"),
            new DeprecatedComponentDetector("bulkEditor", "bulkEdit action")
    );

    // Elements that are reported in legacy screens
    static List<InvalidXmlDetector> onlyNewScreenElements = Collections.singletonList(
            new InvalidXmlDetector(StandardPatterns.or(
                    XmlPatterns.xmlAttribute("optionsContainer"),
                    XmlPatterns.xmlAttribute("dataContainer"),
                    XmlPatterns.xmlTag().withName("instance"),
                    XmlPatterns.xmlTag().withName("collection"),
                    XmlPatterns.xmlTag().withName("keyValueInstance"),
                    XmlPatterns.xmlTag().withName("keyValueCollection")
            ), "Data containers can be only used in new CUBA 7 screens.")
    );

    /** A descriptor element that the pattern accepts is reported with the message. */
    static class InvalidXmlDetector {
        /**
         * Tested against every visited XML element, attributes as well as tags, so a pattern may
         * target either kind.
         */
        final ElementPattern<?> pattern;
        final String message;

        InvalidXmlDetector(ElementPattern<?> pattern, String message) {
            this.pattern = pattern;
            this.message = message;
        }
    }

    /**
     * Holds only the problems holder; for each element in a window descriptor it chooses a
     * detector list by screen kind and reports the matches.
     */
    static class Visitor extends XmlElementVisitor {

        private ProblemsHolder holder;

        Visitor(ProblemsHolder holder) {
            this.holder = holder;
        }

        @Override
        public void visitXmlElement(XmlElement element) {
            final PsiFile containingFile = element.getContainingFile();
            // The instanceof test comes first so the cast below cannot fail; skipped elements
            // return before the super call and are not passed on to the base handler.
            if (!(containingFile instanceof XmlFile) || !CubaWindows.isWindowDescriptor(element)) {
                return;
            }

            // Example: an action tag with an invoke attribute in a controller-based descriptor
            // matches the first detector of onlyLegacyScreenElements, but the same attribute in a
            // legacy descriptor is not reported, because onlyNewScreenElements has no such
            // pattern.
            if (CubaWindows.isUiControllerDescriptor((XmlFile)containingFile)) {
                inspect(InappropriateDescriptorApiInspection.onlyLegacyScreenElements, element);
            } else {
                inspect(InappropriateDescriptorApiInspection.onlyNewScreenElements, element);
            }
            super.visitXmlElement(element);
        }

        private void inspect(Collection<InvalidXmlDetector> collection,
                @NotNull XmlElement element) {
            // Detectors are not exclusive; each one that accepts the element adds its own problem,
            // in list order.
            for (InvalidXmlDetector detector : collection) {
                if (detector.pattern.accepts(element)) {
                    PsiElement target = element;
                    // For a tag, the problem is anchored on what
                    // CubaXmlUtil.getStartTagNameElement returns for that tag rather than on the
                    // whole tag; attributes are highlighted as they are.
                    if (element instanceof XmlTag) {
                        target = CubaXmlUtil.getStartTagNameElement((XmlTag) element, element);
                    }
                    holder.registerProblem(target, detector.message);
                }
            }
        }
    }

    /**
     * Matches tags by name and fills the shared legacyComponent resource message with the old name
     * and its replacement; for example, ("fieldGroup", "form") reports fieldGroup tags with
     * "fieldGroup" and "form" as the message arguments.
     */
    static class DeprecatedComponentDetector
            extends InvalidXmlDetector {

        DeprecatedComponentDetector(String componentName, String replacement) {
            super(
                    XmlPatterns.xmlTag().withName(componentName),
                    CubaResourceBundle.message("cuba.inspection.inappropriateDescriptorApi.legacyComponent",
                            componentName, replacement)
            );
        }
    }
}
