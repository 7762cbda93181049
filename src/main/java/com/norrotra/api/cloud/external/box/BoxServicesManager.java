/*
 * Wraps Box REST calls made through a BoxRequests handler and supplies the tokens they need.
 * Tokens come from the AnA database or from an auth properties file, depending on
 * AnAController.isDBAnAEnabled(). The token and admin-detail getters check that switch first;
 * authPropertiesObject stays null until setAuthProperties is called. Most remote operations call
 * the handler once with the client id from getBoxClient, and on InvalidTokenException or (when
 * allowed) RateLimitsExceededException they get a fresh token or pause through
 * handleRateLimitError, then retry once. Token refresh goes through refreshTokenDB, which writes
 * the new token to the DB and then to the auth file, and rate-limit pauses are tallied in the
 * per-instance APIStatsObject.
 */
package com.norrotra.api.cloud.external.box;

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

public class BoxServicesManager implements ICloudServicesManager
{
	/**
	 * Directory prefix for the sample download in main, which is its only use; the file name is
	 * appended directly, so the trailing separator must stay part of the value.
	 */
	private static final String DOWNLOAD_PATH = "c:\\Temp-folder\\";
	/**
	 * Stays null until setAuthProperties runs; the file-mode getters then return null, 0L or
	 * NOT_CONNECTED, while file-mode token rechecks in checkForChangedToken need it to be set.
	 */
	private AuthPropertiesObject authPropertiesObject = null;
	/**
	 * Created by the two logging constructors and used for every remote call; the no-argument
	 * constructor reaches it through this(...).
	 */
	private BoxRequests boxRequestsHandler = null;
	/**
	 * Per-instance counters filled by handleRateLimitError; getStatsCollected hands out this same
	 * object, so callers see later updates through it.
	 */
	private APIStatsObject statsObject = new APIStatsObject();
	
	
	public BoxServicesManager()
	{
		// Defaults to System.out with error-level logging.
		this(System.out, LogUtils.LOG_LEVEL_ERROR);
	}
	
	/**
	 * Configures LogUtils with the given writer and level before creating the request handler; the
	 * OutputStream variant below differs only in the log sink type.
	 */
	public BoxServicesManager(BufferedWriter logWriter, int logLevel)
	{
		LogUtils.setLogParameters(logWriter, logLevel);
		boxRequestsHandler = new BoxRequests();
	}
	
	public BoxServicesManager(OutputStream logOutputStream, int logLevel)
	{
		LogUtils.setLogParameters(logOutputStream, logLevel);
		boxRequestsHandler = new BoxRequests();
	}
	
	@Override
	public void setAuthProperties(String authTokenInfoFileName) throws Exception
	{
		// The decrypted access token is cached only when the file loaded and holds entries;
		// otherwise the INFO log is the sole outcome and the cache stays empty.
		authPropertiesObject = new AuthPropertiesObject(authTokenInfoFileName);
		
		if(authPropertiesObject.isLoaded() && !authPropertiesObject.isEmpty())
		{
			//cache access token
			loadAndDecryptCurrentAccessToken();
		}
		else
		{
			LogUtils.log("Auth properties file was not loaded or is empty", Level.INFO);
		}
	}

	@Override
	public void setDomain(String domain)
	{
		//not needed
	}

	@Override
	public String retrieveAccountDomainFromAuthFile()
	{
		//not needed for box
		return null;
	}
	
