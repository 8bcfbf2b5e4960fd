/*
 * Resolves an id used by screen code to the tag that declares it in an XML window descriptor. Data
 * sources, containers and loaders are delegated to WindowDescriptorService. Components are
 * searched under the layout tag and actions under the whole root, then under timers, then again in
 * the descriptor named by the root's extends attribute, repeating up that chain. A plain id is
 * matched by FindTagByIdProcessor. An id with a dot names a holder tag and a child and goes to
 * TagByCompoundIdProcessor, which can recurse into findReferencedElement for frames.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WindowDescriptorElementSearch {


    @Nullable
    public XmlTag findReferencedElementByTarget(String id, Target target, XmlFile descriptor) {

        // The COMPONENT target covers both components and actions: an id with no component tag is
        // retried as an action. Any other target yields null.
        if (target == Target.DATA_CONTAINER) {
            return findReferencedElement(id, InjectableObject.Type.DATA_CONTAINER, descriptor);
        } else if (target == Target.DATA_LOADER) {
            return findReferencedElement(id, InjectableObject.Type.DATA_LOADER, descriptor);
        } else if (target == Target.COMPONENT) {
            XmlTag xmlTag =  findReferencedElement(id, InjectableObject.Type.COMPONENT, descriptor);
            if (xmlTag == null) {
                xmlTag = findReferencedElement(id, InjectableObject.Type.ACTION, descriptor);
            }
            return xmlTag;
        }
        return null;
    }

    @Nullable
    @Contract("null,_,_ -> null")
    public XmlTag findReferencedElement(String id, @Nullable InjectableObject.Type objectType, @NotNull XmlFile descriptor) {
        if (id == null) {
            return null;
        }
        // Only these five types are searched; any other type, or null, yields null.
        if (objectType != InjectableObject.Type.ACTION
                && objectType != InjectableObject.Type.COMPONENT
                && objectType != InjectableObject.Type.DATASOURCE
                && objectType != InjectableObject.Type.DATA_CONTAINER
                && objectType != InjectableObject.Type.DATA_LOADER) {
            return null;
        }

        if (objectType == InjectableObject.Type.DATASOURCE
            || objectType == InjectableObject.Type.DATA_CONTAINER
            || objectType == InjectableObject.Type.DATA_LOADER) {
            try {
                return findAsDataRelatedObject(id, descriptor, objectType);
            } catch (ProcessCanceledException e) {
                throw e;
            }
        }

        XmlDocument xmlDocument = descriptor.getDocument();
        if (xmlDocument == null) {
            return null;
        }

        XmlTag rootTag = xmlDocument.getRootTag();
        if (rootTag == null) {
            return null;
        }

        // The id is split at its first dot. "table.edit" gives holder "table" and child "edit",
        // while "a.b.c" gives holder "a" and child "b.c".
        int dotPos = id.indexOf('.');
        FindTagByIdProcessor handler;
        if (dotPos != -1) {
            String actionHolder = id.substring(0, dotPos);
            String tagId = id.substring(dotPos + 1, id.length());
            handler = new TagByCompoundIdProcessor(objectType, actionHolder, tagId);
        } else {
            handler = new FindTagByIdProcessor(id);
        }

        // Processor layouts
        XmlTag xmlTag = rootTag;
        // Components are looked up only inside layout, so a descriptor with no layout tag returns
        // null here, before timers or the ancestor are tried. Actions are searched from the root
        // tag.
        if (objectType == InjectableObject.Type.COMPONENT) {
            xmlTag = rootTag.findFirstSubTag("layout");
            if (xmlTag == null)
                return null;
        }

        // The walk goes deep and stops as soon as the handler returns false; the handler holds the
        // hit, if any.
        XmlUtil.processXmlElementChildren(xmlTag, handler, true);
        // If nothing matched, timers are tried with the same handler. A descriptor without
        // "timers" skips that step and goes on to its ancestor.
        if (handler.getFoundElement() == null) {
            // Process timers
            xmlTag = rootTag.findFirstSubTag("timers");
            if (xmlTag != null)
                XmlUtil.processXmlElementChildren(xmlTag, handler, true);
        }

        XmlTag foundElement = handler.getFoundElement();
        if (foundElement != null) {
            return foundElement;
        }

        // When nothing is found, the same search runs in the ancestor descriptor, which may itself
        // extend another. Lookups climb the whole extends chain until there is a hit or a
        // descriptor with no ancestor.
        XmlFile ancestorXmlFile = getAncestorXmlFile(rootTag);
        return ancestorXmlFile != null ? findReferencedElement(id, objectType, ancestorXmlFile) : null;
    }

    @Nullable
    private XmlFile getAncestorXmlFile(@NotNull XmlTag rootTag) {
        // A blank or missing extends attribute means no ancestor; otherwise the id is resolved to
        // an XML file through SearchHelper.
        String ancestorId = rootTag.getAttributeValue("extends");
        if (StringUtils.isNotBlank(ancestorId)) {
            return SearchHelper.getInstance(rootTag.getProject()).findFile(ancestorId, XmlFile.class, true);
        }
        return null;
    }

    /**
     * Maps each data-related type to the matching WindowDescriptorService lookup; other types
     * return null.
     */
    protected XmlTag findAsDataRelatedObject(String id, XmlFile descriptor, InjectableObject.Type type) {
        WindowDescriptorService service = WindowDescriptorService.getInstance(descriptor.getProject());
        switch (type) {
            case DATASOURCE:
                return service.findDatasource(descriptor, id);
            case DATA_CONTAINER:
                return service.findDataContainer(descriptor, id);
            case DATA_LOADER:
                return service.findDataLoader(descriptor, id);
            default: return null;
        }
    }

    /**
     * Records the first tag, in walk order, whose id attribute equals tagId exactly. Returning
     * false from execute ends the walk there, and returning true lets it go on.
     */
    class FindTagByIdProcessor implements PsiElementProcessor {

        protected final String tagId;
        protected XmlTag foundElement;

        public FindTagByIdProcessor(String tagId) {
            this.tagId = tagId;
        }

        public XmlTag getFoundElement() {
            return foundElement;
        }

        @Override
        public boolean execute(@NotNull PsiElement element) {
            if (element instanceof XmlTag) {
                String elementId = ((XmlTag) element).getAttributeValue("id");
                // fieldGroup fields and columns are not matched by a plain id
                if (tagId.equals(elementId) && !isFieldGroupField(((XmlTag) element)) && !"column".equals(((XmlTag) element).getName())) {
                    foundElement = (XmlTag) element;
                    return false;
                }
            }
            return true;
        }

        private boolean isFieldGroupField(XmlTag xmlTag) {
            // A field counts only when its direct parent tag is named fieldGroup.
            if ("field".equals(xmlTag.getName())) {
                XmlTag parentTag = xmlTag.getParentTag();
                return parentTag != null && parentTag.getLocalName().equals("fieldGroup");
            }
            return false;
        }
    }

    /**
     * Handles ids of the form holder.child: it first finds the tag whose id is the holder, then
     * looks for the child by rules that depend on the holder's tag name. It is an inner class, so
     * tryIframeTag can call the enclosing findReferencedElement.
     */
    class TagByCompoundIdProcessor extends FindTagByIdProcessor {

        private final InjectableObject.Type type;
        private final String actionHolder;

        public TagByCompoundIdProcessor(InjectableObject.Type type, String actionHolder, String tagId) {
            super(tagId);
            this.type = type;
            this.actionHolder = actionHolder;
        }

        @Override
        public boolean execute(@NotNull PsiElement element) {
            if (!(element instanceof XmlTag)) {
                return true;
            }

            String elementId = ((XmlTag) element).getAttributeValue("id");
            String tagName = ((XmlTag) element).getLocalName();
            // Tags that are not the holder are passed over, and so are field, column and tab tags
            // even when their id equals the holder.
            if (!actionHolder.equals(elementId) || "field".equals(tagName) || "column".equals(tagName) || "tab".equals(tagName)) {
                return true;
            }

            XmlTag xmlTag;
            // Component lookups try the holder's kinds in a fixed order: fieldGroup, frame tags,
            // tabSheet, then tables and dataGrid. A holder that matches none of these, or whose
            // child is not found, falls through to the actions check below, which runs for every
            // type.
            if (type == InjectableObject.Type.COMPONENT) {
                if ("fieldGroup".equals(tagName)) {
                    xmlTag = tryFieldGroupField((XmlTag) element);
                    if (xmlTag != null) {
                        foundElement = xmlTag;
                        return false;
                    }
                }

                if (CubaWindows.FRAME_TAGS.contains(tagName)) {
                    xmlTag = tryIframeTag((XmlTag) element);
                    if (xmlTag != null) {
                        foundElement = xmlTag;
                        return false;
                    }
                }

                if ("tabSheet".equals(tagName)) {
                    xmlTag = tryTabSheetTab((XmlTag) element);
                    if (xmlTag != null) {
                        foundElement = xmlTag;
                        return false;
                    }
                }

                if (CubaWindows.TABLE_TAGS.contains(tagName) || "dataGrid".equals(tagName)) {
                    xmlTag = tryColumnTag((XmlTag) element);
                    if (xmlTag != null) {
                        foundElement = xmlTag;
                        return false;
                    }
                }
            }
            // compound elements
            xmlTag = ((XmlTag) element).findFirstSubTag("actions");
            // Only direct action children of the holder's first actions tag are compared, by id.
            // For "table.edit", a table with id table whose actions tag holds an action with id
            // edit yields that action tag.
            if (xmlTag == null)
                return true;
            for (XmlTag actionTag : xmlTag.findSubTags("action")) {
                if (tagId.equals(actionTag.getAttributeValue("id"))) {
                    foundElement = actionTag;
                    return false;
                }
            }
            return true;
        }

        @Nullable
        private XmlTag tryTabSheetTab(XmlTag tabSheetTag) {
            // Only direct tab children are checked, by id.
            for (XmlTag xmlTag : tabSheetTag.findSubTags("tab")) {
                if (tagId.equals(xmlTag.getAttributeValue("id"))) {
                    return xmlTag;
                }
            }
            return null;
        }

        @Nullable
        private XmlTag tryFieldGroupField(XmlTag fieldGroupTag) {
            // Fields inside column subtags are checked before direct field children. A field
            // matches by id or by property, so "fg.name" finds a field whose property is name in
            // the fieldGroup fg.
            for (XmlTag columnTag : fieldGroupTag.findSubTags("column")) {
                for (XmlTag fieldTag : columnTag.findSubTags("field")) {
                    if (tagId.equals(fieldTag.getAttributeValue("id")) || tagId.equals(fieldTag.getAttributeValue("property"))) {
                        return fieldTag;
                    }
                }
            }

            for (XmlTag fieldTag : fieldGroupTag.findSubTags("field")) {
                if (tagId.equals(fieldTag.getAttributeValue("id")) || tagId.equals(fieldTag.getAttributeValue("property"))) {
                    return fieldTag;
                }
            }
            return null;
        }


        @Nullable
        private XmlTag tryIframeTag(XmlTag element) {
            // The holder names a frame, so its own descriptor is located and the child id is
            // searched there as a component. That search may in turn follow the frame descriptor's
            // ancestors or nested frames; if no descriptor is found, the result is null.
            XmlFile frameScreen = ScreenSearch.getInstance(element.getProject()).findFrameDescriptor(element);
            if (frameScreen == null) return null;
            return findReferencedElement(tagId, InjectableObject.Type.COMPONENT, frameScreen);
        }

        private XmlTag tryColumnTag(XmlTag element) {
            // Only the first columns subtag is searched, and each column matches by id or by
            // property.
            XmlTag[] columns = element.findSubTags("columns");
            if (columns.length == 0) {
                return null;
            }
            XmlTag columnsTag = columns[0];
            for (XmlTag xmlTag : columnsTag.findSubTags("column")) {
                if (tagId.equals(xmlTag.getAttributeValue("id")) || tagId.equals(xmlTag.getAttributeValue("property"))) {
                    return xmlTag;
                }
            }
            return null;
        }
    }
}
