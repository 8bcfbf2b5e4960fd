/*
 * Supplies the choices for a property-path reference on a designer component, and the entity
 * attributes such a path may point to. getOptions first finds the datasource named by the
 * component's linked properties, falling back to the enclosing component when an element has none.
 * It then lists that datasource's data properties. The datasource id comes from findRelatedDsId,
 * which resolves the component class through IntelliJ PSI and scans its all-or-nothing property
 * groups. getSuitableAttributes filters an entity's attributes by the datatype names and
 * cardinality markers in the options list.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioPropertiesConstraint;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioPropertiesGroup;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.SuitableAttributesProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

public class StudioPropertyRefProperty extends StudioComponentProperty implements SuitableAttributesProvider {
    /**
     * Markers in the options list that select attributes by cardinality rather than by datatype.
     */
    private static final String TO_MANY = "to_many";
    private static final String TO_ONE = "to_one";
    /**
     * Holds datatype names and cardinality markers as passed in. getSuitableAttributes works on a
     * copy and never alters this list.
     */
    private List<String> options;

    public StudioPropertyRefProperty(StudioPropertyInfo pi, List<String> options) {
        super(pi, StudioPropertyType.PROPERTY_PATH_REF, ComponentProperty.Type.STRING);
        this.options = options;
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen currentOpenedScreen) {
        // A TreeSet keeps the choices sorted and unique. The empty string sorts ahead of every
        // other string, so an empty choice always comes first, even when no datasource is found.
        Set<Object> result = new TreeSet<>();
        result.add("");

        // Assumes the designer passes a StudioComponent; any other component fails here with
        // ClassCastException.
        StudioComponent sc = (StudioComponent) component;
        String dsId = findRelatedDsId(sc, currentOpenedScreen, getProperty());
        if (dsId == null) {
            // When the component itself has no datasource, only a StudioElement gets a second try
            // through its parent. Other components return just the empty choice.
            if (sc instanceof StudioElement) {
                Component parent = sc.getParent();
                // An element inside a StudioElementsGroup skips the group and climbs to the
                // group's parent, so the lookup reaches the owning component.
                if (parent instanceof StudioElementsGroup) {
                    parent = parent.getParent();
                }
                if (parent instanceof StudioComponent) {
                    // The parent's groups list element properties qualified by the element's XML
                    // name. For example, element x with property y is looked up as "x.y".
                    String propName = sc.getXmlName() + "." + getProperty();
                    sc = (StudioComponent) parent;
                    dsId = findRelatedDsId(sc, currentOpenedScreen, propName);
                    if (dsId == null) return result;
                }
            } else {
                return result;
            }
        }

        // Reached when the parent was not a StudioComponent, in which case the fallback never set
        // dsId.
        if (dsId == null) {
            return result;
        }

        // A final copy is needed because the lambda below cannot capture the reassigned dsId.
        String finalDsId = dsId;
        // Takes the first data datasource of the root window whose component id equals the found
        // id. If none matches, the result is null.
        AbstractDataDatasource ds = StreamEx.of(ModelHelper.findRootWindowNN(sc).getAllDataDatasources())
                .findFirst(datasource -> Objects.equals(datasource.getComponentId(), finalDsId))
                .orElse(null);
        if (ds == null) {
            return result;
        }

        // When the element fallback ran, sc is the parent component here, so the data properties
        // are computed against the parent.
        Collection<?> dataProperties =
                ComponentPropertyHelper.getDataProperties(currentOpenedScreen.getProject(), ds, sc, this);
        result.addAll(dataProperties);

        return result;
    }

    /**
     * Resolves the component class in the project's full scope and returns null if it cannot be
     * found. Otherwise it returns the first non-null DATASOURCE_REF or DATACONTAINER_REF value
     * among the properties of any ALL_OR_NOTHING group containing propertyName. Groups are checked
     * in order, then properties within each group. If no such value exists, the result is null.
     */
    private String findRelatedDsId(StudioComponent sc, Screen currentOpenedScreen, String propertyName) {
        Project project = currentOpenedScreen.getProject();
        StudioComponents sd = StudioComponents.getInstance(project);
        JavaPsiFacade psi = JavaPsiFacade.getInstance(project);
        PsiClass pc = psi.findClass(sc.getClassQualifiedName(), GlobalSearchScope.allScope(project));
        if (pc == null) return null;

        Collection<StudioPropertiesGroup> pgList = sd.getPropertiesGroups(pc);
        for (StudioPropertiesGroup pg : pgList) {
            if (pg.getConstraint() == StudioPropertiesConstraint.ALL_OR_NOTHING) {
                if (pg.getProperties().contains(propertyName)) {
                    for (String property : pg.getProperties()) {
                        StudioPropertyHolder.PropertyValue propertyValue = sc.getPropertyValue(property);
                        Object dsIdValue = null;
                        if (propertyValue.getType() == StudioPropertyType.DATASOURCE_REF
                            || propertyValue.getType() == StudioPropertyType.DATACONTAINER_REF) {
                            dsIdValue = propertyValue.getValue();
                        }
                        if (dsIdValue != null) return (String) dsIdValue;
                    }
                }
            }
        }

        return null;
    }

    public Set<String> getSuitableAttributes(Entity entity, Component component, Project project) {
        DatatypeManager manager = DatatypeManager.getInstance(project);
        Set<String> attributes = new TreeSet<>();
        Set<Object> types = new HashSet<>();

        // Copying lets the markers be removed without touching the stored options. Each remove
        // call also reports whether its marker was present.
        Set<String> optionsCopy = new HashSet<>(options);
        boolean filterMany = optionsCopy.remove(TO_MANY);
        boolean filterOne = optionsCopy.remove(TO_ONE);

        List<CustomDatatype> allCustomDatatypes = manager.loadAllCustomDatatypes();
        // Each remaining name is tried first as a basic datatype, then as a custom datatype of the
        // same name. A name that matches neither is ignored.
        for (String option : optionsCopy) {
            BasicDatatype basicDatatype = BasicDatatype.getByName(option);
            if (basicDatatype != null) {
                types.add(basicDatatype);
                continue;
            }
            StreamEx.of(allCustomDatatypes)
                    .findFirst(dt -> Objects.equals(dt.getDatatypeName(), option))
                    .ifPresent(types::add);
        }

        List<? extends EntityAttribute> allAttributes = entity.getAllAttributes();
        for (EntityAttribute attribute : allAttributes) {
            Cardinality cardinality = attribute.getCardinality();
            // An attribute is kept if its type is a resolved datatype, or if its cardinality
            // matches an enabled marker. For options [to_one, N], where N names a basic datatype,
            // the result is all attributes of type N plus all ONE_TO_ONE and MANY_TO_ONE
            // attributes, sorted by name.
            if (types.contains(attribute.getType())) {
                attributes.add(attribute.getName());
            } else if (filterMany && (cardinality == Cardinality.ONE_TO_MANY || cardinality == Cardinality.MANY_TO_MANY)) {
                attributes.add(attribute.getName());
            } else if (filterOne && (cardinality == Cardinality.ONE_TO_ONE || cardinality == Cardinality.MANY_TO_ONE)) {
                attributes.add(attribute.getName());
            }
        }

        return attributes;
    }
}