	@Override
	public String retrieveAccessTokenFromAuthFile() throws Exception
	{
		// In DB mode the auth file is ignored entirely, and DB errors propagate because
		// retrieveAccessTokenFromDB does not catch them.
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveAccessTokenFromDB();
		}
		else
		{
			if(authPropertiesObject == null || authPropertiesObject.isEmpty())
			{
				return null;
			}
			
			String accessToken = authPropertiesObject.getCurrentAccessToken();
			
			// A null cache, for example after setAuthProperties found an empty file, triggers one
			// reload and decrypt, so an auth file written later is picked up; if the reloaded file
			// still has no access_token the method returns null.
			if(authPropertiesObject.getCurrentAccessToken() == null)
			{
				authPropertiesObject.reloadAuthFile();
				loadAndDecryptCurrentAccessToken();
				accessToken = authPropertiesObject.getCurrentAccessToken();
			}
			
			return accessToken;
		}
	}
	
	@Override
	public String retrieveEncryptedAccessTokenFromAuthFile() 
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveEncryptedAccessTokenFromDB();
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}

			// Returns the stored value as it is, which is the form
			// loadAndDecryptCurrentAccessToken decrypts; in DB mode the plain DB token is
			// encrypted instead before it is returned.
			return authPropertiesObject.getValue("access_token");
		}
	}
	
	@Override
	public String retrieveRefreshTokenFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveRefreshTokenFromDB();
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}
			
			// Unlike the access token, the refresh token is not cached and is decrypted on every
			// call; the DB branch returns its token without any decryption.
			String refreshToken = authPropertiesObject.getValue("refresh_token");
			refreshToken = CloudUtils.decryptAuthInfo(refreshToken);
			return refreshToken;
		}
	}
	
	/**
	 * Token type as stored in the file, read on each call; in DB mode it comes from the stored
	 * token's type object.
	 */
	public String retrieveTokenTypeFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveTokenTypeFromDB();
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}
			
			return authPropertiesObject.getValue("token_type");
		}
	}

	/**
	 * The four admin-detail getters share one shape: DB mode looks the key up in the token's
	 * resource-owner details through retrieveLoggedInAdminDetailsFromDB, file mode reads the same
	 * key from the properties, and either gives null when its source is missing.
	 */
	public String retrieveLoggedInAdminIdFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("user_id");
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}
			
			return authPropertiesObject.getValue("user_id");
		}
	}

	public String retrieveLoggedInAdminLoginFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("user_login");
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}
			
			return authPropertiesObject.getValue("user_login");
		}
	}

	public String retrieveLoggedInAdminNameFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("user_name");
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}

			return authPropertiesObject.getValue("user_name");
		}
	}

	public String retrieveLoggedInAdminRoleFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLoggedInAdminDetailsFromDB("user_role");
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return null;
			}
			
			return authPropertiesObject.getValue("user_role");
		}
	}
	
	@Override
	public long retrieveLastConnectionTimeFromAuthFile()
	{		
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLastConnectionTimeFromDB();
		}
		else
		{
			if(authPropertiesObject == null)
			{
				return 0L;
			}
			
			// The timestamp text is parsed by CloudUtils.parseForTimestamp; a missing key gives
			// 0L, the same value returned when no auth file is set.
			String connectionTSValue = authPropertiesObject.getValue("last_connected_timestamp");
	
			if(connectionTSValue == null)
			{
				return 0L;
			}
			
			return CloudUtils.parseForTimestamp(connectionTSValue);
		}
	}

	@Override
	public CloudConnectionStatusType retrieveLastConnectionStatusFromAuthFile()
	{
		if(AnAController.isDBAnAEnabled())
		{
			return retrieveLastConnectionStatusFromDB();
		}
		else
		{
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
				// The stored value is an ordinal number; a non-numeric value raises
				// NumberFormatException, which is an IllegalArgumentException and so lands in the
				// catch below, as does any IllegalArgumentException from toOrdinal, leaving
				// NOT_CONNECTED.
				int statusOrdinal = Integer.parseInt(connectionStatusValue);
				status = CloudConnectionStatusType.toOrdinal(statusOrdinal);
			}
			catch(IllegalArgumentException ilex)
			{
				if(LogUtils.isInfo())
				{
					LogUtils.log("Invalid status argument found in auth file", Level.INFO);
				}
			}

			return status;
		}
	}

	public boolean loggedInUserHasSufficientPermissions(String userRole)
	{
		// Only the role text admin, in any letter case, counts; null or any other role gives
		// false.
		if(userRole != null && userRole.equalsIgnoreCase("admin"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Compares the given id with the stored admin id exactly, case included; the print helpers use
	 * the result as the isLoggedinAdminId flag for folder and file calls.
	 */
	public boolean isCurrentUserLoggedInAdmin(String currentUserId)
	{
		String loggedInAdminId = retrieveLoggedInAdminIdFromAuthFile();
		
		if(loggedInAdminId == null || currentUserId == null)
		{
			return false;
		}
		
		return loggedInAdminId.equals(currentUserId);
	}

	@Override
	public boolean needsTokenRefresh() throws Exception
	{
		if(AnAController.isDBAnAEnabled())
		{
			// DB mode defers to the stored token's own needsRefresh and gives false when no token
			// exists.
			return needsTokenRefreshDB();
		}
		else
		{
			// In file mode the answer is true whenever the file is loaded, non-empty and yields an
			// access token, so it tells whether there is something to refresh rather than checking
			// expiry; reading the token may reload the file as a side effect.
			if(authPropertiesObject == null || !authPropertiesObject.isLoaded() || authPropertiesObject.isEmpty())
			{
				return false;
			}
			
			if(retrieveAccessTokenFromAuthFile() == null)
			{
				return false;
			}
			
			return true;
		}
	}

	@Override
	public APIStatsObject getStatsCollected()
	{
		return this.statsObject;
	}

	/**
	 * Re-reads the current access token after an InvalidTokenException. With DB-backed auth, an
	 * invalid token triggers a refresh under a class-wide lock and is then read once more; if the
	 * token is still invalid, InvalidTokenException goes to the caller.
	 */
	private String checkForChangedToken() throws InvalidTokenException, Exception
	{
		if(AnAController.isDBAnAEnabled())
		{
			try
			{
				return checkForChangedTokenDB();
			}
			catch(InvalidTokenException iex)
			{
				// The class-wide lock lets only one thread across all instances refresh at a time,
				// and each thread rechecks needsTokenRefresh inside the lock before refreshing.
				synchronized(BoxServicesManager.class)
				{
					if(needsTokenRefresh())
					{
						refreshToken();
					}
				}
				
				return checkForChangedTokenDB();
			}
		}
		else
		{
			//Pause for 1 second
			CloudUtils.pauseRequests(1000L);
			
			// When the auth file object reports no update, a refresh is requested first; otherwise
			// the token already written to the file is reused.
			if(!authPropertiesObject.hasBeenUpdated())
			{
				refreshToken();
			}	
			
			//Cheap way of catching a change in access token
			authPropertiesObject.reloadAuthFile();
			// Reloading alone is not enough: retrieveAccessTokenFromAuthFile returns the cached
			// decrypted token whenever one exists, so the cache must be rebuilt from the reloaded
			// access_token before it is read.
			loadAndDecryptCurrentAccessToken();
			String currentToken = retrieveAccessTokenFromAuthFile();
			
			// An empty string counts as no token and gives the same InvalidTokenException code 1
			// that checkForChangedTokenDB uses.
			if(currentToken == null || currentToken.isEmpty())
			{
				throw new InvalidTokenException(1, "Invalid Token:null");
			}
			
			return currentToken;
		}
	}
	
	private void loadAndDecryptCurrentAccessToken() throws Exception
	{
		// The decrypted value is stored in authPropertiesObject so that later reads skip
		// decryption; when the key is absent the previously cached token, if any, is kept.
		String accessToken = authPropertiesObject.getValue("access_token");
		
		if(accessToken != null)
		{
			accessToken = CloudUtils.decryptAuthInfo(accessToken);
			authPropertiesObject.setCurrentAccessToken(accessToken);
		}
	}
	
	public boolean isAuthTokenValid(String authToken) throws IOException, RateLimitsExceededException, BoxRequestException, Exception
	{
		// The stored token is used only when none is passed; with neither available the result is
		// false without a remote call. The stored token may be read twice, once for this check and
		// once for the call.
		if(authToken == null && retrieveAccessTokenFromAuthFile() == null)
		{
			return false;
		}
		
		return boxRequestsHandler.verifyAuthToken((authToken != null) ? authToken : retrieveAccessTokenFromAuthFile());
	}
	
	public BoxUserObject getLoggedInUserDetails(String authToken) throws IOException, RateLimitsExceededException, BoxRequestException, Exception
	{
		// Needs a client record from getBoxClient, which throws AnAException when none exists; no
		// retry is attempted, so refreshTokenDB sees any failure directly.
		return boxRequestsHandler.retrieveLoggedInUserDetails(getBoxClient().getClientId(), authToken);
	}
	
	public BoxAuthObject getAuthTokenFromCode(String code) throws IOException, BoxRequestException, Exception
	{
		// Exchanges an authorization code for tokens with the client id and secret; the result is
		// not stored here, and each of the two client fields costs its own getBoxClient DB lookup.
		return boxRequestsHandler.getAuthTokenFromCode(
				getBoxClient().getClientId(), 
				getBoxClient().getClientSecret(),
				code);
	}
	
	@Override
	public void refreshToken() throws IOException, RateLimitsExceededException, BoxRequestException, Exception
	{
		// Both auth modes go through refreshTokenDB, which reads the refresh token from the DB.
		refreshTokenDB();
	}
	
	public boolean revokeAuthToken(String authToken) throws IOException, RateLimitsExceededException, BoxRequestException, Exception
	{
		// The remote revoke runs first, so in DB mode the stored token is revoked only after that
		// call returns without throwing; the method returns false on every path that returns.
		boxRequestsHandler.revokeAuthToken(
				getBoxClient().getClientId(), 
				getBoxClient().getClientSecret(),
				authToken);
		
		if(AnAController.isDBAnAEnabled())
		{
			revokeAuthTokenDB(authToken);
		}
		
		return false;
	}
	
	public BoxEnterpriseUsersObject getEnterpriseUserList(String authToken, 
			int limit, int offset) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		// Convenience overloads like this one pass true for handleRLERecursively, so a rate-limit
		// error gets one pause and one retry.
		return getEnterpriseUserList(authToken, limit, offset, true);
	}

	public BoxEnterpriseUsersObject getEnterpriseUserList(String authToken, 
			int limit, int offset, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		BoxEnterpriseUsersObject enterpriseUsersList = null;
		boolean retry = false;
		
		try
		{
			enterpriseUsersList = boxRequestsHandler.getEnterpriseUsersList(getBoxClient().getClientId(), adminToken, limit, offset);
		}
		catch(Exception ex)
		{
			// At most one retry: an InvalidTokenException is always retried with the token from
			// checkForChangedToken, a RateLimitsExceededException only when handleRLERecursively
			// is true, and any other exception is rethrown unchanged. The retry call is not itself
			// guarded, so a second failure of any type reaches the caller.
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
			if(!retry)
			{
				throw ex;
			}
			
			if(ex instanceof InvalidTokenException)
			{
				// Only this method's local token changes for the retry; the caller's authToken is
				// not updated.
				adminToken = checkForChangedToken();
			}
			
			if(ex instanceof RateLimitsExceededException)
			{
				// Records the pause in statsObject before the single retry.
				handleRateLimitError((RateLimitsExceededException)ex);
			}
			
			LogUtils.log("Retrying call getEnterpriseUserList due to exception " + ex, Level.INFO);
			// The retry reuses limit and offset unchanged, so it asks for the same page again.
			enterpriseUsersList = boxRequestsHandler.getEnterpriseUsersList(getBoxClient().getClientId(), adminToken, limit, offset);
		}
		
		return enterpriseUsersList;
	}
	
	public BoxFolderObject getFolderDetails(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String folderId) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return getFolderDetails(authToken, onBehalfOfId, isLoggedinAdminId, folderId, true);
	}
	
	public BoxFolderObject getFolderDetails(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String folderId, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		BoxFolderObject boxFolderObject = null;
		boolean retry = false;
		
		try
		{
			// Same one-retry rule as getEnterpriseUserList; onBehalfOfId and isLoggedinAdminId go
			// to the handler unchanged on both attempts.
			boxFolderObject = boxRequestsHandler.getFolderDetails(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, folderId);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getFolderDetails due to exception " + ex, Level.INFO);
			boxFolderObject = boxRequestsHandler.getFolderDetails(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, folderId);
		}
		
		return boxFolderObject;
	}

	public BoxItemCollection getFolderItemsList(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String folderId, int limit, int offset) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return getFolderItemsList(authToken, onBehalfOfId, isLoggedinAdminId, folderId, limit, offset, true);
	}

	public BoxItemCollection getFolderItemsList(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String folderId, int limit, int offset, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry = false;
		
		int fetchLimit = limit;
		// Out-of-range limits become 1000, the largest page this method asks for: -5 or 2000 both
		// become 1000, while 0 and 1000 pass through unchanged.
		if(limit < 0 || limit > 1000)
		{
			fetchLimit = 1000;
		}

		int fetchOffset = offset;
		// Negative offsets start at the first item: -3 becomes 0.
		if(offset < 0)
		{
			fetchOffset = 0;
		}
		
		BoxItemCollection items = null;
		
		try
		{
			items = boxRequestsHandler.getFolderItems(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, folderId, fetchLimit, fetchOffset);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getFolderItemsList due to exception " + ex, Level.INFO);
			// The retry uses the clamped values, not the caller's originals.
			items = boxRequestsHandler.getFolderItems(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, folderId, fetchLimit, fetchOffset);
		}
		
		return items;
	}

	public BoxFileObject getFileInfo(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return getFileInfo(authToken, onBehalfOfId, isLoggedinAdminId, fileId, true);
	}

	public BoxFileObject getFileInfo(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		BoxFileObject boxFileObject = null;
		boolean retry = false;
		
		try
		{
			// Same retry rule; whatever the handler returns, null included, is passed back
			// unchanged.
			boxFileObject = boxRequestsHandler.getFileInfo(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getFileInfo due to exception " + ex, Level.INFO);
			boxFileObject = boxRequestsHandler.getFileInfo(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId);
		}
		
		return boxFileObject;
	}
	
	public boolean downloadFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String fileName) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return downloadFile(authToken, onBehalfOfId, isLoggedinAdminId, fileId, fileName, true);
	}

	public boolean downloadFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String fileName, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		boolean downloaded = false;
		boolean retry = false;
		
		try
		{
			// The boolean from the handler is returned unchanged; fileName is the local
			// destination path given to the handler, as main builds it from DOWNLOAD_PATH.
			downloaded = boxRequestsHandler.downloadFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, fileName);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			downloaded = boxRequestsHandler.downloadFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, fileName);
		}
		
		return downloaded;
	}

	public BoxFileObject copyFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String destFolderId, String newFileName) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return copyFile(authToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId, newFileName, true);
	}

	public BoxFileObject copyFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String destFolderId, String newFileName, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		BoxFileObject copiedFile = null;
		boolean retry = false;
		
		try
		{
			// A retry after a token or rate-limit error repeats the whole copy request, with the
			// same destFolderId and newFileName.
			copiedFile = boxRequestsHandler.copyFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId, newFileName);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			copiedFile = boxRequestsHandler.copyFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId, newFileName);
		}
		
		return copiedFile;
	}	
	
	public BoxFileObject moveFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String destFolderId) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return moveFile(authToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId, true);
	}

	public BoxFileObject moveFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String destFolderId, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		BoxFileObject movedFile = null;
		boolean retry = false;
		
		try
		{
			// A failure on the retry is thrown to the caller, not turned into a null result.
			movedFile = boxRequestsHandler.moveFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			movedFile = boxRequestsHandler.moveFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, destFolderId);
		}
		
		return movedFile;
	}	
	
	public boolean deleteFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String eTag) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		return deleteFile(authToken, onBehalfOfId, isLoggedinAdminId, fileId, eTag, true);
	}

	public boolean deleteFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String eTag, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		boolean deleted = false;
		boolean retry = false;
		
		try
		{
			// eTag goes to the handler unchanged on both attempts.
			deleted = boxRequestsHandler.deleteFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, eTag);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			deleted = boxRequestsHandler.deleteFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, fileId, eTag);
		}
		
		return deleted;
	}	
	
	public void uploadFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String uploadName, String fileNameWithPath, String destFolderId) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		uploadFile(authToken, onBehalfOfId, isLoggedinAdminId, uploadName, fileNameWithPath, destFolderId, true);
	}

	public void uploadFile(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String uploadName, String fileNameWithPath, String destFolderId, boolean handleRLERecursively) throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception
	{
		String adminToken = authToken;
		boolean retry = false;
		
		try
		{
			// fileNameWithPath names the local source and uploadName the name used in
			// destFolderId; nothing is returned, so success shows only as the absence of an
			// exception.
			boxRequestsHandler.uploadFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, uploadName, fileNameWithPath, destFolderId);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call uploadFile due to exception " + ex, Level.INFO);
			boxRequestsHandler.uploadFile(getBoxClient().getClientId(), adminToken, onBehalfOfId, isLoggedinAdminId, uploadName, fileNameWithPath, destFolderId);
		}
	}
	
	public String searchForFolderId(String authToken, String onBehalfOfId, boolean isLoggedinAdminId, String folderPath) throws InvalidTokenException, BoxRequestException, ItemNotFoundException, Exception
	{
		// The token is checked before the walk starts: an invalid or missing token gives
		// InvalidTokenException code 2, distinct from the code 1 used by the token-recheck paths.
		if(!isAuthTokenValid(authToken))
		{
			throw new InvalidTokenException(2, "Invalid Token");
		}
		
		if(folderPath == null || folderPath.isEmpty())
		{
			throw new Exception("Invalid folder path");
		}

		String lookupFolderPath = folderPath;
		
		// Only one leading slash is removed, and the first segment left is then matched against
		// All Files.
		if(lookupFolderPath.startsWith("/"))
		{
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		// Example: /All Files/Reports/Archive becomes All Files/Reports/Archive and splits into
		// three segments; the loop then finds Reports under folder 0 and Archive under Reports.
		String[] folders = lookupFolderPath.split("/");	
	
		if(folders == null || folders.length == 0)
		{
			throw new Exception("Incorrect Folder Path");
		}
		
		// The first segment must be All Files in any letter case; any other root, an empty one
		// included, is rejected.
		if(!folders[0].equalsIgnoreCase("All Files"))
		{
			throw new Exception("Incorrect Folder Path");
		}
		
		BoxFolderObject boxFolderObject = null;
		BoxItemCollection items = null;
		// The walk starts at folder id 0, which stands for the All Files segment here, so a path
		// of just All Files returns 0 without any folder lookup.
		String currentFolderId = "0";
		String nextFolderName = null;
		String nextFolderId = null;
		
		for(int i = 1; i < folders.length; i++)
		{
			nextFolderName = folders[i];
			boxFolderObject = getFolderDetails(authToken, onBehalfOfId, isLoggedinAdminId, currentFolderId);
			items = boxFolderObject.getItem_collection();
			
			// Only the entries in the folder's item_collection are checked; the first folder whose
			// name matches case-insensitively wins, and files with that name are ignored.
			for(BoxFolderEntryMetadata metaDataObj : items.getEntries())
			{
				if(metaDataObj.isFolder() && metaDataObj.getName().equalsIgnoreCase(nextFolderName))
				{
					nextFolderId = metaDataObj.getId();
					break;
				}
			}
			
			if(nextFolderId == null)
			{
				throw new ItemNotFoundException("Folder not found");
			}
			
			currentFolderId = nextFolderId;
			// Resetting nextFolderId makes a miss at the next level show up as null instead of
			// reusing the previous match.
			nextFolderId = null;
		}
		
		return currentFolderId;
	}

	public BoxEventEntriesObject getEvents(String authToken, BoxEnterpriseEventType[] interestedEvents, long createdBeforeInMillis, 
			long createdAfterInMillis, int limit, String offset) throws IOException, BoxRequestException, Exception
	{
		return getEvents(authToken, interestedEvents, createdBeforeInMillis, createdAfterInMillis, limit, offset, true);
	}
	
	public BoxEventEntriesObject getEvents(String authToken, BoxEnterpriseEventType[] interestedEvents, long createdBeforeInMillis, 
			long createdAfterInMillis, int limit, String offset, boolean handleRLERecursively) throws IOException, BoxRequestException, Exception
	{	
		String adminToken = authToken;
		boolean retry = false;
		BoxEventEntriesObject boxEventEntriesObject = null;
		
		try
		{
			// createdBeforeInMillis and createdAfterInMillis bound the enterprise event window,
			// and offset is a text stream position; printEventsForLastWeek passes the position
			// from the previous page here.
			boxEventEntriesObject = boxRequestsHandler.getEnterpriseEvents(getBoxClient().getClientId(), adminToken, 
					interestedEvents, createdBeforeInMillis, createdAfterInMillis, limit, offset);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getEvents due to exception " + ex, Level.INFO);
			boxEventEntriesObject = boxRequestsHandler.getEnterpriseEvents(getBoxClient().getClientId(), adminToken, 
					interestedEvents, createdBeforeInMillis, createdAfterInMillis, limit, offset);
		}
		
		return boxEventEntriesObject;
	}

	public String getCurrentStreamPositionForUserEvents(String authToken) throws IOException, BoxRequestException, Exception
	{
		return getCurrentStreamPositionForUserEvents(authToken, true);
	}
	
	public String getCurrentStreamPositionForUserEvents(String authToken, boolean handleRLERecursively) throws IOException, BoxRequestException, Exception
	{	
		String NOW = "now";
		String adminToken = authToken;
		boolean retry = false;
		
		BoxUserEventEntriesObject userEventEntriesObject = null;
		
		try
		{
			// Asks for a single ALL-stream event starting at now only to read the next stream
			// position; a null response gives the text 0.
			userEventEntriesObject = boxRequestsHandler.getUserEvents(getBoxClient().getClientId(),
					adminToken, BoxEventStreamType.ALL, 1, NOW);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getCurrentStreamPositionForUserEvents due to exception " + ex, Level.INFO);
			userEventEntriesObject = boxRequestsHandler.getUserEvents(getBoxClient().getClientId(),
					adminToken, BoxEventStreamType.ALL, 1, NOW);
		}
		
		if(userEventEntriesObject == null)
		{
			return "0";
		}
		
		return userEventEntriesObject.getNext_stream_position();
	}
	
	public BoxUserEventEntriesObject getUserEvents(String authToken, BoxEventStreamType streamType, 
			int limit, String streamPosition) throws IOException, BoxRequestException, Exception
	{
		return getUserEvents(authToken, streamType, limit, streamPosition, true);
	}
	
	public BoxUserEventEntriesObject getUserEvents(String authToken, BoxEventStreamType streamType, 
			int limit, String streamPosition, boolean handleRLERecursively) throws IOException, BoxRequestException, Exception
	{	
		String adminToken = authToken;
		boolean retry = false;
		
		BoxUserEventEntriesObject userEventEntriesObject = null;
		
		try
		{
			// No stream position is kept between calls; the caller carries next_stream_position
			// from one response into the next request.
			userEventEntriesObject = boxRequestsHandler.getUserEvents(getBoxClient().getClientId(),
					adminToken, streamType, limit, streamPosition);
		}
		catch(Exception ex)
		{
			retry = ((ex instanceof InvalidTokenException) || ((ex instanceof RateLimitsExceededException) && handleRLERecursively));
			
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
			
			LogUtils.log("Retrying call getUserEvents due to exception " + ex, Level.INFO);
			userEventEntriesObject = boxRequestsHandler.getUserEvents(getBoxClient().getClientId(),
					adminToken, streamType, limit, streamPosition);
		}
		
		return userEventEntriesObject;
	}
	
	private void printEnterpriseUsers(String authToken) throws IOException, BoxRequestException, Exception
	{
		// One page of up to 1000 users from offset 0, so larger enterprises are only partly
		// listed.
		BoxEnterpriseUsersObject userInfoList = getEnterpriseUserList(authToken, 1000, 0);
		if(userInfoList != null)
		{
			System.out.println("PRINTING ENTERPRISE USER INFO LIST");
			System.out.println("Number of users in enterprise: " + userInfoList.getTotal_count());
			
			for(BoxUserObject user : userInfoList.getEntries())
			{
				System.out.println("User Id: " + user.getId());
				System.out.println("User Name: " + user.getName());
				System.out.println("User Login: " + user.getLogin());
				System.out.println("User Role: " + user.getRole());
				System.out.println("User Status: " + user.getStatus());
				System.out.println("---------------");
			}
		}
	}
	
	private void printFolderItems(String adminToken) throws IOException, BoxRequestException, Exception
	{	
		BoxEnterpriseUsersObject userInfoList = getEnterpriseUserList(adminToken, 1000, 0);
		BoxItemCollection items = null;
		boolean isLoggedinAdminId = false;
		
		for(BoxUserObject user : userInfoList.getEntries())
		{
			// Two fixed admin logins are skipped; here the user's login is passed as onBehalfOfId,
			// whereas printAllUserFoldersAndFiles passes the user id.
			if(user.getLogin().equalsIgnoreCase("admin.one@company.example") || user.getLogin().equalsIgnoreCase("admin.two@company.example"))
			{
				//skip the admins
				continue;
			}
			
			isLoggedinAdminId = isCurrentUserLoggedInAdmin(user.getId());
			// Root folder id 0, one page of up to 1000 items from offset 0.
			items = getFolderItemsList(adminToken, user.getLogin(), isLoggedinAdminId, "0", 1000, 0);
			System.out.println("Printing folder items at root level for user " + user.getName());
			System.out.println("Number of total items: " + items.getTotal_count());
			for(BoxFolderEntryMetadata item : items.getEntries())
			{
				System.out.println("Is Folder? " + item.isFolder());
				System.out.println(item.getId() + ":" + item.getName());
			}
		}
	}
	
	private void printAllUserFoldersAndFiles(String adminToken) throws IOException, BoxRequestException, Exception
	{	
		BoxEnterpriseUsersObject userInfoList = getEnterpriseUserList(adminToken, 1000, 0);
		
		if(userInfoList == null)
		{
			return;
		}
		
		System.out.println("PRINTING ENTERPRISE USER TOKENS AND INFO LIST");
		boolean isLoggedinAdminId = false;

		for(BoxUserObject user : userInfoList.getEntries())
		{	
			if(user.getLogin().equalsIgnoreCase("admin.one@company.example") || user.getLogin().equalsIgnoreCase("admin.two@company.example"))
			{
				//skip the admins
				continue;
			}
			
			// Each remaining user's tree is printed depth first through
			// printFolderAndFilesListForUser.
			isLoggedinAdminId = isCurrentUserLoggedInAdmin(user.getId());
			printFolderAndFilesListForUser(adminToken, user.getId(), isLoggedinAdminId);
		}
	}
	
	private void printFolderAndFilesListForUser(String adminToken, String onBehalfOfId, boolean isLoggedinAdminId) throws IOException, BoxRequestException, Exception
	{
		BoxFolderObject boxFolderObject = null;
		// Starts from folder id 0 and returns quietly when no folder object comes back.
		boxFolderObject = getFolderDetails(adminToken, onBehalfOfId, isLoggedinAdminId, "0");
		
		if(boxFolderObject == null)
		{
			return;
		}

		System.out.println("Folders and Files");
		System.out.println("---------------");
		printFilesInFoldersRecursivelyForUser(adminToken, onBehalfOfId, isLoggedinAdminId, boxFolderObject);
		System.out.println("---------------");
	}
	
	/**
	 * Prints one folder, then walks its item_collection in order: each subfolder is fetched with
	 * getFolderDetails and printed recursively before the next entry, and each file goes through
	 * printFileMetadata, so recursion depth follows folder nesting and every item costs one remote
	 * call.
	 */
	private void printFilesInFoldersRecursivelyForUser(String adminToken, String onBehalfOfId, boolean isLoggedinAdminId, BoxFolderObject folderObject) throws Exception
	{
		BoxFolderObject boxFolderObject = folderObject;

		//Print Info
		System.out.println("Folder ID: " + boxFolderObject.getId());
		System.out.println("Folder Name: " + boxFolderObject.getName());
		System.out.println("Size: " + boxFolderObject.getSize());
		
		if(boxFolderObject.getCreated_by() != null)
		{
			System.out.println("Created By: " + boxFolderObject.getCreated_by().getName());
		}
		
		if(boxFolderObject.getOwned_by() != null)
		{
			System.out.println("Owned By: " + boxFolderObject.getOwned_by().getName());
		}
		
		if(boxFolderObject.getModified_by() != null)
		{
			System.out.println("Modified By: " + boxFolderObject.getModified_by().getName());
		}
		
		BoxItemCollection items = boxFolderObject.getItem_collection();
		System.out.println("Items count in folder: " + items.getTotal_count());
		
		for(BoxFolderEntryMetadata metaDataObj : items.getEntries())
		{
			if(metaDataObj.isFolder())
			{
				// The local variable is reused for the child; the parent's details were already
				// printed, so overwriting it does not change later output.
				boxFolderObject = getFolderDetails(adminToken, onBehalfOfId, isLoggedinAdminId, metaDataObj.getId());
				printFilesInFoldersRecursivelyForUser(adminToken, onBehalfOfId, isLoggedinAdminId, boxFolderObject);
			}
			else
			{
				printFileMetadata(adminToken, onBehalfOfId, isLoggedinAdminId, metaDataObj.getId());
			}
		}
	}
	
	private void printFileMetadata(String adminAuthToken, String onBehalfOfId, boolean isLoggedinAdminId, String fileId) throws IOException, BoxRequestException, Exception
	{
		// Null file info is skipped silently; the owner, creator and modifier names are printed
		// only when present.
		BoxFileObject fileObject = getFileInfo(adminAuthToken, onBehalfOfId, isLoggedinAdminId, fileId);
		
		if(fileObject == null)
		{
			return;
		}
	
		System.out.println("File Id: " + fileObject.getId());
		System.out.println("File Name: " + fileObject.getName());
		
		System.out.println("Size: " + fileObject.getSize());
		
		if(fileObject.getCreated_by() != null)
		{
			System.out.println("Created By: " + fileObject.getCreated_by().getName());
		}
		
		if(fileObject.getModified_by() != null)
		{
			System.out.println("Modified By: " + fileObject.getModified_by().getName());
		}
		
		if(fileObject.getOwned_by() != null)
		{
			System.out.println("Owned By: " + fileObject.getOwned_by().getName());
		}
		
		System.out.println("Created At: " + fileObject.getCreated_at());
		System.out.println("Modified At: " + fileObject.getModified_at());
	}

	private void printEventsForLastWeek(String adminToken) throws IOException, BoxRequestException, Exception
	{
		BoxEnterpriseEventType[] interestedEvents = BoxConstants.SCAN_EVENT_TYPES;
		
		long currentDayInMillis = System.currentTimeMillis();
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the window covers the seven days before the
		// loop starts; both ends are fixed before the loop, so every page uses the same window.
		long lastWeekInMillis = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L);
		long numEvents = 0L;
		String nextStreamPosition = null;
		BoxEventEntriesObject boxEventEntries = null;
		int numCalls = 0; 
		int currentChunkSize = 0;
		
		do
		{
			// The first call passes a null stream position; later calls pass the position from the
			// previous page, with a page size of 500.
			boxEventEntries = getEvents(adminToken, interestedEvents, currentDayInMillis,
					lastWeekInMillis, 500, nextStreamPosition);
		
			if(boxEventEntries == null || boxEventEntries.getEntries() == null)
			{
				return;
			}
			
			// A full page of 500 means more may follow: chunks of 500, 500 and 120 end after three
			// calls with 1120 events. A null response or null entries returns early, without the
			// closing line.
			currentChunkSize = boxEventEntries.getChunk_size();
			nextStreamPosition = boxEventEntries.getNext_stream_position();
			numEvents += boxEventEntries.getChunk_size();
			numCalls++;
			
			System.out.println("Chunk Size: " + boxEventEntries.getChunk_size());
			System.out.println("Next stream position: " + boxEventEntries.getNext_stream_position());
			System.out.println("Num Events = " + numEvents + ", numCalls = " + numCalls);
			
			for(BoxEventObject eventObject : boxEventEntries.getEntries())
			{
				System.out.println("Event type: "+  eventObject.getEvent_type() + ", Event Id: " + eventObject.getEvent_id());
				System.out.println("Created at: " + eventObject.getCreated_at());
				System.out.println("Created by: " + eventObject.getCreated_by().getLogin());
				System.out.println("Session id: " + eventObject.getSession_id());
				
				System.out.println("Source Id: " + eventObject.getSource().getItem_id());
				System.out.println("Source Name: " + eventObject.getSource().getItem_name());
				System.out.println("Source Type: " + eventObject.getSource().getItem_type());
			}
		} while(currentChunkSize >= 500);
		
		System.out.println("------------------------");
	}

	private void printUserEvents(String adminToken, String startStreamPosition) throws IOException, BoxRequestException, Exception
	{
		long numEvents = 0L;
		String nextStreamPosition = startStreamPosition;
		BoxUserEventEntriesObject boxEventEntries = null;
		int numCalls = 0; 
		int currentChunkSize = 0;
		
		do
		{
			// Pages of 800 from the given position; the loop goes on only while a page has at
			// least 500 events and fewer than 1600 have been counted, so pages of 800 and 800 stop
			// after two calls at 1600, and a first page of 300 stops at once.
			boxEventEntries = getUserEvents(adminToken, BoxEventStreamType.ALL, 800, nextStreamPosition);
			
			if(boxEventEntries == null || boxEventEntries.getEntries() == null)
			{
				return;
			}
			
			currentChunkSize = boxEventEntries.getChunk_size();
			nextStreamPosition = boxEventEntries.getNext_stream_position();
			// Events are counted before the type filter below, so skipped types still count toward
			// the 1600 cap.
			numEvents += currentChunkSize;
			numCalls++;
			
			System.out.println("Chunk Size: " + boxEventEntries.getChunk_size());
			System.out.println("Next stream position: " + boxEventEntries.getNext_stream_position());
			System.out.println("Num Events = " + numEvents + ", numCalls = " + numCalls);
			
			boolean validEventType = false;
			
			for(BoxUserEventObject eventObject : boxEventEntries.getEntries())
			{
				validEventType = false;
				
				// An event is printed only when its type text matches one of
				// SCAN_USER_EVENT_TYPES, compared case-insensitively with each value's toString.
				for(BoxUserEventType eventType : BoxConstants.SCAN_USER_EVENT_TYPES)
				{
					if(eventObject.getEvent_type().equalsIgnoreCase(eventType.toString()))
					{
						validEventType = true;
						break;
					}
				}
				
				if(!validEventType)
				{
					//Ignore event types that are not scanned
					System.out.println("Skipping event since we don't care about this type: " + eventObject.getEvent_type());
					continue;
				}
				
				System.out.println("Event type: "+  eventObject.getEvent_type() + ", Event Id: " + eventObject.getEvent_id());
				System.out.println("Created at: " + eventObject.getCreated_at());
				System.out.println("Created by: " + eventObject.getCreated_by().getLogin());
				System.out.println("Session id: " + eventObject.getSession_id());
				
				System.out.println("Source Id: " + eventObject.getSource().getId());
				System.out.println("Source Name: " + eventObject.getSource().getName());
				System.out.println("Source Type: " + eventObject.getSource().getType());
				System.out.println("++++++++++++++++++");
			}
		} while(currentChunkSize >= 500 && numEvents < 1600);
		
		System.out.println("Number of Events Processed: " + numEvents);
		System.out.println("------------------------");
	}
	
	public static void main(String[] args)
	{
		// Runs the sample calls in order; setAuthProperties comes first so that, with DB auth off,
		// the token read that follows has a file to read.
		BoxServicesManager b = new BoxServicesManager(System.out, 2);
		
		// The first failing call ends the sequence; IOException and BoxRequestException are
		// reported apart from all other exceptions.
		try 
		{
			//set auth file
			b.setAuthProperties("/var/cgn/netconf/etc/connector/box_auth_info.properties");
			
			//get access token
			String adminToken = b.retrieveAccessTokenFromAuthFile();
			System.out.println("V2 Token: " + adminToken);
			
			String adminId = b.retrieveLoggedInAdminIdFromAuthFile();
			String adminRole = b.retrieveLoggedInAdminRoleFromAuthFile();
			boolean isAdmin = b.loggedInUserHasSufficientPermissions(adminRole);
			
			System.out.println("LoggedinId: " + adminId);
			System.out.println("LoggedinRole: " + adminRole);
			System.out.println("isAdmin: " + isAdmin);
			
			b.printEnterpriseUsers(adminToken);
			
			b.printFolderItems(adminToken);
			
			b.printAllUserFoldersAndFiles(adminToken);
		
			b.printFileMetadata(adminToken, "test.user@company.example", false, "6454899369");
			
			
			b.downloadFile(adminToken, "test.user@company.example", false, "6454899369", DOWNLOAD_PATH + "My-Zip.rar");
			
			String folderId = b.searchForFolderId(adminToken, "test.user@company.example", true, "/All Files/Quarantine Folder");
			System.out.println("Folder Id: " + folderId);
			
			b.printEventsForLastWeek(adminToken);
			
			String currentStreamPosition = b.getCurrentStreamPositionForUserEvents(adminToken);
			System.out.println("Current Stream Position: " + currentStreamPosition);
			
			b.printUserEvents(adminToken, "1411501068340");
			
			b.uploadFile(adminToken, "test.user@company.example", true, "sample-file.txt", "c:\\cgn-devt\\diffs\\testfile.txt", "0");
		} 
		catch (IOException ioex) 
		{
			System.out.println("Caught IOException: " + ioex);
		} 
		catch (BoxRequestException brex) 
		{
			System.out.println("Caught BoxRequestException: " + brex);
		} 
		catch (Exception ex) 
		{
			System.out.println("Caught Exception: " + ex);
		}
	
	}

	private void handleRateLimitError(RateLimitsExceededException rlex)
	{
		// The pause time returned by CloudUtils.handleRateLimit is added to statsObject together
		// with one more rate-limit error, so getStatsCollected counts each rate-limit retry on
		// this instance.
		int pauseTime = CloudUtils.handleRateLimit(rlex);
		
		statsObject.incrementNumRateLimitErrors();
		statsObject.addToRateLimitsPauseTime(pauseTime);
	}
	
	private String retrieveAccessTokenFromDB() throws Exception
	{
		// Unlike the other DB readers below, this one lets AnAException and DGJdbcException
		// propagate; the others map lookup errors to null, 0L or NOT_CONNECTED.
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
		
		return (token != null) ? token.getToken() : null;
	}

	private String retrieveEncryptedAccessTokenFromDB()
	{
		try
		{
			String token = retrieveAccessTokenFromDB();
			
			// The plain DB token is encrypted with CloudUtils.encryptAuthInfo; any failure, a DB
			// error included, gives null.
			return (token != null) ? CloudUtils.encryptAuthInfo(token) : null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private String retrieveRefreshTokenFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");

			return (token != null) ? token.getRefreshToken() : null;
		}
		catch(AnAException | DGJdbcException e)
		{
			return null;
		}
	}
	
	private String retrieveTokenTypeFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
			
			return (token != null) ? token.getTokenType().getTokenType() : null;
		}
		catch(AnAException | DGJdbcException e)
		{
			return null;
		}
	}
	
	private String retrieveLoggedInAdminDetailsFromDB(String property)
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
			
			// Null when there is no token or it has no resource-owner details.
			return (token != null && token.getResourceOwnerDetails() != null) ? token.getResourceOwnerDetails().get(property) : null;
		}
		catch(AnAException | DGJdbcException e)
		{
			return null;
		}
	}

	private long retrieveLastConnectionTimeFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
			
			// Unlike the status reader below, the time is reported only for a valid token; an
			// invalid one gives 0L.
			return (token != null && token.isValid()) ? token.getLastConnectedTS() : 0L;
		}
		catch(AnAException | DGJdbcException e)
		{
			return 0L;
		}
	}

	private CloudConnectionStatusType retrieveLastConnectionStatusFromDB()
	{
		try
		{
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
			
			// The status comes from the token whether or not it is valid.
			return (token != null) ? token.getLastConnectStatus() : CloudConnectionStatusType.NOT_CONNECTED;
		}
		catch(AnAException | DGJdbcException e)
		{
			return CloudConnectionStatusType.NOT_CONNECTED;
		}
	}
	
	private boolean needsTokenRefreshDB() throws Exception
	{
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
		
		return (token != null) && token.needsRefresh();
	}

	private String checkForChangedTokenDB() throws InvalidTokenException, Exception
	{
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
		
		// A token that exists but is not valid is treated like a missing one.
		if(token != null && token.isValid())
		{
			return token.getToken();
		}
		
		throw new InvalidTokenException(1, "Invalid Token:null");
	}
	
	/**
	 * Needs a non-empty stored refresh token, otherwise it throws NOT_FOUND. On success the new
	 * token is written to the DB first and then to the auth file, when setAuthProperties has set
	 * one.
	 */
	private void refreshTokenDB() throws AnAException, DGJdbcException, Exception
	{
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.BOX, "0");
		String refreshToken = (token != null) ? token.getRefreshToken() : null;
		
		if(refreshToken == null || refreshToken.isEmpty())
		{
			throw new AnAException(ErrorCodes.NOT_FOUND, "No refresh token available, cannot refresh the token");
		}
		
		// The refresh uses the client id and secret from the DB client record; a null response
		// becomes InvalidTokenException code 1.
		BoxAuthObject authObject = boxRequestsHandler.refreshAuthToken(
				getBoxClient().getClientId(), 
				getBoxClient().getClientSecret(),
				refreshToken);
		
		if(authObject == null){
			throw new InvalidTokenException(1, "Invalid token:null");
		}
		
		// User details are fetched with the new access token before anything is written, so a
		// failure here leaves the DB and the auth file unchanged.
		BoxUserObject userObject = getLoggedInUserDetails(authObject.getAccess_token());
		
		//Update the db with the new token info
		BoxUtils.updateAuthToken(token, authObject, userObject);
		
		//Also update the auth file, when one was set
		if(authPropertiesObject != null) {
			BoxUtils.updateAuthFile(authPropertiesObject.getAuthProperties(), authObject, userObject);
		}
	}
	
	private void revokeAuthTokenDB(String authToken) throws DGJdbcException, AnAException
	{
		// The provider and id pair is the same one used by every DB lookup in this class.
		AnAManager.getInstance().revokeToken(CloudProviderType.BOX, "0", authToken);
	}
	
	private AuthClient getBoxClient() throws AnAException
	{	
		AuthClient client = null;
		
		try
		{
			// Lookup errors are printed and swallowed, then reported like a missing client, so
			// callers see only AnAException with NOT_FOUND.
			client = AnAManager.getInstance().getClient(CloudProviderType.BOX, "0");
		}
		catch(AnAException | DGJdbcException e)
		{
			e.printStackTrace();
		}
		
		if(client == null)
		{
			throw new AnAException(ErrorCodes.NOT_FOUND, "Client not found in DB:Null");
		}
		
		return client;
	}
	
}
