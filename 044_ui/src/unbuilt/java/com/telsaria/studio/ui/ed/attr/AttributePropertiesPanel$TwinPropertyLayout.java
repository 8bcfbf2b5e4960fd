package com.telsaria.studio.ui.ed.attr;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import javax.annotation.Nullable;

/**
 * Holds at most two fields side by side, each in its own horizontal wrap, with the field's caption
 * moved into a separate label on its left.
 */
class AttributePropertiesPanel$TwinPropertyLayout extends HorizontalLayout {

        private HorizontalLayout firstWrap;
        private HorizontalLayout secondWrap;

        private final String id;

        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$TwinPropertyLayout(AttributePropertiesPanel panel, String id) {
            super();
            this.panel = panel;
            this.id = id;
            setSpacing(true);
            setWidth("100%");
        }

        /**
         * Only two fields fit: the first call fills firstWrap, the second fills secondWrap, and
         * any further call throws IllegalStateException.
         */
        public void addField(Field field) {
            if (firstWrap != null && secondWrap != null) {
                throw new IllegalStateException("Cannot add a field to twin property layout");
            }

            HorizontalLayout horizontalLayout = new HorizontalLayout();
            horizontalLayout.setSpacing(true);
            horizontalLayout.setWidth("100%");

            addComponent(horizontalLayout);

            Label label = new Label(field.getCaption());
            label.setWidthUndefined();
            horizontalLayout.addComponent(label);
            horizontalLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            // The label takes the field's visibility only at this moment. Later changes go through
            // setVisibleField, which hides the whole wrap.
            label.setVisible(field.isVisible());

            // The caption is cleared so that it shows only in the label and not a second time on
            // the field.
            field.setCaption(null);
            field.setWidth("100%");
            horizontalLayout.addComponent(field);
            // The field takes all the width the label leaves free.
            horizontalLayout.setExpandRatio(field, 1f);
            horizontalLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);

            if (firstWrap == null) {
                firstWrap = horizontalLayout;
            } else {
                secondWrap = horizontalLayout;
            }
        }

        public void removeFiled(Field field) {
            HorizontalLayout wrapBox = getWrapBox(field);
            if (wrapBox != null) {
                removeComponent(wrapBox);
            }
        }

        /**
         * Shows or hides the wrap around the field. The whole row is hidden only when none of its
         * wraps is visible, and it shows again as soon as one is. A field found in neither wrap is
         * ignored.
         */
        public void setVisibleField(Component field, boolean visible) {
            HorizontalLayout wrapBox = getWrapBox(field);
            if (wrapBox == null) {
                return;
            }

            wrapBox.setVisible(visible);

            if (visible) {
                setVisible(true);
            } else {
                boolean needDisable = true;
                for (Component component : components) {
                    if (component.isVisible()) {
                        needDisable = false;
                    }
                }

                if (needDisable) {
                    setVisible(false);
                }
            }
        }

        /**
         * Returns null when the field is in neither wrap.
         */
        @Nullable
        public HorizontalLayout getWrapBox(Component field) {
            if (firstWrap != null && firstWrap.getComponentIndex(field) >= 0) {
                return firstWrap;
            }
            if (secondWrap != null && secondWrap.getComponentIndex(field) >= 0) {
                return secondWrap;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }
    }
