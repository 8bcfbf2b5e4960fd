package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Project bean that finds the screen datasources (legacy datasources and newer data containers)
 * relevant to an entity, for the screen attribute appender and remover.
 */
public class ScreenAttributeModifyUtil {
    private final Project project;

    public ScreenAttributeModifyUtil(Project project) {
        this.project = project;
    }

    /**
     * Datasources declared with the entity's class. When searchInheritedDs is true, datasources
     * declared for subclasses of the entity also match. The returned list may be added to.
     */
    public List<Element> getDatasourceElements(Entity entity, Document document, String ns, boolean searchInheritedDs) {
        StringBuilder xpathExpr = new StringBuilder("//:*[name() ='dsContext' or name() = 'data']//*[@class='" + entity.getFqn() + "'");

        if (searchInheritedDs) {
            Collection<Entity> allChildEntities = EntityDesignHelper.getAllChildEntities(project, entity);
            for (Entity descendant : allChildEntities) {
                xpathExpr.append(" or @class='").append(descendant.getFqn()).append("'");
            }
        }
        xpathExpr.append("]");

        return new ArrayList<>(new XPathWrapper(xpathExpr.toString())
                .bindDefaultNamespace(ns)
                .evaluate(document, Element.class));
    }

    /**
     * Returns nested collection datasources bound by property. Each is kept only when its direct
     * parent declares a class, and that class has an attribute with the property's name that is a
     * many-cardinality reference typed as the entity.
     */
    public List<Element> getSuitableCollectionDatasources(Entity entity, Document document, String ns) {
        List<Element> result = new ArrayList<>();

        List<Element> selectedCollectionDss = new XPathWrapper(
                "//:*[name() ='dsContext' or name() = 'data']//*[@property and @id and " +
                "(name()='collectionDatasource' or name()='groupDatasource' or " +
                "name()='hierarchicalDatasource' or " +
                "name() = 'collection')]")
                .bindDefaultNamespace(ns)
                .evaluate(document, Element.class);

        for (Element datasource : selectedCollectionDss) {
            Node parent = datasource.getParentNode();
            // Only the immediate parent is checked; a parent without a class attribute excludes
            // the item.
            if (parent instanceof Element && ((Element) parent).hasAttribute("class")) {
                String containingClassFqn = ((Element) parent).getAttribute("class");
                Entity containingClass = project.getEntity(containingClassFqn);
                String property = datasource.getAttribute("property");
                if (containingClass != null) {
                    EntityAttribute attribute = containingClass.getAttributeEx(property);
                    if (attribute != null && attribute.getCardinality() != null
                            && attribute.getCardinality().isMany() && entity.equals(attribute.getType()))
                        result.add(datasource);
                }
            }
        }

        return result;
    }
}
