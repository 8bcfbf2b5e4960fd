/*
 * Edits the JPQL query of query-capable data components. fromXml reads the query sub-tag, looking
 * inside a loader sub-tag when one exists. _toXml writes the text back as CDATA, keeps the query
 * element's own sub-tags, and removes the query when the value is blank. When the entity of a
 * non-Instance data datasource changes, otherPropertyChanged fills in a default query. Editing
 * goes through a JPQL editor from UiDesignerAdapter, and the button caption drops the leading
 * select-from part.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.QueryNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.ValueHolder;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatasourceQueryComponentProperty extends ObjectComponentProperty {

    public static final String QUERY = "query";
    /**
     * Case-sensitive. It matches "select", one word, "from" and one whitespace character, e.g. the
     * "select e from " in "select e from Order e".
     */
    private static final Pattern START_QUERY_PATTERN = Pattern.compile("select\\s+?\\w+?\\s+?from\\s");

    public DatasourceQueryComponentProperty() {
        super(QUERY, null, HasQuery.class);
    }

    public DatasourceQueryComponentProperty(String property, Object defaultValue, Class<?> aClass) {
        super(property, defaultValue, aClass);
    }

    @Override
    public String fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }

        XmlTag mainTag = tag;
        XmlTag loaderTag = tag.findFirstSubTag("loader");
        if (loaderTag != null) {
            mainTag = loaderTag;
        }
        XmlTag queryTag = mainTag.findFirstSubTag("query");
        return queryTag != null ? queryTag.getValue().getTrimmedText() : null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Only a blank string counts as empty here. A null value is handled by the last branch
        // below.
        boolean isValueEmpty = false;
        if (value instanceof String
                && StringUtils.isBlank((String) value))
            isValueEmpty = true;

        boolean wasQuery = false;
        // Keeps the first direct query sub-tag and deletes the rest, or deletes all of them when
        // the value is blank. Two query tags with a non-blank value leave only the first.
        for (XmlTag query : xmlTag.findSubTags(QUERY)) {
            if (wasQuery || isValueEmpty) {
                query.delete();
            }
            wasQuery = true;
        }

        XmlTag xmlTagLoader = null;
        // Keeps the first loader sub-tag for reuse and deletes any further ones.
        for (XmlTag loader : xmlTag.findSubTags("loader")) {
            if (xmlTagLoader == null) {
                xmlTagLoader = loader;
            } else {
                loader.delete();
            }
        }
        String tagName = xmlTag.getLocalName();
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            XmlTag queryTag;
            // For instance, collection, keyValueCollection and keyValueInstance the query lives
            // inside a loader, which is created if missing. Other tags hold the query directly.
            if (hasLoader(tagName)) {
                if (xmlTagLoader == null) {
                    xmlTagLoader = CubaXmlUtil.addSubTag(xmlTag, "loader");
                }
                queryTag = getActualQueryTag(xmlTagLoader);
            } else {
                queryTag = getActualQueryTag(xmlTag);
            }

            // sub tags are removed before the text is replaced and added back afterwards
            XmlTag[] subTags = Arrays.stream(queryTag.getSubTags())
                    .map(tag -> (XmlTag) tag.copy())
                    .toArray(XmlTag[]::new);
            // The copies taken above survive these deletions and are re-added after the text is
            // set.
            for (XmlTag oldTag : queryTag.getSubTags()) {
                oldTag.delete();
            }

            StringBuilder cdataValue = new StringBuilder("\n");
            cdataValue.append("<![CDATA[")
                    .append(value)
                    .append("]]>\n");
            // Set as escaped text so the CDATA markers are written literally and characters such
            // as < or & in the query stay unescaped. The text is wrapped in leading and trailing
            // newlines.
            queryTag.getValue().setEscapedText(cdataValue.toString());

            for (XmlTag subTag : subTags) {
                // With false, each copied sub-tag is appended after the new text rather than put
                // first.
                queryTag.addSubTag(subTag, false);
            }
        } else if (value == null || value instanceof String && StringUtils.isBlank((String) value)) {
            XmlTag queryTag;
            if (hasLoader(tagName)) {
                queryTag = xmlTagLoader == null ? null : getActualQueryTag(xmlTagLoader);
            } else {
                queryTag = xmlTag.findFirstSubTag(QUERY);
            }
            if (queryTag != null) {
                queryTag.delete();
            }
        }
    }

    protected boolean hasLoader(String tagName) {
        return Arrays.asList("instance", "collection", "keyValueCollection", "keyValueInstance")
                .contains(tagName);
    }

    @NotNull
    private XmlTag getActualQueryTag(XmlTag corePart) {
        XmlTag query = corePart.findFirstSubTag(QUERY);
        if (query == null) {
            query = CubaXmlUtil.addSubTag(corePart, QUERY);
        }
        return query;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty componentProperty, Object oldValue, Object newValue, ValueHolder valueHolder, Component component, Screen screen) {
        // Reacts only to entity changes on data datasources, and never on Instance. For entity
        // "Order" the query becomes "select e from Order e " with a trailing space. When the
        // entity cannot be resolved, the current query is left as it is.
        if (componentProperty instanceof DatasourceEntityComponentProperty && component instanceof AbstractDataDatasource) {
            if (component instanceof Instance)
                return;
            AbstractDataDatasource abstractDataDatasource = (AbstractDataDatasource) component;
            Entity entityObj = abstractDataDatasource.getEntityObj(screen.getProject());
            if (entityObj != null)
                valueHolder.setValue("select e from " + entityObj.getName() + " e " );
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
        return Collections.singletonList(QUERY);
    }

    @Override
    public int getPositionIndex() {
        return 90;
    }

    @Override
    public boolean isValid(Component component) {
        if (!super.isValid(component))
            return false;
        if (!(component instanceof HasQuery))
            return false;
        if (((HasQuery) component).isNested())
            return false;
        if (QueryNotSupported.class.isAssignableFrom(component.getClass()))
            return false;
        return true;
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createJpqlEditor(component);
    }

    @Nullable
    @Override
    public String getEditButtonCaption(Component component) {
        // A blank or null query shows "<empty>". Otherwise the first select-from match found
        // anywhere in the text is cut, along with everything before it. For example, "select e
        // from Order e where e.id = :id" shows "Order e where e.id = :id".
        String jpql = StringUtil.trim((String) getValue(component));
        if (StringUtil.isEmpty(jpql))
            return "<empty>";
        Matcher startJpqlMatcher = START_QUERY_PATTERN.matcher(jpql);
        if (startJpqlMatcher.find()) {
            int start = startJpqlMatcher.end();
            if (start > 0) {
                jpql = jpql.substring(start);
            }
        }
        return StringUtil.trim(jpql);
    }
}
