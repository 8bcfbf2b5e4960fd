/*
 * Finds the data-object elements in a screen's XML that can supply values for an entity, and
 * decides which entity attributes may be inserted as components. Every query is XPath over the
 * screen tag tree, limited to dsContext or data sections, with either a given namespace or the one
 * XmlHelper reads from the parent tag. getDataObjectElements matches elements by class FQN and can
 * widen the match to subclass entities from the project model. getSuitableCollectionDataObjects
 * instead checks each nested collection against the owning entity's attribute.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.intellij.plugins.xpathView.util.Namespace;

public class ScreenAttributeModifyUtil {
    /**
     * Project model used to look up entities by FQN and to list their subclasses.
     */
    private final StudioProject studioProject;

    public ScreenAttributeModifyUtil(StudioProject studioProject) {
        this.studioProject = studioProject;
    }

    /**
     * Returns the instance registered as a project-level service in the IDE.
     */
    public static ScreenAttributeModifyUtil getInstance(Project project) {
        return ServiceManager.getService(project, ScreenAttributeModifyUtil.class);
    }

    /**
     * only datatypes (except byte arrays), enums, references other than one-to-many, compositions and embedded attributes
     * @param attribute attribute
     * @return true if attribute supported for component insertion
     */
    public boolean isAttributeInsertCapable(EntityAttribute attribute) {
        // True for plain datatypes other than byte arrays, enums, any attribute whose cardinality
        // is set and is not one-to-many, compositions, and embedded attributes; the embedded test
        // sits outside the inner parentheses, but every branch is an OR, so the grouping does not
        // change the result.
        return ((attribute.isDatatype() && attribute.getType() != BasicDatatype.ByteArray)
                || attribute.isEnum()
                || (attribute.getCardinality() != null
                && attribute.getCardinality() != Cardinality.ONE_TO_MANY)
                || attribute.getMappingType() == MappingType.COMPOSITION)
                || attribute.isEmbedded();
    }

    /**
     * The screen's own namespace is read from the parent tag, as getScreenNamespace finds it.
     */
    public List<XmlTag> getDataObjectElements(Entity entity, XmlTag parent, boolean searchInheiretedDs) {
        // Reads the namespace from the parent tag and then delegates to the overload that takes an
        // explicit namespace.
        return getDataObjectElements(entity, parent, XmlHelper.getScreenNamespace(parent), searchInheiretedDs);
    }

    public List<XmlTag> getDataObjectElements(Entity entity, XmlTag parent, Namespace namespace, boolean searchInheiretedDs) {
        // The predicate matches any element under dsContext or data whose class equals the entity
        // FQN; for a hypothetical entity a.B with subclass a.C, the loop below widens it to
        // @class='a.B' or @class='a.C'.
        StringBuilder xpathExpr = new StringBuilder("//cuba:*[name() ='dsContext' or name() = 'data']//*[@class='" + entity.getFqn() + "'");

        if (searchInheiretedDs) {
            Collection<Entity> allChildEntities = EntityDesignHelper.getAllChildEntities(studioProject, entity);
            for (Entity descendant : allChildEntities) {
                xpathExpr.append(" or @class='").append(descendant.getFqn()).append("'");
            }
        }
        // Closes the predicate only after every alternative has been appended, so the expression
        // stays well formed.
        xpathExpr.append("]");

        XPathWrapper xPathWrapper = new XPathWrapper(xpathExpr.toString(), namespace);
        return xPathWrapper.find(parent);
    }

    public List<XmlTag> getSuitableCollectionDataObjects(Entity entity, XmlTag parent) {
        // Reads the namespace from the parent tag, in the same way as the single-namespace form of
        // getDataObjectElements.
        return getSuitableCollectionDataObjects(entity, parent, XmlHelper.getScreenNamespace(parent));
    }

    public List<XmlTag> getSuitableCollectionDataObjects(Entity entity, XmlTag parent, Namespace namespace) {
        List<XmlTag> result = new ArrayList<>();

        XPathWrapper xPathWrapper;
        xPathWrapper = new XPathWrapper(
                "//cuba:*[name() ='dsContext' or name() = 'data']//*[@property and @id and " +
                "(name()='collectionDatasource' or name()='groupDatasource' or " +
                "name()='hierarchicalDatasource' or " +
                "name() = 'collection')]",
                namespace);
        // Candidates are collection-style elements that carry both property and id, which means
        // nested collections bound to a property of an enclosing object.
        List<XmlTag> selectedCollectionDss = xPathWrapper.find(parent);

        for (XmlTag dataobject : selectedCollectionDss) {
            XmlTag dataContext = dataobject.getParentTag();
            // The enclosing tag names the owning entity in its class attribute; a candidate whose
            // parent has no class is skipped.
            if (dataContext.getAttributeValue("class") != null) {
                String containingClassFqn = dataContext.getAttributeValue("class");
                Entity containingClass = studioProject.getEntity(containingClassFqn);
                String property = dataobject.getAttributeValue("property");
                if (containingClass != null) {
                    EntityAttribute attribute = containingClass.getAttributeEx(property);
                    // Kept only when the property names a to-many attribute typed as the requested
                    // entity; for example, owner Order with property lines holding many OrderLine
                    // passes when entity is OrderLine.
                    if (attribute != null && attribute.getCardinality() != null
                            && attribute.getCardinality().isMany() && attribute.getType().equals(entity))
                        result.add(dataobject);
                }
            }
        }

        return result;
    }
}
