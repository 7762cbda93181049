/*
 * Wraps the ShareFile calls made by ShareFileRequests with token handling and a single retry.
 * Credentials come from an auth properties file, or from the AnAManager token store when
 * AnAController reports DB mode. Callers first set a domain, through setDomain or
 * setAuthProperties, which also derives the apiSubDomain that the data requests are sent to. Each
 * request method catches InvalidTokenException and gets a possibly renewed token from
 * checkForChangedToken. On RateLimitsExceededException it records the pause in the shared
 * APIStatsObject instead, then repeats the call once. refreshToken always takes the DB path and
 * also rewrites the auth file when one was loaded, and main with private print helpers exercises
 * the calls against an account.
 */
package com.norrotra.api.cloud.external.sharefile;

import com.norrotra.api.cloud.ana.AnAException;
import com.norrotra.api.cloud.ana.AnAManager;
import com.norrotra.api.cloud.ana.ErrorCodes;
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

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.event.Level;

/**
 * Holds per-instance domain and auth state, so setDomain or setAuthProperties must run before any
 * request method; otherwise apiSubDomain stays null when it is passed to ShareFileRequests.
 */
public class ShareFileServicesManager implements ICloudServicesManager {
	
	/**
	 * Folder prefix that main joins with a file name to build the local download target.
	 */
	private static final String DOWNLOAD_PATH = "c:\\Temp-folder\\";
	
	/**
	 * Parsed auth file. It stays null until setAuthProperties runs, and every file-mode getter
	 * returns null, 0 or NOT_CONNECTED in that case.
	 */
	private AuthPropertiesObject authPropertiesObject = null;
	/**
	 * Account domain. getAuthTokenUsingCredentials and refreshTokenDB send it as is, while request
	 * calls use the derived apiSubDomain.
	 */
	private String domain = null;
	/**
	 * Host part derived from domain by ShareFileUtils.getApiSubDomain and passed as the first
	 * argument of every ShareFileRequests data call.
	 */
	private String apiSubDomain = null;
	private ShareFileRequests shareFileRequestsHandler = null;
	
	/**
	 * Rate-limit counters kept for the life of this instance; getStatsCollected returns this same
	 * object, not a copy.
	 */
	private APIStatsObject statsObject = new APIStatsObject();
		
	/**
	 * Logs to standard output at error level through the OutputStream constructor.
	 */
	public ShareFileServicesManager()
	{
		this(System.out,LogUtils.LOG_LEVEL_ERROR);
	}
	
	public ShareFileServicesManager(BufferedWriter logWriter, int logLevel)
	{
		// Log settings go to LogUtils, which is called statically throughout, so they are not held
		// by this instance.
		LogUtils.setLogParameters(logWriter, logLevel);
		shareFileRequestsHandler = new ShareFileRequests();
	}
	
	public ShareFileServicesManager(OutputStream logOutputStream, int logLevel)
	{
		LogUtils.setLogParameters(logOutputStream, logLevel);
		shareFileRequestsHandler = new ShareFileRequests();
	}
	
	/**
	 * Loads the auth file and, when it holds entries, decrypts the access token into memory, then
	 * sets domain and apiSubDomain. An unloaded or empty file leaves domain untouched and is only
	 * logged.
	 */
	@Override
	public void setAuthProperties(String authTokenInfoFileName) throws Exception {
		authPropertiesObject = new AuthPropertiesObject(authTokenInfoFileName);
		if(authPropertiesObject.isLoaded() && !authPropertiesObject.isEmpty())
		{
			// Must run before any token getter, since retrieveAccessTokenFromAuthFile reads the
			// decrypted copy held in authPropertiesObject, not the raw file value.
			loadAndDecryptCurrentAccessToken();
			// In DB mode the domain comes from the stored token's owner details even though a file
			// was just loaded.
			domain = retrieveAccountDomainFromAuthFile();
			apiSubDomain = ShareFileUtils.getApiSubDomain(domain);
		}
		else
		{
			LogUtils.log("Auth properties file was not loaded or is empty", Level.INFO);
		}
	}
	
	/**
	 * Lets callers work without an auth file, as main does before requesting a token with
	 * credentials.
	 */
	@Override
	public void setDomain(String domain)
	{
		this.domain = domain;
		this.apiSubDomain = ShareFileUtils.getApiSubDomain(this.domain);
	}
	
