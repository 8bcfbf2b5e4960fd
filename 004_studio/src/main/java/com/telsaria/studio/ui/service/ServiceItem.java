/*
 * Tree item id that pairs one service with the package node it sits under; the tree container
 * creates a fresh instance each time it lists a package's children.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.util.TreeNode;

class ServiceItem {
	
	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public TreeNode<Service> getParentPackage() {
		return parentPackage;
	}

	public void setParentPackage(TreeNode<Service> parentPackage) {
		this.parentPackage = parentPackage;
	}

	private Service service;
	private TreeNode<Service> parentPackage;

	final ServicesNavigator owner;
	
    ServiceItem(ServicesNavigator owner, Service service, TreeNode parentPackage) {
    	this.owner = owner;
        this.service = service;
        this.parentPackage = parentPackage;
    }

    /**
     * Equality uses the service and the parent package, not identity, so the fresh instances built
     * on each getChildren call still match selected, expanded and searched ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceItem that = (ServiceItem) o;

        if (parentPackage != null ? !parentPackage.equals(that.parentPackage) : that.parentPackage != null)
            return false;
        if (service != null ? !service.equals(that.service) : that.service != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (parentPackage != null ? parentPackage.hashCode() : 0);
        return result;
    }

    /**
     * The service name is the text of this id; with a null service this throws a
     * NullPointerException.
     */
    @Override
    public String toString() {
        return service.getName();
    }
}
