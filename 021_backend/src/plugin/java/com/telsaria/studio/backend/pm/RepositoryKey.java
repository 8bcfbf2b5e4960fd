/*
 * Holds one mutable Repository reference, set through the constructor, with no other behavior.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.Repository;

class RepositoryKey {
    Repository repository;

    public RepositoryKey(Repository repository) {
        this.repository = repository;
    }

}
