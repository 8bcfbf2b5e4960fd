/*
 * Keeps the condition of a component's loader query in nested XML, at loader/query/condition, and
 * mirrors it on components that implement HasQueryCondition. Reading walks down these tags and
 * returns null as soon as a level is missing. Writing creates the loader and query tags when they
 * are absent, parses the value as one whole tag and puts it in place of all of query's sub-tags.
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

public class QueryConditionComponentProperty extends StringComponentProperty {
    public static final String QUERY = "query";

    public QueryConditionComponentProperty() {
        super("condition", null, NoGuiComponent.HasQueryCondition.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        if (element == null)
            return null;
        XmlTag loaderTag = element.findFirstSubTag("loader");
        if (loaderTag == null)
            return null;
        XmlTag queryTag = loaderTag.findFirstSubTag(QUERY);
        if (queryTag == null)
            return null;

        // getText returns the whole text of the tag, including the condition tag itself. That is
        // the form _toXml expects, because it parses the value back into a complete tag.
        XmlTag result = queryTag.findFirstSubTag(getProperty());
        return result != null ? result.getText() : null;
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        String query = (String) value;
        // A blank or null value writes nothing, so any condition already in the XML stays.
        if (StringUtils.isBlank(query))
            return;
        XmlTag loaderTag = element.findFirstSubTag("loader");
        if (loaderTag == null) {
            // An existing loader tag, and below it an existing query tag, is reused. A tag is
            // created only when it is absent.
            loaderTag = CubaXmlUtil.addSubTag(element, "loader");
        }
        XmlTag queryTag = loaderTag.findFirstSubTag(QUERY);
        if (queryTag == null) {
            queryTag = CubaXmlUtil.addSubTag(loaderTag, QUERY);
        }
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(element.getProject());
        XmlTag conditionTag;
        try {
            // The value must be the text of a complete tag, for example a condition element. If it
            // does not parse, the method returns without touching the sub-tags of query, though
            // any loader or query tag created above stays in place.
            conditionTag = elementFactory.createTagFromText(query);
        } catch (IncorrectOperationException e) {
            return;
        }
        // Every existing sub-tag of query is removed first, so the new text replaces them instead
        // of adding to them. If the text does not parse, the existing sub-tags are kept.
        XmlTag[] subTags = queryTag.getSubTags();
        for (XmlTag subTag : subTags) {
            subTag.delete();
        }
        // Because every sub-tag was just removed, the new tag ends up as the only child of query.
        queryTag.addSubTag(conditionTag, true);
    }

    @Override
    public Object getValue(Component component) {
        return ((NoGuiComponent.HasQueryCondition) component).getCondition();
    }

    /**
     * String.valueOf turns a null value into the text "null", not into a null condition.
     */
    @Override
    public void setValue(Component component, Object value) {
        ((NoGuiComponent.HasQueryCondition) component).setCondition(String.valueOf(value));
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports query as the tag this property uses. It is the tag whose sub-tags are replaced
        // under loader.
        return Collections.singletonList(QUERY);
    }
}
