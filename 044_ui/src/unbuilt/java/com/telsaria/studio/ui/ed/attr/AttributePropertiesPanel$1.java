package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.ui.app.OptionsDialog$Listener;

/**
 * Dialog listener that carries the cardinality, type, attribute and related entity chosen earlier,
 * so the inverse attribute form can be built after the dialog closes.
 */
class AttributePropertiesPanel$1 implements OptionsDialog$Listener {
    final EntityAttribute$Cardinality cardinality;
    final Datatype type;
    final EntityAttribute attribute;
    final Entity related;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$1(AttributePropertiesPanel panel,
                               EntityAttribute$Cardinality cardinality,
                               Datatype type, EntityAttribute attribute,
                               Entity related) {
        this.panel = panel;
        this.cardinality = cardinality;
        this.type = type;
        this.attribute = attribute;
        this.related = related;
    }

    public void onClose(int exitCode) {
        // Only exit code 0 builds the inverse form; any other code leaves it untouched.
        if (exitCode == 0) {
            this.panel.initFormInverseAttr(this.cardinality,
                    this.type, this.attribute, this.related);
        }
    }
}
