/*
 * Finds the XML tag in a screen descriptor that a name refers to, for a given kind of injectable
 * object. Data containers, loaders and datasources go to the descriptor service. Other kinds are
 * found by walking one section of the descriptor with a tag-id processor: FindTagByIdProcessor for
 * plain ids and TagByCompoundIdProcessor for dotted ids. When nothing matches, the search repeats
 * in the descriptor named by the root's extends attribute, and so on up the chain.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.ACTION;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.COMPONENT;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.DATASOURCE;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.DATA_CONTAINER;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.DATA_LOADER;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.FACET;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.TIMER;

public class WindowDescriptorElementSearch {

    @Nullable
    public XmlTag findReferencedElementByTarget(String name,
                                                Target target,
                                                XmlFile descriptor) {
        // Targets other than data container, data loader and component give null.
        if (target == Target.DATA_CONTAINER) {
            return findReferencedElement(name, DATA_CONTAINER, descriptor);
        } else if (target == Target.DATA_LOADER) {
            return findReferencedElement(name, DATA_LOADER, descriptor);
        } else if (target == Target.COMPONENT) {
            // A component target falls back to an action with the same name when no component
            // matches.
            XmlTag tag = findReferencedElement(name, COMPONENT, descriptor);
            if (tag == null) {
                tag = findReferencedElement(name, ACTION, descriptor);
            }
            return tag;
        } else {
            return null;
        }
    }

    @Nullable
    @Contract("null,_,_ -> null")
    public XmlTag findReferencedElement(String tagId,
                                        @Nullable InjectableObject.Type type,
                                        @NotNull XmlFile descriptor) {
        if (tagId == null) {
            return null;
        }

        // Any other type, including a null type, yields null.
        if (type != ACTION && type != COMPONENT
                && type != DATASOURCE && type != DATA_CONTAINER
                && type != DATA_LOADER && type != TIMER
                && type != FACET) {
            return null;
        }

        if (type == DATASOURCE
                || type == DATA_CONTAINER
                || type == DATA_LOADER) {
            // Data-related types are resolved by the descriptor service first. A null from the
            // service is returned as is, and cancellation is passed on to the caller.
            return findAsDataRelatedObject(tagId, descriptor, type);
        }
        XmlDocument document = descriptor.getDocument();
        if (document == null) {
            return null;
        }
        XmlTag root = document.getRootTag();
        if (root == null) {
            return null;
        }

        // Example: "table.create" gives holder "table" and member "create". Only the first dot
        // splits, so "a.b.c" gives holder "a" and member "b.c".
        int pointIndex = tagId.indexOf('.');
        FindTagByIdProcessor processor;
        if (pointIndex != -1) {
            String holderName = tagId.substring(0, pointIndex);
            String methodName = tagId.substring(pointIndex + 1);
            //noinspection ConstantConditions
            processor = new TagByCompoundIdProcessor(this, type, holderName, methodName);
        } else {
            processor = new FindTagByIdProcessor(tagId);
        }

        XmlTag containerTag = root;

        // Components are searched only under layout, and a missing layout returns at once without
        // checking ancestors. Facets and timers use their own sections, and other types such as
        // ACTION search the whole root.
        if (type == InjectableObject.Type.COMPONENT) {
            containerTag = root.findFirstSubTag("layout");
            if (containerTag == null) {
                return null;
            }
        } else if (type == InjectableObject.Type.FACET) {
            containerTag = root.findFirstSubTag("facets");
        } else if (type == InjectableObject.Type.TIMER) {
            containerTag = root.findFirstSubTag("timers");
        }

        if (containerTag != null) {
            // Processes the container's children recursively, and the processor stops the walk at
            // its first hit.
            XmlUtil.processXmlElementChildren(containerTag, processor, true);
            XmlTag foundElement = processor.getFoundElement();
            if (foundElement != null) {
                return foundElement;
            }
        }

        // The ancestor is searched with the same id and type, and its own extends link is followed
        // in turn.
        XmlFile ancestorXmlFile = getAncestorXmlFile(root);
        return ancestorXmlFile != null ? findReferencedElement(tagId, type, ancestorXmlFile) : null;
    }

    @Nullable
    private XmlFile getAncestorXmlFile(@NotNull XmlTag rootTag) {
        // A blank or missing extends attribute means there is no ancestor; otherwise the value is
        // handed to the search helper to locate the ancestor descriptor file.
        String extendsAttr = rootTag.getAttributeValue("extends");
        if (StringUtils.isNotBlank(extendsAttr)) {
            return SearchHelper.getInstance(rootTag.getProject())
                    .findFile(extendsAttr, XmlFile.class, true);
        }

        return null;
    }

    /**
     * Types other than the three data kinds yield null, and the callers in this class reach it
     * only with those three.
     */
    protected XmlTag findAsDataRelatedObject(String name, XmlFile descriptor, InjectableObject.Type type) {
        WindowDescriptorService service = WindowDescriptorService.getInstance(descriptor.getProject());
        switch (type) {
            case DATASOURCE:
                return service.findDatasource(descriptor, name);
            case DATA_CONTAINER:
                return service.findDataContainer(descriptor, name);
            case DATA_LOADER:
                return service.findDataLoader(descriptor, name);
            default:
                return null;
        }
    }
}
