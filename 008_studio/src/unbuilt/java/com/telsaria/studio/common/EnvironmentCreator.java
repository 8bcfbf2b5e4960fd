/*
 * Creates a cloud environment for EnvironmentService and reports the outcome on the owner's event
 * bus. The run method authenticates with the request's credentials, binds the session, builds a
 * JSON description of the nodes (a Tomcat server plus an optional PostgreSQL node) and asks a
 * Control client to create the environment. The session is closed if binding fails, and again
 * after createEnvironment returns or throws. Success publishes EnvironmentStateEvent(true). A
 * rejected login publishes only a Notice; every other failure publishes
 * EnvironmentStateEvent(false) followed by a Notice.
 */
package com.telsaria.studio.common;

import com.telsaria.studio.common.events.EnvironmentStateEvent;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.model.DatabaseType;
import com.jelastic.api.development.response.ScriptEvalResponse;
import com.jelastic.api.environment.Control;
import com.jelastic.api.users.response.AuthenticationResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class EnvironmentCreator implements Runnable {

    private final EnvironmentRequest request;
    final EnvironmentService owner;

    public EnvironmentCreator(EnvironmentService owner, EnvironmentRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Async
    @Override
    public void run() {
        String environmentName = request.environmentName;
        try {
            // The server URL is resolved from the same apiUrl that authenticate receives, so both
            // talk to one endpoint.
            final String serverUrl = owner.resolveServerUrl(request.apiUrl);

            final AuthenticationResponse response = owner.authenticate(request.login, request.password, request.apiUrl);
            if (response.isOK()) {
                String session = response.getSession();
                // If binding fails, the session is closed before the rethrow, and the outer catch
                // then reports the failure.
                try {
                    owner.bindSession(session, request.apiUrl);
                } catch (Exception e) {
                    owner.closeSession(session);
                    throw e;
                }
                final Control control = new Control("YOUR_JELASTIC_APP_ID", session);
                control.setServerUrl(serverUrl);

                // Environment-level settings: the engine name and a short domain that reuses the
                // requested environment name.
                final JSONObject envVariables = new JSONObject()
                        .put("engine", "java8")
                        .put("shortdomain", environmentName);
                final JSONArray env = new JSONArray();
                // The application-server node always gets one fixed cloudlet plus the requested
                // number of flexible ones.
                env.put(new JSONObject().put("nodeType", "tomcat85")
                        .put("fixedCloudlets", 1)
                        .put("flexibleCloudlets", request.flexibleCloudlets));

                // A database node is added only when the studio's main database type is POSTGRES;
                // for other types only the server node is requested.
                if (DatabaseType.POSTGRES.equals(owner.studioContext.getMainDbProperties().getType())) {
                    env.put(new JSONObject().put("nodeType", "postgres9")
                            .put("fixedCloudlets", 1)
                            .put("flexibleCloudlets", request.postgresFlexibleCloudlets));
                }

                EnvironmentService.logger.debug("Creating environment...");
                final ScriptEvalResponse createResponse;
                // The finally block closes the session whether createEnvironment returns or
                // throws.
                try {
                    createResponse = control.createEnvironment("YOUR_JELASTIC_APP_ID", session,
                            envVariables.toString(), env.toString(), "createenv");
                } finally {
                    owner.closeSession(session);
                }
                final JSONObject resultJson = createResponse.toJSON();
                // Two result codes are checked, outer then inner, and zero means success at each
                // level.
                if (resultJson.getInt("result") == 0) {
                    final JSONObject innerResponse = resultJson.getJSONObject("response");
                    if (innerResponse.getInt("result") == 0) {
                        owner.eventBus.publish(new EnvironmentStateEvent(environmentName, true));
                    } else {
                        owner.eventBus.publish(new EnvironmentStateEvent(environmentName, false));
                        // getString requires an error field; if it is absent, a JSONException
                        // reaches the outer catch.
                        owner.eventBus.publish(new Notice("Creating environment '" +
                                environmentName + "' failed", innerResponse.getString("error")));
                    }
                } else {
                    owner.eventBus.publish(new EnvironmentStateEvent(environmentName, false));
                    // optString tolerates a missing error field here and yields an empty message.
                    owner.eventBus.publish(new Notice("Creating environment '" +
                            environmentName + "' failed", resultJson.optString("error")));
                }
            } else {
                // A login response that is not OK publishes only this Notice, with no
                // EnvironmentStateEvent.
                owner.eventBus.publish(new Notice("Creating environment '"
                        + environmentName + "' failed", response.getError()));
            }
        } catch (Exception e) {
            owner.eventBus.publish(new EnvironmentStateEvent(environmentName, false));
            owner.eventBus.publish(new Notice("Creating environment '"
                    + environmentName + "' failed", e.getMessage()));
        }
    }
}
