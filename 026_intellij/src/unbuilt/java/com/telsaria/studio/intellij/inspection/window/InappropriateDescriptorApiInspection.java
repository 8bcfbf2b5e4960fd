package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.patterns.StandardPatterns;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElementVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reports descriptor elements that belong to the other screen API. UI controller based screens are
 * checked against onlyLegacyScreenElements (legacy action attributes, datasources, deprecated
 * components), and legacy screens against onlyNewScreenElements (data containers). Both lists are
 * static and shared by every visitor. Each detector that matches reports on its own, so the
 * message comes from that detector.
 */
public class InappropriateDescriptorApiInspection extends XmlSuppressableInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // Outside CUBA projects the base visitor is used and nothing is reported.
        final PsiElementVisitor visitor = CubaConstants.isCubaProject(holder.getProject()) ?
                new InappropriateDescriptorApiInspection$Visitor(holder) : super.buildVisitor(holder, isOnTheFly);
        return visitor;
    }

    private static final Map<String, String> DEPRECATED_COMPONENTS = new HashMap<>();
    static {
        DEPRECATED_COMPONENTS.put("searchPickerField", "suggestionPickerField");
        DEPRECATED_COMPONENTS.put("searchField", "suggestionField");
        DEPRECATED_COMPONENTS.put("fieldGroup", "form");
    }

    // Elements that are reported in new (UI controller based) screens
    static List<InappropriateDescriptorApiInspection$InvalidXmlDetector> onlyLegacyScreenElements = Arrays.asList(
            new InappropriateDescriptorApiInspection$InvalidXmlDetector(
                    XmlPatterns.xmlAttribute("invoke").withParent(XmlPatterns.xmlTag().withLocalName("action")),
                    "'invoke' attribute works only at legacy CUBA screens. Use @Subscribe functionality."
            ),
            new InappropriateDescriptorApiInspection$InvalidXmlDetector(
                    XmlPatterns.xmlAttribute("openType").withParent(XmlPatterns.xmlTag().withLocalName("action")),
                    "'openType' attribute works only at legacy CUBA screens."
            ),
            new InappropriateDescriptorApiInspection$InvalidXmlDetector(StandardPatterns.or(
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
            new InappropriateDescriptorApiInspection$DeprecatedComponentDetector("fieldGroup", "form"),
            new InappropriateDescriptorApiInspection$DeprecatedComponentDetector("searchPickerField",
                    "suggestionPickerField"),
            new InappropriateDescriptorApiInspection$DeprecatedComponentDetector("searchField", "suggestionField"),
            new InappropriateDescriptorApiInspection$DeprecatedComponentDetector("bulkEditor", "bulkEdit action")
    );

    // Elements that are reported in legacy screens
    static List<InappropriateDescriptorApiInspection$InvalidXmlDetector> onlyNewScreenElements = Collections.singletonList(
            new InappropriateDescriptorApiInspection$InvalidXmlDetector(StandardPatterns.or(
                    XmlPatterns.xmlAttribute("optionsContainer"),
                    XmlPatterns.xmlAttribute("dataContainer"),
                    XmlPatterns.xmlTag().withName("instance"),
                    XmlPatterns.xmlTag().withName("collection"),
                    XmlPatterns.xmlTag().withName("keyValueInstance"),
                    XmlPatterns.xmlTag().withName("keyValueCollection")
            ), "Data containers can be only used in new CUBA 7 screens.")
    );
}
