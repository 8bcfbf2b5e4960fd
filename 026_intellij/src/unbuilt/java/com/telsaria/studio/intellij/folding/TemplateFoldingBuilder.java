/*
 * Folds attribute values in screen layout XML that refer to templates, showing the template's
 * value in place of the reference. buildFoldRegions first checks that the file is a window
 * descriptor with a layout tag. It then gathers the root's assign name/value pairs into a Context
 * and walks the layout's children with GatherFoldingsProcessor to collect descriptors.
 * getPlaceholderText takes the key from the attribute value and asks ComponentProperty for its
 * value in the current file.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateFoldingBuilder extends FoldingBuilderEx {

    /**
     * Folds template references in the attributes of the screen's layout components,
     * using the values declared by the root tag's "assign" elements.
     */
    @NotNull
    @Override
    public FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
        if (!(root instanceof XmlFile) || quick)
            return FoldingDescriptor.EMPTY;

        XmlFile xmlFile = (XmlFile) root;
        XmlTag rootTag = xmlFile.getRootTag();
        // Only XML in the window namespace that has a root tag is folded; any other file yields no
        // regions.
        if (!CubaWindows.isWindowNamespace(XmlHelper.getNamespace(xmlFile)) || rootTag == null)
            return FoldingDescriptor.EMPTY;

        XmlTag layoutTag = rootTag.findFirstSubTag("layout");
        if (layoutTag == null)
            return FoldingDescriptor.EMPTY;

        return gatherFoldRegions(gatherAssigns(rootTag), layoutTag);
    }


    /**
     * Only direct assign children of the root tag are read, and an assign without a name is
     * skipped. A missing value is stored as the empty string, so <assign name="w"/> maps w to "".
     */
    private Context gatherAssigns(XmlTag rootTag) {
        XmlTag[] xmlTags = rootTag.findSubTags("assign");
        Context context = new Context();
        for (XmlTag assignTag : xmlTags) {
            String name = assignTag.getAttributeValue("name");
            String value = assignTag.getAttributeValue("value");
            if (StringUtils.isNotEmpty(name)) {
                context.addAssigning(name, value != null ? value : "");
            }
        }
        return context;
    }

    private FoldingDescriptor[] gatherFoldRegions(Context context, XmlTag layoutTag) {
        GatherFoldingsProcessor processor = new GatherFoldingsProcessor(this, context);
        // With the last argument true, the walk also descends into nested layout components.
        XmlUtil.processXmlElementChildren(layoutTag, processor, true);

        List<FoldingDescriptor> folds = processor.folds;
        // A null list from the processor is returned as an empty array.
        return folds == null ?
                FoldingDescriptor.EMPTY :
                folds.toArray(new FoldingDescriptor[0]);
    }

    @Nullable
    @Override
    public String getPlaceholderText(@NotNull ASTNode node) {
        PsiElement element = node.getPsi();
        if (element instanceof XmlAttributeValue) {
            XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
            String text = findTemplateValue(xmlAttributeValue);
            if (text != null) {
                return "\"" + text + "\"";
            }
        }
        // Nodes that are not attribute values, and values with no template key, get no
        // placeholder.
        return null;
    }

    @Nullable
    private String findTemplateValue(XmlAttributeValue attributeValue) {
        String spring = extractTemplateKey(attributeValue);
        if (spring == null) return null;

        PsiFile currentFile = attributeValue.getContainingFile();
        if (!(currentFile instanceof XmlFile)) return null;
        XmlFile transientCurrentFile = (XmlFile) currentFile;

        String value = ComponentProperty.findTemplateValue(spring, transientCurrentFile);
        // An unresolved key still folds and shows as empty quotes rather than the raw reference.
        return value != null ? value : "";
    }

    @Override
    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // Template folds always start collapsed; unlike the Java message folds, no project setting
        // is read.
        return true;
    }

    @Nullable
    final String extractTemplateKey(XmlAttributeValue attributeValue) {
        return ComponentProperty.extractTemplateKey(attributeValue.getValue());
    }

}
