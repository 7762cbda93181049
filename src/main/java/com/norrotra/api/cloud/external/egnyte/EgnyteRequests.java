package com.norrotra.api.cloud.external.egnyte;

import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;

import java.io.IOException;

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
 * This class handles the OAuth related requests for authentication and authorization and Egnyte Entry releated requests (e.g. Download file)
 *
 */
class EgnyteRequests {

	/**
	 * Default Constructor
	 */
	public EgnyteRequests() {
	}

	/**
	 * 
	 * Given the apiKey, client secret, redirectUri and the authorization code,
	 * this method returns the AuthInfo object (which contains the oauth token
	 * and the associated expiry time).
	 * 
	 * @param domain
	 * @param clientId
	 * @param clientSecret
	 * @param redirectUri
	 * @param authCode
	 * @return
	 * @throws IOException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public EgnyteAuthObject getAuthTokenFromCode(String domain, String clientId,
			String clientSecret, String redirectUri, String authCode)
			throws IOException, EgnyteRequestException, Exception {
		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		// Every request builds a new HttpClient bound to https on port 443 of the given domain;
		// the paths below are relative to that host.
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		// Create a method instance
		String queryString = "/puboauth/token";

		LogUtils.log("Request URL (getAuthTokenUsingCode): "
				+ httpClient.getHostConfiguration().getHostURL() + queryString,
				Level.DEBUG);
		PostMethod method = new PostMethod(queryString);
		// false selects the non-download timeouts; only downloadFile passes true.
		CloudUtils.addTimeouts(httpClient, method, false);

		// Form the data in StringBuffer pairs
		StringBuffer strBuf = new StringBuffer();
		// The values are form-encoded, so & = + or % in them stay inside their fields.
		strBuf.append("client_id=").append(CloudUtils.urlEncode(clientId));
		strBuf.append("&client_secret=").append(CloudUtils.urlEncode(clientSecret));
		strBuf.append("&redirect_uri=").append(CloudUtils.urlEncode(redirectUri));
		strBuf.append("&code=").append(CloudUtils.urlEncode(authCode));
		strBuf.append("&grant_type=authorization_code");

		StringRequestEntity requestEntity = new StringRequestEntity(
				strBuf.toString(), "application/x-www-form-urlencoded", "UTF-8");

		method.setRequestEntity(requestEntity);
		try {
			// Execute the request
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log(
						"Error Response Received (getAuthTokenFromCode): "
								+ errorStr, Level.ERROR);
				// Token errors here are not checked for rate limiting or invalid tokens: every
				// non-200 reply from the token endpoint becomes an EgnyteRequestException.
				throw new EgnyteRequestException(status, errorStr);
			}
			// Get the response body
			String responseContent = ResponseParserUtils
					.getResponseContent(method);

			// The response holds the access token, so its content is not logged
			LogUtils.log("Response Received (getAuthTokenFromCode)", Level.DEBUG);
			return EgnyteJsonUtils.parseForAuthInfo(responseContent);
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}
	}

	/**
	 * 
	 * Given the apiKey, the user name and the password, this method returns
	 * the AuthInfo object (which contains the oauth token and the associated
	 * expiry time).
	 * 
	 * @param domain
	 * @param apiKey
	 * @param userName
	 * @param password
	 * @return
	 * @throws IOException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public EgnyteAuthObject getAuthTokenUsingCredentials(String domain,
			String apiKey, String userName, String password)
			throws IOException, EgnyteRequestException, Exception {
		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		// Create a method instance
		String queryString = "/puboauth/token";

		LogUtils.log("Request URL (getAuthTokenUsingCredentials): "
				+ httpClient.getHostConfiguration().getHostURL() + queryString,
				Level.DEBUG);
		PostMethod method = new PostMethod(queryString);
		CloudUtils.addTimeouts(httpClient, method, false);

		// Form the data in StringBuffer pairs
		StringBuffer strBuf = new StringBuffer();
		// As in the code exchange, the values are form-encoded.
		strBuf.append("client_id=").append(CloudUtils.urlEncode(apiKey));
		strBuf.append("&username=").append(CloudUtils.urlEncode(userName));
		strBuf.append("&password=").append(CloudUtils.urlEncode(password));
		strBuf.append("&grant_type=password");

		StringRequestEntity requestEntity = new StringRequestEntity(
				strBuf.toString(), "application/x-www-form-urlencoded", "UTF-8");

		method.setRequestEntity(requestEntity);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log(
						"Error Response Received (getAuthTokenUsingCredentials): "
								+ errorStr, Level.ERROR);
				throw new EgnyteRequestException(status, errorStr);
			}
			// Get the response body
			String responseContent = ResponseParserUtils
					.getResponseContent(method);

			// The response holds the access token, so its content is not logged
			LogUtils.log("Response Received (getAuthTokenUsingCredentials)",
					Level.DEBUG);

			return EgnyteJsonUtils.parseForAuthInfo(responseContent);
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}
	}

	/**
	 * Given the access token, verifies the validity of the token
	 * 
	 * @param domain
	 * @param authToken
	 * @return
	 * @throws IOException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public boolean verifyAuthToken(String domain, String authToken)
			throws IOException, RateLimitsExceededException,
			EgnyteRequestException, Exception {

		// A null token is reported as invalid without any network call. An empty string still goes
		// to the server.
		if (authToken == null) return false;

		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		// Create a method instance
		String urlString = "/pubapi/v1/fs/";

		LogUtils.log("Request URL (verifyAuthToken): "
				+ httpClient.getHostConfiguration().getHostURL() + urlString,
				Level.DEBUG);
		HttpMethod method = new GetMethod(urlString);
		CloudUtils.addTimeouts(httpClient, method, false);

		// Add access token in the header
		method.addRequestHeader("Authorization", "Bearer " + authToken);
		try {
			// Execute the request
			int status = httpClient.executeMethod(method);
			LogUtils.log("Response code (verifyAuthToken): " + status,
					Level.DEBUG);
			if (status == HttpStatus.SC_OK) {
				return true;
			} else {
				// check for rate limits error
				checkForRateLimitError(status, method);
				// Plain 401 or 403 (not rate limited) means the token is rejected, reported as
				// false rather than thrown. Every other non-200 status is an error.
				if (isInvalidTokenError(status)) {
					return false;
				} else {
					throw new EgnyteRequestException(status, method
							.getStatusLine().toString());
				}
			}

		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}
	}


	/**
	 * Obtains the folder metadata for the given path
	 *
	 * @param domain
	 * @param accessToken
	 * @param path
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public EgnyteFolderEntryMetadata getFolderMetadata(String domain, String accessToken,
			String path) throws IOException, InvalidTokenException,
			RateLimitsExceededException, EgnyteRequestException, Exception {

		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		// Create a method instance
		String folderPath = EgnyteUtils.encodePath(path);
		// Both folder and file metadata use the same fs endpoint with list_content=true; only the
		// JSON parser chosen afterwards differs.
		String urlString = "/pubapi/v1/fs/" + folderPath + "?list_content=true";

		LogUtils.log("Request URL (getFolderMetadata): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);

		// add timeouts
		CloudUtils.addTimeouts(httpClient, method, false);
		// Redirects are followed for GETs only; the POST and DELETE calls never set this.
		method.setFollowRedirects(true);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);


		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (getFolderMetadata): "
						+ errorStr, Level.ERROR);
				// check if its rate limit error
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}
			// Get the response body if the status returned was success
			String responseContent = ResponseParserUtils
					.getResponseContent(method);
			// Metadata bodies are logged in full at DEBUG, unlike the token responses, which are
			// never logged.
			LogUtils.log("Response Received (getFolderMetadata): "
					+ responseContent, Level.DEBUG);

			EgnyteFolderEntryMetadata folderMetadata = EgnyteJsonUtils
					.parseForFolderMetadata(responseContent);
			return folderMetadata;

		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}

	}


	/**
	 * Obtains the file metadata for the given path
	 *
	 * @param domain
	 * @param accessToken
	 * @param path
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public EgnyteFileEntryMetadata getFileMetadata(String domain, String accessToken,
			String path) throws IOException, InvalidTokenException,
			RateLimitsExceededException, EgnyteRequestException, Exception {

		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		// Create a method instance
		String filePath = EgnyteUtils.encodePath(path);
		// Same request as getFolderMetadata; the path has to name a file for parseForFileMetadata
		// to get what it expects.
		String urlString = "/pubapi/v1/fs/" + filePath + "?list_content=true";

		LogUtils.log("Request URL (getFileMetadata): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);

		// add timeouts
		CloudUtils.addTimeouts(httpClient, method, false);
		method.setFollowRedirects(true);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (getFileMetadata): "
						+ errorStr, Level.ERROR);
				// check if its rate limit error
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}
			// Get the response body if the status returned was success
			String responseContent = ResponseParserUtils
					.getResponseContent(method);
			LogUtils.log("Response Received (getFileMetadata): "
					+ responseContent, Level.DEBUG);

			EgnyteFileEntryMetadata fileMetadata = EgnyteJsonUtils
					.parseForFileMetadata(responseContent);
			return fileMetadata;

		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}

	}


	/**
	 * Downloads the file at the specified path and names the file at the
	 * filePath specified locally
	 *
	 * @param domain
	 * @param accessToken
	 * @param downloadFilePath
	 * @param saveFileName
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public boolean downloadFile(String domain, String accessToken,
			String downloadFilePath, String saveFileName) throws IOException,
			InvalidTokenException, RateLimitsExceededException,
			EgnyteRequestException, Exception {

		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		String filePath = EgnyteUtils.encodePath(downloadFilePath);
		// Create a method instance
		String urlString = "/pubapi/v1/fs-content/" + filePath;

		LogUtils.log("Request URL (downloadFile): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		HttpMethod method = new GetMethod(urlString);

		// add timeouts
		CloudUtils.addTimeouts(httpClient, method, true);
		method.setFollowRedirects(true);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (downloadFile): "
						+ errorStr, Level.ERROR);
				// check if it is a rate limit error
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}

			// The body is streamed to saveFileName inside the try so that the connection is
			// released only after the file is written. The result of the write is returned as
			// given; it is not turned into an exception.
			boolean downloaded = ResponseParserUtils.printResponseContentToFile(
					method, saveFileName);
			LogUtils.log("downloadFile() -- File " + saveFileName + " downloaded successfully? "+downloaded,Level.DEBUG);
			return downloaded;
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}

	}


	/**
	 *
	 * Copies the source (specified by filePath) to the destination file
	 * (specified by destination) in egnyte
	 *
	 * @param domain
	 * @param accessToken
	 * @param filePath
	 * @param destination
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public boolean copyFile(String domain, String accessToken, String filePath, String destination)
			throws IOException, InvalidTokenException,
			RateLimitsExceededException, EgnyteRequestException, Exception {

		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		String path = EgnyteUtils.encodePath(filePath);
		String urlString = "/pubapi/v1/fs/" + path;

		LogUtils.log("Request URL (copyFile): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		PostMethod method = new PostMethod(urlString);
		CloudUtils.addTimeouts(httpClient, method, false);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);

		// Create the body of the request
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{");
		strBuf.append("\"action\"").append(":").append("\"copy\"");
		strBuf.append(",");
		// The destination is written inside a JSON string literal, so it is escaped; the source
		// path goes into the URL through encodePath instead.
		strBuf.append("\"destination\"").append(":").append("\"")
		.append(escapeJson(destination)).append("\"");
		strBuf.append("}");

		StringRequestEntity requestEntity = new StringRequestEntity(
				strBuf.toString(), "application/json", "UTF-8");

		method.setRequestEntity(requestEntity);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (copyFile): " + errorStr,
						Level.ERROR);
				// check if it is a rate limit error
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}

			// Get the response body if the status returned was success
			String responseContent = ResponseParserUtils
					.getResponseContent(method);
			LogUtils.log("Response Received (copyFile): " + responseContent,
					Level.DEBUG);

			return true;
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}

	}


	/**
	 * Moves the object to new destination in egnyte repository
	 *
	 * @param domain
	 * @param accessToken
	 * @param filePath
	 * @param destination
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public boolean moveFile(String domain, String accessToken, String filePath,
			String destination) throws IOException,
			InvalidTokenException, RateLimitsExceededException,
			EgnyteRequestException, Exception {
		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		String path = EgnyteUtils.encodePath(filePath);
		String urlString = "/pubapi/v1/fs/" + path;

		LogUtils.log("Request URL (moveFile): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);
		PostMethod method = new PostMethod(urlString);
		// add timeouts
		CloudUtils.addTimeouts(httpClient, method, false);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);
		// Create the body of the request
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{");
		strBuf.append("\"action\"").append(":").append("\"move\"");
		strBuf.append(",");
		strBuf.append("\"destination\"").append(":").append("\"")
		.append(escapeJson(destination)).append("\"");
		strBuf.append("}");

		StringRequestEntity requestEntity = new StringRequestEntity(
				strBuf.toString(), "application/json", "UTF-8");

		method.setRequestEntity(requestEntity);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (moveFile): " + errorStr,
						Level.ERROR);
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}

			// Get the response body if the status returned was success
			String responseContent = ResponseParserUtils
					.getResponseContent(method);
			LogUtils.log("Response Received (moveFile): " + responseContent,
					Level.DEBUG);

			return true;
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}
	}


	/**
	 * Deletes the file in egnyte
	 *
	 * @param domain
	 * @param accessToken
	 * @param filePath
	 * @return
	 * @throws IOException
	 * @throws InvalidTokenException
	 * @throws RateLimitsExceededException
	 * @throws EgnyteRequestException
	 * @throws Exception
	 */
	public boolean deleteFile(String domain, String accessToken, String filePath)
			throws IOException, InvalidTokenException,
			RateLimitsExceededException, EgnyteRequestException, Exception {
		// Create an instance of HttpClient
		HttpClient httpClient = new HttpClient();
		httpClient.getHostConfiguration().setHost(domain, 443, "https");
		String path = EgnyteUtils.encodePath(filePath);
		String urlString = "/pubapi/v1/fs/" + path;

		LogUtils.log("Request URL (deleteFile): "
				+ httpClient.getHostConfiguration().getHostURL()
				+ urlString, Level.DEBUG);

		// DELETE on the fs path with no body; the server decides by itself whether a folder or a
		// file is removed.
		DeleteMethod method = new DeleteMethod(urlString);
		CloudUtils.addTimeouts(httpClient, method, false);
		String authStr = "Bearer " + accessToken;
		method.addRequestHeader("Authorization", authStr);

		try {
			// Execute the request
			int status = httpClient.executeMethod(method);

			if (status != HttpStatus.SC_OK) {
				String errorStr = ResponseParserUtils.constructErrorString(
						status, method);
				LogUtils.log("Error Response Received (deleteFile): "
						+ errorStr, Level.ERROR);
				checkForRateLimitError(status, method);
				if (isInvalidTokenError(status)) {
					throw new InvalidTokenException(status, errorStr);
				} else {
					throw new EgnyteRequestException(status, errorStr);
				}
			}

			// Get the response body if the status returned was success
			String responseContent = ResponseParserUtils
					.getResponseContent(method);
			LogUtils.log("Response Received (deleteFile): " + responseContent,
					Level.DEBUG);

			return true;
		} finally {
			// Release the HTTP connection
			method.releaseConnection();
		}

	}


