/*
 * Wraps calls to the Graph REST service and its OAuth login host as static methods, each building
 * its own HttpClient for one host over HTTPS on port 443. The two token methods post a form and
 * parse the reply with GraphUtils.parseForAuthInfo. Every other request method sets timeouts
 * through CloudUtils, adds a bearer header with addAuthHeader, executes, maps any failing status
 * onto the shared exception types, and then parses the body through GraphUtils or streams it to a
 * file. Listing calls follow paging links through getNextDataResponse and append each page's
 * values to the first page's list. The class holds no fields, and the connection is released in a
 * finally block on every request path.
 */
package com.norrotra.api.cloud.external.microsoft;

import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.event.Level;

/**
 * Has only static methods and no fields; each call creates its own HttpClient and method objects,
 * so concurrent calls share nothing held here.
 */
public class GraphRequestHandler {

	/**
	 * Private so the class is never instantiated; every member is reached through the class name.
	 */
	private GraphRequestHandler() {
		super();
	}

	/**
	 * Exchanges an authorization code for tokens by posting a form to the login host's token path,
	 * and returns what GraphUtils.parseForAuthInfo builds from the body. Unlike refreshAuthToken
	 * it neither checks for 429 nor singles out 401, so after the CloudUtils status check any
	 * non-200 status becomes a GraphRequestException carrying the built error text.
	 */
	public static GraphAuthObject getAuthTokenFromCode(String clientId, String clientSecret, String redirectUri,
			String code) throws GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		// The host is set on the client, so the method object below names only the path.
		httpClient.getHostConfiguration().setHost("login.microsoftonline.com", 443, "https");

		LogUtils.log("Request URL (getAuthTokenFromCode): " + httpClient.getHostConfiguration().getHostURL()
				+ "/common/oauth2/v2.0/token", Level.DEBUG);

		PostMethod method = new PostMethod("/common/oauth2/v2.0/token");
		// Timeouts are applied before execution; false is the flag every call except the two
		// downloads passes.
		CloudUtils.addTimeouts(httpClient, method, false);

		// PostMethod.addParameter sends these as a form-encoded body; grant_type selects the code
		// exchange rather than a refresh.
		method.addParameter("grant_type", "authorization_code");
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", clientSecret);
		method.addParameter("redirect_uri", redirectUri);
		method.addParameter("code", code);
		// Same scope string as refreshAuthToken, so keep both in step; offline_access is the
		// standard scope that asks for a refresh token to come back alongside the access token.
		method.addParameter("scope",
				"Sites.ReadWrite.All Files.ReadWrite.All User.ReadBasic.All Team.ReadBasic.All offline_access");

