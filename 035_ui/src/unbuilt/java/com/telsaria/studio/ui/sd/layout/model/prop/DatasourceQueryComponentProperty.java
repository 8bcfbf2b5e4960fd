/*
 * Maps a data container's query text to and from the screen XML. Reading prefers a query under the
 * first loader subtag and falls back to one directly under the container tag. Writing first prunes
 * duplicate query and loader subtags. It then stores the text as CDATA in loader/query for
 * instance, collection, keyValueCollection and keyValueInstance tags, or in a direct query subtag
 * for other tags; a blank or null value removes the query instead. It also pre-fills a default
 * query when the container's entity changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.QueryNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextArea;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DatasourceQueryComponentProperty extends StringComponentProperty {

    public static final String QUERY = "query";

    public DatasourceQueryComponentProperty() {
        super(QUERY, null, HasQuery.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        // A missing tag gives no query, and any query text found is returned trimmed.
        if (xmlTag == null)
            return null;
        XmlTag rootTag = xmlTag;
        XmlTag loaderTag = xmlTag.findFirstSubTag("loader");
        if (loaderTag != null) {
            rootTag = loaderTag;
        }

        XmlTag queryTag = rootTag.findFirstSubTag("query");
        if (queryTag != null) {
            return queryTag.getValue().getTrimmedText();
        } else {
            return null;
        }
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Removes every direct query subtag after the first, and the first one too when the value
        // is blank. Example: three query subtags with a non-blank value leave one; with a blank
        // value they leave none.
        boolean first = false;
        for (XmlTag tag : xmlTag.findSubTags("query")) {
            if (first || (value instanceof String && StringUtils.isBlank((String) value))) {
                tag.delete();
            }
            first = true;
        }

        XmlTag targetTag = null;
        // Keeps the first loader subtag as the write target and deletes any further loaders.
        for (XmlTag tag : xmlTag.findSubTags("loader")) {
            if (targetTag == null) {
                targetTag = tag;
            } else {
                tag.delete();
            }
        }

        String tagName = xmlTag.getLocalName();
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            if (hasLoader(tagName)) {
                if (targetTag == null) {
                    targetTag = CubaXmlUtil.addSubTag(xmlTag, "loader");
                }
                targetTag = getActualQueryTag(targetTag);
            } else {
                targetTag = getActualQueryTag(xmlTag);
            }
            // Subtags are captured before the text is replaced and copies are added back
            // afterwards, so nested elements of the query survive the new CDATA content.
            XmlTag[] subTags = targetTag.getSubTags();
            value = "<![CDATA[" + value + "]]>";
            targetTag.getValue().setEscapedText((String) value);
            for (XmlTag tag : subTags) {
                targetTag.addSubTag((XmlTag) tag.copy(), false);
            }
        } else if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
            // A blank or null value deletes the query. For loader-capable tags it is removed from
            // the kept loader, and no new loader is created; for other tags it is removed from
            // directly under the tag.
            XmlTag queryTag = null;
            if (hasLoader(tagName)) {
                if (targetTag != null) {
                    queryTag = getActualQueryTag(targetTag);
                }
            } else {
                queryTag = xmlTag.findFirstSubTag("query");
            }
            if (queryTag != null) {
                queryTag.delete();
            }
        }
    }

    private boolean hasLoader(String tagName) {
        return Arrays.asList("instance", "collection", "keyValueCollection", "keyValueInstance").contains(tagName);
    }

    @NotNull
    private XmlTag getActualQueryTag(XmlTag loaderTag) {
        XmlTag queryTag = loaderTag.findFirstSubTag("query");
        if (queryTag == null) {
            queryTag = CubaXmlUtil.addSubTag(loaderTag, "query");
        }
        return queryTag;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object value, Field field, Component component,
            Screen screen) {
        // When the entity property of a non-Instance data container changes and the query is
        // edited in a text area, the field is replaced with a default query for that entity. For
        // example, entity name sales_Order gives "select e from sales_Order e ". Nothing changes
        // when the entity cannot be resolved.
        if (field instanceof TextArea && property instanceof DatasourceEntityComponentProperty) {
            if (component instanceof AbstractDataDatasource) {
                if (!(component instanceof Instance)) {
                    AbstractDataDatasource datasource = (AbstractDataDatasource) component;
                    Entity entityObj = datasource.getEntityObj(screen.getProject());
                    if (entityObj != null) {
                        field.setValue("select e from " + entityObj.getName() + " e ");
                    }
                }
            }
        }
    }

    @Override
    public void setValue(Component component, Object value) {
        ((HasQuery) component).setQuery(value == null ? null : String.valueOf(value));
    }

    @Override
    public Object getValue(Component component) {
        return ((HasQuery) component).getQuery();
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("query");
    }

    @Override
    public int getPositionIndex() {
        return 90;
    }

    @Override
    public boolean isValid(Component component) {
        // Applies only to HasQuery components that are not nested and whose class does not
        // implement QueryNotSupported.
        return super.isValid(component) && component instanceof HasQuery && !((HasQuery) component).isNested()
                && !QueryNotSupported.class.isAssignableFrom(component.getClass());
    }
}
