/*
 * Folds ${name} placeholders in attribute values under the layout tag of a window XML file into
 * the value of the matching root-level assign tag. buildFoldRegions checks the namespace and the
 * layout tag, then collects assign name/value pairs into a Context. It walks the layout with
 * GatherFoldingsProcessor, which folds each placeholder whose name is assigned. getPlaceholderText
 * resolves the value again from the file's assign tags. For example, with assign name="w"
 * value="100px", width="${w}" is shown as "100px".
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateFoldingBuilder extends FoldingBuilderEx {

    @NotNull
    public FoldingDescriptor[] buildFoldRegions(@NotNull final PsiElement root, @NotNull Document document, boolean quick) {
        if (root instanceof XmlFile && !quick) {
            XmlFile file = (XmlFile) root;
            XmlTag rootTag = file.getRootTag();
            String namespace = XmlHelper.getNamespace(file);
            // Files outside the window namespace, and files with no root tag, get no folds.
            if (!CubaWindows.isWindowNamespace(namespace) || rootTag == null) {
                return FoldingDescriptor.EMPTY;
            }

            // Only placeholders inside the first layout tag are folded; assign tags elsewhere in
            // the root still supply values.
            XmlTag layout = rootTag.findFirstSubTag("layout");
            if (layout == null) {
                return FoldingDescriptor.EMPTY;
            }

            Context context = gatherAssigns(rootTag);

            if (context == null) {
                // we failed to gather context
                return FoldingDescriptor.EMPTY;
            }

            return gatherFoldRegions(context, layout);
        }
        return FoldingDescriptor.EMPTY;
    }

    @Nullable
    private Context gatherAssigns(XmlTag rootTag) {
        // Assigns are read only from direct children of the root tag. A tag without a name is
        // skipped, and a missing value counts as empty, so the key still folds, to an empty
        // string.
        XmlTag[] subTags = rootTag.findSubTags("assign");

        Context context = new Context();

        for (XmlTag assign : subTags) {
            String name = assign.getAttributeValue("name");
            String value = assign.getAttributeValue("value");
            if (StringUtils.isNotEmpty(name)) {
                // A repeated name keeps the value of the later tag, since put replaces the earlier
                // entry.
                context.addAssigning(name, value != null ? value : "");
            }
        }

        return context;
    }

    private FoldingDescriptor[] gatherFoldRegions(Context context, XmlTag layout) {
        GatherFoldingsProcessor processor = new GatherFoldingsProcessor(context);
        // Walks the layout's descendants; the processor returns true for each element, so the walk
        // covers all of them.
        XmlUtil.processXmlElementChildren(layout, processor, true);
        List<FoldingDescriptor> folds = processor.folds;
        // The processor creates its list only on the first fold, so null means no placeholder
        // matched.
        return folds == null ? FoldingDescriptor.EMPTY : folds.toArray(new FoldingDescriptor[folds.size()]);
    }

    @Nullable
    public String getPlaceholderText(@NotNull ASTNode node) {
        PsiElement psi = node.getPsi();

        if (psi instanceof XmlAttributeValue) {
            String text = findTemplateValue((XmlAttributeValue) psi);
            if (text != null) {
                return "\"" + text + "\"";
            }
        }
        // Null for nodes that do not resolve, including placeholders whose assign tag is no longer
        // in the file.
        return null;
    }

    @Nullable
    private String findTemplateValue(XmlAttributeValue attrValue) {
        String templateKey = extractTemplateKey(attrValue);

        if (templateKey == null) {
            return null;
        }

        PsiFile file = attrValue.getContainingFile();
        if (!(file instanceof XmlFile)) {
            return null;
        }

        XmlTag rootTag = ((XmlFile) file).getRootTag();
        if (rootTag == null) {
            return null;
        }

        // Scans the assign tags in document order and returns the value of the first one with a
        // matching name, or empty when it has no value attribute.
        XmlTag[] subTags = rootTag.findSubTags("assign");
        for (XmlTag assign : subTags) {
            String name = assign.getAttributeValue("name");
            if (templateKey.equals(name)) {
                String value = assign.getAttributeValue("value");
                return value != null ? value : "";
            }
        }
        return null;
    }

    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // Template placeholders always start collapsed.
        return true;
    }

    @Nullable
    final String extractTemplateKey(XmlAttributeValue attrValue) {
        String value = attrValue.getValue();
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        // Only a whole-value placeholder counts: "${w}" gives "w", while "a${w}" or "${w} px" give
        // null.
        if (value.startsWith("${") && value.endsWith("}")) {
            return value.substring(2, value.length() - 1);
        }
        return null;
    }

    private static class Context {
        /**
         * Created on the first addAssigning, so getValue must handle null when the file had no
         * named assigns.
         */
        private Map<String, String> assignings;

        public void addAssigning(String name, String value) {
            if (assignings == null) {
                assignings = new HashMap<>(4);
            }
            assignings.put(name, value);
        }

        @Nullable
        public String getValue(String name) {
            return assignings == null ? null : assignings.get(name);
        }
    }

    private class GatherFoldingsProcessor implements PsiElementProcessor {
        private Context context;
        public List<FoldingDescriptor> folds;

        public GatherFoldingsProcessor(Context context) {
            this.context = context;
        }

        @Override
        public boolean execute(@NotNull PsiElement element) {
            // Non-attribute elements are skipped, as are attributes without a ${...} key or
            // without an assigned value. The fold covers the whole attribute value, quotes
            // included.
            if (element instanceof XmlAttributeValue) {
                String templateKey = extractTemplateKey((XmlAttributeValue) element);

                if (templateKey != null) {
                    String value = context.getValue(templateKey);
                    if (value != null) {
                        FoldingDescriptor descriptor = new FoldingDescriptor(element, element.getTextRange());
                        addFold(descriptor);
                    }
                }
            }
            return true;
        }

        private void addFold(FoldingDescriptor descriptor) {
            if (folds == null) {
                folds = new ArrayList<>();
            }
            folds.add(descriptor);
        }
    }
}
