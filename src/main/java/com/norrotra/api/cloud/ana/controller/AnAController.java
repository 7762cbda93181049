/*
 * Stores and loads auth client and token records in the appliance database, using SQL templates
 * read from the ana-sql.json classpath resource and cached in a shared static map. Select methods
 * look up a template by query type, check that it holds the needed #placeholder# markers, put
 * values into the text and run it through a shared helper that maps rows to AuthClient or
 * AuthToken objects, decrypting stored secrets and tokens. Insert, update and delete methods bind
 * values by position to a PreparedStatement, encrypt secrets and tokens before writing, and
 * require exactly one affected row. A separate flag, read lazily from a properties file, reports
 * whether database-backed AnA is enabled.
 */
package com.norrotra.api.cloud.ana.controller;

import com.norrotra.api.cloud.ana.AnAConstants;
import com.norrotra.api.cloud.ana.AnAException;
import com.norrotra.api.cloud.ana.ErrorCodes;
import com.norrotra.api.cloud.ana.beans.AuthClient;
import com.norrotra.api.cloud.ana.beans.AuthToken;
import com.norrotra.api.cloud.external.CloudConnectionStatusType;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.dg.appliance.discovery.jdbc.DBConstants;
import com.dg.appliance.discovery.jdbc.DBUtil;
import com.dg.appliance.discovery.jdbc.DGConnectionFactory;
import com.dg.appliance.discovery.jdbc.DGJdbcException;
import com.dg.appliance.discovery.jdbc.interfaces.IDBConnection;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.event.Level;

/**
 * Holds only static members; the private constructor prevents instances, so all state lives in the
 * two static fields below.
 */
public final class AnAController {

    /**
     * Maps query type to SQL template text. It is null until loadQueryMap succeeds, and
     * getQueryMap reloads it whenever it is null or empty. Every query method in the class reads
     * this one map.
     */
    private static Map<String, String> queryMap = null;
    /**
     * Three states: null means the feature file has not been read yet; after the first
     * isDBAnAEnabled call it holds the parsed setting, or true when reading failed.
     */
    private static Boolean isDBAnAEnabled = null;

    private AnAController() { }

    public static boolean isDBAnAEnabled() {
        // The file is read only on the first call. Later calls return the cached value, so edits
        // to the file after that are not seen by this class.
        if (isDBAnAEnabled == null) {
            loadAndSetFeatureSettings();
        }

        // loadAndSetFeatureSettings assigns the field on both its normal and exception paths, so
        // this unboxing does not meet null.
        return isDBAnAEnabled;
    }
    
