/*
 * Wraps Microsoft Graph calls made through GraphRequestHandler with one-shot recovery, and reads
 * or refreshes the OAuth token those calls need. Each public Graph method has a convenience
 * overload that turns rate-limit handling on, and a full overload that reacts to the first failure
 * and then repeats the call once: on InvalidTokenException it gets a new token from
 * checkForChangedToken, and on RateLimitsExceededException it pauses in handleRateLimitError.
 * Token data comes from the AnA database when AnAController.isDBAnAEnabled() is true, and
 * otherwise from the auth properties file loaded by setAuthProperties. Rate-limit counts and pause
 * times accumulate in one stats object per instance. The folder search methods resolve a slash
 * path one level at a time by listing each folder's children.
 */
package com.norrotra.api.cloud.external.microsoft;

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

public class GraphServiceManager implements ICloudServicesManager {
	/**
	 * Holds the file-based auth properties and stays null until setAuthProperties runs; the
	 * file-mode retrieve methods check for null and return null, 0 or NOT_CONNECTED instead.
	 */
	private AuthPropertiesObject authPropertiesObject = null;
	/**
	 * Created once per instance and never replaced, so the counts added by handleRateLimitError
	 * keep growing across calls until the caller reads them through getStatsCollected.
	 */
	private APIStatsObject statsObject = new APIStatsObject();

	/**
	 * Logs to standard output at error level; System.out is a PrintStream, so this call selects
	 * the OutputStream constructor.
	 */
	public GraphServiceManager() {
		this(System.out, LogUtils.LOG_LEVEL_ERROR);
	}

	/**
	 * Only hands the log target and level to LogUtils; no auth data is loaded until
	 * setAuthProperties is called or database mode is in use.
	 */
	public GraphServiceManager(BufferedWriter logWriter, int logLevel) {
		LogUtils.setLogParameters(logWriter, logLevel);
	}

	public GraphServiceManager(OutputStream logOutputStream, int logLevel) {
		LogUtils.setLogParameters(logOutputStream, logLevel);
	}

	/**
	 * Exchanges an OAuth authorization code for tokens using the client registered for Microsoft
	 * under key "0". A GraphRequestException from the exchange is logged and not rethrown, so in
	 * that case the caller gets null instead of an exception.
	 */
	public GraphAuthObject getAuthTokenFromCode(String code) throws IOException, GraphRequestException, Exception {
		GraphAuthObject authObject = null;
		try {
			// A null client means no Microsoft OAuth client is configured and is reported as
			// NOT_FOUND; that AnAException is not caught below and reaches the caller.
			AuthClient microsoftClient = AnAManager.getInstance().getClient(CloudProviderType.MICROSOFT, "0");
			if (microsoftClient == null)
				throw new AnAException(ErrorCodes.NOT_FOUND, "Microsoft OAuth Client details not configured");

			authObject = GraphRequestHandler.getAuthTokenFromCode(microsoftClient.getClientId(),
					microsoftClient.getClientSecret(), microsoftClient.getRedirectURL().toString(), code);
		} catch (GraphRequestException gex) {
			// Only the exception's text goes into the log; the stack trace is not passed on.
			LogUtils.log("GraphServicesManager:getAuthTokenFromCode() - Failed to get auth token through code " + gex,
					Level.ERROR);
		}		
		return authObject;
	}

	@Override
	public void refreshToken() throws Exception {
		// Delegates to the database refresh whatever the mode: it reads the refresh token from AnA
		// and also writes the auth file when one has been loaded.
		refreshTokenDB();
	}

	/**
	 * A null argument falls back to the stored token, which is then read twice; in file mode each
	 * read may reload and decrypt the auth file when no decrypted token is cached. The method
	 * answers false without a network call only when the argument and the stored token are both
	 * null.
	 */
	public boolean isAuthTokenValid(String authToken) throws Exception {
		if (authToken == null && retrieveAccessTokenFromAuthFile() == null)
			return false;

		String token = (authToken != null) ? authToken : retrieveAccessTokenFromAuthFile();
		return GraphRequestHandler.verifyAuthToken(token);
	}

