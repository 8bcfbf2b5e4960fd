/*
 * Connects the studio to a Jelastic hoster: account checks, environment listing and inspection,
 * version checks, name validation, hoster listing and environment creation. Most public methods
 * follow one pattern: signIn, one API call, signOut in a finally block so the session ends even
 * when the call throws, then a check of isOK or a "result" field of 0 that turns a failure into
 * JelasticException. createEnvironment is the only asynchronous path: it runs on the single worker
 * thread and reports through the EventEngine instead of throwing. Every host string is turned into
 * an https URL by apiUrl or buildUri.
 */
package com.telsaria.studio.common;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.events.JelasticEnvironmentCreatedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.JelasticHoster;
import com.jelastic.api.Response;
import com.jelastic.api.billing.Account;
import com.jelastic.api.billing.response.AccountResponse;
import com.jelastic.api.development.response.ScriptEvalResponse;
import com.jelastic.api.environment.Control;
import com.jelastic.api.environment.Environment;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.jelastic.api.environment.response.EnvironmentInfoResponses;
import com.jelastic.api.system.persistence.AccountStatus;
import com.jelastic.api.system.persistence.AppContext;
import com.jelastic.api.system.persistence.Engine;
import com.jelastic.api.system.persistence.SoftwareNode;
import com.jelastic.api.users.Authentication;
import com.jelastic.api.users.response.AuthenticationResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the Jelastic cloud API for the project's cloud deployment. Each operation signs in with
 * the given login and password and then signs out, so no session is kept between calls. Failures
 * are reported as JelasticException.
 */
public class JelasticIntegration {

    private static final Logger log = LoggerFactory.getLogger(JelasticIntegration.class);

    /**
     * Every API and check-domain URL built from a hoster host uses this scheme.
     */
    private static final String SCHEME = "https";
    private static final String APP_ID = "YOUR_JELASTIC_APP_ID";
    private static final String HOSTERS_URL = "https://platforms-info.jelastic.com/api/GetHosters";
    /**
     * Resolved against the hoster host given by the caller, not against the API path.
     */
    private static final String CHECK_DOMAIN_PATH = "/JElastic/dev/binder/rest/checkdomain";
    private static final String API_PATH = "/1.0/";
    /**
     * Matched as substrings of a node's type in checkNodeVersion, so any node type containing
     * "tomcat" or "postgres" qualifies.
     */
    private static final String TOMCAT_NODE = "tomcat";
    private static final String POSTGRES_NODE = "postgres";
    /**
     * Minimum versions are inclusive: a check fails only when the minimum compares greater than
     * the installed version.
     */
    private static final String MIN_JAVA_VERSION = "1.8.0_45";
    /**
     * Minimums passed to VersionComparator together with the version the node reports.
     */
    private static final String TOMCAT_VERSION = "8";
    private static final String POSTGRES_VERSION = "9.1";

    /**
     * Input of createEnvironment: the environment name, the account and API host, and the
     * flexible cloudlets of the Tomcat node and, for a Postgres project, of the database node.
     */
    public static class EnvironmentSettings {
        public String name;
        public String login;
        public String password;
        /**
         * A bare host, not a URL: apiUrl adds the scheme and API path.
         */
        public String baseUrl;
        public int tomcatCloudlets;
        /**
         * Used only when the project's main database is Postgres.
         */
        public int postgresCloudlets;
    }

    private final Project project;
    private final EventEngine eventEngine;

    /**
     * One worker thread, so environments are created one at a time in submission order.
     */
    private final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("JelasticIntegrationExecutor");

    /**
     * The project is read when createEnvironment is called, to choose whether a database node is
     * added.
     */
    public JelasticIntegration(Project project, EventEngine eventEngine) {
        this.project = project;
        this.eventEngine = eventEngine;
    }

    @PreDestroy
    public void shutdown() {
        // Stops the worker: a creation still waiting in the queue never runs and so never posts an
        // event.
        executor.shutdownNow();
    }

    /**
     * Throws if sign-in fails or the account is not active.
     */
    public void testConnection(String login, String password, String hosterApiHost) {
        AuthenticationResponse resp = signIn(login, password, hosterApiHost);
        if (resp.isOK()) {
            String session = resp.getSession();
            try {
                // Runs with the fresh session; the finally block signs out even when the account
                // is not active.
                checkAccountActive(session, hosterApiHost);
            } finally {
                signOut(session, hosterApiHost);
            }
        } else {
            // The server's sign-in error text becomes the exception message.
            throw new JelasticException(resp.getError());
        }
    }

