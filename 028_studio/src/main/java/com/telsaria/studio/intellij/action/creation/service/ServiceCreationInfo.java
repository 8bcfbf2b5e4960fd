/*
 * Immutable holder passing the package and class names of a service interface and its bean, plus
 * the service name, from the creation dialog to the creator.
 */
package com.telsaria.studio.intellij.action.creation.service;

class ServiceCreationInfo {
    final String interfacePackage;
    final String interfaceName;
    final String beanPackage;
    final String beanName;
    final String serviceName;

    ServiceCreationInfo(String interfacePackage, String interfaceName, String beanPackage, String beanName, String serviceName) {
        this.interfacePackage = interfacePackage;
        this.interfaceName = interfaceName;
        this.beanPackage = beanPackage;
        this.beanName = beanName;
        this.serviceName = serviceName;
    }
}
