/*
 * Keeps the filter of a component's query in XML at query/filter, directly under the element, and
 * mirrors it on components that implement HasQueryFilter. Reading returns null when the element,
 * the query tag or the filter tag is missing. Writing creates the query tag when needed and
 * replaces all of its sub-tags with the tag parsed from the value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class QueryFilterComponentProperty extends StringComponentProperty {
    public static final String QUERY = "query";

    public QueryFilterComponentProperty() {
        super("filter", null, NoGuiComponent.HasQueryFilter.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        if (element == null)
            return null;
        XmlTag queryTag = element.findFirstSubTag(QUERY);
        if (queryTag == null)
            return null;
        // getText gives the full tag text, including the filter tag itself. This matches _toXml,
        // which parses the value as one complete tag.
        XmlTag result = queryTag.findFirstSubTag(getProperty());
        return result != null ? result.getText() : null;
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        String filter = (String) value;
        // A blank or null value writes nothing, so any filter already present stays.
        if (StringUtils.isBlank(filter))
            return;
        XmlTag queryTag = element.findFirstSubTag(QUERY);
        if (queryTag == null) {
            // An existing query tag is reused. If the parse below fails, a query tag created here
            // is left in place with no children.
            queryTag = CubaXmlUtil.addSubTag(element, QUERY);
        }

        // Every existing sub-tag of query is removed before the new tag is added, so the new text
        // replaces them instead of adding to them. If the text does not parse, the existing
        // sub-tags are kept.
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(element.getProject());
        try {
            // Parsing comes before deletion inside the try, so text that is not a valid tag throws
            // before any existing sub-tag is removed.
            XmlTag newTag = elementFactory.createTagFromText(filter);
            XmlTag[] subTags = queryTag.getSubTags();
            for (XmlTag subTag : subTags) {
                subTag.delete();
            }
            queryTag.addSubTag(newTag, true);
        } catch (IncorrectOperationException e) {
            //do nothing
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((NoGuiComponent.HasQueryFilter) component).getFilter();
    }

    /**
     * String.valueOf turns a null value into the text "null".
     */
    @Override
    public void setValue(Component component, Object value) {
        ((NoGuiComponent.HasQueryFilter) component).setFilter(String.valueOf(value));
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports query as the tag this property rewrites.
        return Collections.singletonList(QUERY);
    }
}
