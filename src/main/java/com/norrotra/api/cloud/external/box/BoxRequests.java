/*
 * Wraps Box's REST API with Apache Commons HttpClient 3: OAuth code exchange, refresh,
 * verification and revocation, user lookup, folder and file metadata, download, copy, move,
 * delete, upload, and event-stream polling. Each public method builds its own HttpClient, points
 * it at api.box.com (upload.box.com for uploads) on port 443 over https, sets timeouts and
 * headers, executes one request and releases the connection in a finally block. Non-success
 * statuses mostly go first through checkForRateLimitError (429 becomes
 * RateLimitsExceededException) and then to a status-to-exception mapping. Successful bodies are
 * handed to BoxJsonUtils for parsing. The class keeps no state between calls beyond its constants.
 */
package com.norrotra.api.cloud.external.box;

import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.slf4j.event.Level;

/**
 * Package-private; the only instance-level code is the two private checks at the bottom, so the
 * instance carries nothing between requests.
 */
class BoxRequests {

	// Request URL Constants
	private static final String URL_API_V2 = "api.box.com";
	/**
	 * Used with PORT by every host configuration in this class, including the separate upload
	 * host.
	 */
	private static final String PROTOCOL = "https";
	private static final int PORT = 443;

	public BoxRequests() {
	}

