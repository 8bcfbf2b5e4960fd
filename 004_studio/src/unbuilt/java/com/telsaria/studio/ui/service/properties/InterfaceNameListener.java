/*
 * Reacts to each edit of the interface field by filling the bean and name fields from the typed
 * interface name. It then records both parsed names on the panel for the next edit.
 */
package com.telsaria.studio.ui.service.properties;

import com.google.common.base.Objects;
import com.telsaria.studio.common.QualifiedClassName;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

class InterfaceNameListener implements TextChangeListener {
    final ServicePropertiesPanel owner;

    InterfaceNameListener(ServicePropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void textChange(TextChangeEvent event) {
        String text = event.getText();
        QualifiedClassName newInterfaceName = QualifiedClassName.parse(text);
        QualifiedClassName currentBeanName = QualifiedClassName.parse((String) owner.beanField.getValue());
        // keep the bean package only if it was already deliberately different from the interface package
        if (!Objects.equal(newInterfaceName.getPackageName(), currentBeanName.getPackageName())
                && owner.beanName != null
                && owner.interfaceName != null
                && !Objects.equal(owner.interfaceName.getPackageName(), owner.beanName.getPackageName())
           ) {
            // Example: interface was com.a.OrderService with bean com.b.OrderServiceBean; typing
            // com.a.PayService keeps com.b and yields com.b.PayServiceBean.
            owner.beanField.setValue(currentBeanName.getPackageName() + "." + newInterfaceName.getSimpleName() + "Bean");
        } else {
            owner.beanField.setValue(text + "Bean");
        }
        // With namespace app, com.a.PayService gives the name app_PayService.
        owner.nameField.setValue(owner.settings.getNamespace() + "_" + newInterfaceName.getSimpleName());
        owner.interfaceName = newInterfaceName;
        // Re-read from the field rather than the event, since the bean text was just set above.
        owner.beanName = QualifiedClassName.parse((String) owner.beanField.getValue());
    }
}