	/**
	 * Escapes backslashes and double quotes so the value can be placed inside
	 * a JSON string literal. A null value is returned as is.
	 *
	 * @param value
	 * @return
	 */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be escaped before quotes; the other order would double the backslash
		// added in front of each quote. Example: a"b\c becomes a\"b\\c. Control characters are not
		// escaped.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Checks whether the status code is 401 or 403
	 * 
	 * @param statusCode
	 * @return
	 */
	private boolean isInvalidTokenError(int statusCode) {
		// 401 and 403 are both treated as a bad token. That is only correct after
		// checkForRateLimitError has taken out the rate-limited 403s.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED
				|| statusCode == HttpStatus.SC_FORBIDDEN) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the error status is because of rate limits exceeded. If yes,
	 * throws a RateLimitsExceededException.
	 * 
	 * @param statusCode
	 */
	private void checkForRateLimitError(int statusCode, HttpMethod method)
			throws RateLimitsExceededException {
		// Rate limiting is checked only on 403; any other status returns at once and the caller
		// goes on to classify the error itself.
		final String SEMICOLON = ";";
		if (statusCode != HttpStatus.SC_FORBIDDEN) {
			return;
		}

		// check if it is a rate limit error
		String rateLimitHeaderValue = null;
		// Retry-After stays 0 when the header is absent or not a plain integer. A value of 0 or
		// less is left out of the message but still passed to the exception.
		int retryAfterValue = 0;
		// Every response header of a 403 is logged at INFO, including 403s that turn out not to be
		// rate-limit errors.
		LogUtils.log("Printing response headers",Level.INFO);
		for (Header header : method.getResponseHeaders()){
			LogUtils.log(header.getName()+" --- "+header.getValue(),Level.INFO);
		}
		// A non-empty X-Mashery-Error-Code header is what tells a rate-limit 403 apart from a 403
		// for a bad or unauthorized token. Without it the method returns and the caller treats the
		// 403 as an invalid token.
		if (method.getResponseHeader("X-Mashery-Error-Code") != null) {
			rateLimitHeaderValue = method.getResponseHeader(
					"X-Mashery-Error-Code").getValue();
		}

		if (rateLimitHeaderValue != null && !rateLimitHeaderValue.isEmpty()) {
			// check if retry-after header is present
			if (method.getResponseHeader("Retry-After") != null) {
				String retryAfterHeaderValue = method.getResponseHeader("Retry-After")
						.getValue();
				if (retryAfterHeaderValue != null) {
					// Retry-After may also be an HTTP date; that form fails to parse, is logged,
					// and leaves the retry value at 0 instead of aborting the rate-limit
					// exception.
					try {
						retryAfterValue = Integer
								.parseInt(retryAfterHeaderValue);
					} catch (NumberFormatException nfex) {
						LogUtils.log("Invalid retry-after value",
								Level.ERROR);
					}
				}
			}

			// throw an exception
			StringBuffer strBuf = new StringBuffer();
			// The message has the form statusLine;errorCode[;Retry-After:N], for example "HTTP/1.1
			// 403 Forbidden;ERR_403_DEVELOPER_OVER_QPS;Retry-After:5".
			strBuf.append(method.getStatusLine());
			strBuf.append(SEMICOLON);
			strBuf.append(rateLimitHeaderValue);
			if (retryAfterValue>0){
				strBuf.append(SEMICOLON);
				strBuf.append("Retry-After:");
				strBuf.append(retryAfterValue); 
			}
			
			LogUtils.log("Caught Rate Limits Exceeded Error: "
					+ strBuf.toString(), Level.INFO);
			throw new RateLimitsExceededException(statusCode, retryAfterValue,
					strBuf.toString());
		}

	}
}
