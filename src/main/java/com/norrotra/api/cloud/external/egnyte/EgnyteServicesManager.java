package com.norrotra.api.cloud.external.egnyte;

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
import com.norrotra.api.cloud.external.sharefile.ShareFileRequestException;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.dg.appliance.discovery.jdbc.DGJdbcException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;

import org.slf4j.event.Level;

/**
 * 
 * Class to handle Egnyte processing
 *
 */
public class EgnyteServicesManager implements ICloudServicesManager
{
	private String domain = null;
	private AuthPropertiesObject authPropertiesObject = null;
	private EgnyteRequests egnyteRequestsHandler = null;
	private APIStatsObject statsObject = new APIStatsObject();

	/**
	 * Creates a manager that logs to standard output
	 */
	public EgnyteServicesManager() 
	{
		this(System.out, LogUtils.LOG_LEVEL_ERROR);
	}
	
	/**
	 * 
	 * @param logWriter - Destination stream to write logs generated from this API
	 * @param logLevel - Level of logs to output
	 */
	public EgnyteServicesManager(BufferedWriter logWriter, int logLevel)
	{	
		LogUtils.setLogParameters(logWriter, logLevel);
		egnyteRequestsHandler = new EgnyteRequests();
	}
	
	/**
	 * 
	 * @param logOutputStream - Destination stream to write logs generated from this API
	 * @param logLevel - Level of logs to output
	 */
	public EgnyteServicesManager(OutputStream logOutputStream, int logLevel)
	{	
		LogUtils.setLogParameters(logOutputStream, logLevel);
		egnyteRequestsHandler = new EgnyteRequests();
	}
	
	/**
	 * 
	 * @param domain - The Egnyte domain to request the token from
	 * @param code - Authorization code returned by the OAuth redirect
	 * @return - Auth object obtained with the code, or null if the request failed
	 */
	public EgnyteAuthObject getAuthTokenFromCode(String domain, String code) 
			throws IOException, EgnyteRequestException, Exception
	{
		EgnyteAuthObject authObject = null;
		
		try 
		{
			// The client is looked up under provider EGNYTE with id "0", the same id every
			// database token lookup in this class uses.
			AuthClient egnyteClient = AnAManager.getInstance().getClient(CloudProviderType.EGNYTE, "0");
			if(egnyteClient == null)
			{
				throw new AnAException(ErrorCodes.NOT_FOUND, "Egnyte OAuth Client details not configured");
			}
			
			authObject = egnyteRequestsHandler.getAuthTokenFromCode(domain, egnyteClient.getClientId(),
					egnyteClient.getClientSecret(), 
					egnyteClient.getRedirectURL().toString(), code);
		}
		catch (EgnyteRequestException erex) 
		{
			LogUtils.log("EgnyteServicesManager:getAuthTokenFromCode() - Failed to get auth token through code " + erex, Level.ERROR);
		}
		
		return authObject;
	}

	/**
	 * @see ICloudServicesManager#setAuthProperties(String)
	 */
	@Override
	public void setAuthProperties(String authTokenInfoFileName) throws Exception
	{
		authPropertiesObject = new AuthPropertiesObject(authTokenInfoFileName);
		
		// A missing or empty file leaves domain and the current token unset, so later calls behave
		// as if there were no stored credentials, without an error.
		if(!authPropertiesObject.isLoaded() || authPropertiesObject.isEmpty())
		{
			if(LogUtils.isInfo())
			{
				LogUtils.log("Auth properties file was not loaded or is empty",
						Level.INFO);
			}
			
			return;
		}
		
		// The token is decrypted before the domain is read, so the object holds a usable plaintext
		// token as soon as loading finishes.
		loadAndDecryptCurrentAccessToken();
		
		domain = retrieveAccountDomainFromAuthFile();
	}