	/**
	 * Exchanges an authorization code for tokens with a form POST to /oauth2/token and returns the
	 * parsed BoxAuthObject. Any status other than 200 becomes a plain BoxRequestException here;
	 * there is no rate-limit or invalid-token mapping, unlike refreshAuthToken. No Authorization
	 * header is sent because the client id and secret travel as form parameters.
	 */
	@SuppressWarnings("resource")
	public BoxAuthObject getAuthTokenFromCode(String clientId, String clientSecret, String code)
			throws IOException, BoxRequestException, Exception {

		// A new client per call means nothing is shared between requests, so the host must be set
		// on each one before the relative path below can resolve.
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String queryString = "/oauth2/token";

		// Print request url in debug mode
		LogUtils.log("Request URL (getAuthTokenFromCode): " + client.getHostConfiguration().getHostURL()
				+ queryString, Level.DEBUG);

		// On a PostMethod, addParameter sends the values as an application/x-www-form-urlencoded
		// request body, not in the URL.
		PostMethod method = new PostMethod(queryString);
		// The last argument is false for every call except downloadFile.
		CloudUtils.addTimeouts(client, method, false);
		method.addParameter("grant_type", "authorization_code");
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", clientSecret);
		method.addParameter("code", code);
		addTurnOffNotificationsHeader(method);

		try {
			// executeMethod returns the HTTP status; transport failures throw IOException, and the
			// finally block still releases the connection.
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR (getAuthTokenFromCode): " + client.getHostConfiguration().getHostURL()
						+ queryString, Level.ERROR);
				throw new BoxRequestException(status, errorStr);
			}
			// The body must be read here, before the finally block releases the connection,
			// because the response stream is unusable after release.
			String responseContent = ResponseParserUtils.getResponseContent(method);
			// The response carries the tokens, so its content is not logged
			LogUtils.log("Response Received (getAuthTokenFromCode)", Level.DEBUG);
			return BoxJsonUtils.parseForAuthInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Posts a refresh_token grant to /oauth2/token and returns the new tokens parsed by
	 * BoxJsonUtils. If any of the three inputs is null it returns null without a request, so
	 * callers must handle null as well as exceptions. Errors map as 429 to
	 * RateLimitsExceededException, 401 or 400 to InvalidTokenException, and anything else to
	 * BoxRequestException.
	 */
	public BoxAuthObject refreshAuthToken(String clientId, String clientSecret, String refreshToken)
			throws IOException, RateLimitsExceededException, BoxRequestException, Exception {

		if (clientId == null || clientSecret == null || refreshToken == null) {
			return null;
		}

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String queryString = "/oauth2/token";

		// Print request url in debug mode
		LogUtils.log("Request URL (refreshAuthToken): " + client.getHostConfiguration().getHostURL()
				+ queryString, Level.DEBUG);

		PostMethod method = new PostMethod(queryString);
		CloudUtils.addTimeouts(client, method, false);
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", clientSecret);
		method.addParameter("grant_type", "refresh_token");
		method.addParameter("refresh_token", refreshToken);
		addTurnOffNotificationsHeader(method);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("BoxRequests:refreshAuthToken - Refresh Token Error: " + errorStr, Level.ERROR);
				// Runs before the token checks so that a 429 surfaces as a rate-limit error; for
				// any other status it returns without effect and the branches below decide.
				checkForRateLimitError(status, method);
				if(isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else if( status == HttpStatus.SC_BAD_REQUEST) {  // HTTP 400 is treated as an invalid token too
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			// The response carries the tokens, so its content is not logged
			LogUtils.log("Response Received (refreshAuthToken)", Level.DEBUG);
			return BoxJsonUtils.parseForAuthInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Checks a token with the cheapest user call, asking only for the id. Null token gives false
	 * without a request; 200 gives true, 401 gives false, 429 throws RateLimitsExceededException,
	 * and any other status throws BoxRequestException. A response body is never parsed.
	 */
	@SuppressWarnings("resource")
	public boolean verifyAuthToken(String authToken)
			throws IOException, RateLimitsExceededException, BoxRequestException, Exception {

		if (authToken == null) {
			return false;
		}
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		// Just fetch Id of logged In user, (ie,) user account associated with this 'authToken' 
		String urlString = "/2.0/users/me?fields=id";

		// Print request url in debug mode
		LogUtils.log("Request URL (verifyAuthToken): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addTurnOffNotificationsHeader(method);
		try {
			int status = client.executeMethod(method);
			// The status is logged only when debug or test logging is on.
			if(LogUtils.isDebug() || LogUtils.isTest()) {
				LogUtils.log("Response code (verifyAuthToken): " + status, Level.DEBUG);
			}
			if(status == HttpStatus.SC_OK) {

				return true;

			} else {
				checkForRateLimitError(status, method);
				if( isInvalidTokenError(status)) {
					return false;
				} else {
					// Here the message is just the status line, not the fuller text
					// constructErrorString builds in the other methods.
					throw new BoxRequestException(status, method.getStatusLine().toString());
				}
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Posts the token to /oauth2/revoke. Only clientId and token are null-checked; either being
	 * null returns false with no request. On 200 it logs the body and returns true; every other
	 * status throws, with 429 mapped to RateLimitsExceededException.
	 */
	public boolean revokeAuthToken(String clientId, String clientSecret, String token)
			throws IOException, RateLimitsExceededException, BoxRequestException, Exception {

		if (clientId == null || token == null) {
			return false;
		}
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String queryString = "/oauth2/revoke";

		// Print request url in debug mode
		LogUtils.log("Request URL (revokeAuthToken): " + client.getHostConfiguration().getHostURL()
				+ queryString, Level.DEBUG);

		PostMethod method = new PostMethod(queryString);
		CloudUtils.addTimeouts(client, method, false);
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", clientSecret);
		method.addParameter("token", token);
		addTurnOffNotificationsHeader(method);

		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR (revokeAuthToken): " + client.getHostConfiguration().getHostURL()
						+ queryString, Level.ERROR);
				checkForRateLimitError(status, method);
				throw new BoxRequestException(status, errorStr);
			}
			// Just print response content
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (revokeAuthToken): " + responseContent, Level.DEBUG);
		} finally {
			method.releaseConnection();
		}

		// Reached only after a 200, so a completed call never returns false once the request has
		// been made.
		return true;
	}

	/**
	 * Fetches id, name, login, role and status of the user who owns authToken and parses them into
	 * a BoxUserObject. Errors map as 429 to rate limit, 401 to InvalidTokenException, and
	 * everything else to BoxRequestException; there is no not-found mapping here.
	 */
	@SuppressWarnings("resource")
	public BoxUserObject retrieveLoggedInUserDetails(String apiKey, String authToken)
			throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String urlString = "/2.0/users/me?fields=id,name,login,role,status";

		// Print request url in debug mode
		LogUtils.log("Request URL (retrieveLoggedInUserDetails): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addTurnOffNotificationsHeader(method);
		// Lets HttpClient follow redirects on this GET; the GET methods here set it, while the
		// POST and PUT ones do not.
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (retrieveLoggedInUserDetails): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (retrieveLoggedInUserDetails): " + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForUserInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Fetch list of "users in the enterprise"	
	 */
	@SuppressWarnings("resource")
	public BoxEnterpriseUsersObject getEnterpriseUsersList(String apiKey, String authToken, 
			int limit, int offset)

					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);
		// limit and offset are appended as given, with no clamping. Example: limit 100, offset 200
		// gives "/2.0/users?limit=100&offset=200&fields=type,id,name,login,role,status"; the next
		// page would use offset 300.
		String urlString = "/2.0/users" + "?limit=" + limit + "&offset=" + offset;
		urlString += "&fields=type,id,name,login,role,status"; 

		// Print request url in debug mode
		LogUtils.log("Request URL (getEnterpriseUsersList): " + client.getHostConfiguration().getHostURL() + urlString,
				Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addTurnOffNotificationsHeader(method);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (getEnterpriseUsersList): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);	
				} else if(status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) {
					throw new ItemNotFoundException(status, errorStr);
				}
				else {
					throw new BoxRequestException(status, errorStr);
				}

			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getEnterpriseUsersList): " + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForEnterpriseUsersList(responseContent);

		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Fetches one folder's metadata, optionally acting as another user through
	 * addImpersonateHeader, and parses it into a BoxFolderObject. The error mapping set up here is
	 * repeated in the file, copy, move, delete, upload and event methods below.
	 */
	@SuppressWarnings("resource")
	public BoxFolderObject getFolderDetails(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId, String folderId)
					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String urlString = "/2.0/folders/" + folderId ;

		// Print request url in debug mode
		LogUtils.log("Request URL (getFolderDetails): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		// Must be added along with the auth header before execution; it adds nothing when
		// onBehalfOfId is null or isLoggedinAdminId is true.
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (getFolderDetails): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				// Order matters: a 401 whose error text contains "User has been deactivated" is
				// caught here as ItemNotFoundException before the invalid-token test. Examples:
				// 401 with that phrase gives ItemNotFoundException, 401 without it gives
				// InvalidTokenException, 403 gives ItemNotFoundException, 500 gives
				// BoxRequestException.
				if(status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN || userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFolderDetails): " + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForFolderMetadata(responseContent);
		} finally {
			method.releaseConnection();
		}

	}

	/**
	 * Lists one page of a folder's children, asking only for sequence_id, etag, name and
	 * has_collaborations, and parses them into a BoxItemCollection. Paging is driven by the caller
	 * through limit and offset, which are passed through unchanged.
	 */
	@SuppressWarnings("resource")
	public BoxItemCollection getFolderItems(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId,
			String folderId, int limit, int offset) throws IOException, RateLimitsExceededException,
	InvalidTokenException, BoxRequestException, Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		// Example: folderId "123", limit 100, offset 0 gives
		// "/2.0/folders/123/items?limit=100&offset=0" before the fields list is added.
		String urlString = "/2.0/folders/" + folderId + "/items" + "?limit=" + limit + "&offset=" + offset;
		urlString += "&fields=sequence_id,etag,name,has_collaborations"; 

		// Print request url in debug mode
		LogUtils.log("Request URL (getFolderItems): " + client.getHostConfiguration().getHostURL() + urlString, 
				Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (getFolderItems): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN
						|| userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFolderItems): " + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForFolderEntryItems(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Fetches a file's metadata as a BoxFileObject, with the same impersonation and error mapping
	 * as getFolderDetails.
	 */
	@SuppressWarnings("resource")
	public BoxFileObject getFileInfo(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId, String fileId)
					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String urlString = "/2.0/files/" + fileId ;

		// Print request url in debug mode
		LogUtils.log("Request URL (getFileInfo): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (getFileInfo): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if(status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN || userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (getFileInfo): " + responseContent, Level.DEBUG);
			BoxFileObject boxFileObject = BoxJsonUtils.parseForFileMetadata(responseContent);
			// Records onBehalfOfId exactly as passed, including null, and even when
			// isLoggedinAdminId kept the As-User header off the request.
			boxFileObject.setOnBehalfOfId(onBehalfOfId);
			return boxFileObject;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Downloads a file's content to the local path fileName. A non-200 status throws through the
	 * shared mapping; on 200 the body is written by ResponseParserUtils and its boolean is
	 * returned, so a false result from writing comes back as false rather than an exception.
	 */
	@SuppressWarnings("resource")
	public boolean downloadFile(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId, String fileId, String fileName)
					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String urlString = "/2.0/files/" + fileId + "/content";

		// Print request url in debug mode
		LogUtils.log("Request URL (downloadFile): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		// The only call in the class that passes true as the last argument.
		CloudUtils.addTimeouts(client, method, true);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (download FIle):" + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if(status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN || userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			// We can download file now
			boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, fileName);
			LogUtils.log("downloadFile() -- File " + fileName + " downloaded successfully? " + downloaded,
					Level.DEBUG);
			return downloaded;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Copies a file into destFolderId with a JSON body, optionally under a new name, and returns
	 * the copy's metadata with onBehalfOfId set. Both 200 and 201 count as success.
	 */
	@SuppressWarnings("resource")
	public BoxFileObject copyFile(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId, String fileId, String destFolderId, String newFileName)
					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String queryString = "/2.0/files/" + fileId + "/copy";

		// Print request url in debug mode
		LogUtils.log("Request URL (copyFile): " + client.getHostConfiguration().getHostURL()
				+ queryString, Level.DEBUG);

		PostMethod method = new PostMethod(queryString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{\"parent\": "); // Start
		strBuf.append("{"); // Start parent content
		// escapeJson returns null for a null id, and StringBuffer.append of a null String writes
		// the text null, giving "id":"null".
		strBuf.append("\"id\"").append(":").append("\"").append(escapeJson(destFolderId)).append("\"");
		strBuf.append("}"); // End parent content
		// The name is added only when non-null and non-empty. Example: destFolderId "42" and name
		// "a.txt" give {"parent": {"id":"42"}, "name":"a.txt"}; with an empty name the body is
		// {"parent": {"id":"42"}}.
		if(newFileName != null && !newFileName.isEmpty()) {
			strBuf.append(", "); // Separator
			strBuf.append("\"name\"").append(":").append("\"").append(escapeJson(newFileName)).append("\"");
		}
		strBuf.append("}"); // End

		// The body is encoded as UTF-8 with the content type given here.
		StringRequestEntity requestEntity = new StringRequestEntity(strBuf.toString(), "application/x-www-form-urlencoded", "UTF-8");
		method.setRequestEntity(requestEntity);

		try {

			int status = client.executeMethod(method);
			// 201 is accepted alongside 200; any other status goes through the shared mapping.
			if(status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (copyFile): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN
						|| userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (copyFile): " + responseContent, Level.DEBUG);

			BoxFileObject boxFileObject = BoxJsonUtils.parseForFileMetadata(responseContent);
			boxFileObject.setOnBehalfOfId(onBehalfOfId);
			return boxFileObject;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Moves a file by sending a PUT to the file's own URL with only a new parent id, and returns
	 * the updated metadata with onBehalfOfId set. Both 200 and 201 count as success.
	 */
	@SuppressWarnings("resource")
	public BoxFileObject moveFile(String apiKey, String authToken, 
			String onBehalfOfId, boolean isLoggedinAdminId, String fileId, String destFolderId) 
					throws IOException, RateLimitsExceededException, InvalidTokenException, 
					BoxRequestException, Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);
		String queryString = "/2.0/files/" + fileId;

		// Print request url in debug mode
		LogUtils.log("Request URL (moveFile): " + client.getHostConfiguration().getHostURL() + queryString, 
				Level.DEBUG);

		PutMethod method = new PutMethod(queryString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);

		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{\"parent\": "); // Start
		strBuf.append("{"); // Start parent content
		strBuf.append("\"id\"").append(":").append("\"").append(escapeJson(destFolderId)).append("\"");
		strBuf.append("}"); // End parent content
		// Example: destFolderId "42" produces the body {"parent": {"id":"42"}}.
		strBuf.append("}"); // End

		StringRequestEntity requestEntity = new StringRequestEntity(strBuf.toString(),
				"application/x-www-form-urlencoded" , "UTF-8");
		method.setRequestEntity(requestEntity);

		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (moveFile): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN
						|| userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (moveFile): " + responseContent, Level.DEBUG);

			BoxFileObject boxFileObject = BoxJsonUtils.parseForFileMetadata(responseContent);
			boxFileObject.setOnBehalfOfId(onBehalfOfId);
			return boxFileObject;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Deletes a file only when its etag still matches. Success is 200 or 204 and no body is read;
	 * every failure throws, so the method never returns false.
	 */
	@SuppressWarnings("resource")
	public boolean deleteFile(String apiKey, String authToken, String onBehalfOfId,
			boolean isLoggedinAdminId, String fileId, String eTag)
					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		String urlString = "/2.0/files/" + fileId ;

		// Print request url in debug mode
		LogUtils.log("Request URL (deleteFile): " + client.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new DeleteMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);

		method.setFollowRedirects(true);
		// Delete only if the file still has this etag
		method.addRequestHeader("If-Match", eTag);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
				// HttpResponse didn't return Status OK/ No content
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (deleteFile): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN
						|| userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			LogUtils.log("Response Received (deleteFile): " + status, Level.DEBUG);
			// The only return path; every other outcome leaves through an exception.
			return true;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Uploads a local file to upload.box.com as a multipart POST, with an attributes part holding
	 * the JSON name and parent and a file part holding the bytes. Success is 200 or 201; the
	 * response is logged but nothing is returned, so callers get no metadata for the new file.
	 */
	@SuppressWarnings("resource")
	public void uploadFile(String apiKey, String authToken, String onBehalfOfId, boolean isLoggedinAdminId, 
			String uploadName, String fileNameWithPath, String destFolderId)

					throws IOException, RateLimitsExceededException, InvalidTokenException, BoxRequestException, 
					Exception {

		HttpClient client = new HttpClient();
		// Uploads go to a different host from every other call, and the path below carries its own
		// /api prefix.
		client.getHostConfiguration().setHost("upload.box.com", PORT, PROTOCOL);

		String queryString = "/api/2.0/files/content";

		// Print request url in debug mode
		LogUtils.log("Request URL (uploadFile): " + client.getHostConfiguration().getHostURL()
				+ queryString, Level.DEBUG);

		PostMethod method = new PostMethod(queryString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		addImpersonateHeader(method, onBehalfOfId, isLoggedinAdminId);
		addTurnOffNotificationsHeader(method);


		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{\"name\""); // Start
		strBuf.append(":").append("\"").append(escapeJson(uploadName)).append("\"");
		strBuf.append(",");
		strBuf.append("\"parent\": "); // Start parent content
		strBuf.append("{");
		strBuf.append("\"id\"").append(":").append("\"").append(escapeJson(destFolderId)).append("\"");
		strBuf.append("}");// End parent content
		// Example: uploadName "q1.pdf" and destFolderId "42" give {"name":"q1.pdf","parent":
		// {"id":"42"}}.
		strBuf.append("}");// End

		LogUtils.log("JSON String: " + strBuf.toString(), Level.DEBUG);

		// The attributes part is placed before the file part. Building FilePart from a File that
		// does not exist throws FileNotFoundException before any request is sent.
		Part[] parts = {  
				new StringPart("attributes", strBuf.toString()),
				new FilePart("file", new File(fileNameWithPath))
		};
		// The multipart entity is built with the method's own parameters.
		MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts, method.getParams());
		method.setRequestEntity(requestEntity);

		try {

			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("ERROR Received (uploadFile): " + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				// NOTE: Box throws invalid token or other errors with 401 Status code. Need to check for both.
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN
						|| userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			// Read only for the debug log; its content does not affect the outcome.
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("Response Received (uploadFile): " + responseContent, Level.DEBUG);

		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Polls the enterprise admin_logs event stream with optional time window, event-type filter
	 * and stream position, and returns parsed entries. Unlike most calls it sends no
	 * Box-Notifications or As-User header. Errors use the shared mapping, including
	 * ItemNotFoundException for 404, 403 and deactivated users.
	 */
	@SuppressWarnings("resource")
	public BoxEventEntriesObject getEnterpriseEvents(String apiKey, String authToken, 
			BoxEnterpriseEventType[] interestedEvents, long createdBeforeInMillis, 
			long createdAfterInMillis, int limit, String streamPosition)

					throws IOException, BoxRequestException, Exception {

		final String COMMA = ",";
		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		BoxEventStreamType streamType = BoxEventStreamType.ADMIN_LOGS; // GET Admin_LOGS that is needed for Enterprise events stream.
		String urlString = "/2.0/events" + "?stream_type=" + streamType.toString();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(urlString);
		// limit
		int fetchLimit = limit;
		// Values of zero or less, or above 500, become 500. Examples: 0 gives 500, 1000 gives 500,
		// 250 stays 250.
		if(fetchLimit <= 0 || fetchLimit > 500) {
			fetchLimit = 500;
		}
		urlBuilder.append("&limit=").append(fetchLimit);
		// stream_position
		if(streamPosition != null && !streamPosition.equals("0")) { 
			urlBuilder.append("&stream_position=").append(streamPosition);
		}
		// created_before
		if(createdBeforeInMillis > 0) {
			String createdBefore =
					ResponseParserUtils.formatTimeFromMillis(CloudProviderType.BOX.toOrdinal(), createdBeforeInMillis);
			urlBuilder.append("&created_before=").append(createdBefore);
		}
		// created_after
		if(createdAfterInMillis > 0) {
			String createdAfter =
					ResponseParserUtils.formatTimeFromMillis(CloudProviderType.BOX.toOrdinal(), createdAfterInMillis);
			urlBuilder.append("&created_after=").append(createdAfter);
		}
		// event_type
		if(interestedEvents != null && interestedEvents.length > 0) {
			StringBuilder eventsBuf = new StringBuilder();
			eventsBuf.append("&event_type=");
			for (BoxEnterpriseEventType eventType : interestedEvents) {
				eventsBuf.append(eventType).append(COMMA);
			}
			// substring to remove the extra 1 comma
			String eventsStr = eventsBuf.substring(0, eventsBuf.length() - 1);
			urlBuilder.append(eventsStr);
		}
		urlString = urlBuilder.toString();

		// Print request url in debug mode
		LogUtils.log("getEnterpriseEvents() -- Request URL: " + urlString, Level.DEBUG);

		// No notifications or impersonation headers are added here, unlike most other requests.
		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("getEnterpriseEvents() -- Error content:\n" + errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN || userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("getEnterpriseEvents() -- Response content:\n" + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForEventsInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}


	/**
	 * Reads one page of the event stream of the token's user. A null stream type becomes ALL, the
	 * limit is clamped to 800, and a null stream position becomes "now". Errors use the shared
	 * mapping.
	 */
	@SuppressWarnings("resource")
	public BoxUserEventEntriesObject getUserEvents(String apiKey, String authToken, 
			BoxEventStreamType eventStreamType, int limit, String streamPosition)

					throws IOException, BoxRequestException, Exception {

		HttpClient client = new HttpClient();
		client.getHostConfiguration().setHost(URL_API_V2, PORT, PROTOCOL);

		BoxEventStreamType streamType = eventStreamType;
		if(streamType == null) {
			streamType = BoxEventStreamType.ALL;
		}
		String urlString = "/2.0/events" + "?stream_type=" + streamType.toString();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(urlString);
		// limit
		int fetchLimit = limit;
		// Same rule as the enterprise stream but with a cap of 800. Examples: -1 gives 800, 900
		// gives 800, 300 stays 300.
		if(fetchLimit <= 0 || fetchLimit > 800) {
			fetchLimit = 800;
		}
		urlBuilder.append("&limit=").append(fetchLimit);
		// stream_position
		String offset = streamPosition;
		// Unlike getEnterpriseEvents, stream_position is always sent, and "0" is passed through as
		// is.
		if(offset == null) {
			offset = "now";
		}
		urlBuilder.append("&stream_position=").append(offset);
		urlString = urlBuilder.toString();

		// Print request url in debug mode
		LogUtils.log("getUserEvents() -- Request URL: " + urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(client, method, false);
		addAuthHeader(method, authToken);
		method.setFollowRedirects(true);
		try {
			int status = client.executeMethod(method);
			if(status != HttpStatus.SC_OK) {
				// HttpResponse didn't return Status OK
				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("getUserEvents() -- Error Response content:\n" + errorStr, Level.ERROR);
				// Check for rate limits error
				checkForRateLimitError(status, method);
				boolean userNoteActive = status == HttpStatus.SC_UNAUTHORIZED && errorStr != null
						&& errorStr.contains("User has been deactivated");
				if( status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN || userNoteActive) {
					throw new ItemNotFoundException(status, errorStr);
				} else if( isInvalidTokenError(status) ) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new BoxRequestException(status, errorStr);
				}
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);
			LogUtils.log("getUserEvents() -- Response content:\n" + responseContent, Level.DEBUG);
			return BoxJsonUtils.parseForUserEventsInfo(responseContent);
		} finally {
			method.releaseConnection();
		}
	}

	
	/**
	 * Adds the Bearer scheme; a null token yields the header text "Bearer null".
	 */
	private static void addAuthHeader(HttpMethod method, String adminToken) {
		method.addRequestHeader("Authorization", "Bearer " + adminToken);
	}
	
	/**
	 * Every request in the class except the two event calls carries this header.
	 */
	private static void addTurnOffNotificationsHeader(HttpMethod method) {
		method.addRequestHeader("Box-Notifications", "off");
	}
	
	/**
	 * Adds As-User only when an id is given and the caller is not flagged as the logged-in admin.
	 * Examples: ("77", false) adds it; ("77", true) and (null, false) add nothing.
	 */
	private static void addImpersonateHeader(HttpMethod method, String asUserId, boolean isLoggedinAdminId) {
		if(asUserId != null && !isLoggedinAdminId) {
			method.addRequestHeader("As-User", asUserId);
		}
	}

	// Escapes backslashes and quotes so a value can sit inside a JSON string literal
	private static String escapeJson(String value) {
		// Returns null for null. Otherwise backslashes are doubled first and quotes escaped
		// second; reversing the order would double the backslashes just added for quotes. Example:
		// a"b\c becomes a\"b\\c. Only these two characters are rewritten.
		if(value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	

	// Box returns 401 error for invalid token case.
	private boolean isInvalidTokenError(int statusCode) {
		// Only 401 counts as an invalid token; 400 is added to this case separately in
		// refreshAuthToken.
		if(statusCode == HttpStatus.SC_UNAUTHORIZED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Raises "RateLimitsExceededException" if the HTTP response is 429. Else returns peacefully
	 */
	private void checkForRateLimitError(int statusCode, HttpMethod method) throws RateLimitsExceededException  {
		// Returns at once for any status other than 429. For 429 it always throws, after reading
		// Retry-After: a missing header or a non-integer value leaves the retry value at 0. The
		// message is the status line, plus ";Retry-After:" and the value when the value is
		// positive.
		final String SEMICOLON = ";";

		// If not Rate limits error, just return
		if( statusCode != 429 ) {
			return;
		}
		int retryAfterValue = 0;
		// All response headers are dumped only when info logging is enabled.
		if(LogUtils.isInfo()) {
			LogUtils.log("Printing response headers", Level.INFO);
			// For debugging
			for (Header header : method.getResponseHeaders()) {
				LogUtils.log(header.getName() + " --- " + header.getValue(), Level.INFO);
			}
		}
		// Rate limits exceeded, check for retry-after value in headers
		if(method.getResponseHeader("Retry-After") != null) {
			String retryAfterHeaderValue = method.getResponseHeader("Retry-After").getValue();
			if(retryAfterHeaderValue != null) {
				try {
					// A value that is not a plain integer is only logged; the rate-limit exception
					// is still thrown with a retry value of 0.
					retryAfterValue = Integer.parseInt(retryAfterHeaderValue);
				} catch (NumberFormatException nfex) {
					// No need to throw this error. Rate limits error is more important
					LogUtils.log("Invalid retry-after value", Level.ERROR);
				}
			}
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append(method.getStatusLine());
		// Example: status line "HTTP/1.1 429 Too Many Requests" with Retry-After "30" gives
		// "HTTP/1.1 429 Too Many Requests;Retry-After:30"; with no usable header the message is
		// the status line alone.
		if(retryAfterValue > 0) {
			strBuf.append(SEMICOLON);
			strBuf.append("Retry-After:");
			strBuf.append(retryAfterValue);
		}
		if(LogUtils.isInfo()) {
			LogUtils.log("Caught Rate Limits Exceeded Error: " + strBuf.toString(), Level.INFO);
		}
		throw new RateLimitsExceededException(statusCode, retryAfterValue, strBuf.toString());
	}

}
