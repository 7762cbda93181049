package com.norrotra.api.cloud.external.google;

import com.norrotra.api.cloud.ana.AnAException;
import com.norrotra.api.cloud.ana.AnAManager;
import com.norrotra.api.cloud.ana.beans.AuthClient;
import com.norrotra.api.cloud.ana.beans.AuthToken;
import com.norrotra.api.cloud.ana.controller.AnAController;
import com.norrotra.api.cloud.external.APIStatsObject;
import com.norrotra.api.cloud.external.AuthPropertiesObject;
import com.norrotra.api.cloud.external.CloudConnectionStatusType;
import com.norrotra.api.cloud.external.ICloudServicesManager;
import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.dg.appliance.discovery.jdbc.DGJdbcException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.slf4j.event.Level;

public class GoogleServiceManager implements ICloudServicesManager
{
    //To store auth properties saved to file
    private AuthPropertiesObject authPropertiesObject = null;

    //To hold stats of Google API requests and retries.
    private APIStatsObject statsObject = new APIStatsObject();

    public GoogleServiceManager()
    {
        // By default, logs go to standard output at level 3.
        this(System.out, LogUtils.LOG_LEVEL_ERROR);
    }

    public GoogleServiceManager(BufferedWriter logWriter, int logLevel)
    {
        LogUtils.setLogParameters(logWriter, logLevel);
    }

    public GoogleServiceManager(OutputStream logOutputStream, int logLevel)
    {
        LogUtils.setLogParameters(logOutputStream, logLevel);
    }

    /**
     * To save service account json file details. 
     * In db, save JSON object as a string, its private key encrypted
     * @param serviceAccountInfoIs
     * @throws GoogleRequestException
     * @throws AnAException
     * @throws DGJdbcException
     */
    public void saveServiceAccountInfo(InputStream serviceAccountInfoIs)
            throws GoogleRequestException, AnAException, DGJdbcException
    {
        GoogleServiceAccountJsonObject serviceInfo = GoogleUtils.saveServiceAccountFile(serviceAccountInfoIs);
        // A null result means the stream could not be parsed as a service account file.
        if (serviceInfo == null) {
            throw new GoogleRequestException("Invalid Service Account Info provided");
        }
        // The file is always saved. The DB client record is written only when DB storage is
        // enabled.
        if (AnAController.isDBAnAEnabled()) {
            serviceInfo.setFileUploadTime(System.currentTimeMillis());
            serviceInfo.setPrivate_key(CloudUtils.encryptAuthInfo(serviceInfo.getPrivate_key()));
            ObjectMapper mapper = new ObjectMapper();
            String rawServiceInfo = null;
            try {
                rawServiceInfo = mapper.writeValueAsString(serviceInfo);
            } catch (JsonProcessingException e) {
                // On a serialisation failure an empty JSON object is stored, so the client record
                // is still created or updated.
                rawServiceInfo = "{}";
            }
            AuthClient client = new AuthClient("0", serviceInfo.getClient_id(),
                                        serviceInfo.getClient_id(), CloudProviderType.GOOGLE.toString(),
                                        "Example Vendor", null,
                                        "https://csvcs.vendor.example/v1/authproxy/google", 1, 0L, 0L, 0L,
                                        rawServiceInfo, "");
            // The single Google client always uses id "0"; an existing one is replaced, not
            // duplicated.
            if (AnAManager.getInstance().getClient(CloudProviderType.GOOGLE, "0") != null) {
                AnAManager.getInstance().updateClient(CloudProviderType.GOOGLE, "0", client);
            } else {
                AnAManager.getInstance().addClient(CloudProviderType.GOOGLE, "0", client);
            }
        }
    }

    /**
     * To retrieve service account JSON info from DB, or from file if DB is not enabled.
     * @return
     * @throws GoogleRequestException
     */
    public GoogleServiceAccountJsonObject getServiceAccountInfo()
            throws GoogleRequestException
    {
        if (AnAController.isDBAnAEnabled()) {
            try {
                AuthClient client = AnAManager.getInstance().getClient(CloudProviderType.GOOGLE, "0");
                // A missing client is parsed as "{}". Any failure, including a parse failure,
                // becomes a GoogleRequestException.
                String info = (client != null ? client.getClientInfoRaw() : "{}");
                return GoogleUtils.parseForStoredServiceAccountInfo(info);
            } catch (Exception e) {
                LogUtils.log("Client not found in DB for Google", Level.ERROR);
                throw new GoogleRequestException(e.getMessage());
            }
        } else {
            return GoogleUtils.getServiceAccountInfo();
        }
    }

