/*
 * Models a soft reference from a screen XML attribute value to an action tag. The value is written
 * either as a bare action id or as holderId.actionId (or holderId/actionId). createArray splits
 * the value into one or two references, each covering the text of its segment. resolve looks the
 * id up under the actions element of the root tag, or under a holder component found by id, and
 * getVariants builds completion entries from the same tags. Each instance keeps the root tag of
 * the file, read once in the constructor.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.google.common.collect.Sets;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionReference extends PsiReferenceBase<XmlAttributeValue> {

    /**
     * Tag names that count as action holders. findHolderById ignores a tag with a matching id if
     * its name is not in this set.
     */
    static final Set<String> HOLDER_ELEMENTS = Sets.newHashSet("groupTable", "table", "treeTable",
            "popupButton", "pickerField", "lookupPickerField", "searchPickerField", "tree", "dataGrid");

    /**
     * First segment of the value: the action id for a one-part value, or the holder id for a
     * two-part value. It is null for a blank value, which never resolves.
     */
    @Nullable
    private String firstValue;
    @Nullable
    private String secondValue;
    @Nullable
    private XmlTag rootTag;

    public ActionReference(@Nullable String firstValue,
                           @Nullable String secondValue,
                           XmlAttributeValue element,
                           TextRange textRange) {
        super(element, textRange, true);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        XmlFile file = (XmlFile) element.getContainingFile();
        this.rootTag = file.getRootTag();
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (firstValue == null) {
            return null;
        }

        if (secondValue == null) {
            // resolve for screen action
            XmlTag tag = findAction(rootTag, firstValue);
            // A bare id that is not an action of the screen falls back to a holder with that id.
            // This is how the first segment of holder.action resolves to the holder tag.
            return tag == null ? findHolderById(firstValue) : tag;
        }

        XmlTag actionHolder = findHolderById(firstValue);
        return findAction(actionHolder, secondValue);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        String value = myElement.getValue();
        // Only the dot is checked here. Without a dot, the variants are the screen's actions plus
        // holder ids. With one, they are the actions of the holder named before it: "table.ed"
        // lists the actions of the holder with id table.
        final int dotIndex = value.indexOf('.');
        Object[] variants = ApplicationManager.getApplication().runReadAction(new Computable<Object[]>() {
            @Override
            public Object[] compute() {
                List<LookupElement> variants = new ArrayList<>();
                if (dotIndex < 0) {
                    fillFromScreen(variants);
                    fillFromComponents(variants);
                } else {
                    String holderId = value.substring(0, dotIndex);
                    fillFromHolder(holderId, variants);
                }

                return variants.toArray(new Object[variants.size()]);
            }
        });
        return variants;
    }

    @Nullable
    private XmlTag findHolderById(String holderId) {
        if (rootTag == null) {
            return null;
        }
        XmlTag[] result = new XmlTag[1];
        rootTag.accept(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                // Children are visited before this tag is checked, and a later match overwrites an
                // earlier one. With duplicate ids, the tag checked last wins.
                super.visitXmlTag(tag);
                String id = tag.getAttributeValue("id");
                if (holderId.equals(id) && HOLDER_ELEMENTS.contains(tag.getName())) {
                    result[0] = tag;
                }
            }
        });
        return result[0];
    }

    private void fillFromHolder(String holderId, List<LookupElement> variants) {
        if (rootTag == null) {
            return;
        }
        XmlTag holderTag = findHolderById(holderId);
        if (holderTag == null) {
            return;
        }

        fillFromHolder(holderTag, variants);
    }

    final void fillFromComponents(List<LookupElement> variants) {
        if (rootTag == null) {
            return;
        }
        // Each actions tag anywhere in the tree adds the id of its parent, whatever that parent's
        // tag name, so the root and tags outside HOLDER_ELEMENTS can appear too.
        rootTag.accept(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag tag) {
                super.visitXmlTag(tag);
                if (!"actions".equals(tag.getName())) {
                    return;
                }
                XmlTag holderTag = tag.getParentTag();
                if (holderTag == null) {
                    return;
                }
                String holderId = holderTag.getAttributeValue("id");
                if (StringUtils.isNotBlank(holderId)) {
                    variants.add(CubaLookupElements.element(holderId, holderId));
                }
            }
        });
    }

    final void fillFromScreen(List<LookupElement> variants) {
        if (rootTag == null) {
            return;
        }
        fillFromHolder(rootTag, variants);
    }

    private void fillFromHolder(XmlTag holderTag, List<LookupElement> variants) {
        // Only the first actions child is read. Only its direct action children with a non-blank
        // id become variants.
        XmlTag actionsTag = holderTag.findFirstSubTag("actions");
        if (actionsTag == null) {
            return;
        }
        XmlTag[] actions = actionsTag.findSubTags("action");
        for (XmlTag action : actions) {
            String actionId = action.getAttributeValue("id");
            if (StringUtils.isNotBlank(actionId)) {
                variants.add(CubaLookupElements.element(actionId, actionId));
            }
        }
    }

    @Nullable
    private XmlTag findAction(@Nullable XmlTag holderTag, String actionName) {
        if (holderTag == null) {
            return null;
        }
        XmlTag actionsTag = holderTag.findFirstSubTag("actions");
        if (actionsTag == null) {
            return null;
        }
        XmlTag[] actions = actionsTag.findSubTags("action");
        for (XmlTag action : actions) {
            if (actionName.equals(action.getAttributeValue("id"))) {
                return action;
            }
        }
        return null;
    }

    @Override
    public boolean isSoft() {
        // Soft, so an unresolved id is not reported as an error.
        return true;
    }

    /**
     * Text ranges are relative to the attribute value element and start at 1, skipping the opening
     * quote. For "table.edit" the split gives table and edit: the first range is 1 to 6, and the
     * second is 7 to 11 and holds both segments. A value with three or more segments gets only the
     * first reference.
     */
    public static ActionReference[] createArray(String value, XmlAttributeValue element) {
        List<ActionReference> result = new ArrayList<ActionReference>();
        if (StringUtils.isBlank(value)) {
            // A blank value still gets one empty-range reference, whose getVariants lists screen
            // actions and holder ids.
            result.add(new ActionReference(null, null, element, new TextRange(0, 0)));
            return result.toArray(new ActionReference[result.size()]);
        }

        // Splits on slash or dot. "table." leaves a single segment, because String.split drops
        // trailing empty strings.
        String[] values = value.split("[/.]");
        String firstAction = values[0];
        int startPos = 1;
        int endPos = firstAction.length() + 1;

        TextRange range0 = new TextRange(startPos, endPos);
        result.add(new ActionReference(firstAction, null, element,
                range0));
        if (values.length == 2) {
            startPos = firstAction.length() + 2;
            endPos = endPos + values[1].length() + 1;
            TextRange range1 = new TextRange(startPos, endPos);
            result.add(new ActionReference(firstAction, values[1], element,
                    range1));
        }
        return result.toArray(new ActionReference[result.size()]);
    }
}