		try {
			int status = httpClient.executeMethod(method);
			// Only 200 is success here; CloudUtils.checkForServiceConnectError sees the status
			// first, before the body is read into the error text.
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getAuthTokenFromCode): " + errorStr, Level.ERROR);
				throw new GraphRequestException(status, errorStr);
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);

			// The response carries access and refresh tokens, so its content is not logged
			LogUtils.log("Response Received (getAuthTokenFromCode)", Level.DEBUG);

			return GraphUtils.parseForAuthInfo(responseContent);
		} finally {
			// In finally so the connection is returned whether parsing succeeds or an exception
			// leaves the try.
			method.releaseConnection();
		}
	}

	/**
	 * Trades a refresh token for a new token set through the same token path and form fields as
	 * getAuthTokenFromCode, with grant_type refresh_token and the refresh token added. Its error
	 * path differs: a 429 raises RateLimitsExceededException, a 401 raises InvalidTokenException,
	 * which lets a caller tell a rejected refresh token from other failures, and any other non-200
	 * raises GraphRequestException.
	 */
	public static GraphAuthObject refreshAuthToken(String clientId, String clientSecret, String redirectUri,
			String refreshToken) throws GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("login.microsoftonline.com", 443, "https");

		LogUtils.log("Request URL (getAuthTokenFromRefreshToken): " + httpClient.getHostConfiguration().getHostURL()
				+ "/common/oauth2/v2.0/token", Level.DEBUG);

		PostMethod method = new PostMethod("/common/oauth2/v2.0/token");
		CloudUtils.addTimeouts(httpClient, method, false);

		method.addParameter("grant_type", "refresh_token");
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", clientSecret);
		method.addParameter("redirect_uri", redirectUri);
		method.addParameter("scope",
				"Sites.ReadWrite.All Files.ReadWrite.All User.ReadBasic.All Team.ReadBasic.All offline_access");
		method.addParameter("refresh_token", refreshToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				// The 429 check runs before constructErrorString, so a throttled reply leaves with
				// its Retry-After value and never reaches the generic exceptions below.
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("GraphRequests:refreshAuthToken - Refresh Token Error: " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}
			
			String responseContent = ResponseParserUtils.getResponseContent(method);

			// The response carries access and refresh tokens, so its content is not logged
			LogUtils.log("Response Received (getAuthTokenFromRefreshToken)", Level.DEBUG);

			return GraphUtils.parseForAuthInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Tests a token by calling the signed-in user's profile path and reading only the status. A
	 * null token gives false with no request; 200 gives true; 401 falls out of the try to the
	 * final false; 429 throws RateLimitsExceededException; any other status that gets past the
	 * CloudUtils check throws GraphRequestException.
	 */
	public static boolean verifyAuthToken(String authToken)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		if (authToken == null) {
			return false;
		}

		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (verifyAuthToken): " + httpClient.getHostConfiguration().getHostURL() + "/v1.0/me",
				Level.DEBUG);

		GetMethod method = new GetMethod("/v1.0/me");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);

			// The status is logged before any branching, so every outcome leaves a trace at DEBUG.
			LogUtils.log("Response code (verifyAuthToken): " + status, Level.DEBUG);

			if (status == HttpStatus.SC_OK) {
				return true;
			} else {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				// A 401 skips this branch and reaches the return false after the finally block, so
				// a rejected token is an answer here rather than an error.
				if (!isInvalidTokenError(status)) {
					LogUtils.log("Error Response Received (verifyAuthToken): " + method.getStatusLine().toString(),
							Level.ERROR);
					// The status line, not the body, is the error text in this method, since
					// constructErrorString is never called here.
					throw new GraphRequestException(status, method.getStatusLine().toString());
				}
			}
		} finally {
			method.releaseConnection();
		}

		return false;
	}

	/**
	 * Fetches the profile of the user the token belongs to from /v1.0/me and parses it with
	 * GraphUtils.parseForUserInfo. Errors map as 429 to RateLimitsExceededException, 401 to
	 * InvalidTokenException and 404 to ItemNotFoundException; a 403 is not grouped with 404 in
	 * this method and becomes a GraphRequestException.
	 */
	public static GraphUserObject retrieveLoggedInUserDetails(String authToken)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (retrieveLoggedInUserDetails): " + httpClient.getHostConfiguration().getHostURL()
				+ "/v1.0/me", Level.DEBUG);

		GetMethod method = new GetMethod("/v1.0/me");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (retrieveLoggedInUserDetails): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (retrieveLoggedInUserDetails): " + responseContent, Level.DEBUG);

			return GraphUtils.parseForUserInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Lists the directory's users with a $select on the first request, then follows paging links
	 * until a fetched page no longer parses to an object, merging every page into the first page's
	 * value list. Both 403 and 404 map to ItemNotFoundException here.
	 */
	public static GraphUserListData retrieveUserList(String authToken)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (retrieveUserList): " + httpClient.getHostConfiguration().getHostURL()
				+ "/v1.0/users", Level.DEBUG);

		GetMethod method = new GetMethod("/v1.0/users");
		// $select asks the service for only these fields on each user, which keeps every page
		// smaller; paging links returned by the service carry on from this request.
		method.setQueryString("$select=mail,userType,displayName,givenName,surname,userPrincipalName,id,assignedPlans");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (retrieveUserList): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (retrieveUserList): " + responseContent, Level.DEBUG);

			GraphUserListData userList = GraphUtils.parseForUserList(responseContent);

			// A null parse ends the call with null rather than an empty list, and no paging is
			// tried.
			if (userList == null) {
				LogUtils.log("User List (retrieveUserList) is null, no users found", Level.ERROR);
				return userList;
			}
			// Each page's next link feeds getNextUserData, and the loop runs while the fetched
			// page parses to a non-null object; a null link makes getNextDataResponse return null
			// without any request. Example: a first page of 2 users with a link, then a page of 3
			// users with no link, ends with 5 users in userList once the next fetch yields
			// nothing.
			GraphUserListData next = null;
			String nextLink = userList.getNextLink();
			while ((next = getNextUserData(nextLink, authToken)) != null) {
				// Pages are added into the first page's own list, so the returned object is that
				// first page grown in place, and its nextLink field still holds the first page's
				// link.
				userList.getValue().addAll(next.getValue());
				nextLink = next.getNextLink();
			}

			LogUtils.log("Total users found in site  are " + userList.getValue().size(), Level.DEBUG);

			return userList;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Lists the children of one folder in the token owner's own drive, with $select limiting item
	 * fields, and gathers every page through getNextDriveItemListData. Beyond 403 and 404, a 400
	 * whose error text reports that the user's site address cannot be retrieved or that the
	 * request URI is not valid is also raised as ItemNotFoundException, so an absent drive
	 * surfaces like a missing item instead of a general failure.
	 */
	public static GraphDriveItemList getFolderItemsListForLoggedinUser(String authToken, String folderId)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		// The placeholder is swapped for the raw id; folderId ABC gives
		// /v1.0/me/drive/items/ABC/children.
		String path = "/v1.0/me/drive/items/##folder_id##/children".replace("##folder_id##", folderId);

		LogUtils.log("Request URL (getFolderItemsListForLoggedinUser): " + httpClient.getHostConfiguration().getHostURL()
				+ path, Level.DEBUG);

		GetMethod method = new GetMethod(path);
		// The same twelve-field $select is used by all three folder listings, so their items carry
		// the same fields.
		method.setQueryString("$select=createdDateTime,id,lastModifiedDateTime,name,webUrl,size,createdBy,lastModifiedBy,parentReference,folder,file,eTag");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getFolderItemsListForLoggedinUser): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				// The null check on errorStr keeps contains off a null value; only status 400
				// together with one of the two texts sets this flag.
				boolean userDriveNotFoundError = (status == HttpStatus.SC_BAD_REQUEST && errorStr != null && (errorStr.contains(
						"Unable to retrieve user's mysite URL") || errorStr.contains("The request URI is not valid")));

				if ((status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) || userDriveNotFoundError) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFolderItemsListForLoggedinUser): " + responseContent, Level.DEBUG);

			GraphDriveItemList itemList = GraphUtils.parseForDriveItemList(responseContent);

			// As in the other listings, a null parse is returned as null and paging is skipped.
			if (itemList == null) {
				LogUtils.log("File List (getFolderItemsListForLoggedinUser) is null, no files found", Level.DEBUG);
				return itemList;
			}
			GraphDriveItemList next = null;
			String nextLink = itemList.getNextLink();
			// Same paging loop as retrieveUserList, but each page goes through the drive item
			// parser.
			while ((next = getNextDriveItemListData(nextLink, authToken)) != null) {
				itemList.getValue().addAll(next.getValue());
				nextLink = next.getNextLink();
			}

			LogUtils.log(
					"Total elements found in folder with id :: " + folderId + " are " + itemList.getValue().size(),
					Level.DEBUG);

			return itemList;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Same as getFolderItemsListForLoggedinUser, including the 400 texts treated as not found, but
	 * the drive is addressed by user id, so one token can list a folder in another user's drive
	 * where the service grants that access.
	 */
	public static GraphDriveItemList getFolderItemsList(String authToken, String userId, String folderId)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		// Folder placeholder first, then user; userId u1 with folderId f9 gives
		// /v1.0/users/u1/drive/items/f9/children.
		String path = "/v1.0/users/##user_id##/drive/items/##folder_id##/children".replace("##folder_id##", folderId)
				.replace("##user_id##", userId);

		LogUtils.log("Request URL (getFolderItemsList): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		GetMethod method = new GetMethod(path);
		method.setQueryString("$select=createdDateTime,id,lastModifiedDateTime,name,webUrl,size,createdBy,lastModifiedBy,parentReference,folder,file,eTag");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getFolderItemsList): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				boolean userDriveNotFoundError = (status == HttpStatus.SC_BAD_REQUEST && errorStr != null && (errorStr.contains(
						"Unable to retrieve user's mysite URL") || errorStr.contains("The request URI is not valid")));

				if ((status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) || userDriveNotFoundError) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFolderItemsList): " + responseContent, Level.DEBUG);

			GraphDriveItemList itemList = GraphUtils.parseForDriveItemList(responseContent);

			if (itemList == null) {
				LogUtils.log("File List (getFolderItemsList) is null, no files found", Level.ERROR);
				return itemList;
			}
			GraphDriveItemList next = null;
			String nextLink = itemList.getNextLink();
			while ((next = getNextDriveItemListData(nextLink, authToken)) != null) {
				itemList.getValue().addAll(next.getValue());
				nextLink = next.getNextLink();
			}

			LogUtils.log(
					"Total elements found in folder with id :: " + folderId + " are " + itemList.getValue().size(),
					Level.DEBUG);

			return itemList;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Reads one drive item's metadata by user id and item id, with no $select, and stamps the user
	 * id onto the parsed result. Errors follow the common mapping: 429, then 401 to
	 * InvalidTokenException, 403 or 404 to ItemNotFoundException, anything else to
	 * GraphRequestException.
	 */
	public static GraphDriveItem getFileMetadata(String authToken, String userId, String itemId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();

		String path = "/v1.0/users/##user_id##/drive/items/##item_id##".replace("##item_id##", itemId).replace(
				"##user_id##", userId);
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (getFileMetadata): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		GetMethod method = new GetMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getFileMetadata): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFileMetadata): " + responseContent, Level.DEBUG);

			GraphDriveItem fileMetadata = GraphUtils.parseForDriveItem(responseContent);

			// A null parse is returned as is, before setOnBehalfOfUser, so no call is made on a
			// null item.
			if (fileMetadata == null) {
				LogUtils.log("File Metadata not found for item:" + itemId, Level.ERROR);
				return fileMetadata;
			}

			// The item records which user's drive it was fetched through, since the drive item
			// body alone is not used here to carry that id.
			fileMetadata.setOnBehalfOfUser(userId);
			return fileMetadata;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Streams a drive file's content to the local path fileName through
	 * ResponseParserUtils.printResponseContentToFile and returns that helper's result. Failures
	 * before the body is read follow the same 401, 403 and 404 mapping as the metadata calls.
	 */
	public static boolean downloadFile(String authToken, String userId, String fileId, String fileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		String path = "/v1.0/users/##user_id##/drive/items/##item_id##/content".replace("##item_id##", fileId)
				.replace("##user_id##", userId);

		LogUtils.log("Request URL (downloadFile): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		HttpMethod method = new GetMethod(path);
		// True here, as in downloadSiteFile, where every non-download request passes false.
		CloudUtils.addTimeouts(httpClient, method, true);
		addAuthHeader(method, authToken);

		// Redirect replies are set to be followed by the method itself instead of being handed
		// back as the status.
		method.setFollowRedirects(true);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (downloadFile): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			// The body is written only once the status is 200, so no error reply ends up in
			// fileName.
			boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, fileName);

			LogUtils.log("downloadFile() -- File " + fileName + " downloaded successfully? " + downloaded,
					Level.DEBUG);

			return downloaded;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Fetches the root site with the fields named in $select and parses it with parseForSite; a
	 * null parse is returned as null and only the log line shows that no site was found.
	 */
	public static GraphSite getRootSite(String authToken) throws RateLimitsExceededException, InvalidTokenException,
			GraphRequestException, ItemNotFoundException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (getRootSite): " + httpClient.getHostConfiguration().getHostURL()
				+ "/v1.0/sites/root", Level.DEBUG);

		GetMethod method = new GetMethod("/v1.0/sites/root");
		// search=* goes along with the $select; getAllSites sends the same query string.
		method.setQueryString("search=*&$select=id,name,webUrl,displayName");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getRootSite): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getRootSite): " + responseContent, Level.DEBUG);

			GraphSite site = GraphUtils.parseForSite(responseContent);

			// The ternary keeps the log line from calling getDisplayName on a null site.
			LogUtils.log("Root site found with name :" + (site != null ? site.getDisplayName() : "No site found"),
					Level.DEBUG);

			return site;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Lists the sites the search returns, with the same query string as getRootSite, following
	 * paging links through getNextSiteListData and merging every page into the first page's list;
	 * a null first parse is returned as null.
	 */
	public static GraphSiteList getAllSites(String authToken) throws RateLimitsExceededException,
			InvalidTokenException, GraphRequestException, ItemNotFoundException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (getAllSites): " + httpClient.getHostConfiguration().getHostURL()
				+ "/v1.0/sites", Level.DEBUG);

		GetMethod method = new GetMethod("/v1.0/sites");
		method.setQueryString("search=*&$select=id,name,webUrl,displayName");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getAllSites): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getAllSites): " + responseContent, Level.DEBUG);

			GraphSiteList siteList = GraphUtils.parseForSiteList(responseContent);

			if (siteList == null) {
				LogUtils.log("Site List (getAllSites) is null, no sites found", Level.ERROR);
				return siteList;
			}
			GraphSiteList next = null;
			String nextLink = siteList.getNextLink();
			// Same paging loop as the other listings, with the site list parser.
			while ((next = getNextSiteListData(nextLink, authToken)) != null) {
				siteList.getValue().addAll(next.getValue());
				nextLink = next.getNextLink();
			}

			LogUtils.log("Total sites found in Organization are " + siteList.getValue().size(), Level.DEBUG);

			return siteList;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Lists a folder's children in a site's drive and pages like the other folder listings. Unlike
	 * the user-drive listings it has no special 400 case: only 403 and 404 become
	 * ItemNotFoundException, so any 400 here ends as a GraphRequestException.
	 */
	public static GraphDriveItemList getSiteFolderItemsList(String authToken, String siteId, String folderId)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		// Folder placeholder first, then site; siteId s1 with folderId f2 gives
		// /v1.0/sites/s1/drive/items/f2/children.
		String path = "/v1.0/sites/##site_id##/drive/items/##folder_id##/children".replace("##folder_id##", folderId)
				.replace("##site_id##", siteId);

		LogUtils.log("Request URL (getSiteFolderItemsList): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		GetMethod method = new GetMethod(path);
		method.setQueryString("$select=createdDateTime,id,lastModifiedDateTime,name,webUrl,size,createdBy,lastModifiedBy,parentReference,folder,file,eTag");
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getSiteFolderItemsList): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getSiteFolderItemsList): " + responseContent, Level.DEBUG);

			GraphDriveItemList itemList = GraphUtils.parseForDriveItemList(responseContent);

			if (itemList == null) {
				LogUtils.log("Site File List (getSiteFolderItemsList) is null, no files found", Level.ERROR);
				return itemList;
			}
			GraphDriveItemList next = null;
			String nextLink = itemList.getNextLink();
			while ((next = getNextDriveItemListData(nextLink, authToken)) != null) {
				itemList.getValue().addAll(next.getValue());
				nextLink = next.getNextLink();
			}

			LogUtils.log(
					"Total elements found in folder with id :: " + folderId + " are " + itemList.getValue().size(),
					Level.DEBUG);

			return itemList;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Site-drive counterpart of downloadFile, with the same timeout flag, redirect setting, error
	 * mapping and file writing, and the path built from the site id.
	 */
	public static boolean downloadSiteFile(String authToken, String siteId, String fileId, String fileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		String path = "/v1.0/sites/##site_id##/drive/items/##item_id##/content".replace("##item_id##", fileId)
				.replace("##site_id##", siteId);

		LogUtils.log("Request URL (downloadSiteFile): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		HttpMethod method = new GetMethod(path);
		CloudUtils.addTimeouts(httpClient, method, true);
		addAuthHeader(method, authToken);

		method.setFollowRedirects(true);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (downloadSiteFile): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, fileName);

			LogUtils.log("downloadFile() -- File " + fileName + " downloaded successfully? " + downloaded,
					Level.DEBUG);

			return downloaded;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Site counterpart of getFileMetadata with the same error mapping; on success it stores siteId
	 * on the item instead of a user id.
	 */
	public static GraphDriveItem getSiteFileMetadata(String authToken, String siteId, String itemId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();

		String path = "/v1.0/sites/##site_id##/drive/items/##item_id##".replace("##item_id##", itemId).replace(
				"##site_id##", siteId);
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		LogUtils.log("Request URL (getSiteFileMetadata): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		GetMethod method = new GetMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getSiteFileMetadata): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getSiteFileMetadata): " + responseContent, Level.DEBUG);

			GraphDriveItem fileMetadata = GraphUtils.parseForDriveItem(responseContent);

			if (fileMetadata == null) {
				LogUtils.log("Site File Metadata not found for item:" + itemId, Level.ERROR);
				return fileMetadata;
			}

			// Skipped for a null parse, which returned just above.
			fileMetadata.setSiteId(siteId);
			return fileMetadata;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Asks the service to copy a file in a user's drive by posting a JSON body with newName and
	 * destFolderId to the item's copy path. Errors follow the common mapping; no later request
	 * checks the copy's progress.
	 */
	public static boolean copyFile(String authToken, String userId, String fileId, String parentId, String newFileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		String path = "/v1.0/users/##user_id##/drive/items/##item_id##/copy".replace("##item_id##", fileId).replace(
				"##user_id##", userId);

		LogUtils.log("Request URL (copyFile): " + httpClient.getHostConfiguration().getHostURL() + path, Level.DEBUG);

		// Jackson builds the body; the pretty printer changes only whitespace. Example:
		// newFileName a.txt and parentId p1 give an object with newName a.txt and destFolderId p1.
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("newName", newFileName);
		node.put("destFolderId", parentId);
		String flattenedJSON = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
		LogUtils.log("Request Entity Payload: " + flattenedJSON, Level.DEBUG);
		// Content type and charset are set on the entity, so the body goes out as UTF-8 JSON.
		StringRequestEntity requestEntity = new StringRequestEntity(flattenedJSON, "application/json", "UTF-8");

		PostMethod method = new PostMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);
		// Header and entity must both be on the method before executeMethod runs.
		method.setRequestEntity(requestEntity);

		try {
			int status = httpClient.executeMethod(method);
			// The service accepts a copy with 202 and runs it in the background; 200 counts too.
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_ACCEPTED) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (copyFile): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			// True means only that the request was accepted, not that a copy is confirmed to exist.
			return true;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Deletes a drive item by user id and item id, counting 200 or 204 as success; every other
	 * status leaves through an exception or the CloudUtils check, so the method returns true or
	 * throws.
	 */
	public static boolean deleteFile(String authToken, String userId, String fileId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GraphRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		String path = "/v1.0/users/##user_id##/drive/items/##item_id##".replace("##item_id##", fileId).replace(
				"##user_id##", userId);

		LogUtils.log("Request URL (deleteFile): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		HttpMethod method = new DeleteMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);
		// If-Match with * is the standard HTTP form that matches any current version, so the
		// delete does not depend on a particular eTag.
		method.addRequestHeader("If-Match", "*");

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (deleteFile): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			return true;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * The three paging helpers share getNextDataResponse and differ only in the GraphUtils parser
	 * applied to the page body.
	 */
	private static GraphUserListData getNextUserData(String nextLink, String authToken)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, ItemNotFoundException,
			Exception {
		return GraphUtils.parseForUserList(getNextDataResponse(nextLink, authToken));
	}

	private static GraphDriveItemList getNextDriveItemListData(String nextLink, String authToken)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, ItemNotFoundException,
			Exception {
		return GraphUtils.parseForDriveItemList(getNextDataResponse(nextLink, authToken));
	}

	private static GraphSiteList getNextSiteListData(String nextLink, String authToken)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, ItemNotFoundException,
			Exception {
		return GraphUtils.parseForSiteList(getNextDataResponse(nextLink, authToken));
	}

	/**
	 * Fetches one page from a paging link and returns the raw body, or null when the link is null,
	 * which is how the listing loops reach their end. Only the path and query of the link are
	 * used; the request always goes to the Graph host set below, whatever host the link names.
	 * Errors map as in the user-drive folder listings, including the two 400 texts.
	 */
	private static String getNextDataResponse(String nextLink, String authToken)
			throws RateLimitsExceededException, InvalidTokenException, GraphRequestException, ItemNotFoundException,
			Exception {
		LogUtils.log("Next Link received::" + nextLink, Level.DEBUG);

		if (nextLink == null) {
			return null;
		}

		// new URL throws MalformedURLException for a link it cannot parse, which leaves through
		// the generic Exception in the throws clause.
		URL nextURL = new URL(nextLink);

		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("graph.microsoft.com", 443, "https");

		// Example: a link to /v1.0/users with query $skiptoken=X gives /v1.0/users?$skiptoken=X as
		// the method path.
		String queryString = nextURL.getPath() + "?" + nextURL.getQuery();

		LogUtils.log(
				"Request URL (getNextData): " + httpClient.getHostConfiguration().getHostURL() + queryString,
				Level.DEBUG);

		GetMethod method = new GetMethod(queryString);
		CloudUtils.addTimeouts(httpClient, method, false);
		addAuthHeader(method, authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error Response Received (getNextDataResponse): " + errorStr, Level.ERROR);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				// Same 400 texts as the user-drive folder listings, so a drive that cannot be
				// found on a later page surfaces as ItemNotFoundException too.
				boolean userDriveNotFoundError = (status == HttpStatus.SC_BAD_REQUEST && errorStr != null && (errorStr.contains(
						"Unable to retrieve user's mysite URL") || errorStr.contains("The request URI is not valid")));

				if ((status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) || userDriveNotFoundError) {
					throw new ItemNotFoundException(status, errorStr);
				} else {
					throw new GraphRequestException(status, errorStr);
				}
			}

			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getNextData): " + responseContent, Level.DEBUG);

			// The body is returned unparsed; the calling wrapper picks the parser.
			return responseContent;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns at once unless the status is 429; for 429 it always throws
	 * RateLimitsExceededException with the status, the Retry-After seconds when numeric or 0
	 * otherwise, and the status line.
	 */
	private static void checkForRateLimitError(int statusCode, HttpMethod method) throws RateLimitsExceededException {
		if (statusCode != 429) {
			return;
		}

		// Stays 0 when there is no header or its value is not a whole number.
		int retryAfterValue = 0;

		// The headers are walked when info logging is on or a Retry-After is there to read.
		if (LogUtils.isInfo() || method.getResponseHeader("Retry-After") != null) {
			LogUtils.log("Printing response headers", Level.DEBUG);
			Header[] headers = method.getResponseHeaders();
			// Names are compared without case, and if several Retry-After headers appear the last
			// numeric one wins. Example: Retry-After 30 gives 30; an HTTP date fails parseInt and
			// leaves 0.
			for (Header header : headers) {
				LogUtils.log(header.getName() + " --- " + header.getValue(), Level.DEBUG);
				if (header.getName().equalsIgnoreCase("Retry-After")) {
					try {
						retryAfterValue = Integer.parseInt(header.getValue());
					} catch (Exception e) {
						// a non-numeric Retry-After value is ignored
					}
				}
			}
		}

		StringBuffer strBuf = new StringBuffer();
		// Only the status line goes into the message, not the body.
		strBuf.append(method.getStatusLine());
		throw new RateLimitsExceededException(statusCode, retryAfterValue, strBuf.toString());
	}

	/**
	 * Only 401 counts; 403 and the rest are left to each caller's own mapping.
	 */
	private static boolean isInvalidTokenError(int statusCode) {
		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			return true;
		}
		return false;
	}

	/**
	 * Sends the token as a Bearer credential; addRequestHeader adds rather than replaces, so
	 * calling this twice on one method would send two Authorization headers.
	 */
	private static void addAuthHeader(HttpMethod method, String authToken) {
		method.addRequestHeader("Authorization", "Bearer " + authToken);
	}

}
