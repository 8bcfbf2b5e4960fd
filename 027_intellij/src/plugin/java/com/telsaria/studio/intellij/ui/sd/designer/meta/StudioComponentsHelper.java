/*
 * Maps designer properties to the property-type categories the studio UI understands, and builds
 * XML element names for component classes from their annotations. getPropertyType checks a fixed
 * sequence of class and type tests and stops at the first match. The name helpers form a chain.
 * getFacetXmlName and the PsiClass overload look up the annotation. The annotation overload then
 * joins the optional xmlnsAlias prefix to the local name, which comes from the xmlElement
 * attribute or from the class name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DoubleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.LongComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AbstractSizeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MetaClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StyleNameComponentProperty;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class that operates with {@link StudioProperty}
 *
 */
public class StudioComponentsHelper {
  /**
   * The order of the checks decides the result. A StudioProperty reports its own type before any
   * other check runs. The ID constant is matched by identity, not by class. Boolean and float
   * checks run before the Localizable check, so a localizable property of type BOOLEAN still
   * yields BOOLEAN. If nothing matches, the result is null.
   */
  @Nullable
  public static StudioPropertyType getPropertyType(ComponentProperty property) {
    if (property instanceof StudioProperty) {
      return ((StudioProperty) property).getPropertyType();
    }
    if (property instanceof IntegerComponentProperty) {
      return StudioPropertyType.INTEGER;
    }
    if (property instanceof LongComponentProperty) {
      return StudioPropertyType.LONG;
    }
    if (property instanceof DoubleComponentProperty) {
      return StudioPropertyType.DOUBLE;
    }
    if (property instanceof DateComponentProperty) {
      return StudioPropertyType.DATE;
    }
    if (property == ComponentProperties.ID) {
      return StudioPropertyType.COMPONENT_ID;
    }
    if (property instanceof IconComponentProperty) {
      return StudioPropertyType.ICON_ID;
    }
    if (property instanceof AbstractSizeComponentProperty) {
      return StudioPropertyType.SIZE;
    }
    if (property instanceof DatasourceEntityComponentProperty || property instanceof MetaClassComponentProperty) {
      return StudioPropertyType.ENTITY_NAME;
    }
    if (property instanceof StyleNameComponentProperty) {
      return StudioPropertyType.CSS_CLASSNAME_LIST;
    }
    // Only properties that passed every instanceof and identity test above reach these checks on
    // the property's declared Type.
    if (property.getType() == Type.BOOLEAN) {
      return StudioPropertyType.BOOLEAN;
    }
    if (property.getType() == Type.FLOAT) {
      return StudioPropertyType.FLOAT;
    }
    if (property instanceof Localizable) {
      return StudioPropertyType.LOCALIZED_STRING;
    }
    return null;
  }

  /**
   * A non-blank xmlElement attribute takes priority. Otherwise the name is derived with
   * NamingUtil: first the short class name is taken from the qualified name, then its first letter
   * is decapitalised.
   */
  public static String getComponentLocalXmlName(PsiAnnotation annotation, String qualifiedName) {
    String xmlElement = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlElement");
    if (StringUtils.isNotBlank(xmlElement)) {
      return xmlElement;
    } else {
      String shortName = NamingUtil.getShortClassName(qualifiedName);
      return NamingUtil.decapitalFirst(shortName);
    }
  }

  /**
   * @param annotation Annotation
   * @return xmlnsAlias or null
   */
  @Nullable
  public static String getComponentXmlnsPrefix(PsiAnnotation annotation) {
    // A blank or whitespace-only alias is treated the same as a missing one, so the caller gets
    // null instead of an empty prefix.
    String xmlnsAlias = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlnsAlias");
    if (StringUtils.isNotBlank(xmlnsAlias)) {
      return xmlnsAlias;
    }
    return null;
  }

  @Nullable
  public static String getComponentXmlName(PsiClass pc, String annotationClass) {
    // If the class does not carry the given annotation, the result is null and no name is built.
    PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, annotationClass);
    if (annotation == null) {
      return null;
    }

    return getComponentXmlName(annotation, pc.getQualifiedName());
  }

  @Nullable
  public static String getComponentXmlName(PsiAnnotation annotation, String qualifiedName) {
    String xmlName = getComponentLocalXmlName(annotation, qualifiedName);
    if (xmlName == null) {
      return null;
    }
    // For example, an alias "ext" with the local name "chart" gives "ext:chart". Without an alias
    // the result is just "chart".
    String prefix = getComponentXmlnsPrefix(annotation);
    if (prefix == null) {
      return xmlName;
    }
    return prefix + ":" + xmlName;
  }

  @Nullable
  public static String getFacetXmlName(PsiClass pc) {
    // The facet's element name is resolved through the same chain, using the StudioFacet
    // annotation's qualified name as the lookup key.
    return getComponentXmlName(pc, "com.telsaria.cuba.gui.meta.StudioFacet");
  }
}
