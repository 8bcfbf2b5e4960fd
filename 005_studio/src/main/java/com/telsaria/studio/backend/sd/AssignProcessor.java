package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resolves parametrized XML attributes defined in &lt;assign&gt; elements of a screen descriptor.
 */
public class AssignProcessor {

    public String processAssign(String xml, Project project) {
        Document document = StudioXml.parse(xml);

        substituteAssignParams(document);

        return StudioXml.print(document, project);
    }

    /**
     * Collects name/value pairs from the root's direct &lt;assign&gt; children, then replaces
     * attribute values of the form "${name}". Assigns with an empty name or value are ignored, and
     * a later assign with the same name overwrites an earlier one.
     */
    protected static void substituteAssignParams(Document document) {
        final Map<String, String> assigns = new HashMap<>();

        Element root = document.getDocumentElement();
        final List<Element> assignElements = DomUtil.getChildren(root, "assign");
        for (Element assignElement : assignElements) {
            String name = assignElement.getAttribute("name");
            if (StringUtils.isEmpty(name)) continue;

            String value = assignElement.getAttribute("value");
            if (StringUtils.isEmpty(value)) continue;

            assigns.put(name, value);
        }
        // With no usable assigns, "${...}" values are left as they are.
        if (assigns.isEmpty()) return;

        Element layout = DomUtil.getChild(root, "layout");
        if (layout == null) return;

        // Only a whole value matches, so "${w}" is replaced but "100${w}" is not.
        StudioXml.walkAttributesRecursive(layout, (element, attr) -> {
            String value = attr.getValue();
            if (StringUtils.isNotEmpty(value)
                    && value.startsWith("${") && value.endsWith("}")) {
                String paramName = value.substring(2, value.length() - 1);
                String attrValue = assigns.get(paramName);
                if (attrValue == null)
                    throw new RuntimeException("Unable to find value of assign param: " + paramName);
                attr.setValue(attrValue);
            }
        });
    }
}