	/**
	 * DB mode wins over the file, and it is checked before the null check, so a missing file does
	 * not matter there.
	 */
	@Override
	public String retrieveAccountDomainFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("domain");
		}
		
		if(authPropertiesObject == null)
		{
			return null;
		}
		
		return authPropertiesObject.getValue("domain");
	}
	
	/**
	 * Returns the decrypted access token. In file mode, when no decrypted token is cached yet, it
	 * reloads the file once and decrypts again, so a token written by another process after
	 * startup is picked up.
	 */
	@Override
	public String retrieveAccessTokenFromAuthFile() throws Exception
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveAccessTokenFromDB();
		}
		
		// An empty file counts as having no token, so the reload path is skipped.
		if(authPropertiesObject == null || authPropertiesObject.isEmpty()) {
			return null;
		}
		String accessToken = authPropertiesObject.getCurrentAccessToken();
		if(authPropertiesObject.getCurrentAccessToken() == null)
		{
			// Reload comes before decrypting so that loadAndDecryptCurrentAccessToken sees the
			// freshest auth_token value; if the file still has none the method returns null.
			authPropertiesObject.reloadAuthFile();
			loadAndDecryptCurrentAccessToken();
			accessToken = authPropertiesObject.getCurrentAccessToken();
		}
		return accessToken;
	}

	/**
	 * Returns the token in its stored encrypted form. In DB mode the plain token is encrypted here
	 * so both modes give callers the same form.
	 */
	@Override
	public String retrieveEncryptedAccessTokenFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveEncryptedAccessTokenFromDB();
		}

		if(authPropertiesObject == null) {
			return null;
		}

		return authPropertiesObject.getValue("auth_token");
	}

	
	/**
	 * The refresh token is stored encrypted in the file and decrypted on each call. The DB path
	 * returns the value as the token record holds it.
	 */
	@Override
	public String retrieveRefreshTokenFromAuthFile() {
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveRefreshTokenFromDB();
		}
		
		if(authPropertiesObject == null) {
			return null;
		}
		String refreshToken = authPropertiesObject.getValue("refresh_token");
		refreshToken = CloudUtils.decryptAuthInfo(refreshToken);
		return refreshToken;
	}
	
	/**
	 * Username for the credentials grant, used by refreshTokenDB when no refresh token exists and
	 * by isAuthTokenValid as a sign that credentials are configured.
	 */
	public String retrieveAccountUsernameFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("username");
		}
		
		if(authPropertiesObject == null) {
			return null;
		}
		return authPropertiesObject.getValue("username");
	}
	
	/**
	 * A missing password is decrypted as an empty string rather than passed on as null, in both
	 * modes. In file mode it returns null only when no file was set.
	 */
	private String retrieveAccountPasswordFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			String pass = retrieveLoggedInAdminDetailsFromDB("password");
			return CloudUtils.decryptAuthInfo(pass != null ? pass : "");
		}
		
		if(authPropertiesObject == null) {
			return null;
		}
		String password = authPropertiesObject.getValue("password");
		return CloudUtils.decryptAuthInfo(password != null ? password : "");
	}
	
	/**
	 * Returns epoch-style timestamp from the file or DB, and 0 whenever nothing is known. In DB
	 * mode a token that fails isValid also yields 0.
	 */
	@Override
	public long retrieveLastConnectionTimeFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLastConnectionTimeFromDB();
		}
		
		if(authPropertiesObject == null) {
			return 0;
		}
		String connectionTSValue = authPropertiesObject.getValue("last_connected_timestamp");
		// A missing key yields 0 without calling the parser.
		if(connectionTSValue == null) return 0;
		return CloudUtils.parseForTimestamp(connectionTSValue);
	}
	
	/**
	 * Maps the stored status to CloudConnectionStatusType, defaulting to NOT_CONNECTED for a
	 * missing file, a missing key or an unreadable value.
	 */
	@Override
	public CloudConnectionStatusType retrieveLastConnectionStatusFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLastConnectionStatusFromDB();
		}
		
		if(authPropertiesObject == null) {
			return CloudConnectionStatusType.NOT_CONNECTED;
		}
		String connectionStatusValue = authPropertiesObject.getValue("last_connection_status");
		if(connectionStatusValue == null) return CloudConnectionStatusType.NOT_CONNECTED;
		CloudConnectionStatusType status = CloudConnectionStatusType.NOT_CONNECTED;
		// The file holds the enum's ordinal as text, for example "2" is parsed to 2 and looked up
		// through toOrdinal.
		try{
			int statusOrdinal = Integer.parseInt(connectionStatusValue);
			status = CloudConnectionStatusType.toOrdinal(statusOrdinal);
		}
		catch(IllegalArgumentException ilex)
		{
			if(LogUtils.isInfo())
				LogUtils.log("Invalid status argument found in auth file", Level.INFO);
		}
		return status;
	}
	
	/**
	 * In file mode a refresh is needed only when a file is loaded, an access token can be read,
	 * and the file is at least 7 hours old. For example, 6 hours gives false and 7 gives true. DB
	 * mode delegates to the token record's own needsRefresh.
	 */
	@Override
	public boolean needsTokenRefresh() throws Exception
	{			
		if(AnAController.isDBAnAEnabled())
		{
			return needsTokenRefreshDB();
		}
		
		if(authPropertiesObject == null || !authPropertiesObject.isLoaded()) 
		{ 
			return false;
		}
		
		// This may reload the file and decrypt the token, as a side effect of checking for one.
		String accessToken = retrieveAccessTokenFromAuthFile();
		if(accessToken == null) 
		{
			return false;
		}
		//refresh once the auth file is at least 7 hours old
		int hoursSinceLastUpdate = authPropertiesObject.getHoursSinceLastUpdate();		
		if(hoursSinceLastUpdate < 7)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Exposes the live counters filled by handleRateLimitError.
	 */
	@Override
	public APIStatsObject getStatsCollected() {
		return this.statsObject;
	}
	
	//checks for changed access token in case another connector instance was able to
	//get new authorization token before this one did
	private String checkForChangedToken() throws InvalidTokenException, Exception
	{
		// In DB mode another process may already have written a fresh token, so the stored token
		// is read first and a refresh is attempted only if it is invalid.
		if(AnAController.isDBAnAEnabled())
		{
			try
			{
				return checkForChangedTokenDB();
			}
			catch(InvalidTokenException iex)
			{
				//refresh token
				synchronized(ShareFileServicesManager.class)
				{
					if(this.needsTokenRefresh())
					{
						refreshToken();
					}
				}
				
				// Read once more; a token still invalid throws to the caller.
				return this.checkForChangedTokenDB();
			}
		}

		// File mode waits one second so another process has a chance to finish rewriting the auth
		// file before hasBeenUpdated is checked.
		CloudUtils.pauseRequests(1000);
		// Only when no other writer updated the file does this instance refresh the token itself.
		if(!authPropertiesObject.hasBeenUpdated())
		{
			this.refreshToken();
		}
		// The file is reloaded and decrypted in either case, so the token read below reflects
		// whichever refresh happened.
		authPropertiesObject.reloadAuthFile();
		loadAndDecryptCurrentAccessToken();
		LogUtils.log("Auth parameters have been updated", Level.INFO);
		
		String currentToken = retrieveAccessTokenFromAuthFile();
		// An empty or missing token after all of this is turned into InvalidTokenException, which
		// the request methods then propagate to their caller.
		if(currentToken == null || currentToken.isEmpty()) throw new InvalidTokenException(1, "Invalid Token:null");
		return currentToken;
	}
	
	/**
	 * Copies the file's auth_token, decrypted, into authPropertiesObject as the current token. A
	 * missing value leaves any earlier current token in place.
	 */
	private void loadAndDecryptCurrentAccessToken() throws Exception {
		String accessToken = authPropertiesObject.getValue("auth_token");
		if(accessToken != null)
		{
			accessToken = CloudUtils.decryptAuthInfo(accessToken);
			authPropertiesObject.setCurrentAccessToken(accessToken);
		}
	}
	
	/**
	 * Hands the exception to CloudUtils.handleRateLimit and records one more rate-limit error plus
	 * the pause length it returns in the shared stats.
	 */
	private void handleRateLimitError(RateLimitsExceededException rlex)
	{
		int pauseTime = CloudUtils.handleRateLimit(rlex);
		statsObject.incrementNumRateLimitErrors();
		statsObject.addToRateLimitsPauseTime(pauseTime);
	}
	
	/**
	 * Returns false without a request only when no token is passed and no username is stored.
	 * Otherwise it verifies the given token, or the stored one when none is given, against
	 * apiSubDomain.
	 */
	public boolean isAuthTokenValid(String authToken) throws IOException, ShareFileRequestException, Exception
	{
		if(authToken == null && this.retrieveAccountUsernameFromAuthFile() == null)
		{
			return false;
		}
		
		String accessToken = (authToken != null) ? authToken : this.retrieveAccessTokenFromAuthFile();
		return this.shareFileRequestsHandler.verifyAuthToken(this.apiSubDomain, accessToken);
	}
	
	/**
	 * Requests a token with the password grant using the OAuth client stored under SHAREFILE and
	 * "0". It returns null, after logging, when that client record does not exist.
	 */
	public ShareFileAuthObject getAuthTokenUsingCredentials(String userName, String password) throws IOException, ShareFileRequestException, Exception {
		AuthClient client = AnAManager.getInstance().getClient(CloudProviderType.SHAREFILE, "0");
		if(client == null)
		{
			LogUtils.log("Sharefile OAuth client not found in DB", Level.ERROR);
			return null;
		}
		// Uses domain, not apiSubDomain, so setDomain or setAuthProperties must have run first.
		return this.shareFileRequestsHandler.getAuthTokenUsingCredentials(client.getClientId(), 
				client.getClientSecret(), this.domain, userName, password);
	}
	
	/**
	 * Both file and DB modes refresh through refreshTokenDB; the file is updated there as a
	 * secondary copy.
	 */
	@Override
	public void refreshToken()  throws IOException, ShareFileRequestException, Exception
	{
		this.refreshTokenDB();
	}
	
	/**
	 * Revocation goes through the AnAManager token store, not a direct ShareFile call.
	 */
	public void revokeAuthToken(String authToken) throws Exception {		
		this.revokeAuthTokenDB(authToken);
	}
	
	/**
	 * Default overload: rate-limit errors are handled once and the call retried.
	 */
	public ShareFileAccountObject getEmployeesList(String authToken)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception{
		return getEmployeesList(authToken, true);
	}
	
	/**
	 * Makes one call and, on InvalidTokenException, or on RateLimitsExceededException when
	 * handleRLERecursively is true, repairs the cause and makes exactly one more call. Any other
	 * exception, or any failure of the second call, propagates unchanged.
	 */
	public ShareFileAccountObject getEmployeesList(String authToken, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileAccountObject employeeList = null;
		try {
			employeeList = this.shareFileRequestsHandler.getEmployeesList(this.apiSubDomain, adminToken);
		}
		catch(Exception ex)
		{
			// InvalidTokenException is retried regardless of the flag; the flag only controls
			// rate-limit retries.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getEmployeesList due to exception " + ex, Level.INFO);
			// Sits outside the try, so a second failure, including another rate-limit error, goes
			// straight to the caller.
			employeeList = this.shareFileRequestsHandler.getEmployeesList(this.apiSubDomain, adminToken);
			
		}
		return employeeList;
	}
	
	/**
	 * Same one-retry wrapper as getEmployeesList, here for the clients list.
	 */
	public ShareFileAccountObject getClientsList(String authToken)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getClientsList(authToken, true);
	}
	
	public ShareFileAccountObject getClientsList(String authToken, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileAccountObject clientList = null;
		try {
			clientList = this.shareFileRequestsHandler.getClientsList(this.apiSubDomain, adminToken);
		}
		catch(Exception ex)
		{
			// Same retry rule: invalid tokens are always retried, and rate limits only when
			// handleRLERecursively is true.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getClientsList due to exception " + ex, Level.INFO);
			// Single retry with the possibly renewed token; its exceptions are not caught.
			clientList = this.shareFileRequestsHandler.getClientsList(this.apiSubDomain, adminToken);
		}
		return clientList;
	}
	
	/**
	 * Fetches the root folder of the account behind the token, with one retry on a token or
	 * rate-limit error.
	 */
	public ShareFileFolderEntryMetadata getRootFolderForUser(String authToken)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getRootFolderForUser(authToken, true);
	}
	
	public ShareFileFolderEntryMetadata getRootFolderForUser(String authToken, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFolderEntryMetadata rootFolder = null;
		try {
			rootFolder = this.shareFileRequestsHandler.getRootFolderForUser(this.apiSubDomain, adminToken);
		}
		catch(Exception ex)
		{
			// A null result from the handler is not an error here and is returned as is.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getRootFolderForUser due to exception " + ex, Level.INFO);
			// Second and last attempt for getRootFolderForUser.
			rootFolder = this.shareFileRequestsHandler.getRootFolderForUser(this.apiSubDomain, adminToken);
		}
		return rootFolder;
	}

	/**
	 * Home folder of another user, looked up by userId with the admin token.
	 */
	public ShareFileFolderEntryMetadata getHomeFolderForGivenUser(String authToken, String userId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getHomeFolderForGivenUser(authToken, userId, true);
	}
	
	public ShareFileFolderEntryMetadata getHomeFolderForGivenUser(String authToken, String userId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFolderEntryMetadata homeFolder = null;
		try {
			homeFolder = this.shareFileRequestsHandler.getHomeFolderForGivenUser(this.apiSubDomain, adminToken, userId);
		}
		catch(Exception ex)
		{
			// Retries follow the same rule as the other request wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getHomeFolderForGivenUser due to exception " + ex, Level.INFO);
			homeFolder = this.shareFileRequestsHandler.getHomeFolderForGivenUser(this.apiSubDomain, adminToken, userId);
		}
		return homeFolder;
	}
	
	/**
	 * File box folder of the user given by userId, with the same single-retry handling.
	 */
	public ShareFileFileBoxObject getFileBoxFolderForGivenUser(String authToken, String userId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getFileBoxFolderForGivenUser(authToken, userId, true);
	}
	
	public ShareFileFileBoxObject getFileBoxFolderForGivenUser(String authToken, String userId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFileBoxObject fileBoxFolder = null;
		try {
			fileBoxFolder = this.shareFileRequestsHandler.getFileBoxFolderForGivenUser(this.apiSubDomain, adminToken, userId);
		}
		catch(Exception ex)
		{
			// Rate-limit retries can be turned off by passing false, which rethrows
			// RateLimitsExceededException at once.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getFileBoxFolderForGivenUser due to exception " + ex, Level.INFO);
			fileBoxFolder = this.shareFileRequestsHandler.getFileBoxFolderForGivenUser(this.apiSubDomain, adminToken, userId);
		}
		return fileBoxFolder;
	}
	
	/**
	 * Resolves a folder by its path; searchForFolderId and printFoldersAndFilesRecursively pass
	 * "/" to get the root.
	 */
	public ShareFileFolderEntryMetadata getFolderDetailsFromPath(String authToken, String path)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getFolderDetailsFromPath(authToken, path, true);
	}
	
	public ShareFileFolderEntryMetadata getFolderDetailsFromPath(String authToken, String path, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFolderEntryMetadata folder = null;
		try {
			folder = this.shareFileRequestsHandler.getFolderDetailsFromPath(this.apiSubDomain, adminToken, path);
		}
		catch(Exception ex)
		{
			// Token errors are retried even when handleRLERecursively is false.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getFolderDetailsFromPath due to exception " + ex, Level.INFO);
			folder = this.shareFileRequestsHandler.getFolderDetailsFromPath(this.apiSubDomain, adminToken, path);
		}
		return folder;
	}
	
	public ShareFileFolderObject getFolderDetailsWithItems(String authToken, String folderId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getFolderDetailsWithItems(authToken, folderId, true);
	}
	
	/**
	 * Returns the folder with its children, which searchForFolderId and printFolderItems walk.
	 */
	public ShareFileFolderObject getFolderDetailsWithItems(String authToken, String folderId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFolderObject folderObject = null;
		try {
			folderObject = this.shareFileRequestsHandler.getFolderDetailsWithItems(this.apiSubDomain, adminToken, folderId);
		}
		catch(Exception ex)
		{
			// Same single-retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getFolderDetailsWithItems due to exception " + ex, Level.INFO);
			folderObject = this.shareFileRequestsHandler.getFolderDetailsWithItems(this.apiSubDomain, adminToken, folderId);
		}
		return folderObject;
	}
	
	public ShareFileFolderEntryMetadata getFileMetadata(String authToken, String fileId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return getFileMetadata(authToken, fileId, true);
	}
	
	/**
	 * Returns metadata for one file id, with one retry on a token or rate-limit error.
	 */
	public ShareFileFolderEntryMetadata getFileMetadata(String authToken, String fileId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		ShareFileFolderEntryMetadata fileObject = null;
		try {
			fileObject = this.shareFileRequestsHandler.getFileMetadata(this.apiSubDomain, adminToken, fileId);
		}
		catch(Exception ex)
		{
			// Same retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call getFileMetadata due to exception " + ex, Level.INFO);
			fileObject = this.shareFileRequestsHandler.getFileMetadata(this.apiSubDomain, adminToken, fileId);
		}
		return fileObject;
	}
	
	public boolean downloadFile(String authToken, String fileId, String saveFileName)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return downloadFile(authToken, fileId, saveFileName, true);
	}
	
	/**
	 * The handler writes the file to saveFileName. On a retry the same path is passed again, so
	 * the second attempt targets the same local file.
	 */
	public boolean downloadFile(String authToken, String fileId, String saveFileName, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		boolean downloaded = false;
		try {
			downloaded = this.shareFileRequestsHandler.downloadFile(this.apiSubDomain, adminToken, fileId, saveFileName);
		}
		catch(Exception ex)
		{
			// Same retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call downloadFile due to exception " + ex, Level.INFO);
			downloaded = this.shareFileRequestsHandler.downloadFile(this.apiSubDomain, adminToken, fileId, saveFileName);
		}
		return downloaded;
	}
	
	public boolean copyFile(String authToken, String fileId, String destinationFolderId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return copyFile(authToken, fileId, destinationFolderId, true);
	}
	
	/**
	 * Copies fileId into destinationFolderId; a retry after a token or rate-limit error sends the
	 * copy request a second time.
	 */
	public boolean copyFile(String authToken, String fileId, String destinationFolderId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		boolean copied = false;
		try {
			copied = this.shareFileRequestsHandler.copyFile(this.apiSubDomain, adminToken, fileId, destinationFolderId);
		}
		catch(Exception ex)
		{
			// Same retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call copyFile due to exception " + ex, Level.INFO);
			copied = this.shareFileRequestsHandler.copyFile(this.apiSubDomain, adminToken, fileId, destinationFolderId);
		}
		return copied;
	}
	
	public boolean moveFile(String authToken, String fileId, String destinationFolderId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return moveFile(authToken, fileId, destinationFolderId, true);
	}
	
	/**
	 * Moves fileId into destinationFolderId, with the same single retry.
	 */
	public boolean moveFile(String authToken, String fileId, String destinationFolderId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		boolean moved = false;
		try {
			moved = this.shareFileRequestsHandler.moveFile(this.apiSubDomain, adminToken, fileId, destinationFolderId);
		}
		catch(Exception ex)
		{
			// Same retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call moveFile due to exception " + ex, Level.INFO);
			moved = this.shareFileRequestsHandler.moveFile(this.apiSubDomain, adminToken, fileId, destinationFolderId);
		}
		return moved;
	}
	
	public boolean deleteFile(String authToken, String fileId)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		return deleteFile(authToken, fileId, true);
	}
	
	/**
	 * Deletes fileId with one retry; the boolean comes from the handler's own result.
	 */
	public boolean deleteFile(String authToken, String fileId, boolean handleRLERecursively)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry=false;
		boolean deleted = false;
		try {
			deleted = this.shareFileRequestsHandler.deleteFile(this.apiSubDomain, adminToken, fileId);
		}
		catch(Exception ex)
		{
			// Same retry rule as the other wrappers.
			retry = (ex instanceof InvalidTokenException) || (ex instanceof RateLimitsExceededException && handleRLERecursively);
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				//revalidate token
				adminToken = this.checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				this.handleRateLimitError((RateLimitsExceededException) ex);
			}
			
			//retry call
			LogUtils.log("Retrying call deleteFile due to exception " + ex, Level.INFO);
			deleted = this.shareFileRequestsHandler.deleteFile(this.apiSubDomain, adminToken, fileId);
		}
		return deleted;
	}

	/**
	 * Walks the folder path one name at a time from the root, matching each name
	 * case-insensitively against folder children. It returns the last folder's id, or throws
	 * ItemNotFoundException at the first missing step.
	 */
	public String searchForFolderId(String authToken, String folderPath)throws InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, ItemNotFoundException, Exception
	{
		// The token is verified once up front; the calls below can still renew it on failure.
		if(!this.isAuthTokenValid(authToken))
		{
			throw new InvalidTokenException(2, "Invalid Token");
		}
		
		if(folderPath == null || folderPath.isEmpty())
		{
			throw new Exception("Invalid folder path");
		}
		//remove leading "/"
		String lookupFolderPath = folderPath;
		// Only one leading slash is removed. For example "/Docs/Marketing" becomes
		// "Docs/Marketing" and splits into two names.
		if(lookupFolderPath.startsWith("/"))
		{
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		String[] folders = lookupFolderPath.split("/");
		// split drops trailing empty strings, so a path of only slashes such as "//" leaves "/"
		// here and an empty array. A path of just "/" leaves one empty name instead, which must
		// match a child folder named "".
		if(folders == null || folders.length == 0) throw new Exception("Incorrect Folder Path");
		ShareFileFolderEntryMetadata rootFolder = getFolderDetailsFromPath(authToken, "/");
		if(rootFolder == null) throw new ItemNotFoundException("Folder not found");
		ShareFileFolderObject folderObject = null;
		String currentFolderId = rootFolder.getId();
		String nextFolderId = null;
		for(String folder : folders)
		{
			folderObject = this.getFolderDetailsWithItems(authToken, currentFolderId);
			if(folderObject == null || folderObject.getChildren() == null) throw new ItemNotFoundException("Folder not found");
			for(ShareFileFolderEntryMetadata entry : folderObject.getChildren())
			{
				// The first matching child folder wins if several share a name that differs only
				// in case.
				if(entry.isFolder() && entry.getFileName().equalsIgnoreCase(folder))
				{
					nextFolderId = entry.getId();
					break;
				}
			}
			if(nextFolderId == null) throw new ItemNotFoundException("Folder not found");
			
			currentFolderId = nextFolderId;
			// Reset so that a miss at the next level is detected instead of reusing this level's
			// id.
			nextFolderId = null;
		}
		
		return currentFolderId;
	}
	
	/**
	 * Prints each employee's name and id to standard output, and silently does nothing when the
	 * list or its value is null.
	 */
	private void listEmployees(String authToken)throws IOException, InvalidTokenException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		ShareFileAccountObject employeeList = this.getEmployeesList(authToken);
		if(employeeList == null || employeeList.getValue() == null) return;
		
		System.out.println("Printing Employees List");
		for(ShareFileAccountEntryMetadata employee : employeeList.getValue())
		{
			System.out.println(employee.getName() + " [" + employee.getId() + "]");
		}
		System.out.println("\n");
	}
	
	/**
	 * Same as listEmployees for the clients list.
	 */
	private void listClients(String authToken)throws IOException, ShareFileRequestException, Exception
	{
		ShareFileAccountObject clientList = this.getClientsList(authToken);
		if(clientList == null || clientList.getValue() == null) return;
		
		System.out.println("Printing Clients List");
		for(ShareFileAccountEntryMetadata client : clientList.getValue())
		{
			System.out.println(client.getName() + " [" + client.getId() + "]");
		}
		System.out.println("\n");
	}
	
	/**
	 * Prints the token owner's root folder details, then every item below it through
	 * printFolderItems.
	 */
	private void printFoldersAndFilesRecursivelyFromUserRoot(String authToken) throws IOException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		ShareFileFolderEntryMetadata rootFolder = this.getRootFolderForUser(authToken);
		System.out.println("Printing User Root Folder Details");
		System.out.println("Name/Id: \t" + rootFolder.getFileName() + " [" + rootFolder.getId() + "]");
		System.out.println("Creator: \t" + rootFolder.getCreatorNameShort());
		System.out.println("File Count: \t" + rootFolder.getFileCount());
		System.out.println("Path: \t" + rootFolder.getPath());
		System.out.println("\n");
		
		this.printFolderItems(authToken, rootFolder.getId());
	}
	
	/**
	 * Same as printFoldersAndFilesRecursivelyFromUserRoot but starting from the folder at path
	 * "/".
	 */
	private void printFoldersAndFilesRecursively(String authToken) throws IOException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		ShareFileFolderEntryMetadata rootFolder = this.getFolderDetailsFromPath(authToken, "/");
		System.out.println("Printing Admin Root Folder Details");
		System.out.println("Name/Id: \t" + rootFolder.getFileName() + " [" + rootFolder.getId() + "]");
		System.out.println("Creator: \t" + rootFolder.getCreatorNameShort());
		System.out.println("File Count: \t" + rootFolder.getFileCount());
		System.out.println("Path: \t" + rootFolder.getPath());
		System.out.println("\n");
		
		this.printFolderItems(authToken, rootFolder.getId());
	}
	
	/**
	 * Depth-first walk: each child folder is printed and then descended into before the next
	 * sibling, with one request per folder.
	 */
	private void printFolderItems(String authToken, String folderId)throws IOException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		ShareFileFolderObject folderObject = this.getFolderDetailsWithItems(authToken, folderId);
		System.out.println("Printing items for folder " + folderObject.getFileName());
		for(ShareFileFolderEntryMetadata child : folderObject.getChildren())
		{
			System.out.println("-----------------------------");
			System.out.println("Name/Id: \t" + child.getFileName() + " [" + child.getId() + "]");
			System.out.println("Is Folder: \t" + child.isFolder());
			System.out.println("Creator: \t" + child.getCreatorNameShort());
			
			if(child.isFolder())
			{
				System.out.println("File count: \t" + child.getFileCount());
				
				// Folders whose names start with this fixed prefix are listed but not descended
				// into.
				if(child.getFileName().startsWith("jane.doe"))
				{
					System.out.println("Skipping Jane's folders...");
					continue;
				}
				
				this.printFolderItems(authToken,child.getId());
			}
			else if(child.isFile())
			{
				System.out.println("Found file: \t" + child.getFileName());
			}
			else
			{
				System.out.println("Item is not folder or file, type is: " + child.getType());
			}
		}
		
	}
	
	/**
	 * Prints one file's metadata, including sizes in bytes and kilobytes, hash and virus status.
	 */
	private void printFileDetails(String authToken, String fileId) throws IOException, RateLimitsExceededException, ShareFileRequestException, Exception
	{
		ShareFileFolderEntryMetadata file = this.getFileMetadata(authToken, fileId);
		System.out.println("Name: \t" + file.getFileName());
		System.out.println("Size in Bytes: \t" + file.getFileSizeBytes());
		System.out.println("Size in KBytes: \t" + file.getFileSizeInKB());
		System.out.println("Creator: \t" + file.getCreatorNameShort());
		System.out.println("Creation Date: \t" + file.getCreationDate());
		System.out.println("Expiration Days: \t" + file.getExpirationDays());
		System.out.println("Path: \t" + file.getFilePath());
		System.out.println("Hash: \t" + file.getHash());
		System.out.println("Virus Status: \t" + file.getVirusStatus());
		System.out.println("--------------------------------");
	}
	
	/**
	 * Manual run against a live account: it sets a domain, logs in with credentials, then lists
	 * accounts and folders, prints two files, downloads one and searches a path.
	 */
	public static void main(String[] args)
	{
		// Level 2 is passed straight to LogUtils.
		ShareFileServicesManager sm = new ShareFileServicesManager(System.out, 2);

		try{

			sm.setDomain("demo-tenant.example");
				
			// A null result means the OAuth client record is missing, so nothing further can run.
			ShareFileAuthObject authObject = sm.getAuthTokenUsingCredentials("test@demo-tenant.example", "PASSWORD_PLACEHOLDER");
			if(authObject == null)
			{
				System.out.println("Null Auth object,stopped processing");
				return;
			}
			
			String authToken = authObject.getAccess_token();
			System.out.println("Auth token: " + authToken);
			System.out.println("\n");
			
			// Passing the token explicitly skips the stored-username check in isAuthTokenValid.
			boolean isValid = sm.isAuthTokenValid(authToken);
			System.out.println("Is Access Token Valid? " + isValid);
			
			//List Employees for Admin account
			sm.listEmployees(authToken);
			
			//List Clients for Admin account
			sm.listClients(authToken);
			
			//list full folders hierarchy for user account
			sm.printFoldersAndFilesRecursivelyFromUserRoot(authToken);
			
			//list full folders hierarchy for admin account
			sm.printFoldersAndFilesRecursively(authToken);
			
			System.out.println("-------- Printing File Details ----------");
			sm.printFileDetails(authToken, "fibd43ee-3dab-4838-9376-53f4200ec56d");
			sm.printFileDetails(authToken, "fi5438d1-d79f-4857-818b-b065156d8b34");
			
			//test download file
			boolean downloaded = sm.downloadFile(authToken, "fibd43ee-3dab-4838-9376-53f4200ec56d", DOWNLOAD_PATH + "/" + "test-download-2.txt");
			// The download target is DOWNLOAD_PATH joined with a file name.
			System.out.println("File downloaded? " + downloaded);
			
			//test search for folder id
			String folderId = sm.searchForFolderId(authToken, "/Docs/Marketing");
			System.out.println("Folder Id: " + folderId);		
		}
		catch(IOException ex)
		{
			// The more specific exception types are caught first; anything else falls to the last
			// handler.
			System.out.println("IOException caught: " + ex);
			ex.printStackTrace();
		}
		catch(InvalidTokenException itex)
		{
			System.out.println("ShareFileRequestException caught: " + itex);
			itex.printStackTrace();
		}
		catch(ShareFileRequestException srex)
		{
			System.out.println("ShareFileRequestException caught: " + srex);
			srex.printStackTrace();
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * DB based Authentication methods
	 */

	private String retrieveAccessTokenFromDB() throws Exception
	{
		// Every DB method reads the same SHAREFILE/"0" token record. This one returns its plain
		// token, or null when there is no record.
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
		return token != null ? token.getToken() : null;
	}

	/**
	 * Wraps retrieveAccessTokenFromDB and turns any failure, including one from encryption, into
	 * null.
	 */
	private String retrieveEncryptedAccessTokenFromDB()
	{
		try {
			String token = retrieveAccessTokenFromDB();
			return token != null ? CloudUtils.encryptAuthInfo(token) : null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Store or JDBC errors yield null, the same as a missing record.
	 */
	private String retrieveRefreshTokenFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
			return token != null ? token.getRefreshToken() : null;
		}
		catch(AnAException | DGJdbcException e)
		{
			return null;
		}
	}
	
	/**
	 * Looks up one entry, such as "domain", "username" or "password", in the owner details map
	 * kept on the token record. It returns null for a missing record, a missing map or a store
	 * error.
	 */
	private String retrieveLoggedInAdminDetailsFromDB(String property)
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
			return (token != null && token.getResourceOwnerDetails() != null) ? token.getResourceOwnerDetails().get(property) : null;
		}
		catch(AnAException | DGJdbcException e)
		{
			return null;
		}
	}
	
	/**
	 * An invalid token record reports 0, as if no connection had happened.
	 */
	private long retrieveLastConnectionTimeFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
			return (token != null && token.isValid()) ? token.getLastConnectedTS() : 0;
		}
		catch(AnAException | DGJdbcException e)
		{
			return 0;
		}
	}
	
	/**
	 * Falls back to NOT_CONNECTED for a missing record or a store error.
	 */
	private CloudConnectionStatusType retrieveLastConnectionStatusFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
			return (token != null) ? token.getLastConnectStatus() : CloudConnectionStatusType.NOT_CONNECTED;
		}
		catch(AnAException | DGJdbcException e)
		{
			return CloudConnectionStatusType.NOT_CONNECTED;
		}
	}
	
	/**
	 * Unlike the other DB readers, store errors propagate here; a missing record means no refresh.
	 */
	private boolean needsTokenRefreshDB() throws Exception
	{
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
		return (token != null) ? token.needsRefresh() : false; 
	}
	
	//checks for changed access token in case another connector instance was able to
	//get new authorization token before this one did
	private String checkForChangedTokenDB() throws InvalidTokenException, Exception
	{
		// Reads the record fresh each time, so a token written by another instance is seen. A
		// missing or invalid record throws InvalidTokenException.
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
		if(token == null || !token.isValid())
		{
			throw new InvalidTokenException(1, "Invalid Token:null");
		}
					
		return token.getToken();	
	}
	
	/**
	 * Renews the token with the stored refresh token when there is one, otherwise with the stored
	 * username and password. It then writes the result to the DB record and, if loaded, to the
	 * auth file. It expects a token record to exist, since its refresh token is read without a
	 * null check.
	 */
	private void refreshTokenDB() throws AnAException, DGJdbcException, Exception
	{
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.SHAREFILE, "0");
		String refreshToken = token.getRefreshToken();
		String userName = this.retrieveAccountUsernameFromAuthFile();
		// Credentials are read before the branch even when the refresh token is used.
		String password = this.retrieveAccountPasswordFromAuthFile();
		
		ShareFileAuthObject authObject = null;
		
		// An empty refresh token is treated like a missing one and falls back to the credentials
		// grant.
		if(refreshToken != null && !refreshToken.isEmpty())
		{
			AuthClient client = AnAManager.getInstance().getClient(CloudProviderType.SHAREFILE, "0");
			if(client == null)
			{
				LogUtils.log("Sharefile OAuth client not found in DB", Level.ERROR);
				throw new AnAException(ErrorCodes.NOT_FOUND, "Invalid OAuth client;null");
			}
			// Refreshing uses domain, like the credentials grant, rather than apiSubDomain.
			authObject = this.shareFileRequestsHandler.refreshAuthToken(client.getClientId(), client.getClientSecret(), this.domain, refreshToken);
		}
		else
		{
			// Returns null when the OAuth client record is missing, which the null check below
			// turns into InvalidTokenException.
			authObject = this.getAuthTokenUsingCredentials(userName, password);
		}
		
		// The DB row is updated before the auth file, so a failure while writing the file still
		// leaves the DB holding the new token. Without setAuthProperties no file is written.
		if(authObject == null) throw new InvalidTokenException(1, "Invalid token;null");
		//update token
		ShareFileUtils.updateAuthToken(token, authObject);		
		//also update the auth file, when one was set
		if(this.authPropertiesObject != null) ShareFileUtils.updateAuthFile(this.authPropertiesObject.getAuthProperties(), authObject);
	}
	
	/**
	 * Passes the token to AnAManager for the SHAREFILE/"0" record; store errors propagate to the
	 * caller.
	 */
	private void revokeAuthTokenDB(String authToken) throws DGJdbcException, AnAException
	{
		AnAManager.getInstance().revokeToken(CloudProviderType.SHAREFILE, "0", authToken);
	}
}
