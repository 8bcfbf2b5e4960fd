/*
 * Handles the server's reply to a statistics file upload. A 200 status deletes the local file, so
 * it is not sent again. Any other status keeps the file and logs the status code at info level and
 * the response body at debug level. The handler always returns null.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class StatUploadHandler implements ResponseHandler<String> {
    final Path statFile;
    final StatManager manager;

    StatUploadHandler(StatManager manager, Path statFile) {
        this.manager = manager;
        this.statFile = statFile;
    }

    @Override
    public String handleResponse(HttpResponse httpResponse) throws IOException {
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == 200) {
            // Files.delete throws if the file is already gone, and that IOException propagates to
            // the caller of the handler.
            Files.delete(statFile);
        } else {
            manager.log.info("Unable to send statistics file " + statFile.getFileName() + ": " + statusCode);
            HttpEntity entity = httpResponse.getEntity();
            manager.log.debug(EntityUtils.toString(entity, "UTF-8"));
        }
        return null;
    }
}
