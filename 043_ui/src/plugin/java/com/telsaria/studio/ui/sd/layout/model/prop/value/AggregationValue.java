/*
 * Models an aggregation element: it sets its element name and, when reading, turns each formatter
 * sub-tag into a FormatterValue child.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class AggregationValue extends ValueModel {

   public static final String FORMATTER = "formatter";
   public static final String EDITABLE = "editable";
   public static final String TYPE = "type";
   public static final String VALUE_DESCRIPTION = "valueDescription";
   public static final String STRATEGY_CLASS = "strategyClass";

   public AggregationValue() {
      xmlName = "aggregation";
   }

   @Override
   protected void readChildren(XmlTag tag) {
      // Only sub-tags whose local name is formatter are kept; any other sub-tag is skipped and
      // does not become a child.
      for (XmlTag subTag : tag.getSubTags()) {
         if (subTag.getLocalName().equals(FORMATTER)) {
            FormatterValue value = new FormatterValue();
            value.fromXml(subTag);
            getChildren().add(value);
         }
      }
   }
}