	/**
	 * @param domain - The domain the request will be made to
	 */
	@Override
	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	/**
	 * @see ICloudServicesManager#retrieveAccountDomainFromAuthFile()
	 */
	@Override
	public String retrieveAccountDomainFromAuthFile() 
	{
		// When database auth is enabled, the domain comes from the resource owner details of the
		// stored token, and the file is ignored entirely.
		if(AnAController.isDBAnAEnabled()){
			return retrieveLoggedInAdminDetailsFromDB("domain");
		}
		
		if(authPropertiesObject == null)
		{
			return null;
		}
		
		return authPropertiesObject.getValue("domain");
	}

	/**
	 * @see ICloudServicesManager#retrieveAccessTokenFromAuthFile()
	 */
	@Override
	public String retrieveAccessTokenFromAuthFile() throws Exception
	{
		if(AnAController.isDBAnAEnabled()){
			return retrieveAccessTokenFromDB();
		}
		
		// Returns null rather than throwing when no auth file was loaded, so callers must check
		// the result before using it.
		if(authPropertiesObject == null || authPropertiesObject.isEmpty())
		{
			return null;
		}
		
		String accessToken = authPropertiesObject.getCurrentAccessToken();
		
		//If no access token is returned from auth file, make sure that the file was not edited 
		if(authPropertiesObject.getCurrentAccessToken() == null)
		{
			authPropertiesObject.reloadAuthFile();
			
			loadAndDecryptCurrentAccessToken();
			
			accessToken = authPropertiesObject.getCurrentAccessToken();
		}
		
		return accessToken;
	}
	
	@Override
	public String retrieveRefreshTokenFromAuthFile()
	{
		String refreshToken = null;
				
		return refreshToken;
	}

