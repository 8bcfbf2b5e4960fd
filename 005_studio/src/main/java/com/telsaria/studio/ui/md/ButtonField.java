/*
 * Wraps a small "edit" button in a captioned custom field so it can sit in a form or table like
 * any other field; clicks go to the listener given by the caller.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

class ButtonField extends CustomField {
   private HorizontalLayout layout = new HorizontalLayout();

   ButtonField(String caption, Button.ClickListener clickListener) {
       layout.setWidth("100%");
       setCaption(caption);
       Button button = new StudioButton("edit");
       button.setStyleName("small");
       button.addClickListener(clickListener);
       layout.addComponent(button);
   }

   @Override
   public Class<?> getType() {
       return Object.class;
   }

   /**
    * The content is the full-width horizontal layout built in the constructor, and it holds only
    * the button.
    */
   protected Component initContent() {
       return layout;
   }
}
