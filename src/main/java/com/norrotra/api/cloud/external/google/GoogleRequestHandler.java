package com.norrotra.api.cloud.external.google;

import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.event.Level;

public class GoogleRequestHandler {

	private GoogleRequestHandler() {

	}

	/**
	 * Gets the auth token from JWT token with the help of assertionId generated
	 * already
	 * 
	 * 
	 * @param jwtAssertion assertionId generated with
	 *                     iss(owner),scope,aud(endpoint url),iat(sysDate),
	 *                     exp(sysDate) and signed with private key of google
	 * 
	 * @return GoogleAuthObject with accessToken and other metadata
	 * @throws Exception               occurs when there is error in google service
	 *                                 side
	 * @throws GoogleRequestException  occurs when there is error in connecting to
	 *                                 google
	 */
	public static GoogleAuthObject getAuthTokenFromJWT(String jwtAssertion)
			throws GoogleRequestException, Exception {
		// Rejects a missing or empty assertion, and one with no dot, before any connection is
		// made; a signed JWT always has dot-separated segments.
		if (jwtAssertion == null || jwtAssertion.isEmpty() || jwtAssertion.indexOf(".") == -1) {
			throw new GoogleRequestException("Invalid JWT :" + jwtAssertion);
		}
		HttpClient httpClient = new HttpClient();
		// A new client is built per call and pointed at the OAuth token host, so the relative path
		// "/token" below resolves against it.
		httpClient.getHostConfiguration().setHost("oauth2.googleapis.com", GoogleConstants.PORT, "https");
		LogUtils.log("Request URL (getAuthTokenFromJWT): " + httpClient.getHostConfiguration().getHostURL()
				+ "/token", Level.DEBUG);

		PostMethod method = new PostMethod("/token");
		// The false flag is passed for ordinary API calls; only the two download methods and
		// getExportLink pass true.
		CloudUtils.addTimeouts(httpClient, method, false);
		method.addRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded"));
		// The JWT bearer grant type together with the assertion parameter makes up the form body;
		// the two are sent url-encoded under the header set above.
		method.addParameter("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
		method.addParameter("assertion", jwtAssertion);

		try {
			int status = httpClient.executeMethod(method);
			if (status == HttpStatus.SC_OK) {
				String responseContent = ResponseParserUtils.getResponseContent(method);
				LogUtils.log("Response Received (getAuthTokenFromJWT): " + responseContent, Level.DEBUG);
				return GoogleUtils.parseForAuthInfo(responseContent);
			} else {
				// May throw for connection-level status codes before the error body is read; if it
				// returns, the failure is reported as a GoogleRequestException.
				CloudUtils.checkForServiceConnectError(status);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (getAuthTokenFromJWT): " + errorStr, Level.ERROR);

				// Response headers are only logged here, at debug level; they do not change which
				// exception is thrown.
				Header[] res = method.getResponseHeaders();
				if (res != null) {
					for (Header h : res) {
						LogUtils.log("Resp-Header --> " + h.getName() + ":" + h.getValue(), Level.DEBUG);
					}
				}
				throw new GoogleRequestException(status, errorStr);
			}
		} finally {
			// Runs on success and on every thrown exception, so the pooled connection is always
			// released.
			method.releaseConnection();
		}
	}

	/**
	 * Fetches the user data for all the active users in the organization
	 * 
	 * @param authToken valid accessToken
	 * @param customerId customerId to query on, either of customerId or
	 *                   domain should be provided
	 * @param domain     organization to look for users, either of customerId or
	 *                   domain should be provided
	 * @return GoogleUserObjectList object having the list of all active users in
	 *         the organization
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static GoogleUserObjectList getUsers(String authToken, String customerId, String domain) throws IOException,
			RateLimitsExceededException, InvalidTokenException, GoogleRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("admin.googleapis.com", GoogleConstants.PORT, "https");

		StringBuilder sb = new StringBuilder();

		// Only the case where both are null is rejected. Two empty strings pass, and the request
		// is then sent with no query string.
		if (customerId == null && domain == null) {
			throw new GoogleRequestException("Customer Id and domain both cannot be null");
		}

		if (customerId != null && !customerId.isEmpty()) {
			sb.append("customer=").append(customerId);
		}
		if (domain != null && !domain.isEmpty()) {
			// The ampersand is added only when a customer parameter was already appended. For
			// example, customerId "C1" and domain "d.com" give "customer=C1&domain=d.com".
			sb.append((customerId != null && !customerId.isEmpty()) ? "&" : "").append("domain=").append(domain);
		}

		GetMethod method = new GetMethod("/admin/directory/v1/users");
		if (sb.length() > 0) {
			method.setQueryString(sb.toString());
		}
		// The base URL keeps the first query string. Later pages append "&pageToken=..." to it, so
		// every page repeats the same filter. That append assumes a query already exists.
		String baseURL = httpClient.getHostConfiguration().getHostURL() + method.getURI();

		LogUtils.log("Request URL (getUsers): " + baseURL, Level.DEBUG);
		CloudUtils.addTimeouts(httpClient, method, false);
		method.addRequestHeader("Authorization", "Bearer " + authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status == HttpStatus.SC_OK) {
				String responseContent = ResponseParserUtils.getResponseContent(method);
				LogUtils.log("Response Received (getUsers): " + responseContent, Level.DEBUG);

				// A null result means there was nothing to parse, and it is returned as is. The
				// paging loop below runs only on a non-null list.
				GoogleUserObjectList users = GoogleUtils.parseForUsers(responseContent);
				if (users == null) {
					LogUtils.log("(getUsers) : No users found in the organization", Level.DEBUG);
					return users;
				}

				GoogleUserObjectList next = null;
				String nextPageToken = users.getNextPageToken();
				// Each page's token drives the next request. The loop stops when getNextUserList
				// returns null, which happens once a page comes back with no token.
				while (((next = getNextUserList(authToken, baseURL, nextPageToken)) != null)) {
					// Later pages are merged into the first page's list, so the returned object
					// carries the first page's own nextPageToken, not the last one.
					users.getUsers().addAll(next.getUsers());
					nextPageToken = next.getNextPageToken();
				}

				LogUtils.log("Total active users found in site  are " + users.getUsers().size(), Level.DEBUG);
				return users;
			} else {
				CloudUtils.checkForServiceConnectError(status);
				// Checked before the body is read into an error string; a 429 becomes
				// RateLimitsExceededException here.
				checkForRateLimitError(status, method);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (getUsers): " + errorStr, Level.ERROR);

				// A 401 is surfaced separately so callers can tell an expired or invalid token
				// apart from other failures.
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				throw new GoogleRequestException(status, errorStr);
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Make a files.list call to fetch all the files for a user or a folder
	 * for a particular user
	 *
	 * @param authToken valid accessToken
	 * @param userEmail user email or userId to fetch files for
	 * @param folderId folderId to fetch document or file for
	 * @return GoogleFileObjectList object with the list of documents for a user or
	 *         documents for a user for a particular folder
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static GoogleFileObjectList getFilesForUser(String authToken, String userEmail, String folderId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException, Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		GetMethod method = new GetMethod("/drive/v3/files");
		StringBuilder queryString = new StringBuilder("fields=");
		// The fields mask includes nextPageToken, without which paging would stop after the first
		// page. It also limits each file to the listed properties.
		queryString.append("nextPageToken,files(kind,id,name,mimeType,version,webContentLink,webViewLink,teamDriveId,driveId,originalFilename,fullFileExtension,md5Checksum,size,shared,createdTime,modifiedTime,parents,owners(displayName,emailAddress),lastModifyingUser(displayName,emailAddress))");
		queryString.append("&q=");
		// "trashed=false" in URL-encoded form
		queryString.append("trashed%3Dfalse");
		
		if (userEmail != null && !userEmail.isEmpty()) {
			// The value is spliced, encoded, into the query between single quotes, and '+' stands
			// for a space. A quote inside the email would end the literal early.
			queryString.append("+and+'" + CloudUtils.urlEncode(userEmail) + "'+in+owners");
		}

		if (folderId != null && !folderId.isEmpty()) {
			// Limits results to direct children of this folder. When an email is also given, the
			// clauses are joined with "and".
			String folderFilter = "'" + folderId + "'+in+parents";
			queryString.append("+and+" + folderFilter);
		}

		method.setQueryString(queryString.toString());

		String baseURL = httpClient.getHostConfiguration().getHostURL() + method.getURI();
		LogUtils.log("Request URL (getFilesForUser): " + baseURL, Level.DEBUG);
		CloudUtils.addTimeouts(httpClient, method, false);
		method.addRequestHeader("Authorization", "Bearer " + authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status == HttpStatus.SC_OK) {
				String responseContent = ResponseParserUtils.getResponseContent(method);
				LogUtils.log("Response Received (getFilesForUser): " + responseContent, Level.DEBUG);

				GoogleFileObjectList files = GoogleUtils.parseForFiles(responseContent);
				if (files == null) {
					LogUtils.log("(getFilesForUser) : No files found for user:" + userEmail, Level.DEBUG);
					return files;
				}

				GoogleFileObjectList next = null;
				String nextPageToken = files.getNextPageToken();
				// Paging works the same way as in getUsers: pages are appended to the first page's
				// files list until a page has no token.
				while (((next = getNextFilesList(authToken, baseURL, nextPageToken)) != null)) {
					files.getFiles().addAll(next.getFiles());
					nextPageToken = next.getNextPageToken();
				}

				LogUtils.log(
						"Total files found in folder(" + (folderId != null ? folderId : "root") + ") are " + files.getFiles().size(),
						Level.DEBUG);
				return files;
			}

			// The success path returns from inside the try, so reaching this line means the status
			// was not 200.
			CloudUtils.checkForServiceConnectError(status);
			checkForRateLimitError(status, method);

			String errorStr = ResponseParserUtils.constructErrorString(status, method);
			LogUtils.log("Error response Received (getFilesForUser): " + errorStr, Level.ERROR);

			if (isInvalidTokenError(status)) {
				throw new InvalidTokenException(status, errorStr);
			}

			throw new GoogleRequestException(status, errorStr);
		} finally {
			method.releaseConnection();
		}
	}
	
	/**
	 * Fetches metadata of a file using fileId or file_key or resourceId
	 * 
	 * @param authToken valid accessToken
	 * @param fileId fileId of file or file_key of file or resourceId to get meta info
	 * @return GoogleFileObject object having the document metadata
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static GoogleFileObject getFileMetadata(String authToken, String fileId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		// The fileId is inserted into the path exactly as given, without encoding.
		GetMethod method = new GetMethod("/drive/v3/files/##file_id##".replace("##file_id##", fileId));

		StringBuilder queryString = new StringBuilder("fields=");
		// The same field list as getFilesForUser, without the nextPageToken and files(...)
		// wrapper, because this returns a single resource.
		queryString.append("kind,id,name,mimeType,version,webContentLink,webViewLink,teamDriveId,driveId,originalFilename,fullFileExtension,md5Checksum,size,shared,createdTime,modifiedTime,parents,owners(displayName,emailAddress),lastModifyingUser(displayName,emailAddress)");
		
		method.setQueryString(queryString.toString());

		String baseURL = httpClient.getHostConfiguration().getHostURL() + method.getURI();
		LogUtils.log("Request URL (getFileMetadata): " + baseURL, Level.DEBUG);
		CloudUtils.addTimeouts(httpClient, method, false);
		method.addRequestHeader("Authorization", "Bearer " + authToken);

		try {
			int status = httpClient.executeMethod(method);
			if (status == HttpStatus.SC_OK) {
				String responseContent = ResponseParserUtils.getResponseContent(method);
				LogUtils.log("Response Received (getFileMetadata): " + responseContent, Level.DEBUG);
				return GoogleUtils.parseForFile(responseContent);
			}

			CloudUtils.checkForServiceConnectError(status);
			checkForRateLimitError(status, method);

			String errorStr = ResponseParserUtils.constructErrorString(status, method);
			LogUtils.log("Error response Received (getFileMetadata): " + errorStr, Level.ERROR);

			if (isInvalidTokenError(status)) {
				throw new InvalidTokenException(status, errorStr);
			}

			throw new GoogleRequestException(status, errorStr);
		} finally {
			method.releaseConnection();
		}
	}
	
	/**
	 * Download a file using fileId with mimeType
	 * 
	 * @param authToken valid accessToken
	 * @param fileId fileId file or file_key of file to download
	 * @param mimeType mimeType associated with the fileId of a file
	 * @param fileName filename to save the file
	 * @return true if the file has been downloaded
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static boolean downloadFile(String authToken, String fileId, String mimeType, String fileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		// A non-null export type means the file must be converted through the export endpoint. A
		// null means its raw bytes are fetched with alt=media.
		String exportedMimeType = GoogleUtils.getExportMimeType(mimeType);

		String path = exportedMimeType != null ? "/drive/v3/files/##file_id##/export?mimeType=##mime##"
				: "/drive/v3/files/##file_id##?alt=media";

		LogUtils.log("downloadFile() -- Exportable mimeType for file with mimeType[" + mimeType + "] : "
				+ exportedMimeType, Level.DEBUG);

		path = path.replace("##file_id##", fileId);
		if (exportedMimeType != null) {
			// The placeholder exists only in the export path, so it is replaced only when an
			// export type was found.
			path = path.replace("##mime##", exportedMimeType);
		}

		HttpMethod method = new GetMethod(path);
		LogUtils.log("Request URL (downloadFile): " + httpClient.getHostConfiguration().getHostURL() + method.getURI(),
				Level.DEBUG);
		// True is passed here, the same setting used for the other download calls.
		CloudUtils.addTimeouts(httpClient, method, true);

		method.addRequestHeader("Authorization", "Bearer " + authToken);
		// Redirects are followed so the content can be fetched when the server answers with a
		// redirect.
		method.setFollowRedirects(true);

		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (downloadFile): " + errorStr, Level.ERROR);

				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				throw new GoogleRequestException(status, errorStr);
			}

			// Success depends on whether the body was written to the file; a 200 response alone
			// can still return false.
			boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, fileName);
			LogUtils.log("downloadFile() -- File " + fileName + " downloaded successfully? " + downloaded,
					Level.DEBUG);

			return downloaded;
		} finally {
			method.releaseConnection();
		}

	}

	/**
	 * Download a file using export link
	 * 
	 * @param authToken valid accessToken
	 * @param exportLink exportLink for the file to download
	 * @param fileName filename to save the file
	 * @return true if the file has been downloaded
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static boolean downloadFileUsingExportLink(String authToken, String exportLink, String fileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		// The export link is used as the request path against the host set above.
		HttpMethod method = new GetMethod(exportLink);
		LogUtils.log("Request URL (downloadFileUsingExportLink): "
				+ httpClient.getHostConfiguration().getHostURL() + method.getURI(), Level.DEBUG);
		CloudUtils.addTimeouts(httpClient, method, true);

		method.addRequestHeader("Authorization", "Bearer " + authToken);
		method.setFollowRedirects(true);
		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (downloadFileUsingExportLink): " + errorStr, Level.ERROR);

				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				throw new GoogleRequestException(status, errorStr);
			}

			boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, fileName);
			LogUtils.log("downloadFileUsingExportLink() -- File " + fileName + " downloaded successfully? " + downloaded,
					Level.DEBUG);

			return downloaded;
		} finally {
			method.releaseConnection();
		}
	}

	
	/**
	 * Gets export link of a file using fileId
	 * 
	 * @param authToken valid accessToken
	 * @param fileId fileId of file to download
	 * @param mimeType mimeType associated with the fileId of a file
	 * @return export link of the file with specified mime type
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static String getExportLink(String authToken, String fileId,  String mimeType)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");
		
		LogUtils.log("getExportLink() -- Fetching export links for file ["+fileId+"] ", Level.DEBUG);

		// Requests only the exportLinks map, an object keyed by MIME type whose values are the
		// URLs.
		String path = "/drive/v3/files/##file_id##?fields=exportLinks".replace("##file_id##", fileId);

		HttpMethod method = new GetMethod(path);
		CloudUtils.addTimeouts(httpClient, method, true);

		method.addRequestHeader("Authorization", "Bearer " + authToken);
		method.setFollowRedirects(true);
		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (getExportLink): " + errorStr, Level.ERROR);

				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}

				throw new GoogleRequestException(status, errorStr);
			}
			String responseContent = ResponseParserUtils.getResponseContent(method);

			/**
			 * Removes control characters from the response before parsing it.
			 */
			responseContent = responseContent.replaceAll("[\\x00-\\x09\\x11\\x12\\x14-\\x1F\\x7F]", "");
			LogUtils.log("Response Received (getExportLink): " + responseContent, Level.DEBUG);

			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(responseContent);
			// Throws when the parsed tree is null or has no exportLinks entry; the node variable
			// is reused to hold that map.
			if (node == null || (node = node.get("exportLinks")) == null) {
				throw new GoogleRequestException("No exportable link found for this file");
			}
			if (node.get(mimeType) != null) {
				return node.get(mimeType).textValue();
			} else {
				// When the requested type is missing, the first link in the map's order is
				// returned instead, so the format may differ from mimeType.
				Iterator <JsonNode> itr= node.iterator();
				JsonNode fallback = itr.hasNext() ? itr.next() : null;
				
				if(fallback == null) {
					throw new GoogleRequestException("No exportable link found for this file");
				}
				return fallback.textValue();
			}
		} finally {
			method.releaseConnection();
		}
	}

	
	/**
	 * Copies a file with exsiting fileId and its content to a new file in a user's account
	 * 
	 * @param authToken valid accessToken
	 * @param fileId fileId of file to copy
	 * @param parentId parent folder id to put the copy of file in
	 * @param newFileName new filename of the copy
	 * @return true if the copy was successful
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static boolean copyFile(String authToken, String fileId, String parentId, String newFileName)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		String path = "/drive/v3/files/##file_id##/copy".replace("##file_id##", fileId);
		LogUtils.log("Request URL (copyFile): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("name", newFileName);
		// With no parent given, the parents field is left out of the request.
		if (parentId != null) {
			ArrayNode arr = mapper.createArrayNode();
			arr.add(parentId);
			node.set("parents", arr);
		}
		String flattenedJSON = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);

		LogUtils.log("Request Entity Payload(copyFile): " + flattenedJSON, Level.DEBUG);

		StringRequestEntity requestEntity = new StringRequestEntity(flattenedJSON, "application/json", "UTF-8");
		PostMethod method = new PostMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);

		method.addRequestHeader("Authorization", "Bearer " + authToken);
		method.setRequestEntity(requestEntity);

		try {
			int status = httpClient.executeMethod(method);
			// Only 200 counts as a successful copy.
			if (status == HttpStatus.SC_OK) {
				return true;
			}

			CloudUtils.checkForServiceConnectError(status);
			checkForRateLimitError(status, method);

			String errorStr = ResponseParserUtils.constructErrorString(status, method);
			LogUtils.log("Error response Received (copyFile): " + errorStr, Level.ERROR);

			if (isInvalidTokenError(status)) {
				throw new InvalidTokenException(status, errorStr);
			}

			throw new GoogleRequestException(status, errorStr);
		} finally {
			method.releaseConnection();
		}
	}
	
	/**
	 * Deletes the file corresponding to the specified fileId
	 * 
	 * @param authToken valid accessToken
	 * @param fileId fileId of file to delete
	 * @return true if the delete was successful
	 * @throws IOException                  occurs when there is error in service
	 *                                      connection or parsing
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	public static boolean deleteFile(String authToken, String fileId)
			throws IOException, RateLimitsExceededException, InvalidTokenException, GoogleRequestException,
			Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost("www.googleapis.com", GoogleConstants.PORT, "https");

		String path = "/drive/v3/files/##file_id##".replace("##file_id##", fileId);
		LogUtils.log("Request URL (deleteFile): " + httpClient.getHostConfiguration().getHostURL() + path,
				Level.DEBUG);

		HttpMethod method = new DeleteMethod(path);
		CloudUtils.addTimeouts(httpClient, method, false);		
		method.addRequestHeader("Authorization", "Bearer " + authToken);
		try {
			int status = httpClient.executeMethod(method);
			// Both 200 and 204 count as success, since the delete response carries no body.
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_NO_CONTENT) {
				return true;
			}

			CloudUtils.checkForServiceConnectError(status);
			checkForRateLimitError(status, method);

			String errorStr = ResponseParserUtils.constructErrorString(status, method);
			LogUtils.log("Error response Received (deleteFile): " + errorStr, Level.ERROR);

			if (isInvalidTokenError(status)) {
				throw new InvalidTokenException(status, errorStr);
			}

			throw new GoogleRequestException(status, errorStr);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Fetches the next list of users if the provided nextPageToken is not null/empty
	 * 
	 * @param authToken valid accessToken
	 * @param baseURL base url of the endpoint without nextPagetoken details
	 * @param nextPageToken pageToken to query for next page
	 * @return GoogleUserObjectList next list of users if present
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	private static GoogleUserObjectList getNextUserList(String authToken, String baseURL, String nextPageToken)
			throws RateLimitsExceededException, InvalidTokenException, GoogleRequestException, ItemNotFoundException, Exception{

		if (nextPageToken != null && !nextPageToken.isEmpty()) {
			// Assumes baseURL already has a query string, which holds for both callers because each
			// one sets one.
			String nextURL = baseURL + "&pageToken=" + nextPageToken;
			// True selects the admin host; this must match the host that produced the base URL.
			return GoogleUtils.parseForUsers(getNextDataResponse(authToken, nextURL,true));
		}

		return null;
	}


	/**
	 * Fetches the next list of files if the provided nextPageToken is not null/empty
	 * 
	 * @param authToken valid accessToken
	 * @param baseURL base url of the endpoint without nextPagetoken details
	 * @param nextPageToken pageToken to query for next page
	 * @return GoogleFileObjectList next list of files if present
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken     
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 * @throws ItemNotFoundException        occurs if an item is not found
	 */
	private static GoogleFileObjectList getNextFilesList(String authToken, String baseURL, String nextPageToken)
			throws RateLimitsExceededException, InvalidTokenException, GoogleRequestException, ItemNotFoundException, Exception {

		if (nextPageToken != null && !nextPageToken.isEmpty()) {
			String nextURL = baseURL + "&pageToken=" + nextPageToken;
			return GoogleUtils.parseForFiles(getNextDataResponse(authToken, nextURL,false));
		}

		return null;
	}

	/**
	 * Get the next list of metadata details : eg users or files list
	 * 
	 * @param authToken valid accessToken
	 * @param nextLink nextLink to query ahead for more data
	 * @param isAdminAPI adminApi or userData to choose endpoint for
	 * @return String JSON response to parse
	 * @throws RateLimitsExceededException  occurs when sending too many requests in
	 *                                      a day for the service
	 * @throws InvalidTokenException        occurs due to expired or invalid
	 *                                      accessToken
	 * @throws GoogleRequestException       occurs when there is error in connecting
	 *                                      to google
	 * @throws Exception                    occurs when there is error in google
	 *                                      service side
	 */
	private static String getNextDataResponse(String authToken, String nextLink, boolean isAdminAPI)
			throws RateLimitsExceededException, InvalidTokenException, GoogleRequestException, ItemNotFoundException, Exception {
		LogUtils.log("Next Link received::" + nextLink, Level.DEBUG);

		// A null link gives a null response, which the parse methods are left to handle.
		if (nextLink != null) {
			URL nextURL = new URL(nextLink);
			HttpClient httpClient = new HttpClient();

			httpClient.getHostConfiguration()
			.setHost((isAdminAPI?"admin.googleapis.com":"www.googleapis.com"), GoogleConstants.PORT, "https");

			// Only the path and query are kept, and the host is set from isAdminAPI, so the host
			// inside nextLink is ignored.
			String pathAndQuery = nextURL.getPath() + "?" + nextURL.getQuery();
			LogUtils.log("Request URL (getNextData): " + httpClient.getHostConfiguration().getHostURL() + pathAndQuery,
					Level.DEBUG);
			GetMethod method = new GetMethod(pathAndQuery);
			CloudUtils.addTimeouts(httpClient, method, false);
			method.addRequestHeader("Authorization", "Bearer " + authToken);

			try {
				int status = httpClient.executeMethod(method);
				if (status == HttpStatus.SC_OK) {
					String responseContent = ResponseParserUtils.getResponseContent(method);
					LogUtils.log("Response Received (getNextData): " + responseContent, Level.DEBUG);
					return responseContent;
				}

				CloudUtils.checkForServiceConnectError(status);
				checkForRateLimitError(status, method);

				String errorStr = ResponseParserUtils.constructErrorString(status, method);
				LogUtils.log("Error response Received (getNextData): " + errorStr, Level.ERROR);

				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				}
				// A 404 is mapped to ItemNotFoundException only while paging; the other methods
				// report it as GoogleRequestException.
				if (status == HttpStatus.SC_NOT_FOUND) {
					throw new ItemNotFoundException(status, errorStr);
				}

				throw new GoogleRequestException(status, errorStr);
			} finally {
				method.releaseConnection();
			}
		}
		return null;
	}

	/**
	 * Checks for invalid status codes or responses
	 * 
	 * @param statusCode HTTP status code of the response
	 * @return true if the error corresponds to 401
	 */
	private static boolean isInvalidTokenError(int statusCode) {
		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles HTTP Code 429 and throws specific exception that the request
	 * cannot be processed anymore that the moment
	 * 
	 * @param statusCode HTTP status code of the response
	 * @param method the method object that has the response
	 * @throws RateLimitsExceededException occurs when API rate limits exceeds
	 */
	private static void checkForRateLimitError(int statusCode, HttpMethod method) throws RateLimitsExceededException {
		/**
		 * If rate limit exceeds we get 429.
		 */
		if (statusCode != 429) {
			return;
		}

		// Stays 0 when the Retry-After header is absent or not a number.
		int retryAfterValue = 0;

		// The headers are walked when info logging is on or a Retry-After is there to read.
		if (LogUtils.isInfo() || method.getResponseHeader("Retry-After") != null) {
			LogUtils.log("Printing response headers", Level.DEBUG);
			for (Header header : method.getResponseHeaders()) {
				LogUtils.log(header.getName() + " --- " + header.getValue(), Level.DEBUG);
				if (header.getName().equalsIgnoreCase("Retry-After")) {
					try {
						// Only a whole number of seconds parses; other forms are ignored and the
						// value stays 0.
						retryAfterValue = Integer.parseInt(header.getValue());
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		StringBuffer strBuf = new StringBuffer();
		strBuf.append(method.getStatusLine());
		throw new RateLimitsExceededException(statusCode, retryAfterValue, strBuf.toString());
	}
}