	public GraphUserObject getLoggedInUserDetails(String authToken)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		// Always handle rate limit errors with a retry
		return getLoggedInUserDetails(authToken, true);
	}

	/**
	 * Calls the endpoint once and, on failure, decides whether one retry is allowed.
	 * InvalidTokenException always qualifies, RateLimitsExceededException qualifies only when
	 * handleRLERecursively is true, and any other exception is rethrown unchanged. Before the
	 * retry, a token error swaps in the token from checkForChangedToken and a rate-limit error
	 * pauses. An exception from the second call propagates to the caller.
	 */
	public GraphUserObject getLoggedInUserDetails(String authToken, boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		String adminToken = authToken;
		GraphUserObject user = null;
		boolean retry = false;
		try {
			user = GraphRequestHandler.retrieveLoggedInUserDetails(adminToken);
		} catch (Exception ex) {
			// Example: a RateLimitsExceededException with handleRLERecursively false gives retry
			// false and is rethrown at once. The same exception with true gives retry true and
			// leads to a pause and a second call.
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;
		
			if (ex instanceof InvalidTokenException) {
				// The replacement token is used only for this retry and is not handed back, so the
				// caller still holds the token it passed in.
				adminToken = checkForChangedToken();
			}

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			// The log includes the first exception, so its cause stays visible even when the retry
			// succeeds.
			LogUtils.log("Retrying call getLoggedInUserDetails due to exception " + ex, Level.DEBUG);
			// Retry the call once
			user = GraphRequestHandler.retrieveLoggedInUserDetails(adminToken);

		}
		return user;
	}

	public GraphUserListData getSiteUsersList(String authToken)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return getSiteUsersList(authToken, true);
	}

	/**
	 * Lists users with the same single-retry handling as getLoggedInUserDetails; after a token
	 * error, the second call uses the replacement token.
	 */
	public GraphUserListData getSiteUsersList(String authToken, boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphUserListData userList = null;
		try {
			userList = GraphRequestHandler.retrieveUserList(adminToken);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getSiteUsersList due to exception " + ex, Level.DEBUG);
			// Retry the call once
			userList = GraphRequestHandler.retrieveUserList(adminToken);
		}
		return userList;
	}

	public GraphDriveItemList getFolderItemsListForLoggedinUser(String authToken, String folderId)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return getFolderItemsListForLoggedinUser(authToken, folderId, true);
	}

	/**
	 * Lists the children of folderId in the signed-in user's own drive, with the same single
	 * retry. The folder search methods call the three-argument form once per path level, so each
	 * level may pause or change the token on its own.
	 */
	public GraphDriveItemList getFolderItemsListForLoggedinUser(String authToken, String folderId,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphDriveItemList driveItemList = null;
		try {
			driveItemList = GraphRequestHandler.getFolderItemsListForLoggedinUser(adminToken, folderId);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getFolderItemsListForLoggedinUser due to exception " + ex, Level.DEBUG);
			// Retry the call once
			driveItemList = GraphRequestHandler.getFolderItemsListForLoggedinUser(adminToken, folderId);
		}
		return driveItemList;
	}

	public GraphDriveItemList getFolderItemsList(String authToken, GraphUserObject user, String folderId)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		// Always handle rate limit errors with a retry
		return getFolderItemsList(authToken, user, folderId, true);
	}

	/**
	 * Lists folderId in another user's drive, addressing the user first by principal name. Besides
	 * token and rate-limit errors, ItemNotFoundException also earns one retry, whatever
	 * handleRLERecursively says, and that retry addresses the user by mail instead.
	 */
	public GraphDriveItemList getFolderItemsList(String authToken, GraphUserObject user, String folderId,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		// Read before the try, so a null user fails before any request is sent.
		String userLoginId = user.getUserPrincipalName();
		GraphDriveItemList driveItemList = null;
		try {
			driveItemList = GraphRequestHandler.getFolderItemsList(adminToken, userLoginId, folderId);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException) || (ex instanceof ItemNotFoundException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			// Example: when Graph cannot resolve the principal name it raises
			// ItemNotFoundException, and the retry asks for the same folder through the mail
			// value. If mail is null, the original exception is rethrown without a second call.
			if (ex instanceof ItemNotFoundException) {
				LogUtils.log("getFolderItemsList failed using UserPrincipalName " + userLoginId + " due to exception  "
						+ ex, Level.ERROR);
				userLoginId = user.getMail();
				
				// Without an email there is no other identifier to retry with
				if (userLoginId == null) {
					LogUtils.log("getFolderItemsList retry aborted since email is null", Level.ERROR);
					throw ex;
				}
				
				LogUtils.log("getFolderItemsList retrying with Email " + userLoginId, Level.DEBUG);
			}

			LogUtils.log("Retrying call getFolderItemsList due to exception " + ex, Level.DEBUG);
			// Retry the call once
			driveItemList = GraphRequestHandler.getFolderItemsList(adminToken, userLoginId, folderId);
		}
		return driveItemList;
	}

	public GraphDriveItem getFileMetadata(String authToken, String userId, String itemId)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		return getFileMetadata(authToken, userId, itemId, true);
	}

	/**
	 * Reads one drive item's metadata for userId with the single retry. ItemNotFoundException is
	 * not retried here and reaches the caller directly.
	 */
	public GraphDriveItem getFileMetadata(String authToken, String userId, String itemId,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphDriveItem driveItem = null;
		try {
			driveItem = GraphRequestHandler.getFileMetadata(adminToken, userId, itemId);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getFileMetadata due to exception " + ex, Level.DEBUG);
			// Retry the call once
			driveItem = GraphRequestHandler.getFileMetadata(adminToken, userId, itemId);
		}
		return driveItem;
	}

	public boolean downloadFile(String authToken, String userLoginId, String fileId, String fileName)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return downloadFile(authToken, userLoginId, fileId, fileName, true);
	}

	/**
	 * Downloads fileId through GraphRequestHandler, passing fileName on, and returns the handler's
	 * flag unchanged. From this method on, the retry log line is written at ERROR level instead of
	 * the DEBUG level used by the user and listing methods above.
	 */
	public boolean downloadFile(String authToken, String userLoginId, String fileId, String fileName,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		boolean downloaded = false;
		try {
			downloaded = GraphRequestHandler.downloadFile(adminToken, userLoginId, fileId, fileName);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call downloadFile due to exception " + ex, Level.ERROR);
			// Retry the call once
			downloaded = GraphRequestHandler.downloadFile(adminToken, userLoginId, fileId, fileName);
		}
		return downloaded;
	}

	public GraphSite getRootSite(String authToken) throws RateLimitsExceededException, InvalidTokenException,
									GraphRequestException, ItemNotFoundException, Exception {
		return getRootSite(authToken, true);
	}

	/**
	 * Fetches the root site with the single retry; the retry log line names the call getRootSites.
	 */
	public GraphSite getRootSite(String authToken, boolean handleRLERecursively)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException,
												ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphSite site = null;
		try {
			site = GraphRequestHandler.getRootSite(adminToken);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getRootSites due to exception " + ex, Level.ERROR);
			// Retry the call once
			site = GraphRequestHandler.getRootSite(adminToken);
		}
		return site;
	}

	public GraphSiteList getAllSites(String authToken) throws RateLimitsExceededException, InvalidTokenException,
			GraphRequestException, ItemNotFoundException, Exception {
		return getAllSites(authToken, true);
	}

	/**
	 * Lists all sites with the same handling, so when handleRLERecursively is false only a token
	 * error gets a second attempt.
	 */
	public GraphSiteList getAllSites(String authToken, boolean handleRLERecursively)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException,
												ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphSiteList siteList = null;
		try {
			siteList = GraphRequestHandler.getAllSites(adminToken);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getAllSites due to exception " + ex, Level.ERROR);
			// Retry the call once
			siteList = GraphRequestHandler.getAllSites(adminToken);
		}
		return siteList;
	}

	/**
	 * Get the drive item list of a folder within a sharepoint site
	 * 
	 * @param authToken
	 * @param siteId - is the sharepoint site id to be searched for
	 * @param folderId - is a folder id with in the sharepoint site to be searched for
	 * @return
	 * @throws ItemNotFoundException - If the combination of SiteId and FolderId is not found
	 * @throws Exception
	 */
	public GraphDriveItemList getSiteFolderItemsList(String authToken, String siteId, String folderId) 
		throws IOException, RateLimitsExceededException, GraphRequestException, 
												ItemNotFoundException, Exception {
		// Always handle rate limit errors with a retry
		return getSiteFolderItemsList(authToken, siteId, folderId , true);
	}

	/**
	 * Site counterpart of getFolderItemsListForLoggedinUser, listing folderId inside siteId.
	 * searchForSiteFolderDriveIdItem calls it once per path level.
	 */
	public GraphDriveItemList getSiteFolderItemsList(String authToken, String siteId, String folderId,
				boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, 
					ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphDriveItemList driveItemList = null;
		try {
			driveItemList = GraphRequestHandler.getSiteFolderItemsList(adminToken, siteId, folderId);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;
			
			if (ex instanceof InvalidTokenException) 
				adminToken = checkForChangedToken();
			
			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);
			
			LogUtils.log("Retrying call getSiteFolderItemsList due to exception " + ex, Level.ERROR);
			// Retry the call once
			driveItemList = GraphRequestHandler.getSiteFolderItemsList(adminToken, siteId, folderId);
		}
		return driveItemList;
	}

	public GraphDriveItem getSiteFileMetadata(String authToken, String siteId, String itemId)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		return getSiteFileMetadata(authToken, siteId, itemId, true);
	}

	/**
	 * Reads an item's metadata within siteId; only token and rate-limit errors are retried, so
	 * ItemNotFoundException is rethrown immediately.
	 */
	public GraphDriveItem getSiteFileMetadata(String authToken, String siteId, String itemId,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, ItemNotFoundException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		GraphDriveItem driveItem = null;
		try {
			driveItem = GraphRequestHandler.getSiteFileMetadata(adminToken, siteId, itemId);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call getSiteFileMetadata due to exception " + ex, Level.ERROR);
			// Retry the call once
			driveItem = GraphRequestHandler.getSiteFileMetadata(adminToken, siteId, itemId);
		}
		return driveItem;
	}

	public boolean downloadSiteFile(String authToken, String siteId, String fileId, String fileName)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return downloadSiteFile(authToken, siteId, fileId, fileName, true);
	}

	/**
	 * Downloads an item from a site drive with the same single retry as downloadFile.
	 */
	public boolean downloadSiteFile(String authToken, String siteId, String fileId, String fileName,
			boolean handleRLERecursively)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		String adminToken = authToken;
		boolean retry = false;
		boolean downloaded = false;
		try {
			downloaded = GraphRequestHandler.downloadSiteFile(adminToken, siteId, fileId, fileName);
		} catch (Exception ex) {
			retry = (ex instanceof InvalidTokenException)
					|| (((ex instanceof RateLimitsExceededException)) && handleRLERecursively);
			if (!retry)
				throw ex;

			if (ex instanceof InvalidTokenException)
				adminToken = checkForChangedToken();

			if (ex instanceof RateLimitsExceededException)
				handleRateLimitError((RateLimitsExceededException) ex);

			LogUtils.log("Retrying call downloadSiteFile due to exception " + ex, Level.ERROR);
			// Retry the call once
			downloaded = GraphRequestHandler.downloadSiteFile(adminToken, siteId, fileId, fileName);
		}
		return downloaded;
	}

	/**
	 * Passes straight to GraphRequestHandler with no retry, so token and rate-limit errors reach
	 * the caller directly; deleteFile below behaves the same way.
	 */
	public boolean copyFile(String authToken, String userId, String fileId, String parentFolderId, String newFileName)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return GraphRequestHandler.copyFile(authToken, userId, fileId, parentFolderId, newFileName);
	}

	public boolean deleteFile(String authToken, String userLoginId, String fileId)
			throws IOException, RateLimitsExceededException, GraphRequestException, Exception {
		return GraphRequestHandler.deleteFile(authToken, userLoginId, fileId);
	}

	/**
	 * Resolves a slash-separated path in the signed-in user's drive to a folder id by listing one
	 * level at a time, starting from "root". Example: "/Docs/Reports" becomes "root/Docs/Reports"
	 * and splits into [root, Docs, Reports]. The loop lists root to find Docs, then lists Docs to
	 * find Reports, and returns the id of Reports.
	 */
	public String searchForFolderId(String authToken, String folderPath)
			throws InvalidTokenException, GraphRequestException, ItemNotFoundException, Exception {
		// The token is checked up front with its own request, before any listing call and its
		// retry logic runs.
		if (!isAuthTokenValid(authToken))
			throw new InvalidTokenException(2, "Invalid Token");
		
		// Null or empty paths are refused before any request is made.
		if(!(folderPath != null && !folderPath.isEmpty()))
			throw new Exception("Invalid folder path");
		
		// Sanity check for Given Path
		String lookupFolderPath = folderPath;
		
		// Trim the beginning '/' if given
		if(lookupFolderPath.startsWith("/")) {
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		// Prefix root if not found
		if(!(lookupFolderPath.equals("root") || lookupFolderPath.startsWith("root/"))) {
			lookupFolderPath = "root" + "/" + lookupFolderPath;
		}
		
		// String.split drops trailing empty strings. So "/" trims to "", becomes "root/" and
		// yields just [root]; the loop then does nothing and the method returns "root".
		String[] folders = lookupFolderPath.split("/");
		if(folders == null || folders.length == 0)
			throw new Exception("Incorrect Folder Path");
				
		GraphDriveItemList folderItems = null;
		String currentFolderId = "root";
		String nextFolderName = null;
		String nextFolderId = null;
		
		// Index 0 is the root segment, already held in currentFolderId, so the walk starts at
		// index 1.
		for(int i = 1; i < folders.length; i++) {
			nextFolderName = folders[i];
			folderItems = getFolderItemsListForLoggedinUser(authToken, currentFolderId);
			if(folderItems == null || folderItems.getValue() == null)
				throw new ItemNotFoundException("Folder not found");
			
			// Only folders are considered, so a file with the same name is skipped. The first
			// folder whose name equals the segment, ignoring case, is taken.
			for(GraphDriveItem item: folderItems.getValue()) {
				if(!item.isFolder())
					continue;
				
				if(item.getName().equalsIgnoreCase(nextFolderName)) {
					nextFolderId = item.getId();
					break;
				}
			}
			
			if(nextFolderId == null)
				throw new ItemNotFoundException("Folder not found");
			
			currentFolderId = nextFolderId;
			// Cleared so that the null check at the next level reacts only to a match found at
			// that level.
			nextFolderId = null;		
		}
		
		return currentFolderId;
	}

	/**
	 * searches for Folder DriveItem and returns its DriveItem object
	 * 
	 * @param authToken
	 * @param folderPath
	 * @return
	 * @throws InvalidTokenException
	 * @throws GraphRequestException
	 * @throws ItemNotFoundException
	 * @throws Exception
	 */
	public GraphDriveItem searchForFolderDriveIdItem(String authToken, String folderPath)
			throws InvalidTokenException, GraphRequestException, ItemNotFoundException, Exception {
		// Walks the path exactly as searchForFolderId does but returns the matched item itself.
		// For a root-only path such as "root" or "/", no level is walked and null is returned.
		if (!isAuthTokenValid(authToken))
			throw new InvalidTokenException(2, "Invalid Token");
		
		if(!(folderPath != null && !folderPath.isEmpty()))
			throw new Exception("Invalid folder path");
		
		// Sanity check for Given Path
		String lookupFolderPath = folderPath;
		
		// Trim the beginning '/' if given
		if(lookupFolderPath.startsWith("/")) {
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		// Prefix root if not found
		if(!(lookupFolderPath.equals("root") || lookupFolderPath.startsWith("root/"))) {
			lookupFolderPath = "root" + "/" + lookupFolderPath;
		}
		
		String[] folders = lookupFolderPath.split("/");
		if(folders == null || folders.length == 0)
			throw new Exception("Incorrect Folder Path");
				
		GraphDriveItemList folderItems = null;
		String currentFolderId = "root";
		String nextFolderName = null;
		String nextFolderId = null;
		// Set at each level, so after the loop it holds the item for the last path segment.
		GraphDriveItem graphDriveItem = null;
		
		for(int i = 1; i < folders.length; i++) {
			nextFolderName = folders[i];
			folderItems = getFolderItemsListForLoggedinUser(authToken, currentFolderId);
			if(folderItems == null || folderItems.getValue() == null)
				throw new ItemNotFoundException("Folder not found");
			
			for(GraphDriveItem item: folderItems.getValue()) {
				if(!item.isFolder())
					continue;
				
				if(item.getName().equalsIgnoreCase(nextFolderName)) {
					nextFolderId = item.getId();
					graphDriveItem = item;
					break;
				}
			}
			
			if(nextFolderId == null)
				throw new ItemNotFoundException("Folder not found");
			
			currentFolderId = nextFolderId;
			nextFolderId = null;		
		}
		
		return graphDriveItem;
	}
	
	/**
	 * Turns the null that searchForSiteFolderDriveIdItem gives for a root-only path into
	 * ItemNotFoundException, so unlike searchForFolderId this method never returns the literal
	 * "root".
	 */
	public String searchForSiteFolderId(String authToken, String siteId, String folderPath)
			throws InvalidTokenException, GraphRequestException, ItemNotFoundException, Exception {
		GraphDriveItem searchItem = searchForSiteFolderDriveIdItem(authToken, siteId, folderPath);
		if(searchItem == null)
			throw new ItemNotFoundException("Folder not found");
		
		return searchItem.getId();
	}
	
	/**
	 * Same level-by-level walk as searchForFolderDriveIdItem, except that each level is listed
	 * inside the given site through getSiteFolderItemsList.
	 */
	public GraphDriveItem searchForSiteFolderDriveIdItem(String authToken, String siteId, String folderPath)
			throws InvalidTokenException, GraphRequestException, ItemNotFoundException, Exception {
		if (!isAuthTokenValid(authToken))
			throw new InvalidTokenException(2, "Invalid Token");
		
		if(!(folderPath != null && !folderPath.isEmpty()))
			throw new Exception("Invalid folder path");
		
		// Sanity check for Given Path
		String lookupFolderPath = folderPath;
		
		// Trim the beginning '/' if given
		if(lookupFolderPath.startsWith("/")) {
			lookupFolderPath = lookupFolderPath.substring(1, lookupFolderPath.length());
		}
		
		// Prefix root if not found
		if(!(lookupFolderPath.equals("root") || lookupFolderPath.startsWith("root/"))) {
			lookupFolderPath = "root" + "/" + lookupFolderPath;
		}
		
		String[] folders = lookupFolderPath.split("/");
		if(folders == null || folders.length == 0)
			throw new Exception("Incorrect Folder Path");
				
		GraphDriveItemList folderItems = null;
		String currentFolderId = "root";
		String nextFolderName = null;
		String nextFolderId = null;
		GraphDriveItem graphDriveItem = null;
		
		for(int i = 1; i < folders.length; i++) {			
			nextFolderName = folders[i];
			// An absent or empty siteId is sent as "root". The choice is made again at every level
			// but gives the same value each time.
			folderItems = getSiteFolderItemsList(authToken, (siteId != null && !siteId.isEmpty()) ? siteId : "root",
					currentFolderId);
		
			if(folderItems == null || folderItems.getValue() == null)
				throw new ItemNotFoundException("Folder not found");
			
			for(GraphDriveItem item: folderItems.getValue()) {
				if(!item.isFolder())
					continue;
				
				if(item.getName().equalsIgnoreCase(nextFolderName)) {
					nextFolderId = item.getId();
					graphDriveItem = item;
					break;
				}
			}
			
			if(nextFolderId == null)
				throw new ItemNotFoundException("Folder not found");
			
			currentFolderId = nextFolderId;
			nextFolderId = null;		
		}
		
		// The log shows "null" when the path named only the root.
		LogUtils.log("searchForSiteFolderDriveIdItem() : DriveItemFound:" + 
							((graphDriveItem != null) ? graphDriveItem.getName() : "null"), Level.DEBUG);		
		return graphDriveItem;
	}
	
	/**
	 * CloudUtils.handleRateLimit performs the pause and returns its length, which is added to the
	 * stats together with one more error count. The calling method's retry runs only after this
	 * returns.
	 */
	private void handleRateLimitError(RateLimitsExceededException rlex) {
		// Let CloudUtils handle the rate limit pause and record it in the stats
		int pauseTime = CloudUtils.handleRateLimit(rlex);
		statsObject.incrementNumRateLimitErrors();
		statsObject.addToRateLimitsPauseTime(pauseTime);
	}
	
	/**
	 * Reads the admin user name from the AnA token's resource owner details in database mode, or
	 * from the user_name property of the loaded file otherwise; the result is null when the source
	 * has no value.
	 */
	public String retrieveLoggedInUserNameFromAuthFile() {
		if(AnAController.isDBAnAEnabled()) {
			return retrieveLoggedInAdminDetailsFromDB("user_name");
		}else { // file based Discocery retriving now
			if(authPropertiesObject == null) {
				return null;
			}
			return authPropertiesObject.getValue("user_name");
		}
	}

	/**
	 * Decrypts access_token into the cached current token only when the file loaded and is not
	 * empty. Otherwise the object is still kept, and the file-mode readers that check isEmpty find
	 * nothing.
	 */
	@Override
	public void setAuthProperties(String authTokenInfoFileName) throws Exception {
		authPropertiesObject = new AuthPropertiesObject(authTokenInfoFileName);
		if (!authPropertiesObject.isLoaded() || authPropertiesObject.isEmpty()) {
			LogUtils.log("Auth properties file was not loaded or is empty", Level.INFO);
			return;
		}
		loadAndDecryptCurrentAccessToken();		
		return;
	}

	/**
	 * Nothing is stored here; the domain is read back from the auth file or the AnA token instead.
	 */
	@Override
	public void setDomain(String domain) {
		return;
	}

	/**
	 * Unlike the user-name reader, this one also returns null for a loaded but empty file.
	 */
	@Override
	public String retrieveAccountDomainFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveLoggedInAdminDetailsFromDB("domain");
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null || authPropertiesObject.isEmpty())
				return null;
			return authPropertiesObject.getValue("domain");
		}
	}

	/**
	 * In file mode the decrypted token is cached. When the cache is empty, the file is reloaded
	 * from disk and decrypted again, so a token written to the file after it was first loaded is
	 * picked up. Database mode reads the AnA token on every call.
	 */
	@Override
	public String retrieveAccessTokenFromAuthFile() throws Exception {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveAccessTokenFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null || authPropertiesObject.isEmpty())
				return null;
			String accessToken = authPropertiesObject.getCurrentAccessToken();
			if (authPropertiesObject.getCurrentAccessToken() == null) {
				// Reload and decrypt access token, assuming it was refreshed on disk
				authPropertiesObject.reloadAuthFile();
				loadAndDecryptCurrentAccessToken();
				accessToken = authPropertiesObject.getCurrentAccessToken();	
			}
				
			return accessToken;

		}
	}

	/**
	 * Revokes only in database mode; in file mode this does nothing. AnA and JDBC failures are
	 * caught and not reported, so the caller cannot tell whether the revoke happened.
	 */
	public void revokeAuthToken(String authToken) {	
		if (AnAController.isDBAnAEnabled()) {
			try {
				revokeAuthTokenDB(authToken);
			} catch (DGJdbcException | AnAException e) {
			}
		}		
	}
	
	/**
	 * Always yields the encrypted form: the file already stores it encrypted, while the database
	 * token is encrypted here with CloudUtils. Any failure on the database side gives null.
	 */
	@Override
	public String retrieveEncryptedAccessTokenFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveEncryptedAccessTokenFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return null;
			return authPropertiesObject.getValue("access_token");
		}
	}

	/**
	 * Always yields a decrypted refresh token: the file copy is decrypted here, and the database
	 * copy is returned as read.
	 */
	@Override
	public String retrieveRefreshTokenFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveRefreshTokenFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return null;
			
			// Refresh token is always returned encrypted in File, so decrypt it here and send
			String refreshToken = authPropertiesObject.getValue("refresh_token");
			refreshToken = CloudUtils.decryptAuthInfo(refreshToken);
			return refreshToken;
		}
	}

	/**
	 * Returns the raw token_type property, or the name carried by the AnA token's type; null when
	 * no source is available.
	 */
	public String retrieveTokenTypeFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveTokenTypeFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return null;
			return authPropertiesObject.getValue("token_type");
		}
	}

	/**
	 * Both the file's scope property and the AnA raw scope string are returned as stored, without
	 * being split into individual scopes.
	 */
	public String retrieveConnectionScopeFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveConnectionScopeFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return null;
			return authPropertiesObject.getValue("scope");
		}
	}

	/**
	 * Zero means no known connection time. It is returned for a missing file object or property, a
	 * database error, or a database token that is not valid.
	 */
	@Override
	public long retrieveLastConnectionTimeFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveLastConnectionTimeFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return 0;
			String connectionTSValue = authPropertiesObject.getValue("last_connected_timestamp");
			if (connectionTSValue == null)
				return 0;
			return CloudUtils.parseForTimestamp(connectionTSValue);
		}
	}

	/**
	 * The file stores the status as a number that CloudConnectionStatusType.toOrdinal converts. A
	 * missing file object, missing property, unparsable value or database error all fall back to
	 * NOT_CONNECTED.
	 */
	@Override
	public CloudConnectionStatusType retrieveLastConnectionStatusFromAuthFile() {
		if (AnAController.isDBAnAEnabled()) {
			return retrieveLastConnectionStatusFromDB();
		} else { // file based Discocery retriving now
			if (authPropertiesObject == null)
				return CloudConnectionStatusType.NOT_CONNECTED;
			String connectionStatusValue = authPropertiesObject.getValue("last_connection_status");
			if (connectionStatusValue == null)
				return CloudConnectionStatusType.NOT_CONNECTED;
			CloudConnectionStatusType status = CloudConnectionStatusType.NOT_CONNECTED;
			try {
				int statusOrdinal = Integer.parseInt(connectionStatusValue);
				status = CloudConnectionStatusType.toOrdinal(statusOrdinal);
			} catch (IllegalArgumentException ilex) {
				LogUtils.log("Invalid status argument found in auth file", Level.ERROR);
			}
			return status;
		}
	}

	/**
	 * Database mode asks the AnA token whether it needs refreshing. File mode answers true
	 * whenever a loaded, non-empty file yields an access token, without looking at expiry, and
	 * false otherwise.
	 */
	@Override
	public boolean needsTokenRefresh() throws Exception {
		// If connection comes via Disocvery DB, then is checks for Revoke'd and Expiry.
				// If its file based connection, neeeds to be taken care by the user trying to connect.
				if (AnAController.isDBAnAEnabled()) {
					return needsTokenRefreshDB();
				} else { // file based Discocery retriving now
					if (authPropertiesObject == null || !authPropertiesObject.isLoaded() || authPropertiesObject.isEmpty()) {
						return false;
					}
					
					if(retrieveAccessTokenFromAuthFile() == null)
						return false;	

					return true; // should ideally check for validity to check for expiration
				}
	}
	
	/**
	 * Returns the live stats object, not a snapshot, so later rate-limit handling keeps changing
	 * what the caller holds.
	 */
	@Override
	public APIStatsObject getStatsCollected() {
		return statsObject;
	}

	/**
	 * Requires authPropertiesObject to be set. A file without access_token leaves the cached token
	 * untouched rather than clearing it.
	 */
	private void loadAndDecryptCurrentAccessToken() throws Exception {
		String accessToken = authPropertiesObject.getValue("access_token");
		if (accessToken != null) {
			accessToken = CloudUtils.decryptAuthInfo(accessToken);
			authPropertiesObject.setCurrentAccessToken(accessToken);
		}
	}

	/**
	 * Returns a usable access token after an InvalidTokenException. With database-backed AnA, a
	 * failed check triggers at most one refresh per JVM at a time, then the token is read once more;
	 * a token still invalid throws InvalidTokenException to the caller.
	 */
	private String checkForChangedToken() throws InvalidTokenException, Exception {
		// In database mode a stored token that is still valid is returned at once; the locked
		// refresh happens only when that first read throws.
		if (AnAController.isDBAnAEnabled()) {
			try {
				return checkForChangedTokenDB();
			} catch (InvalidTokenException iex) {
				// Only single thread can try refreshing the token at a given time, to prevent
				// duplicate refreshes trying to send refresh token to AnA
				synchronized (GraphServiceManager.class) {
					// Checking again inside the lock lets a thread that waited behind another
					// thread's refresh skip its own refresh when the token no longer needs one.
					if (needsTokenRefresh()) {	
						refreshToken();
					}
				} 

				// After refreshing/checking the token in DB, try again
				return checkForChangedTokenDB();
			}
		} else {
			// Else, do default file based reloading
			CloudUtils.pauseRequests(1000);
			// If authPropertiesObject has not been updated, perform refreshToken to modify it, else just
			// reload the auth file
			if (!authPropertiesObject.hasBeenUpdated())
				refreshToken();

			// The file branch pauses through CloudUtils.pauseRequests and then reloads and
			// decrypts the file whether or not refreshToken ran, so the token returned is whatever
			// the file holds now. An empty result throws InvalidTokenException with code 1.
			authPropertiesObject.reloadAuthFile();
			loadAndDecryptCurrentAccessToken();
			String currentToken = retrieveAccessTokenFromAuthFile();
			if (currentToken == null || currentToken.isEmpty())
				throw new InvalidTokenException(1, "Invalid Token:" + "null");
			
			return currentToken;			
		}
	}
	
	
	/**
	 * Every database reader looks up the same key, the Microsoft provider with "0", so they all
	 * see the same stored token.
	 */
	private String retrieveAccessTokenFromDB() throws Exception {
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
		return (token != null) ? token.getToken(): null;				
	}
	
	/**
	 * Any failure, including the database lookup itself, becomes null instead of an exception.
	 */
	private String retrieveEncryptedAccessTokenFromDB() {
		try {
			String token = retrieveAccessTokenFromDB();
			return (token != null) ? CloudUtils.encryptAuthInfo(token) : null;
		} catch(Exception ex) {
			return null;
		}
	}
	
	private String retrieveRefreshTokenFromDB() {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			return (token != null) ? token.getRefreshToken(): null;
		} catch(AnAException | DGJdbcException ex) {
			return null;
		}
	}

	private String retrieveTokenTypeFromDB() {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			return (token != null) ? token.getTokenType().getTokenType(): null;
		} catch(AnAException | DGJdbcException ex) {
			return null;
		}		
	}
	
	private String retrieveConnectionScopeFromDB() {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			return (token != null) ? token.getScopesRaw(): null;
		} catch(AnAException | DGJdbcException ex) {
			return null;
		}		
	}
	
	/**
	 * Looks property up in the token's owner-details map; a missing token, map or key gives null.
	 */
	private String retrieveLoggedInAdminDetailsFromDB(String property) {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			
			return (token != null && token.getResourceOwnerDetails() != null)
					? token.getResourceOwnerDetails().get(property)
					: null;
		} catch(AnAException | DGJdbcException ex) {
			return null;
		}		
	}

	/**
	 * A token that exists but is not valid reports 0, the same as having no token at all.
	 */
	private long retrieveLastConnectionTimeFromDB() {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			
			return (token != null && token.isValid())
						? token.getLastConnectedTS()
						: 0;
		} catch(AnAException | DGJdbcException ex) {
			return 0;
		}		
	}
	
	private CloudConnectionStatusType retrieveLastConnectionStatusFromDB() {
		try {
			AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
			return (token != null)
						? ((token.getLastConnectStatus()))
						: CloudConnectionStatusType.NOT_CONNECTED;
		} catch(AnAException | DGJdbcException ex) {
			return CloudConnectionStatusType.NOT_CONNECTED;			
		}
	}
	
	/**
	 * A missing token counts as not needing refresh, so no refresh is attempted when nothing is
	 * stored.
	 */
	private boolean needsTokenRefreshDB() throws Exception {
		// Revoke'd or Expired
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
		return (token != null && token.needsRefresh());
	}
	
	/**
	 * Throws InvalidTokenException with code 1 and the text "null" or "expired", so logs tell a
	 * missing token apart from an invalid one; a valid token's string is returned as is.
	 */
	private String checkForChangedTokenDB() throws InvalidTokenException, Exception {
		// Revoke'd or Expired
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
		
		if(token == null || !token.isValid())
			throw new InvalidTokenException(1, "Invalid Token:" + ((token == null) ? "null" : "expired"));
		
		return token.getToken();
	}
	
	/**
	 * Refreshes through Microsoft OAuth using the stored refresh token and the configured client.
	 * It fails with AnAException when either of them is missing, and with InvalidTokenException
	 * when the exchange returns nothing. The user details are then fetched with the new access
	 * token and stored along with it.
	 */
	private void refreshTokenDB() throws AnAException, DGJdbcException, Exception {
		AuthToken token = AnAManager.getInstance().getTokenForDiscovery(CloudProviderType.MICROSOFT, "0");
		
		String refreshToken = (token != null) ? token.getRefreshToken() : null;
		
		if(refreshToken == null || refreshToken.isEmpty())
			throw new AnAException(ErrorCodes.NOT_FOUND, "No refresh token available, cannot refresh the token");

		AuthClient microsoftClient = AnAManager.getInstance().getClient(CloudProviderType.MICROSOFT, "0");
		
		if (microsoftClient == null)
			throw new AnAException(ErrorCodes.NOT_FOUND, "Microsoft OAuth Client details not configured");
		
		GraphAuthObject authObject = GraphRequestHandler.refreshAuthToken(microsoftClient.getClientId(),
								microsoftClient.getClientSecret(), microsoftClient.getRedirectURL().toString(),
								refreshToken);
		
		if(authObject == null)
			throw new InvalidTokenException(1, "Invalid token:null");
		
		// Fetch the user details to store along with the refreshed token
		GraphUserObject user = getLoggedInUserDetails(authObject.getAccess_token());
		// token cannot be null here: a missing token gives a null refresh token, and the method
		// has already thrown in that case.
		GraphUtils.updateAuthToken(token, authObject, user);
		// The auth file is written too when setAuthProperties has set one.
		if (this.authPropertiesObject != null)
			GraphUtils.updateAuthFile(this.authPropertiesObject.getAuthProperties(), authObject, user);
	}
	
	/**
	 * Passes the given token to AnA under the same provider and key used by every other database
	 * reader.
	 */
	private void revokeAuthTokenDB(String authToken) throws DGJdbcException, AnAException {
		AnAManager.getInstance().revokeToken(CloudProviderType.MICROSOFT, "0", authToken);
	}
}
