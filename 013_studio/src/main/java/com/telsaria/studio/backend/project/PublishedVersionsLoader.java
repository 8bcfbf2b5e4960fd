/*
 * Background task that fetches the published-version list and stores it on the service, skipping
 * the fetch when a list is already stored.
 */
package com.telsaria.studio.backend.project;

class PublishedVersionsLoader implements Runnable {
    final PlatformVersionService service;

    PublishedVersionsLoader(PlatformVersionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.publishedVersions == null) {
            service.publishedVersions = service.fetchPublishedVersions();
        }
    }
}