	@Override
	public String retrieveEncryptedAccessTokenFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled()){
			return retrieveEncryptedAccessTokenFromDB();
		}
		
		if(authPropertiesObject == null)
		{
			return null;
		}
		
		// This returns the raw, still encrypted value from the file; the decrypted copy is held
		// separately as the current access token.
		return authPropertiesObject.getValue("access_token");
	}
	
	public String retrieveTokenTypeFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled()){
			return retrieveTokenTypeFromDB();
		}
		
		if(authPropertiesObject == null)
		{
			return null;
		}
		
		return authPropertiesObject.getValue("token_type");
	}
	
	/**
	 * @see ICloudServicesManager#retrieveLastConnectionTimeFromAuthFile()
	 */
	@Override
	public long retrieveLastConnectionTimeFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled()){
			return retrieveLastConnectionTimeFromDB();
		}
		
		if(authPropertiesObject == null)
		{
			return 0L;
		}
		
		// A missing timestamp maps to 0L, the same value used when no auth file is loaded, so 0
		// means "never connected".
		String connectionTSValue = authPropertiesObject.getValue("last_connected_timestamp");
		if(connectionTSValue == null)
		{
			return 0L;
		}
		
		long timestamp = CloudUtils.parseForTimestamp(connectionTSValue);
		
		return timestamp;
	}
	
	/**
	 * @see ICloudServicesManager#retrieveLastConnectionStatusFromAuthFile()
	 */
	@Override
	public CloudConnectionStatusType retrieveLastConnectionStatusFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled()){
			return retrieveLastConnectionStatusFromDB();
		}
		
		if(authPropertiesObject == null)
		{
			return CloudConnectionStatusType.NOT_CONNECTED;
		}
		
		String connectionStatusValue = authPropertiesObject.getValue("last_connection_status");
		if(connectionStatusValue == null)
		{
			return CloudConnectionStatusType.NOT_CONNECTED;
		}
		
		CloudConnectionStatusType status = CloudConnectionStatusType.NOT_CONNECTED;
		
		try
		{
			// The file stores the status as an ordinal number. NumberFormatException is a subclass
			// of IllegalArgumentException, so text that is not a number, as well as an ordinal
			// toOrdinal rejects, falls back to NOT_CONNECTED.
			int statusOrdinal = Integer.parseInt(connectionStatusValue);
			
			status = CloudConnectionStatusType.toOrdinal(statusOrdinal);
		}
		catch(IllegalArgumentException ilex)
		{
			if(LogUtils.isInfo())
			{
				LogUtils.log("Invalid status argument found in auth file",
						Level.INFO);
			}
		}
		
		return status;
	}
	
	/**
	 * Always returns false, Egnyte tokens are not refreshed
	 */
	@Override
	public boolean needsTokenRefresh()
	{
		//NO-OP;
		return false;
	}
	
	/**
	 * @see ICloudServicesManager#getStatsCollected()
	 */
	@Override
	public APIStatsObject getStatsCollected()
	{
		return statsObject;
	}
	
	/**
	 * Method to find the latest token in use
	 * 
	 * @return - String containing latest token
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws Exception - Unhandled error
	 */
	private String checkForChangedToken() throws InvalidTokenException, Exception
	{
		if(AnAController.isDBAnAEnabled()){
			try{
				return checkForChangedTokenDB();
			}catch(InvalidTokenException iex){
				// Lock on the class, not the instance, so every manager in the process serializes
				// the refresh step. Because needsTokenRefresh() always returns false here, nothing
				// runs inside the block, and the retry below only re-reads the database token and
				// throws again if it is still invalid.
				synchronized(EgnyteServicesManager.class){
					 if(needsTokenRefresh()){
						 refreshToken();
					 }
				 }
				 // Second and final attempt; an InvalidTokenException from this call goes straight
				 // to the caller, so there is at most one retry.
				 return checkForChangedTokenDB();
			}
		}
		
		//Wait for one second to let another thread possibly refresh the token
		CloudUtils.pauseRequests(1000);
		
		//Check if the current auth token stored in the object does not match what is in the file and read it
		if(!authPropertiesObject.hasBeenUpdated())
		{
			//Handle tokens that cannot be refreshed
			refreshToken();
		}
		
		// Reload must come before the decrypt step, or the old encrypted value would be decrypted
		// again and the stale token kept.
		authPropertiesObject.reloadAuthFile();
		
		loadAndDecryptCurrentAccessToken();
		
		LogUtils.log("Auth parameters have been updated", Level.INFO);
		
		String currentToken = retrieveAccessTokenFromAuthFile();
		
		//Check if there is still a null value returned from the file
		if(currentToken == null || currentToken.isEmpty())
		{
			throw new InvalidTokenException(1, "Invalid Token:null");
		}
		
		return currentToken;
	}
	
	/**
	 * Load in the current access token from the auth file and decrypt it
	 */
	private void loadAndDecryptCurrentAccessToken() throws Exception
	{
		// Does nothing when access_token is absent, so the previously set current token, if any,
		// stays in place.
		String accessToken = authPropertiesObject.getValue("access_token");
		if(accessToken != null)
		{
			accessToken = CloudUtils.decryptAuthInfo(accessToken);
			authPropertiesObject.setCurrentAccessToken(accessToken);
		}
	}
	
	/**
	 * Handle the proper waiting in case of an error due to rate limiting
	 * 
	 * @param rlex - RateLimitsExceededException object
	 */
	private void handleRateLimitError(RateLimitsExceededException rlex)
	{
		int pauseTime = CloudUtils.handleRateLimit(rlex);
		
		statsObject.incrementNumRateLimitErrors();
		statsObject.addToRateLimitsPauseTime(pauseTime);
	}

	/**
	 * Checks the given token, or the stored one if none is given, against the Egnyte domain
	 */
	public boolean isAuthTokenValid(String authToken) throws RateLimitsExceededException, Exception
	{
		// When authToken is null, the stored token is used. That token is read again below rather
		// than cached, so a file reload in between can change which token is checked.
		if(authToken == null && retrieveAccessTokenFromAuthFile() == null)
		{
			return false;
		}

		try 
		{
			return egnyteRequestsHandler.verifyAuthToken(domain, authToken != null ? authToken : 
				retrieveAccessTokenFromAuthFile());
		}
		catch (IllegalArgumentException iaex) 
		{
			LogUtils.log("ERROR: Failed Egnyte.isAuthTokenValid() due to illegal request: " + iaex.getMessage(), Level.ERROR);
		}
		catch (UnknownHostException uhex) 
		{
			LogUtils.log("ERROR: Failed Egnyte.isAuthTokenValid() due to unknown host: " + uhex.getMessage(), Level.ERROR);
		}
		
		return false;
	}

	/**
	 * Requests an auth token for the current domain using user credentials
	 */
	public EgnyteAuthObject getAuthTokenUsingCredentials(String userName, String password) 
			throws IOException, EgnyteRequestException, Exception
	{
		return egnyteRequestsHandler.getAuthTokenUsingCredentials(domain, "YOUR_EGNYTE_CLIENT_ID", userName, password);
	}

	/**
	 * @see ICloudServicesManager#refreshToken()
	 */
	@Override
	public void refreshToken() throws Exception
	{
		//NO-OP
	}

	/**
	 * Revokes the given token when tokens are kept in the database
	 */
	public void revokeAuthToken(String authToken) throws Exception
	{	
		// Only tokens kept in the database are revoked. In file mode this call does nothing.
		if(AnAController.isDBAnAEnabled()){
			revokeAuthTokenDB(authToken);
		}
	}
	
	
	/**
	 * @see #getFolderMetadata(String, String, boolean)
	 */
	public EgnyteFolderEntryMetadata getFolderMetadata(String accessToken, String path) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return getFolderMetadata(accessToken, path, true);
	}
	
	/**
	 * @see EgnyteRequests#getFolderMetadata(String, String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param path - Path to file or folder, relative to '/'
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - Metadata of requested file entry
	 * @throws IOException - An exception occurred with the input/output of the request 
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A generic folder processing error occurred
	 * @throws Exception - An unknown exception occurred
	 */
	public EgnyteFolderEntryMetadata getFolderMetadata(String accessToken, String path,
			boolean handleRLERecursively) throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		String adminToken = accessToken;
		
		boolean retry = false;
		
		EgnyteFolderEntryMetadata folderEntryMetadata = null;
		
		try
		{
			folderEntryMetadata = egnyteRequestsHandler.getFolderMetadata(domain, adminToken, path);
		}
		catch (Exception ex) 
		{
			// Only two failures are retried: an invalid token always, and a rate-limit error only
			// when handleRLERecursively is true. Everything else is rethrown unchanged. The retry
			// happens once; if the second call fails, that exception reaches the caller.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				// The caller's token is replaced by whatever checkForChangedToken finds, so the
				// retry can succeed after another thread or process wrote a new token. If none is
				// found, InvalidTokenException is thrown here and no retry is made.
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				// This blocks for the pause that CloudUtils.handleRateLimit works out from the
				// exception, and adds that pause to the stats, before the single retry.
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call getFolderMetadata due to exception " + ex, Level.INFO);
			
			folderEntryMetadata = egnyteRequestsHandler.getFolderMetadata(domain, adminToken, path);
		}
		
		return folderEntryMetadata;
	}
	
	/**
	 * @param accessToken - String containing access token
	 * @param path - Key of file to return metadata for
	 * @return - EgnyteFileEntryMetadata for the file requested
	 * @throws IOException - An exception occurred with the input/output of the request to upload a file
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - An error occurred while processing the file metadata
	 * @throws Exception - An unknown error occurred while processing metadata
	 */
	public EgnyteFileEntryMetadata getFileMetadata(String accessToken, String path) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return getFileMetadata(accessToken, path, true);
	}
	
	/**
	 * @see #getFileMetadata(String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param path - Path to file or folder, relative to '/'
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - Metadata of requested file entry
	 * @throws IOException - An exception occurred with the input/output of the request 
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A generic folder processing error occurred
	 * @throws Exception - An unknown exception occurred
	 */
	public EgnyteFileEntryMetadata getFileMetadata(String accessToken, String path,
			boolean handleRLERecursively) throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		String adminToken = accessToken;
		
		boolean retry = false;
		
		EgnyteFileEntryMetadata fileEntryMetadata = null;
		
		try
		{
			fileEntryMetadata = egnyteRequestsHandler.getFileMetadata(domain, adminToken, path);
		}
		catch (Exception ex) 
		{
			// Same retry rule as getFolderMetadata: invalid token always, rate limit only when the
			// flag is set, one retry at most.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call getFileMetadata due to exception " + ex, Level.INFO);
			
			fileEntryMetadata = egnyteRequestsHandler.getFileMetadata(domain, adminToken, path);
		}
		
		return fileEntryMetadata;
	}
	
	/**
	 * @see #downloadFile(String, String, String, boolean)
	 */
	public boolean downloadFile(String accessToken, String filePath, String saveFileName) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return downloadFile(accessToken, filePath, saveFileName, true);
	}
	
	/**
	 * @see EgnyteRequests#downloadFile(String, String, String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param filePath - String containing path of file to download (relative to '/')
	 * @param saveFileName - Complete path for saving the file to
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - A boolean value indicating if the download operation was successful or not
	 * @throws IOException - An exception occurred with the input/output of the request to upload a file
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A folder processing error occurred
	 * @throws Exception - An unknown error occurred
	 */
	public boolean downloadFile(String accessToken, String filePath, String saveFileName,
			boolean handleRLERecursively) 
					throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{

		String adminToken = accessToken;
		
		boolean retry = false;
		
		boolean downloaded = false;
		
		try
		{
			downloaded = egnyteRequestsHandler.downloadFile(domain, adminToken, filePath, saveFileName);
		}
		catch (Exception ex) 
		{
			// Same single-retry rule. The file at saveFileName may be written a second time by the
			// retry.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call downloadFile due to exception " + ex, Level.INFO);
			
			downloaded = egnyteRequestsHandler.downloadFile(domain, adminToken, filePath, saveFileName);
		}
		
		return downloaded;
	}

	/**
	 * @see #copyFile(String, String, String, boolean)
	 */
	public boolean copyFile(String accessToken, String filePath, String destination) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return copyFile(accessToken, filePath, destination, true);
	}
	
	/**
	 * @see EgnyteRequests#copyFile(String, String, String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param filePath - String containing path of file to copy (relative to '/')
	 * @param destination - String containing the path of the destination folder 
	 * 	to copy the file to (relative to '/')
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - A boolean value indicating if the copy operation was successful or not
	 * @throws IOException - An exception occurred with the input/output of the request to upload a file
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A folder processing error occurred
	 * @throws Exception - An unknown error occurred
	 */
	public boolean copyFile(String accessToken, String filePath, String destination, boolean handleRLERecursively) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception 
	{
		String adminToken = accessToken;
		
		boolean retry = false;
		
		boolean copied = false;
		
		try
		{
			copied = egnyteRequestsHandler.copyFile(domain, adminToken, filePath, destination);
		}
		catch (Exception ex) 
		{
			// Same single-retry rule. If the first copy reached the server before it failed, the
			// retry can copy the file again.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call copyFile due to exception " + ex, Level.INFO);
			
			copied = egnyteRequestsHandler.copyFile(domain, adminToken, filePath, destination);
		}
		
		return copied;
	}
	
	/**
	 * @see #moveFile(String, String, String, boolean)
	 */
	public boolean moveFile(String accessToken, String filePath, String destination) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return moveFile(accessToken, filePath, destination, true);
	}
	
	/**
	 * @see EgnyteRequests#moveFile(String, String, String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param filePath - String containing path of file to move (relative to '/')
	 * @param destination - String containing the path of the destination folder 
	 * 	to move the file to (relative to '/')
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - A boolean value indicating if the move operation was successful or not
	 * @throws IOException - An exception occurred with the input/output of the request to upload a file
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A folder processing error occurred
	 * @throws Exception - An unknown error occurred
	 */
	public boolean moveFile(String accessToken, String filePath, String destination,
			boolean handleRLERecursively) 
					throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{

		String adminToken = accessToken;
		
		boolean retry = false;
		
		boolean moved = false;
		
		try
		{
			moved = egnyteRequestsHandler.moveFile(domain, adminToken, filePath, destination);
		}
		catch (Exception ex) 
		{
			// Same single-retry rule. If the first move completed on the server before it failed,
			// the retry may fail because the source path no longer exists.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call moveFile due to exception " + ex, Level.INFO);
			
			moved = egnyteRequestsHandler.moveFile(domain, adminToken, filePath, destination);
		}
		
		return moved;
	}
	
	/**
	 * @see #deleteFile(String, String, boolean)
	 */
	public boolean deleteFile(String accessToken, String filePath) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{
		return deleteFile(accessToken, filePath, true);
	}
	
	/**
	 * @see EgnyteRequests#deleteFile(String, String, String)
	 * 
	 * @param accessToken - String containing access token
	 * @param filePath - String containing path of file to delete (relative to '/')
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return - A boolean value indicating if the delete operation was successful or not
	 * @throws IOException - An exception occurred with the input/output of the request to upload a file
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws RateLimitsExceededException - An error occurred because rate limits for the server were exceeded
	 * @throws EgnyteRequestException - A folder processing error occurred
	 * @throws Exception - An unknown error occurred
	 */
	public boolean deleteFile(String accessToken, String filePath, boolean handleRLERecursively) 
			throws IOException, InvalidTokenException, RateLimitsExceededException, EgnyteRequestException, Exception
	{

		String adminToken = accessToken;
		
		boolean retry = false;
		
		boolean deleted = false;
		
		try
		{
			deleted = egnyteRequestsHandler.deleteFile(domain, adminToken, filePath);
		}
		catch (Exception ex) 
		{
			// Same single-retry rule as the other file operations.
			retry = ex instanceof InvalidTokenException 
					|| (ex instanceof RateLimitsExceededException && handleRLERecursively);
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				handleRateLimitError((RateLimitsExceededException)ex);
			}
					
			LogUtils.log("Retrying call deleteFile due to exception " + ex, Level.INFO);
					
			deleted = egnyteRequestsHandler.deleteFile(domain, adminToken, filePath);
		}
		
		return deleted;
	}
	
	
	/**
	 * Method to check if a folder with the corresponding path exists
	 * 
	 * @param authToken - Auth token to use in making the check
	 * @param folderPath - Path of folder to check (relative to '/')
	 * @return Boolean indicating if folder with path exists or not
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws ShareFileRequestException - An error occurred while processing the request
	 * @throws ItemNotFoundException - A generic error occurred because the folder was not found
	 * @throws Exception - There was an unknown error while checking for the folder
	 * 
	 * @see #folderExists(String, String, boolean)
	 */
	public boolean folderExists(String authToken, String folderPath) throws InvalidTokenException, 
			ShareFileRequestException, ItemNotFoundException, Exception
	{
		return folderExists(authToken, folderPath, true);
	}
	
	
	/**
	 * Method to check if a folder with the corresponding path exists
	 * 
	 * @param authToken - Auth token to use in making the check
	 * @param folderPath - Path of folder to check (relative to '/')
	 * @param handleRLERecursively - Flag to handle rate limit errors
	 * @return Boolean indicating if folder with path exists or not
	 * @throws ShareFileRequestException - An error occurred while processing the request
	 * @throws InvalidTokenException - An error occurred because an invalid token was used to make the request
	 * @throws Exception - An unknown exception was thrown while processing the request
	 * @throws ItemNotFoundException - A generic error occurred because the folder was not found
	 */
	public boolean folderExists(String authToken, String folderPath,
			boolean handleRLERecursively) throws InvalidTokenException, 
			ShareFileRequestException, ItemNotFoundException, Exception
	{
		// Validation makes an extra request to the server before the lookup, so each call uses at
		// least two requests.
		if(!isAuthTokenValid(authToken))
		{
			throw new InvalidTokenException(2, "Invalid Token");
		}
		
		if(folderPath == null || folderPath.isEmpty())
		{
			throw new Exception("Invalid folder path");
		}
		
		String lookupFolderPath = folderPath;
		
		// Removes only one leading slash; "//a" becomes "/a".
		if(lookupFolderPath.startsWith("/"))
		{
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		try
		{
			EgnyteFolderEntryMetadata folderMetadata = getFolderMetadata(authToken, lookupFolderPath,
					handleRLERecursively);
			
			// The result is either true or an exception. false is never returned.
			if(folderMetadata == null)
			{
				throw new ItemNotFoundException("Folder not found");
			}
		}
		catch(EgnyteRequestException erex)
		{
			//TODO: Better exception handling here
			throw new ItemNotFoundException("Folder not found");
		}
		
		return true;	
	}
	
	/**
	 * List files and folders in the "Shared" and "Private" folders
	 * 
	 * @param accessToken
	 * @param handleRLERecursively
	 * @throws IOException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	private void listFilesAndFolders(String accessToken, boolean handleRLERecursively) throws IOException, 
					EgnyteRequestException, Exception
	{
		String folderName = "Shared";
		
		printFilesInFoldersRecursively(accessToken, folderName, "", handleRLERecursively);
		
		folderName = "Private";
		
		printFilesInFoldersRecursively(accessToken, folderName, "", handleRLERecursively);
	}
	
	/**
	 * Prints the files of the given folder and of all its subfolders
	 *
	 * @param accessToken
	 * @param folderName
	 * @param path
	 * @param handleRLERecursively
	 * @throws IOException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	private void printFilesInFoldersRecursively(String accessToken, String folderName, 
			String path, boolean handleRLERecursively) throws IOException, EgnyteRequestException, Exception
	{
		String completePath = "";
		
		// Builds paths like "Shared/Sub/Leaf"; an empty or null parent gives just the folder name,
		// with no leading slash.
		if(path != null && !path.isEmpty())
		{
			completePath += path + "/";
		}
		
		completePath += folderName;
		
		try
		{
			// One second between listings to slow the request rate during a deep walk. An
			// interrupt is swallowed, so the walk keeps going.
			Thread.sleep(1000);
		}
		catch(InterruptedException iex){}
		
		System.out.println("Getting list for path: " + completePath);
		
		// The two-argument overload is called, so rate-limit retries are always on and
		// handleRLERecursively is only passed on to child folders. A null result here would cause
		// a NullPointerException.
		EgnyteFolderEntryMetadata folderEntryMetadata = getFolderMetadata(accessToken, completePath);
		
		if(folderEntryMetadata.getFolders() != null)
		{
			//Loop through folders - iterating recursively
			for(EgnyteFolderObject folder : folderEntryMetadata.getFolders())
			{
				printFilesInFoldersRecursively(accessToken, folder.getName(), completePath, 
						handleRLERecursively);
			}
		}
		
		if(folderEntryMetadata.getFiles() != null)
		{
			//Loop through files
			for(EgnyteFileObject file : folderEntryMetadata.getFiles())
			{
				System.out.println("File name: " + file.getName());
				System.out.println("File size: " + file.getSize());
				System.out.println("Uploaded by: " + file.getUploaded_by());
				System.out.println("Last Modified: " + file.getLast_modified());
				System.out.println("Checksum: " + file.getChecksum());
				System.out.println("Entry Id: " + file.getEntry_id());
			}
		}
	}
	
	
	//******************************************************************************************//
	/**
	 * Main method for testing purposes
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		EgnyteServicesManager e = new EgnyteServicesManager(System.out, 1);
		
		try
		{
			e.setAuthProperties("/var/cgn/netconf/etc/connector/egnyte_auth_info.properties");
			
			String accessToken = e.retrieveAccessTokenFromAuthFile();
			System.out.println("Access Token present? " + (accessToken != null));
			
			boolean isValid = e.isAuthTokenValid(accessToken);
			System.out.println("Is Access Token Valid? " + isValid);
			
			e.listFilesAndFolders(accessToken, true);
			
			boolean copied = e.copyFile(accessToken, "Shared/Temp/MoveFolder", "Shared/MyFolder/Keep/Moved");
			System.out.println("Copied File? " + copied);
		}
		catch(IOException ex)
		{
			System.out.println("IOException caught: " + ex);
			ex.printStackTrace();
		}
		catch(EgnyteRequestException erex)
		{
			System.out.println("EgnyteRequestException caught: " + erex);
		}
		catch(Exception ex)
		{
			System.out.println("Exception caught: " + ex);
		}
		
	}
	
	//***********************************Database stuff********************************************//
	
		private String retrieveAccessTokenFromDB() throws Exception{
			
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
			
			return token!=null?token.getToken():null;
		}

		private String retrieveEncryptedAccessTokenFromDB() {
			
			try{
				String token = retrieveAccessTokenFromDB();
				// The token is re-encrypted so this matches the file-based method, which returns
				// the encrypted value. Any failure becomes null.
				return token!=null?CloudUtils.encryptAuthInfo(token):null;
			}catch(Exception ex){
				return null;
			}
		}

		private String retrieveTokenTypeFromDB() {
			
			try{
				AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
				return token!=null?token.getTokenType().getTokenType():null;
			}catch(AnAException | DGJdbcException ex){
				return null;
			}
		}

		private String retrieveLoggedInAdminDetailsFromDB(String property) {
			
			try{
				AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
				return token!=null && token.getResourceOwnerDetails()!=null?
						token.getResourceOwnerDetails().get(property):null;
			}catch(AnAException | DGJdbcException ex){
				return null;
			}
		}

		private long retrieveLastConnectionTimeFromDB() {
			
			try{
				AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
				// Returns 0 for a token that exists but is invalid, matching the "never connected"
				// value used by the file path.
				return token!=null && token.isValid()?token.getLastConnectedTS():0;
			}catch(AnAException | DGJdbcException ex){
				return 0l;
			}
		}

		private CloudConnectionStatusType retrieveLastConnectionStatusFromDB() {
			
			try{
				AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
				return token!=null?token.getLastConnectStatus():CloudConnectionStatusType.NOT_CONNECTED;
			}catch(AnAException | DGJdbcException ex){
				return CloudConnectionStatusType.NOT_CONNECTED;
			}
		}

		/**
		 * Database counterpart of checkForChangedToken: reads the discovery token for EGNYTE with
		 * id "0" and returns it only if present and valid; otherwise throws InvalidTokenException
		 * with code 1, the same code the file-based path uses for a missing token.
		 */
		private String checkForChangedTokenDB() throws InvalidTokenException, Exception {
			
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.EGNYTE,"0");
			
			if(token!=null && token.isValid()){
				return token.getToken();
			}else{
				throw new InvalidTokenException(1, "Invalid Token:null");
			}
			
		}

		private void revokeAuthTokenDB(String authToken) throws DGJdbcException, AnAException 
		{	
			AnAManager.getInstance().revokeToken(CloudProviderType.EGNYTE,"0", authToken); 
		}
}
