/*
 * Background task that signs in to the Jelastic API, checks the account, asks for a new
 * environment with a Tomcat node plus a Postgres node when the main database is Postgres, and
 * reports the result on the owner's IDE event bus. A sign-out follows a failed account check, and
 * follows the create call whether it returns or throws. Success posts a true NamedFlagEvent for
 * the domain. Failures post a LogMessage with the error text and, except when sign-in itself is
 * refused, a false NamedFlagEvent; exceptions from any step are caught and reported this way.
 */
package com.telsaria.studio.common;

import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.events.NamedFlagEvent;
import com.telsaria.studio.common.model.DbType;
import com.jelastic.api.development.response.ScriptEvalResponse;
import com.jelastic.api.environment.Environment;
import com.jelastic.api.users.response.AuthenticationResponse;

import org.json.JSONArray;
import org.json.JSONObject;

class EnvironmentCreator implements Runnable {
    final String apiUrl;
    final String login;
    final String password;
    final String domain;
    final JelasticClient owner;

    EnvironmentCreator(JelasticClient owner, String apiUrl, String login, String password, String domain) {
        this.owner = owner;
        this.apiUrl = apiUrl;
        this.login = login;
        this.password = password;
        this.domain = domain;
    }

    @Override
    @Background
    public void run() {
        try {
            // The resolved url configures the environment client, while the raw apiUrl goes to the
            // sign-in, account check and sign-out calls.
            String url = owner.apiUrl(apiUrl);
            AuthenticationResponse response = owner.signIn(login, password, apiUrl);
            if (response.isOK()) {
                String session = response.getSession();
                try {
                    owner.checkAccountActive(session, apiUrl);
                } catch (Exception e) {
                    owner.signOut(session, apiUrl);
                    // Rethrown after signing out so the outer catch posts the failure events.
                    throw e;
                }

                Environment envApi = new Environment("YOUR_JELASTIC_APP_ID", session);
                envApi.setServerUrl(url);

                // Environment request settings: Java 8 engine and the requested short domain name.
                JSONObject jsonObject = new JSONObject()
                        .put("engine", "java8").put("shortdomain", domain);
                JSONArray solutionsArr = new JSONArray();

                // Tomcat node with 1 fixed and 6 flexible cloudlets; always part of the request.
                JSONObject tomcat = new JSONObject()
                        .put("nodeType", "tomcat85")
                        .put("fixedCloudlets", 1)
                        .put("flexibleCloudlets", 6);
                solutionsArr.put(tomcat);

                // Calling equals on the constant keeps a null database type from throwing; it just
                // skips the Postgres node.
                if (DbType.POSTGRES.equals(owner.settings.getMainDbProperties().getType())){
                    JSONObject postgres = new JSONObject()
                            .put("nodeType", "postgres9")
                            .put("fixedCloudlets", 1)
                            .put("flexibleCloudlets", 8);
                    solutionsArr.put(postgres);
                }

                JelasticClient.log.debug("Creating environment...");
                ScriptEvalResponse scriptEvalResponse;
                // Sign-out comes before the response is parsed, so a parse error does not affect
                // it, and also runs when the create call throws.
                try {
                    scriptEvalResponse = envApi.createEnvironment("YOUR_JELASTIC_APP_ID", session, "createenv", jsonObject.toString(), solutionsArr.toString());
                } finally {
                    owner.signOut(session, apiUrl);
                }

                // Reached only when createEnvironment returned; if it threw, the exception goes to
                // the outer catch after the finally block.
                JSONObject scriptResponse = scriptEvalResponse.toJSON();
                // Success needs result 0 at both levels: the script call and its inner environment
                // response.
                if (scriptResponse.getInt("result") == 0) {
                    JSONObject envResponse = scriptResponse.getJSONObject("response");
                    if (envResponse.getInt("result") == 0) {
                        owner.ideBus.post(new NamedFlagEvent(domain, true));
                    } else {
                        owner.ideBus.post(new NamedFlagEvent(domain, false));
                        owner.ideBus.post(new LogMessage("Creating environment '" + domain + "' failed",
                                envResponse.getString("error")));
                    }
                } else {
                    owner.ideBus.post(new NamedFlagEvent(domain, false));
                    // optString yields an empty string when the outer response has no error field.
                    owner.ideBus.post(new LogMessage("Creating environment '" + domain + "' failed",
                            scriptResponse.optString("error")));
                }
            } else {
                // A refused sign-in posts only the log message, with no NamedFlagEvent, and no
                // sign-out is needed.
                owner.ideBus.post(new LogMessage("Creating environment '" + domain + "' failed",
                        response.getError()));
            }
        } catch (Exception e) {
            // Catches failures from any step, including JSON parsing of the responses, and reports
            // the domain as not created.
            owner.ideBus.post(new NamedFlagEvent(domain, false));
            owner.ideBus.post(new LogMessage("Creating environment '" + domain + "' failed",
                    e.getMessage()));
        }
    }
}