    private static void loadAndSetFeatureSettings() {
        File propertiesFile = new File(AnAConstants.PATH_FEATURE_FLAG_FILE);
        // A missing file sets the flag to true here, but execution continues. Opening the stream
        // below then throws, and the catch sets true again, so the result is still enabled.
        if(!propertiesFile.exists()) {
            isDBAnAEnabled = true;
        }
        Properties props = new Properties();
        //Try to load the properties file.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propertiesFile);
            // After loading, enable_db_ana is read with a default of "true". parseBoolean returns
            // true only for "true" in any letter case, so a value such as "yes" or "1" turns the
            // feature off.
            props.load(fis);

            //Parse the AnA setting.
            isDBAnAEnabled = Boolean.parseBoolean(props.getProperty("enable_db_ana", "true"));
            LogUtils.log("isDBAnAEnabled flag setting to : " + isDBAnAEnabled, Level.DEBUG);
        }
        catch (Exception ex) {
            // Any failure to open or parse the file falls back to enabled, the same result as an
            // absent file.
            LogUtils.log("Failed to load the properties file from AnAConstants.PATH_FEATURE_FLAG_FILE, Reason : " + ex.getMessage(), Level.ERROR);
            LogUtils.log("Setting isDBAnAEnabled flag to true", Level.DEBUG);
            isDBAnAEnabled = true;
        }
        finally {
            // A failure to close the stream is only logged and leaves the flag already set above
            // unchanged.
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ioex) {
                    LogUtils.log("Exception : " + ioex.getMessage(), Level.ERROR);
                    ioex.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the cached templates from the root of the classpath. It can be called directly to
     * load them before the first query; otherwise getQueryMap calls it on demand. Both a read or
     * parse error and an empty result raise AnAException with MISSING_SQL.
     */
    public static void loadQueryMap() throws AnAException {

        ObjectMapper mapper = new ObjectMapper();
        InputStream is = null;
        try {
            is = AnAController.class.getResourceAsStream("/ana-sql.json");
            // Jackson maps the JSON object into a raw Map. Callers assign its values to String, so
            // each entry must be a flat string of SQL keyed by its query type.
            queryMap = mapper.readValue(is, Map.class);
        } 
        catch (Exception e) {
            // The caught exception is not attached to the AnAException thrown next, so only this
            // log line records that the load failed.
            LogUtils.log("Error Code : " + ErrorCodes.MISSING_SQL + ", ana-sql.json missing or invlid", Level.ERROR);
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing or invlid..packaging issue");
        }
        finally {
            if(is != null) {
                try {
                    // A close failure is swallowed so that it cannot replace the outcome of the
                    // read above.
                    is.close();
                }
                catch (IOException e) {}
            }
        }

        // An empty JSON object parses without error but holds no templates, so it is rejected like
        // a missing file. queryMap keeps the empty map, so the next getQueryMap call tries loading
        // again.
        if(queryMap == null || queryMap.isEmpty()) {
            LogUtils.log("Error Code : " + ErrorCodes.MISSING_SQL + ", ana-sql.json missing or invlid", Level.ERROR);
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing or invlid..packaging issue");
        }
    }

    /**
     * Lazy accessor used by every query method; an empty cached map counts as not loaded and
     * triggers a reload, which can throw MISSING_SQL.
     */
    private static Map<String, String> getQueryMap()throws AnAException {

        if (queryMap == null || queryMap.isEmpty()) {
            loadQueryMap();
            LogUtils.log("QueryMap loaded succesfully", Level.DEBUG);
        }
        return queryMap;
    }

    public static List<AuthClient> getAllClients() throws AnAException, DGJdbcException {
        // This template is run as is, with no placeholders to fill.
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_ALL_CLIENTS.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_all_clients-packaging issue");
        }

        return getClients(query);
    }