    /**
     * To load authentication properties file and save.
     */
    @Override
    public void setAuthProperties(String authTokenInfoFileName)
            throws Exception
    {
        authPropertiesObject = new AuthPropertiesObject(authTokenInfoFileName);
        // A missing or empty file leaves authPropertiesObject set but without a current token;
        // file-mode lookups then return null.
        if ((!authPropertiesObject.isLoaded()) || (authPropertiesObject.isEmpty()))
        {
            LogUtils.log("Auth properties file was not loaded or is empty", Level.DEBUG);
            return;
        }

        //To decrypt access token and set it in the auth file properties object.
        loadAndDecryptCurrentAccessToken();
    }

    @Override
    public void setDomain(String domain) {}

    /**
     * To retrieve 'customer domain' from auth token info file if loaded.
     */
    @Override
    public String retrieveAccountDomainFromAuthFile()
    {
        return retrievePropertyValueFromAuthFile("customer_domain");
    }

    /**
     * To retrieve access token from auth token info file if loaded.
     */
    @Override
    public String retrieveAccessTokenFromAuthFile() throws Exception
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveAccessTokenFromDB();
        }

        if (authPropertiesObject == null || authPropertiesObject.isEmpty())
        {
            return null;
        }

        String accessToken = authPropertiesObject.getCurrentAccessToken();

        //If no current token is set yet, reload the auth file and decrypt the stored token.
        if (authPropertiesObject.getCurrentAccessToken() == null)
        {
            authPropertiesObject.reloadAuthFile();
            loadAndDecryptCurrentAccessToken();
            accessToken = authPropertiesObject.getCurrentAccessToken();
        }

        return accessToken;
    }

    /**
     * To retrieve encrypted access token from auth token info file if loaded.
     */
    @Override
    public String retrieveEncryptedAccessTokenFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveEncryptedAccessTokenFromDB();
        }

        if (authPropertiesObject == null)
        {
            return null;
        }
        return authPropertiesObject.getValue("access_token");
    }

    /**
     * Service accounts have no refresh token, so this always returns null.
     */
    @Override
    public String retrieveRefreshTokenFromAuthFile()
    {
        return null;
    }

    /**
     * To retrieve last connected Timestamp from auth properties file if loaded.
     */
    @Override
    public long retrieveLastConnectionTimeFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveLastConnectionTimeFromDB();
        }

        if (authPropertiesObject == null)
        {
            return 0;
        }

        String connectionTSValue = authPropertiesObject.getValue("last_connected_timestamp");

        if (connectionTSValue == null) { return 0; }

        return CloudUtils.parseForTimestamp(connectionTSValue);
    }

    /**
     * To retrieve the connection status from the auth properties file if exists.
     */
    @Override
    public CloudConnectionStatusType retrieveLastConnectionStatusFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveLastConnectionStatusFromDB();
        }

        if (authPropertiesObject == null)
        {
            return CloudConnectionStatusType.NOT_CONNECTED;
        }

        String connectionStatusValue = authPropertiesObject.getValue("last_connection_status");

        if (connectionStatusValue == null) { return CloudConnectionStatusType.NOT_CONNECTED; }

        CloudConnectionStatusType status = CloudConnectionStatusType.NOT_CONNECTED;
        try
        {
            // The status is stored as the enum ordinal. A non-numeric or out-of-range value falls
            // back to NOT_CONNECTED; NumberFormatException is an IllegalArgumentException.
            int statusOrdinal = Integer.parseInt(connectionStatusValue);
            status = CloudConnectionStatusType.toOrdinal(statusOrdinal);
        }
        catch (IllegalArgumentException ilex)
        {
            if (LogUtils.isInfo())
            { LogUtils.log("Invalid status argument found in auth file", Level.DEBUG); }
        }

        return status;
    }

    /**
     * To check if Auth token needs to be refreshed.
     */
    @Override
    public boolean needsTokenRefresh() throws Exception
    {
        if (AnAController.isDBAnAEnabled()) {
            return needsTokenRefreshDB();
        }

        // Without a loaded, non-empty file there is nothing to refresh. In file mode, any existing
        // token is always reported as needing a refresh.
        if (authPropertiesObject == null || (!authPropertiesObject.isLoaded()) || (authPropertiesObject.isEmpty()))
        { return false; }

        //No access token available, so no refresh is requested.
        if (retrieveAccessTokenFromAuthFile() == null)
        { return false; }

        return true;
    }

    public String retrieveTokenTypeFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveTokenTypeFromDB();
        }

        if (authPropertiesObject == null)
            return null;

        return authPropertiesObject.getValue("token_type");
    }

    public String retrieveConnectionScopeFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveConnectionScopeFromDB();
        }

        if (authPropertiesObject == null)
        {
            return null;
        }

        return authPropertiesObject.getValue("scope");
    }

    public long retrieveTokenExpiryFromAuthFile()
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrieveTokenExpiryFromDB();
        }

        if (authPropertiesObject == null)
        {
            return -1;
        }

        try
        {
            // Expiry is the last connection time in ms plus expires_in in seconds. For example,
            // 1000000 + 3600*1000 = 4600000. A missing or non-numeric expires_in gives -1.
            return (retrieveLastConnectionTimeFromAuthFile() + (Long.parseLong(authPropertiesObject.getValue("expires_in")) * 1000));
        }
        catch (NumberFormatException ne)
        {
            return -1;
        }
    }

    public String retrievePropertyValueFromAuthFile(String property)
    {
        if (AnAController.isDBAnAEnabled()) {
            return retrievePropertyValueFromDB(property);
        }

        if (authPropertiesObject == null)
            return null;

        return authPropertiesObject.getValue(property);
    }

    public String retrieveLoggedInUserNameFromAuthFile()
    {
        return retrievePropertyValueFromAuthFile("admin_email");
    }

    /**
     * To refresh auth token by requesting a new service account token for the admin user.
     * @throws Exception 
     */
    @Override
    public void refreshToken() throws Exception
    {
        String adminPrimaryEmail = retrievePropertyValueFromAuthFile("admin_email");
        // The token is minted for the admin_email user. If that property is missing, the email
        // passed is null.
        GoogleAuthObject authObject = getGoogleAuthToken(adminPrimaryEmail);

        if (authObject == null) {
            throw new InvalidTokenException(1, "Invalid token:null");
        }

        // In DB mode the token is updated in the DB, and the auth file is still written
        // afterwards when setAuthProperties has set one.
        if (AnAController.isDBAnAEnabled()) {
            refreshTokenDB(authObject);
        }

        //To update auth file(auth tokens and last time connected TS)
        if (authPropertiesObject != null || !AnAController.isDBAnAEnabled())
            GoogleUtils.updateAuthFile(authPropertiesObject.getAuthProperties(), authObject);
    }

    @Override
    public APIStatsObject getStatsCollected()
    {
        return statsObject;
    }

    /**
     * To get Google Service Account Authorization token by constructing a JWT.
     * @return GoogleAuthObject
     * @throws Exception 
     */
    public GoogleAuthObject getGoogleAuthToken(String impersonateUserEmail) throws GoogleRequestException, Exception
    {
        String jwtAssertion = GoogleUtils.formulateServiceAccountJWT(impersonateUserEmail);
        return GoogleRequestHandler.getAuthTokenFromJWT(jwtAssertion);
    }

    /**
     * To revoke a valid auth token
     * @param accessToken
     * @return boolean
     * @throws Exception
     */
    public boolean revokeAuthToken(String accessToken) throws GoogleRequestException, Exception
    {
        if (AnAController.isDBAnAEnabled()) {
            try {
                // DB failures during revoke are ignored, and the method always reports success. In
                // file mode nothing is revoked.
                revokeAuthTokenDB(accessToken);
            } catch (DGJdbcException | AnAException e) {
            }
        }
        return true;
    }

    /**
     * To check if auth token is still valid
     * @param authToken
     * @return
     * @throws Exception 
     */
    public boolean isAuthTokenValid(String authToken) throws Exception
    {
        if (authToken == null)
        {
            //If then you check from file, make sure you reload the file to see if the access token is still null:
            if (retrieveAccessTokenFromAuthFile() == null)
            {
                return false;
            }
        }

        long expiry = retrieveTokenExpiryFromAuthFile();
        // The calling method takes care of refreshing a token.
        if (expiry != -1)
        {
            try
            {
                // The token is valid only strictly before its expiry. An expiry of -1 always
                // counts as invalid.
                return (System.currentTimeMillis() < expiry) ? true : false;
            }
            catch (Exception ex)
            {
                return false;//Assume it to be invalid, so that the token is refreshed.
            }
        }
        return false;
    }

    /**
     * Decrypts the access token stored in the auth properties and sets it as the current access token.
     * @throws Exception 
     */
    private void loadAndDecryptCurrentAccessToken() throws Exception
    {
        String accessToken = authPropertiesObject.getValue("access_token");

        //If no errors are thrown, set the current token in the auth properties.
        if (accessToken != null)
        {
            accessToken = CloudUtils.decryptAuthInfo(accessToken);
            authPropertiesObject.setCurrentAccessToken(accessToken);
        }
    }

    /**
     * To retrieve the users of the configured customer/domain, retrying on rate limit errors.
     * @param authToken
     * @return
     * @throws RateLimitsExceededException 
     * @throws InvalidTokenException 
     * @throws GoogleRequestException 
     * @throws ItemNotFoundException 
     * @throws Exception 
     */
    public GoogleUserObjectList getAllUsers(String authToken)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        return this.getAllUsers(authToken, true);
    }

    /**
     * To retrieve the users of the configured customer/domain.
     * @param authToken
     * @param handleRLERecursively, indicates if the class will attempt to handle rate limit errors
     * @return
     * @throws RateLimitsExceededException 
     * @throws InvalidTokenException 
     * @throws GoogleRequestException 
     * @throws ItemNotFoundException 
     * @throws Exception 
     */
    public GoogleUserObjectList getAllUsers(String authToken, boolean handleRLERecursively)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        String adminToken = authToken;
        boolean retry = false;
        GoogleUserObjectList users = null;

        String customerId = retrievePropertyValueFromAuthFile("customer_id");
        String domain = retrievePropertyValueFromAuthFile("customer_domain");

        try
        {
            users = GoogleRequestHandler.getUsers(authToken, customerId, domain);
        }
        catch (Exception ex)
        {
            // Only an invalid token, or a rate limit when handleRLERecursively is true, gets one
            // retry. Every other exception, and a second failure on the retry, goes straight to
            // the caller.
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                // The admin listing recovers through checkForChangedToken, which shares the stored
                // admin token. Per-user calls below mint a fresh impersonation token for userEmail
                // instead.
                adminToken = checkForChangedToken();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            LogUtils.log("Retrying call getAllUsers due to exception " + ex, Level.ERROR);

            users = GoogleRequestHandler.getUsers(adminToken, customerId, domain);
        }

        return users;
    }

    /**
     * To retrieve the files of a folder in a user's Google Drive.
     * @param authToken
     * @param userEmail
     * @param folderId
     * @return
     * @throws RateLimitsExceededException
     * @throws InvalidTokenException
     * @throws GoogleRequestException
     * @throws ItemNotFoundException
     * @throws Exception
     */
    public GoogleFileObjectList getFilesForUser(String authToken, String userEmail, String folderId)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        return this.getFilesForUser(authToken, userEmail, folderId, true);
    }

    /**
     * To retrieve the files of a folder in a user's Google Drive.
     * @param authToken
     * @param userEmail
     * @param folderId
     * @param handleRLERecursively, indicates if the class will attempt to handle rate limit errors
     * @return
     * @throws RateLimitsExceededException
     * @throws InvalidTokenException
     * @throws GoogleRequestException
     * @throws ItemNotFoundException
     * @throws Exception
     */
    public GoogleFileObjectList getFilesForUser(String authToken, String userEmail,
                                                String folderId, boolean handleRLERecursively)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        String userToken = authToken;
        boolean retry = false;
        GoogleFileObjectList files = null;

        try
        {
            files = GoogleRequestHandler.getFilesForUser(userToken, userEmail, folderId);
        }
        catch (Exception ex)
        {
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                // A new token is requested impersonating userEmail; the caller's authToken is not
                // reused for the retry.
                GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                {
                    throw new InvalidTokenException(1, "Invalid Token:null");
                }
                userToken = userAuthObj.getAccess_token();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            LogUtils.log("Retrying call getFilesForUser due to exception " + ex, Level.ERROR);

            files = GoogleRequestHandler.getFilesForUser(userToken, userEmail, folderId);
        }

        return files;
    }

    /**
     * To get metadata of a file/folder.
     * @param authToken
     * @param fileId
     * @return
     * @throws Exception 
     */
    public GoogleFileObject getFileMetadata(String authToken, String userEmail, String fileId)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        return this.getFileMetadata(authToken, userEmail, fileId, true);
    }

    /**
     * To get metadata of a file/folder.
     * @param authToken
     * @param fileId
     * @param handleRLERecursively, indicates if the class will recursively attempt to handle rate limit errors
     * @return
     * @throws Exception 
     */
    public GoogleFileObject getFileMetadata(String authToken, String userEmail,
                                                String fileId, boolean handleRLERecursively)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        String userToken = authToken;
        boolean retry = false;
        GoogleFileObject file = null;

        try
        {
            file = GoogleRequestHandler.getFileMetadata(userToken, fileId);
        }
        catch (Exception ex)
        {
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                {
                    throw new InvalidTokenException(1, "Invalid Token:null");
                }
                userToken = userAuthObj.getAccess_token();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            LogUtils.log("Retrying call getFileMetadata due to exception " + ex, Level.ERROR);

            file = GoogleRequestHandler.getFileMetadata(userToken, fileId);
        }

        return file;
    }

    /**
     * To export/download a file from Google Drive.
     * @param authToken, the access token
     * @param mimeType, the MIME type of the file
     * @param filename, the location to download file to
     * @return
     * @throws Exception 
     */
    public boolean downloadFile(String authToken, String userEmail, String fileId, String mimeType,
                                    String filename)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        return this.downloadFile(authToken, userEmail, fileId, mimeType, filename, true);
    }

    /**
     * To export/download a file from Google Drive.
     * @param authToken, the access token
     * @param mimeType, the MIME type of the file
     * @param filename, the location to download file to
     * @param handleRLERecursively, indicates if the class will recursively attempt to handle rate limit errors
     * @return
     * @throws Exception 
     */
    public boolean downloadFile(String authToken, String userEmail, String fileId,
                                String mimeType, String filename, boolean handleRLERecursively)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        String userToken = authToken;
        boolean retry = false;
        boolean downloaded = false;

        try
        {
            downloaded = GoogleRequestHandler.downloadFile(userToken, fileId, mimeType, filename);
        }
        catch (Exception ex)
        {
            // A 403 is never retried here. It goes to the export-link path, which gets the
            // original authToken and the same rate-limit flag.
            if (ex instanceof GoogleRequestException &&
                    ((GoogleRequestException) ex).getErrorCode() == HttpStatus.SC_FORBIDDEN)
            {
                //On a 403 error, fall back to downloading through the export link.
                LogUtils.log("Retrying downloadFile due to status code 403 and message :"
                                + ex.getMessage(), Level.ERROR);
                return handleDownloadForForbiddenError(authToken, userEmail, fileId,
                                                    mimeType, filename, handleRLERecursively);
            }
            else
            {
                retry = (ex instanceof InvalidTokenException) ||
                            ((ex instanceof RateLimitsExceededException && handleRLERecursively));
                if (!retry)
                {
                    throw ex;
                }

                if (ex instanceof InvalidTokenException)
                {
                    GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                    if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                    {
                        throw new InvalidTokenException(1, "Invalid Token:null");
                    }
                    userToken = userAuthObj.getAccess_token();
                }

                if (ex instanceof RateLimitsExceededException)
                {
                    handleRateLimitError((RateLimitsExceededException) ex);
                }
                LogUtils.log("Retrying call downloadFile due to exception " + ex, Level.ERROR);

                downloaded = GoogleRequestHandler.downloadFile(userToken, fileId, mimeType, filename);
            }
        }

        return downloaded;
    }

    /**
     * To download a file when a 403 error is returned by the regular download.
     * First export link is fetched for the Google type. 
     * Then get content using the export links and save to file using the local file path. 
     * @param authToken
     * @param userEmail
     * @param fileId
     * @param mimeType
     * @param filename
     * @param handleRLERecursively
     * @return
     * @throws RateLimitsExceededException
     * @throws InvalidTokenException
     * @throws GoogleRequestException
     * @throws ItemNotFoundException
     * @throws Exception
     */
    private boolean handleDownloadForForbiddenError(String authToken, String userEmail, String fileId,
                                                    String mimeType, String filename,
                                                    boolean handleRLERecursively)
        throws RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, ItemNotFoundException, Exception
    {
        String userToken = authToken;
        boolean retry = false;
        boolean downloaded = false;
        String exportLink = null;
        try {
            // getExportLink maps the file's MIME type to an export type before asking for the
            // link.
            exportLink = GoogleRequestHandler.getExportLink(userToken, fileId,
                                                            GoogleUtils.getExportMimeType(mimeType));
            downloaded = GoogleRequestHandler.downloadFileUsingExportLink(userToken, exportLink, filename);
        }
        catch (Exception ex)
        {
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                {
                    throw new InvalidTokenException(1, "Invalid Token:null");
                }
                userToken = userAuthObj.getAccess_token();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            LogUtils.log("Retrying call handleDownloadForLargeOnlineFiles due to exception " + ex, Level.ERROR);

            // If the exception came from getExportLink, the link is asked for again.
            if (exportLink == null)
                exportLink = GoogleRequestHandler.getExportLink(userToken, fileId,
                                                                GoogleUtils.getExportMimeType(mimeType));
            downloaded = GoogleRequestHandler.downloadFileUsingExportLink(userToken, exportLink, filename);
        }

        return downloaded;
    }

    /**
     * To copy a file to a new location and if needed, with a different name.
     * @param authToken
     * @param fileId
     * @param parentId
     * @return
     * @throws IOException
     * @throws Exception
     */
    public boolean copyFile(String authToken, String userEmail, String fileId,
                            String parentId, String newFileName)
        throws IOException, RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, Exception
    {
        return this.copyFile(authToken, userEmail, fileId, parentId, newFileName, true);
    }

    /**
     * To copy a file to a new location and if needed, with a different name.
     * @param authToken
     * @param fileId
     * @param parentId
     * @param handleRLERecursively, indicates if the class will recursively attempt to handle rate limit errors
     * @return
     * @throws IOException
     * @throws Exception
     */
    public boolean copyFile(String authToken, String userEmail, String fileId,
                            String parentId, String newFileName, boolean handleRLERecursively)
        throws IOException, RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, Exception
    {
        String userToken = authToken;
        boolean retry = false;

        try
        {
            return GoogleRequestHandler.copyFile(userToken, fileId, parentId, newFileName);
        }
        catch (Exception ex)
        {
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                {
                    throw new InvalidTokenException(1, "Invalid Token:null");
                }
                userToken = userAuthObj.getAccess_token();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            LogUtils.log("Retrying call copyFile due to exception " + ex, Level.ERROR);

            // Returns the result of the single retry; a second failure propagates.
            return GoogleRequestHandler.copyFile(userToken, fileId, parentId, newFileName);
        }
    }

    /**
     * To delete a file.
     * @param authToken
     * @param fileId
     * @return
     * @throws IOException
     * @throws Exception
     */
    public boolean deleteFile(String authToken, String userEmail, String fileId)
        throws IOException, RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, Exception
    {
        return this.deleteFile(authToken, userEmail, fileId, true);
    }

    /**
     * To delete a file.
     * @param authToken
     * @param fileId
     * @param handleRLERecursively, indicates if the class will recursively attempt to handle rate limit errors
     * @return
     * @throws IOException
     * @throws Exception
     */
    public boolean deleteFile(String authToken, String userEmail, String fileId, boolean handleRLERecursively)
        throws IOException, RateLimitsExceededException, InvalidTokenException,
               GoogleRequestException, Exception
    {
        String userToken = authToken;
        boolean retry = false;

        try
        {
            return GoogleRequestHandler.deleteFile(userToken, fileId);
        }
        catch (Exception ex)
        {
            retry = (ex instanceof InvalidTokenException) ||
                        ((ex instanceof RateLimitsExceededException && handleRLERecursively));
            if (!retry)
            {
                throw ex;
            }

            if (ex instanceof InvalidTokenException)
            {
                GoogleAuthObject userAuthObj = getGoogleAuthToken(userEmail);
                if (userAuthObj == null || userAuthObj.getAccess_token() == null)
                {
                    throw new InvalidTokenException(1, "Invalid Token:null");
                }
                userToken = userAuthObj.getAccess_token();
            }

            if (ex instanceof RateLimitsExceededException)
            {
                handleRateLimitError((RateLimitsExceededException) ex);
            }
            // Unlike the other retrying methods, this retry is not logged.
            return GoogleRequestHandler.deleteFile(userToken, fileId);
        }
    }

    /**
     * This method retrieves the Google Drive Id of the folder given a path.
     */
    public String searchForFolderId(String authToken, String folderPath)
        throws InvalidTokenException, GoogleRequestException, ItemNotFoundException, Exception
    {
        GoogleFileObject searchItem = searchForFolderDriveIdItem(authToken, folderPath);
        if (searchItem == null)
        {
            throw new ItemNotFoundException("Folder not found");
        }
        return searchItem.getId();
    }

    /**
     * This method retrieves the Google Drive GoogleFileObject item given a path.
     * @param authToken
     * @param folderPath
     * @return
     * @throws InvalidTokenException
     * @throws GoogleRequestException
     * @throws ItemNotFoundException
     * @throws Exception
     */
    public GoogleFileObject searchForFolderDriveIdItem(String authToken, String folderPath)
        throws InvalidTokenException, GoogleRequestException, ItemNotFoundException, Exception
    {
        // A null authToken passes this check whenever the auth file or DB holds a token and its
        // expiry is still in the future.
        if (isAuthTokenValid(authToken) == false)
        {
            throw new InvalidTokenException(2, "Invalid Token");
        }

        if (folderPath == null || folderPath.isEmpty())
        {
            throw new Exception("Invalid folder path");
        }

        String lookupFolderPath = folderPath;

        // Strips one leading slash so that "/a/b" and "a/b" resolve the same way.
        if (lookupFolderPath.startsWith("/"))
        {
            lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
        }

        // Any path not starting with "root" is anchored at root. For example, "docs/2" becomes
        // "root/docs/2", which splits into ["root","docs","2"].
        if (!(lookupFolderPath.equals("root") || lookupFolderPath.startsWith("root/")))
            lookupFolderPath = "root/" + lookupFolderPath;

        String[] folders = lookupFolderPath.split("/");

        if (folders == null || folders.length == 0)
        {
            throw new Exception("Incorrect Folder Path");
        }

        GoogleFileObjectList folderItems = null;
        //Start from root id and then traverse across children
        String currentFolderId = "root";
        String nextFolderName = null;
        String nextFolderId = null;
        GoogleFileObject googleDriveItem = null;

        // Starts at index 1 because index 0 is always the "root" segment. A path of just "root"
        // returns null, not the root item.
        for (int i = 1; i < folders.length; i++)
        {
            nextFolderName = folders[i];
            // Each level lists the children of the current folder as the admin_email user. The
            // call retries once on an invalid token or a rate limit.
            folderItems = getFilesForUser(authToken, retrieveLoggedInUserNameFromAuthFile(), currentFolderId);
            if (folderItems == null || folderItems.getFiles() == null)
            {
                throw new ItemNotFoundException("Folder not found");
            }
            for (GoogleFileObject item : folderItems.getFiles())
            {
                // Folder names match case-insensitively, and the first match wins if names repeat.
                if (item.isFolder() && item.getName().equalsIgnoreCase(nextFolderName))
                {
                    nextFolderId = item.getId();
                    googleDriveItem = item;
                    break;
                }
            }
            if (nextFolderId == null)
            {
                throw new ItemNotFoundException("Folder not found");
            }
            currentFolderId = nextFolderId;
            // Reset so that a miss at the next level throws instead of reusing the previous
            // folder's id.
            nextFolderId = null;
        }
        return googleDriveItem;
    }

    /**
     * To check for a changed token in the file if refresh call does not return an exception.
     * Retrieves changed token.
     * @return
     * @throws InvalidTokenException
     */
    private String checkForChangedToken() throws InvalidTokenException, Exception
    {
        if (AnAController.isDBAnAEnabled()) {
            try {
                return checkForChangedTokenDB();
            } catch (InvalidTokenException iex) {
                // Only the first thread to see an invalid DB token refreshes it; others wait on
                // the class lock, then re-check needsTokenRefresh so they do not refresh again.
                // The lock is class-wide, so it covers every instance of this manager.
                synchronized(GoogleServiceManager.class) {
                    // Only the first worker thread to get an invalid token exception enters here; the
                    // token is refreshed in the db.  The current worker threads are paused via synchronization.
                    if (needsTokenRefresh()) {
                        refreshToken();
                    }
                }
                // Read once more after the refresh; a token still invalid throws to the caller.
                return checkForChangedTokenDB();
            }
        }

        // Waits one second before checking the file, which gives a concurrent refresh time to
        // write the new token.
        CloudUtils.pauseRequests(1000L);

        // Refreshes only if nobody else has updated the auth file. A failed refresh throws to the
        // caller of checkForChangedToken.
        if (!authPropertiesObject.hasBeenUpdated())
            refreshToken(); // will throw an exception if can't, the error needs to be handled by the caller

        // The file is reloaded even when refreshToken just wrote it, so the in-memory token always
        // matches what is on disk.
        authPropertiesObject.reloadAuthFile();
        loadAndDecryptCurrentAccessToken();
        String currentToken = retrieveAccessTokenFromAuthFile();
        // An empty token counts as invalid, the same as a missing one.
        if (currentToken == null || currentToken.isEmpty())
        {
            throw new InvalidTokenException(1, "Invalid Token:null");
        }
        return currentToken;
    }

    /**
     * This method will log the event of a Rate Limits Exceeded error to output destination and update stats counter.
     * @param rlex
     */
    private void handleRateLimitError(RateLimitsExceededException rlex)
    {
        // The pause happens inside CloudUtils.handleRateLimit, before the caller retries. Its
        // duration is added to the stats.
        int pauseTime  = CloudUtils.handleRateLimit(rlex);
        statsObject.incrementNumRateLimitErrors();
        statsObject.addToRateLimitsPauseTime(pauseTime);
    }

    /*
     * DB methods
     */

    private String retrieveAccessTokenFromDB() throws Exception {
        AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
        return ((token != null) ? token.getToken() : null);
    }

    private String retrieveEncryptedAccessTokenFromDB() {
        try {
            String token = retrieveAccessTokenFromDB();
            // The DB keeps the plain token, so it is encrypted here to match the file-mode return
            // value.
            return ((token != null) ? CloudUtils.encryptAuthInfo(token) : null);
        } catch (Exception e) {
            return null;
        }
    }

    private String retrieveTokenTypeFromDB() {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            return ((token != null) ? token.getTokenType().getTokenType() : null);
        } catch (AnAException | DGJdbcException e) {
            return null;
        }
    }

    private String retrieveConnectionScopeFromDB() {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            return ((token != null) ? token.getScopesRaw() : null);
        } catch (AnAException | DGJdbcException e) {
            return null;
        }
    }

    private long retrieveTokenExpiryFromDB() {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            return ((token != null) ? token.getExpiryTimeMillis() : -1L);
        } catch (AnAException | DGJdbcException e) {
            return -1L;
        }
    }

    private String retrievePropertyValueFromDB(String property) {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            return (((token != null) && (token.getResourceOwnerDetails() != null)) ?
                        token.getResourceOwnerDetails().get(property) : null);
        } catch (AnAException | DGJdbcException e) {
            return null;
        }
    }

    private long retrieveLastConnectionTimeFromDB() {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            // An invalid DB token reports 0 as the last connection time, the same as having no
            // token.
            return (((token != null) && token.isValid()) ? token.getLastConnectedTS() : 0L);
        } catch (AnAException | DGJdbcException e) {
            return 0L;
        }
    }

    private CloudConnectionStatusType retrieveLastConnectionStatusFromDB() {
        try {
            AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
            return ((token != null) ? token.getLastConnectStatus() : CloudConnectionStatusType.NOT_CONNECTED);
        } catch (AnAException | DGJdbcException e) {
            return CloudConnectionStatusType.NOT_CONNECTED;
        }
    }

    private boolean needsTokenRefreshDB() throws Exception {
        AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
        // No DB token means no refresh is requested.
        return (((token != null) && token.needsRefresh()) ? true : false);
    }

    private String checkForChangedTokenDB() throws InvalidTokenException, Exception {
        AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
        if ((token != null) && token.isValid()) {
            return token.getToken();
        }
        // The message tells a missing token apart from one that exists but is not valid.
        throw new InvalidTokenException(1, "Invalid Token:" + ((token == null) ? "null" : "expired"));
    }

    private void refreshTokenDB(GoogleAuthObject authObject) throws AnAException, DGJdbcException, Exception {
        AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.GOOGLE, "0");
        GoogleUtils.updateAuthToken(token, authObject);
    }

    private void revokeAuthTokenDB(String authToken) throws DGJdbcException, AnAException {
        AnAManager.getInstance().revokeToken(CloudProviderType.GOOGLE, "0", authToken);
    }

}
