/*
 * Tree node that wraps one Service together with the content handed to NavigatorItem. Equality and
 * hash use both the service and the inherited target, so the same service under two different
 * targets gives two distinct nodes.
 */
package com.telsaria.studio.ui.servicedesign;

import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemContent;

class ServiceNode extends NavigatorItem {
    private Service service;

    ServiceNode(Service service, ItemContent<ItemModel> content) {
        super(service, content);
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceNode that = (ServiceNode) o;

        if (target != null ? !target.equals(that.target) : that.target != null) return false;
        if (service != null ? !service.equals(that.service) : that.service != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal nodes get equal hashes.
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The label is the bean class's short name when a bean class is set, otherwise the service
        // name.
        return service.getBeanClassName() != null ? service.getBeanClassName().getShortName() : service.getName();
    }
}