    public static AuthClient getClientById(String clientId) throws AnAException, DGJdbcException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_CLIENT_BY_ID.getQueryType());
        // The marker check makes a template without #client_id# fail here rather than run without
        // a filter and return the wrong rows.
        if(query == null || query.isEmpty() || !query.contains("#client_id#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_client_id-packaging issue");
        }

        // Escape single quotes before substituting into the SQL template
        query = query.replace("#client_id#", clientId.replace("'", "''"));
        // In the substitution above, O'Neil becomes O''Neil, the SQL literal form of one quote,
        // which assumes the template wraps #client_id# in single quotes. A null clientId throws
        // NullPointerException before any query runs.
        List<AuthClient> clients = getClients(query);
        // Only the first row is returned; an empty result gives null rather than an exception.
        return (clients == null || clients.isEmpty()) ? null : clients.get(0);
    }

    public static List<AuthClient> getClientsByProvider(CloudProviderType provider) throws AnAException, DGJdbcException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_CLIENT_BY_PROVIDER.getQueryType());
        if(query == null || query.isEmpty() || !query.contains("#provider#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_client_provider-packaging issue");
        }
        
        // The provider is an enum value and is substituted through toString() without quote
        // escaping. A null provider throws NullPointerException.
        query = query.replace("#provider#", provider.toString());
        return getClients(query);
    }

    public static List<AuthClient> getClientsByTenantId(String tenantId) throws AnAException, DGJdbcException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_CLIENT_BY_TENANT.getQueryType());
        if(query == null || query.isEmpty() || !query.contains("#tenant_id#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_client_tenant-packaging issue");
        }

        // Escape single quotes before substituting into the SQL template
        query = query.replace("#tenant_id#", tenantId.replace("'", "''"));
        // Returns the list from getClients, which is empty, not null, when no row matches.
        return getClients(query);
    }
    
    public static List<AuthClient> getClientsByTenantAndProvider(String tenantId, CloudProviderType provider) throws AnAException, DGJdbcException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_CLIENT_BY_TNP.getQueryType());
        // Both markers must be present, so a template filtering on only one of tenant or provider
        // is refused.
        if(query == null || query.isEmpty() || !query.contains("#tenant_id#") || !query.contains("#provider#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_client_tnp-packaging issue");
        }

        // Escape single quotes before substituting into the SQL template
        query = query.replace("#tenant_id#", tenantId.replace("'", "''"));
        // The two replacements touch different markers, so their order does not change the final
        // SQL.
        query = query.replace("#provider#", provider.toString());
        return getClients(query);
    }
   
    /**
     * Shared executor for every client select: logs the final SQL at debug level, borrows a
     * connection, runs the text as a plain Statement and maps the rows. Any failure comes back as
     * DGJdbcException with APPLIANCE_DB_ERROR.
     */
    private static List<AuthClient> getClients(String query) throws DGJdbcException {
                
        if (LogUtils.isDebug()) {
            LogUtils.log("Executing query:" + query, Level.DEBUG);
        }

        IDBConnection conn = getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The pool id is read before the query so that every AuthClient built from these rows
            // records which pool served it.
            String poolId = conn.getConnectionPool().getPoolId();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // The return value is computed inside try, so the finally block closes the result set
            // only after every row has been read.
            return populateClientFromResultSet(rs, poolId);
        }
        catch (Exception ex) {
            // The catch also covers AnAException from decrypting a secret during row mapping, so
            // that too reaches callers as DGJdbcException; the logged text includes the full
            // substituted query.
            LogUtils.log("Failing to load the Discovery clients from database, Exception : " + ex.getMessage() + ", the query is " + query, Level.ERROR);
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally {
            // Closes in the reverse order of acquisition (result set, statement, then connection
            // release); each cleanup call swallows its own error so the release still runs.
            cleanup(rs);
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    private static List<AuthClient> populateClientFromResultSet(ResultSet rs, String poolId) throws SQLException, AnAException {
        List<AuthClient> clients = new ArrayList<>();
        while (rs.next()) {
            // A null or empty secret is passed through unchanged; only a non-empty value is
            // decrypted. So a client stored with an empty secret comes back with an empty secret,
            // not a decryption error.
            String secret = rs.getString("CLIENT_SECRET");
            if(secret != null && !secret.isEmpty()) {
                secret = CloudUtils.decryptAuthInfo(secret);
            }
            // Column labels must match those the select templates return. Per JDBC, getInt and
            // getLong return 0 for SQL NULL, so a NULL EXPIRY reads as 0.
            AuthClient client = new AuthClient(rs.getString("TENANT_ID"),
                    rs.getString("CLIENT_ID"),
                    secret,
                    rs.getString("PROVIDER"),
                    rs.getString("ORGANIZATION"),
                    rs.getString("SCOPES"),
                    rs.getString("REDIRECT_URL"),
                    rs.getInt("STATUS"),
                    rs.getLong("EXPIRY"),
                    rs.getLong("CREATION_TIME"),
                    rs.getLong("LAST_UPDATED_TIME"),
                    rs.getString("CLIENT_INFO"),
                    poolId);

            clients.add(client);
        }
        return clients;
    }

    //More select APIs for tokens
    public static AuthToken getTokenByRefreshToken(final String refreshToken) throws AnAException, DGJdbcException {
        // Unlike the client-id lookups, this value is not quote-escaped before substitution.
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_TOKEN_BY_REFRESH.getQueryType());
        if(query == null || query.isEmpty() || !query.contains("#refresh_token#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_token_by_refresh-packaging issue");
        }
        // REFRESH_TOKEN is written encrypted by insertToken and updateToken, so the lookup value
        // is encrypted with the same helper before it goes into the SQL.
        query = query.replace("#refresh_token#", CloudUtils.encryptAuthInfo(refreshToken));
        List<AuthToken> tokens = getTokens(query);
        return (tokens == null || tokens.isEmpty()) ? null : tokens.get(0);
    }

    public static AuthToken getTokenByClient(String clientId) throws AnAException, DGJdbcException {
        // Returns at most one token per client; if the template matches several rows, only the
        // first is kept.
        String query = getQueryMap().get(AnAConstants.AnAQuery.SELECT_TOKENS_BY_CLIENT.getQueryType());
        if(query == null || query.isEmpty() || !query.contains("#client_id#")) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type select_token_by_client-packaging issue");
        }
        // Escape single quotes before substituting into the SQL template
        query = query.replace("#client_id#", clientId.replace("'", "''"));
        List<AuthToken> tokens = getTokens(query);
        return (tokens == null || tokens.isEmpty()) ? null : tokens.get(0);
    }

    //Helper methods
    private static List<AuthToken> getTokens(String query) throws DGJdbcException {
        // Mirrors getClients, except that tokens carry no pool id, so none is read from the
        // connection.
        if (LogUtils.isDebug()) {
            LogUtils.log("Executing query:" + query, Level.DEBUG);
        }

        IDBConnection conn = getConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            return populateTokensFromResultSet(rs);
        }
        catch (Exception ex) {
            LogUtils.log("Failed to get tokens from database: " + ex.getMessage() + " the query is :" + query, Level.ERROR);
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally {
            cleanup(rs);
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }   

    private static List<AuthToken> populateTokensFromResultSet(ResultSet rs) throws SQLException, AnAException {
        List<AuthToken> tokens = new ArrayList<>();
        while (rs.next()) {
            // Both token columns are decrypted without the null or empty check that client secrets
            // get, so whatever decryptAuthInfo does with null applies here.
            String decToken = CloudUtils.decryptAuthInfo(rs.getString("AUTH_TOKEN"));
            String decRefToken = CloudUtils.decryptAuthInfo(rs.getString("REFRESH_TOKEN"));

            // A NULL LAST_CONNECTED_TS reads as 0 under JDBC rules. Both values are applied
            // through setters after construction because the constructor takes no connection
            // state.
            long lastConnectedTS = rs.getLong("LAST_CONNECTED_TS");
            String lastConnectionStatus = rs.getString("LAST_CONNECTION_STATUS");
            
            AuthToken token = new AuthToken(rs.getString("TENANT_ID"),
                    rs.getString("CLIENT_ID"),
                    decToken,
                    decRefToken,
                    rs.getString("TOKEN_TYPE"),
                    rs.getString("SCOPES"),
                    rs.getString("RESOURCE_URL"),
                    rs.getLong("EXPIRY"),
                    rs.getLong("CREATION_TIME"),
                    rs.getLong("LAST_UPDATED_TIME"),
                    rs.getString("RO_DETAILS")
                    );
            token.setLastConnectedTS(lastConnectedTS);
            // The stored status text is turned back into CloudConnectionStatusType; insertToken
            // and updateToken write it with toString().
            token.setLastConnectStatus(CloudConnectionStatusType.toEnum(lastConnectionStatus));
            tokens.add(token);
        }

        return tokens;
    }

    /**
     * Inserts one token row; parameters 1 to 11 below must line up with the ? markers of the
     * insert_token template in ana-sql.json.
     */
    public static void insertToken(AuthToken token) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.INSERT_TOKEN.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type insert_token-packaging issue");
        }
        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, token.getTenantId());
            stmt.setString(2, token.getClientId());
            stmt.setString(3, CloudUtils.encryptAuthInfo(token.getToken())); //Encrypt before writing
            // Stores the string form of the token type, not the enum constant name.
            stmt.setString(4, token.getTokenType().getTokenType());
            stmt.setLong(5, token.getExpiryTimeMillis());
            stmt.setString(6, CloudUtils.encryptAuthInfo(token.getRefreshToken())); //Encrypt before writing
            stmt.setString(7, token.getScopesRaw());
            // A null resource URL is stored as an empty string rather than SQL NULL.
            stmt.setString(8, (token.getResourceURL() != null) ? token.getResourceURL().toString() : "");
            stmt.setString(9, token.getResourceOwnerDetailsRaw());
            stmt.setLong(10, token.getLastConnectedTS());
            // A null connection status throws NullPointerException here, which the catch below
            // wraps as DGJdbcException.
            stmt.setString(11, token.getLastConnectStatus().toString());
            if (LogUtils.isDebug()) {
                // What stmt.toString() shows, including whether bound values appear, depends on
                // the JDBC driver.
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            // This AnAException is thrown inside try, so the catch below wraps it, and callers see
            // DGJdbcException. AnAException escapes only when the template is missing.
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Insert failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    /**
     * Rewrites a token's stored fields. The client id is bound last as parameter 8, after the
     * seven new values, and tenant id is not bound at all.
     */
    public static void updateToken(AuthToken token) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.UPDATE_TOKEN.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type update-token-packaging issue");
        }
        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, CloudUtils.encryptAuthInfo(token.getToken())); //Encrypt before writing
            stmt.setLong(2, token.getExpiryTimeMillis());
            stmt.setString(3, CloudUtils.encryptAuthInfo(token.getRefreshToken())); //Encrypt before writing
            stmt.setString(4, token.getScopesRaw());
            stmt.setString(5, token.getResourceOwnerDetailsRaw());
            stmt.setLong(6, token.getLastConnectedTS());
            stmt.setString(7, token.getLastConnectStatus().toString());
            stmt.setString(8, token.getClientId());
            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            // Zero rows, such as no stored token for the client, fails here just as more than one
            // row does.
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Update failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    /**
     * Only the token's client id is bound, so the rest of the passed token does not affect which
     * row is deleted.
     */
    public static void deleteToken(AuthToken token) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.DELETE_TOKEN.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type delete-token-packaging issue");
        }

        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, token.getClientId());
            
            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Delete failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    /**
     * Inserts one client row with ten positional parameters that must match the insert_client
     * template's ? markers in order.
     */
    public static void insertClient(AuthClient client) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.INSERT_CLIENT.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type insert_token-packaging issue");
        }
        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, client.getTenantId());
            stmt.setString(2, client.getClientId());
            stmt.setString(3, CloudUtils.encryptAuthInfo(client.getClientSecret())); //Encrypt before writing
            // Writes the enum constant name in lower case; a constant FOO is stored as "foo".
            stmt.setString(4, client.getProvider().name().toLowerCase());
            stmt.setString(5, client.getOrganization());
            // Null or empty scopes are stored as an empty string rather than the raw scope text.
            stmt.setString(6, (client.getScopes() == null || client.getScopes().isEmpty()) ? "" : client.getScopesRaw());
            stmt.setLong(7, client.getExpiryTimeMillis());
            stmt.setString(8, (client.getRedirectURL() != null) ? client.getRedirectURL().toString() : "");
            stmt.setInt(9, client.getStatus());
            stmt.setString(10, client.getClientInfoRaw());

            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Insert failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    /**
     * Updates a client matched by client id, bound last as parameter 7. Tenant, provider and
     * organization are not among the bound values.
     */
    public static void updateClient(AuthClient client) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.UPDATE_CLIENT.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type update-token-packaging issue");
        }
        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, CloudUtils.encryptAuthInfo(client.getClientSecret())); //Encrypt before writing
            stmt.setString(2, (client.getScopes() == null || client.getScopes().isEmpty()) ? "" : client.getScopesRaw());
            stmt.setLong(3, client.getExpiryTimeMillis());
            stmt.setString(4, (client.getRedirectURL() != null) ? client.getRedirectURL().toString() : "");
            stmt.setInt(5, client.getStatus());
            stmt.setString(6, client.getClientInfoRaw());
            stmt.setString(7, client.getClientId());
            
            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Update failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }
    
    /**
     * Updates the client row found by provider and oldOrganization. The client id is bound as a
     * new value (parameter 1), so this form can change it, and organization can move from
     * oldOrganization to the client's current value.
     */
    public static void updateClientByProvider(AuthClient client, String oldOrganization) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.UPDATE_CLIENT_BY_PROVIDER.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type update_client_by_provider issue");
        }
        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, client.getClientId());
            stmt.setString(2, CloudUtils.encryptAuthInfo(client.getClientSecret())); //Encrypt before writing
            stmt.setString(3, (client.getScopes() == null || client.getScopes().isEmpty()) ? "" : client.getScopesRaw());
            stmt.setLong(4, client.getExpiryTimeMillis());
            stmt.setString(5, (client.getRedirectURL() != null) ? client.getRedirectURL().toString() : "");
            stmt.setInt(6, client.getStatus());
            stmt.setString(7, client.getClientInfoRaw());
            // Parameters 8 to 10 are the new organization, the provider through toString() (the
            // same form the select-by-provider templates substitute) and the organization the row
            // currently holds.
            stmt.setString(8, client.getOrganization());
            stmt.setString(9, client.getProvider().toString());
            stmt.setString(10, oldOrganization);
            
            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Update failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }
    
    /**
     * Passes the client's current organization as both the new and the old value, so the row is
     * matched on the organization it already has and that column does not change.
     */
    public static void updateClientByProvider(AuthClient client) throws DGJdbcException, AnAException {
        updateClientByProvider(client, client.getOrganization());
    }

    /**
     * Deletes by client id alone and, like the others, treats any count other than one deleted row
     * as failure.
     */
    public static void deleteClient(AuthClient client) throws DGJdbcException, AnAException {
        String query = getQueryMap().get(AnAConstants.AnAQuery.DELETE_CLIENT.getQueryType());
        if(query == null || query.isEmpty()) {
            throw new AnAException(ErrorCodes.MISSING_SQL, "ana-sql.json missing query for type delete-token-packaging issue");
        }

        IDBConnection conn = getConnection();
        PreparedStatement stmt = null;
        try    {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, client.getClientId());
            
            if (LogUtils.isDebug()) {
                LogUtils.log("Executing query:" + stmt.toString(), Level.DEBUG);
            }

            int result = stmt.executeUpdate();
            if(result != 1) {
                throw new AnAException(ErrorCodes.UNKNOWN_ERROR, "Delete failed due to unknown reason, return value:" + result);
            }
        }
        catch (Exception ex) {
            throw new DGJdbcException(com.dg.appliance.discovery.jdbc.ErrorCodes.APPLIANCE_DB_ERROR, ex);
        }
        finally    {
            cleanup(stmt);
            DGConnectionFactory.getInstance().releaseConnection(conn);
        }
    }

    //Common helper methods
    private static IDBConnection getConnection() throws DGJdbcException {
        // initialize is called on every acquisition with the appliance Postgres properties, and
        // the pool id it returns is used to borrow the connection that callers release in their
        // finally blocks.
        final String poolID = DGConnectionFactory.getInstance().initialize(DBConstants.DBType.POSTGRES_APPLIANCE, DBUtil.getApplianceDBProperties());
        return DGConnectionFactory.getInstance().getConnection(poolID);
    }

    /**
     * Close errors are printed rather than thrown, so a failing close cannot skip the connection
     * release that follows it in callers' finally blocks.
     */
    private static void cleanup(ResultSet rs) {
        if(rs != null) {
            try {
                rs.close();
            } 
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rule as the result-set overload; it also accepts PreparedStatement, which extends
     * Statement.
     */
    private static void cleanup(Statement stmt) {
        if(stmt != null) {
            try {
                stmt.close();
            } 
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