    /**
     * Returns the environment response whether or not it is OK; callers check isOK().
     */
    public EnvironmentInfoResponse getEnvironmentInfo(String envName, String login, String password, String hosterApiHost) {
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (signin.isOK()) {
            String session = signin.getSession();
            Environment envService = new Environment(APP_ID);
            envService.setServerUrl(apiUrl(hosterApiHost));
            try {
                // The result is computed before the finally block signs out, so the session is
                // still valid for this call.
                return envService.getEnvInfo(envName, session);
            } finally {
                signOut(session, hosterApiHost);
            }
        }
        // Reached only when sign-in failed.
        throw new JelasticException(signin.getError());
    }

    public Set<EnvironmentInfoResponse> getEnvironments(String login, String password, String hosterApiHost) {
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (signin.isOK()) {
            String session = signin.getSession();
            Environment envService = new Environment(APP_ID, session);
            envService.setServerUrl(apiUrl(hosterApiHost));
            EnvironmentInfoResponses environments;
            try {
                // Kept inside try so the session is closed before the result is examined; a failed
                // listing is thrown only after sign-out.
                environments = envService.getEnvs();
            } finally {
                signOut(session, hosterApiHost);
            }

            if (environments.isOK()) {
                return environments.getResponses();
            }
            throw new JelasticException(environments.getError());
        }
        throw new JelasticException(signin.getError());
    }

    /**
     * Checks that the environment fits the project: Java and Tomcat always, Postgres only for a
     * Postgres project. The first failing check throws.
     */
    public void checkEnvironment(String login, String password, String envName, String hosterApiHost, DbType dbType) {
        // A sign-in failure is already thrown inside getEnvironmentInfo; here isOK false is taken
        // to mean the name is unknown.
        EnvironmentInfoResponse environment = getEnvironmentInfo(envName, login, password, hosterApiHost);
        if (!environment.isOK()) {
            throw new JelasticException("Environment '" + envName + "' not found");
        }

        // Checks run Java, Tomcat, then Postgres; any other database type skips the database
        // check.
        checkJava(environment);
        checkNodeVersion(environment, TOMCAT_NODE, TOMCAT_VERSION);
        if (DbType.POSTGRES.equals(dbType)) {
            checkNodeVersion(environment, POSTGRES_NODE, POSTGRES_VERSION);
        }
    }

    public Engine findEngine(EnvironmentInfoResponse response) {
        return response.getEnv().getEngine();
    }

    /**
     * The first node of the environment with the given mission, e.g. "cp" for the application
     * server or "sqldb" for the database; null if there is none.
     */
    @Nullable
    public SoftwareNode findNodeByNodeMission(EnvironmentInfoResponse response, String nodeMission) {
        if (response.getNodes() == null) {
            return null;
        }
        for (SoftwareNode node : response.getNodes()) {
            // Nodes without properties are skipped; a null node list and no match both give null.
            if (node.getProperties() != null && nodeMission.equals(node.getProperties().getNodeMission())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Network and URI failures yield an empty list.
     */
    public List<JelasticHoster> getHosters() {
        try {
            // A fixed public address that needs no sign-in, so hosters can be listed before the
            // user enters credentials.
            HttpGet get = new HttpGet(new URI(HOSTERS_URL));
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws an IOException on a status of 300 or above, so an
                // HTTP error also yields the empty list.
                String res = httpClient.execute(get, responseHandler);
                return parseHosters(res);
            }
        } catch (URISyntaxException | IOException ex) {
            log.warn("Unable to load Jelastic hosters", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Asks the hoster whether the name can be used for a new environment; throws with a readable
     * message when it cannot.
     */
    public void validateEnvironmentName(String envName, String login, String password, String hosterApiHost) {
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (!signin.isOK()) {
            throw new JelasticException(signin.getError());
        }
        String session = signin.getSession();
        try {
            // URIBuilder encodes the query values; the environment name is sent as the domain to
            // check.
            URI validationUri = new URIBuilder(buildUri(hosterApiHost, CHECK_DOMAIN_PATH))
                    .setParameter("appid", APP_ID)
                    .setParameter("session", session)
                    .setParameter("domain", envName)
                    .build();
            String res;
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                res = httpClient.execute(new HttpGet(validationUri), new BasicResponseHandler());
            }

            JSONObject json = new JSONObject(res);
            // A result of 0 means the name is free; otherwise the server's error text is mapped to
            // a readable message.
            if (json.getInt("result") != 0) {
                throw new JelasticException(friendlyDomainError(json.getString("error"), envName));
            }
        } catch (URISyntaxException | IOException ex) {
            // Only I/O and URI failures are wrapped here; the unchecked JelasticException thrown
            // above passes through unchanged.
            throw new JelasticException("Can not validate environment name", ex);
        } finally {
            signOut(session, hosterApiHost);
        }
    }

    public List<String> getEnvironmentContexts(String envName, String login, String password, String hosterApiHost) {
        EnvironmentInfoResponse environment = getEnvironmentInfo(envName, login, password, hosterApiHost);
        if (!environment.isOK()) {
            throw new JelasticException("Environment '" + envName + "' not found");
        }
        // A null or empty context list gives an empty result rather than an error.
        if (CollectionUtils.isEmpty(environment.getEnv().getContexts())) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(environment.getEnv().getContexts().size());
        for (AppContext cxt : environment.getEnv().getContexts()) {
            result.add(cxt.getContext());
        }
        return result;
    }

    /**
     * Creates the environment in the background: a Java 8 Tomcat node and, for a Postgres project,
     * a Postgres node. The outcome is posted as JelasticEnvironmentCreatedEvent; a failure also
     * posts a notification with the reason.
     */
    public void createEnvironment(EnvironmentSettings settings) {
        // The database type is read on the calling thread at submit time, so a later change to the
        // project does not affect a queued creation.
        boolean withPostgres = DbType.POSTGRES.equals(project.getMainDbProperties().getType());
        // submit returns at once and the Future is discarded, so every outcome has to reach the
        // caller as an event; the catch-all below ensures a failure is still reported.
        executor.submit(() -> {
            String envName = settings.name;
            try {
                AuthenticationResponse signin = signIn(settings.login, settings.password, settings.baseUrl);
                if (!signin.isOK()) {
                    creationFailed(envName, signin.getError());
                    return;
                }
                String session = signin.getSession();
                ScriptEvalResponse createResponse;
                try {
                    Control control = new Control(APP_ID, session);
                    control.setServerUrl(apiUrl(settings.baseUrl));

                    // The environment runs the java8 engine, and its short domain is the
                    // environment name.
                    JSONObject envVariables = new JSONObject()
                            .put("engine", "java8")
                            .put("shortdomain", envName);
                    JSONArray nodes = new JSONArray();
                    // Each node gets 1 fixed cloudlet plus the flexible count from the settings.
                    nodes.put(new JSONObject().put("nodeType", "tomcat85")
                            .put("fixedCloudlets", 1)
                            .put("flexibleCloudlets", settings.tomcatCloudlets));
                    if (withPostgres) {
                        nodes.put(new JSONObject().put("nodeType", "postgres9")
                                .put("fixedCloudlets", 1)
                                .put("flexibleCloudlets", settings.postgresCloudlets));
                    }
                    log.debug("Creating environment...");
                    createResponse = control.createEnvironment(APP_ID, session,
                            envVariables.toString(), nodes.toString(), "createenv");
                } finally {
                    // The session is closed before the response is read; the response object
                    // already holds the result.
                    signOut(session, settings.baseUrl);
                }

                JSONObject resultJson = createResponse.toJSON();
                // Two levels must both report 0: the outer result for the API call and the inner
                // "response" for the creation itself; optString yields "" when no error text is
                // present.
                if (resultJson.getInt("result") != 0) {
                    creationFailed(envName, resultJson.optString("error"));
                    return;
                }
                JSONObject innerResponse = resultJson.getJSONObject("response");
                if (innerResponse.getInt("result") != 0) {
                    creationFailed(envName, innerResponse.optString("error"));
                    return;
                }
                // Success is posted only after both result checks pass.
                eventEngine.post(new JelasticEnvironmentCreatedEvent(envName, true));
            } catch (Exception e) {
                // Any exception, such as a network error during sign-in or a missing JSON field,
                // ends as a failed-creation event with the exception message as the reason.
                log.error("Creating environment '" + envName + "' failed", e);
                creationFailed(envName, e.getMessage());
            }
        });
    }

    /**
     * Posts two events in order: the created event marked false, then an error notification
     * carrying the reason.
     */
    private void creationFailed(String envName, String reason) {
        eventEngine.post(new JelasticEnvironmentCreatedEvent(envName, false));
        eventEngine.post(new NotificationEvent("Creating environment '" + envName + "' failed", reason,
                NotificationEvent.Type.ERROR));
    }

    /**
     * A new Authentication is made on each call, so no client state is shared between operations.
     */
    private AuthenticationResponse signIn(String login, String password, String apiHost) {
        Authentication authentication = new Authentication(APP_ID);
        authentication.setServerUrl(apiUrl(apiHost));
        log.debug("Authenticate user...");
        return authentication.signin(login, password);
    }

    /**
     * Every caller ignores the returned Response, so a failed sign-out is not reported.
     */
    private Response signOut(String session, String apiHost) {
        Authentication authentication = new Authentication(APP_ID);
        authentication.setServerUrl(apiUrl(apiHost));
        log.debug("Sign out user...");
        return authentication.signout(session);
    }

    private void checkAccountActive(String session, String apiHost) {
        Account account = new Account(APP_ID, session);
        account.setServerUrl(apiUrl(apiHost));
        AccountResponse resp = account.getAccount();
        AccountStatus status = resp.getStatus();
        // Any status other than ACTIVE, null included, throws with the status in the message.
        if (!AccountStatus.ACTIVE.equals(status)) {
            throw new JelasticException("Account status: " + status);
        }
    }

    private void checkJava(EnvironmentInfoResponse environment) {
        Engine engine = environment.getEnv().getEngine();
        // The environment's engine must exist and have type "java"; otherwise the generic
        // incompatibility message is thrown.
        if (engine != null && "java".equals(engine.getType())) {
            // compareVersions(min, installed) > 0 means the minimum is newer than the installed
            // version, so an equal version passes.
            if (new VersionComparator().compareVersions(MIN_JAVA_VERSION, engine.getVersion()) > 0) {
                throw new JelasticException("Environment incompatible: Java version is less then " + MIN_JAVA_VERSION);
            }
        } else {
            throw new JelasticException("Environment incompatible: Java not found or outdated");
        }
    }

    private void checkNodeVersion(EnvironmentInfoResponse environment, String node, String version) {
        for (SoftwareNode softwareNode : environment.getNodes()) {
            // Substring match on the node type; only the first matching node is checked.
            if (softwareNode.getProperties().getNodeType().contains(node)) {
                String nodeVersion = softwareNode.getProperties().getVersion();
                // The same rule as for Java: the check fails only when the minimum compares
                // greater than the node's version.
                if (new VersionComparator().compareVersions(version, nodeVersion) > 0) {
                    throw new JelasticException("'" + node + "' version is less then " + version);
                }
                return;
            }
        }
        // Reached when no node type contains the given name.
        throw new JelasticException("Environment incompatible: '" + node + "' not found");
    }

    private List<JelasticHoster> parseHosters(String hostersJson) {
        JSONObject json = new JSONObject(hostersJson);
        // Both the outer result and the inner response result must be 0; anything else gives an
        // empty list, and each hoster must carry name, app and widgetKey strings or getString
        // throws.
        if (json.getInt("result") == 0) {
            JSONObject hostersResponse = json.getJSONObject("response");
            if (hostersResponse.getInt("result") == 0) {
                JSONArray hostersArr = hostersResponse.getJSONArray("hosters");
                List<JelasticHoster> result = new ArrayList<>(hostersArr.length());
                for (int i = 0; i < hostersArr.length(); i++) {
                    JSONObject hoster = hostersArr.getJSONObject(i);
                    result.add(new JelasticHoster(hoster.getString("name"), hoster.getString("app"), hoster.getString("widgetKey")));
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    private URI buildUri(String host, String path) throws URISyntaxException {
        return new URIBuilder()
                .setScheme(SCHEME)
                .setHost(host)
                .setPath(path)
                .build();
    }

    /**
     * When URIBuilder rejects the host, the URL is built by plain concatenation, so a string is
     * always returned.
     */
    private String apiUrl(String host) {
        try {
            return buildUri(host, API_PATH).toString();
        } catch (URISyntaxException ex) {
            return SCHEME + "://" + host + API_PATH;
        }
    }

    /**
     * Maps two exact server messages; any other text is returned unchanged.
     */
    private String friendlyDomainError(String error, String domain) {
        // Only exact server texts are matched, and the second one must contain the requested
        // domain twice.
        if ("Invalid domain.".equals(error)) {
            return "Domain name contains invalid characters";
        } else if (("Domain [" + domain + "] ascii: [" + domain + "] not available.").equals(error)) {
            return "Domain name '" + domain + "' is already in use";
        }
        return error;
    }
}
