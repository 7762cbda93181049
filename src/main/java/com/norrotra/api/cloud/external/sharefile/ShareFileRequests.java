package com.norrotra.api.cloud.external.sharefile;

import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.RateLimitsExceededException;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.event.Level;

/**
 * 
 * This class implements all of the actual API calls to ShareFile
 * and the same is invoked by the ShareFile object
 * 
 */
class ShareFileRequests {

/**
 * Holds no fields. Each call builds its own HttpClient and method, so calls on one instance share
 * no connection state.
 */
public ShareFileRequests() {}
	
// OAuth & Authorization related methods
	
/**
 * This method calls the ShareFile Oauth token API Endpoint using the user login credentials.
 * 
 * @param clientId - The API Client Id assigned by ShareFile
 * @param clientSecret - The Client Secret assigned by ShareFile
 * @param domain - The ShareFile domain for which this user has made a request
 * @param userName - The username of the ShareFile Service Account user
 * @param password - The password of the ShareFile Service Account user
 * @return - A ShareFile Auth object which consists of Authentication tokens and timeout information
 * @throws IOException
 * @throws ShareFileRequestException 
 */
public  ShareFileAuthObject getAuthTokenUsingCredentials(String clientId, 
												String clientSecret,
												String domain,
												String userName,
												String password) throws IOException, ShareFileRequestException, Exception
{
	HttpClient httpClient = new HttpClient();	
	// The domain must be a bare host name without a scheme or path, because the scheme and port
	// 443 are fixed here.
	httpClient.getHostConfiguration().setHost(domain, 443, "https");
	
	String queryString = "/oauth/token";
	
	if (LogUtils.isDebug() || LogUtils.isTest()) {
		LogUtils.log("Request URL (getAuthTokenUsingCredentials): " + httpClient.getHostConfiguration().getHostURL() + queryString, Level.DEBUG);
	}
	
    // The token request posts a form body to the same host the caller passed in. That host is not
    // the apiDomain used by the other calls.
    PostMethod method =  new PostMethod(queryString);
    CloudUtils.addTimeouts(httpClient, method, false);
    StringBuffer strBuf = new StringBuffer();
    
    //grant_type=password&client_id=<id>&client_secret=<secret>&username=<username>&password=<password>
    strBuf.append("grant_type=password");
    // encodeFormValue passes null through, and StringBuffer.append of a null String writes the
    // text "null", so a null argument is sent as client_id=null. Non-null values are form-encoded:
    // "a&b c" becomes "a%26b+c". Without this, a stray "&" would split the value into a separate
    // field.
    strBuf.append("&client_id=").append(encodeFormValue(clientId));
    strBuf.append("&client_secret=").append(encodeFormValue(clientSecret));
    strBuf.append("&username=").append(encodeFormValue(userName));
    strBuf.append("&password=").append(encodeFormValue(password));    
    // The declared content type and charset must match how the values were encoded above.
    StringRequestEntity requestEntity = new StringRequestEntity(strBuf.toString(), "application/x-www-form-urlencoded", "UTF-8");
    method.setRequestEntity(requestEntity);
    try {	
	    int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	// The rate-limit check must come before the token and generic throws below. It throws
	    	// on its own for 429, and the statuses that get past it fall through to one of those
	    	// throws.
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    // Unlike the request URL log, this one is written only in debug mode, not in test mode.
	    if (LogUtils.isDebug()) {
	    	// The response holds the tokens, so its content is not logged
	    	LogUtils.log("Response Received (getAuthTokenUsingCredentials)", Level.DEBUG);
		}
	   
	    return ShareFileJsonUtils.parseForAuthInfo(responseContent);
	    
    }
    finally {
    	// This releases the connection on every path, including the error throws above, which read
    	// the response before it is released.
    	method.releaseConnection();
	}
}

/**
 * Refresh the auth token now that the old one has expired
 * 
 * @param clientId - The client ID value assigned by ShareFile
 * @param clientSecret - The client Secret value assigned by ShareFile
 * @param domain - The ShareFile domain for which this user has made a request
 * @param refreshToken - The refresh token issued with the previous auth token
 * @return - A ShareFile Auth object which consists of Authentication tokens and timeout information
 * @throws IOException
 * @throws ShareFileRequestException 
 */
public ShareFileAuthObject refreshAuthToken(String clientId, String clientSecret, String domain, String refreshToken) throws IOException,
						     													ShareFileRequestException, 
						     													Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(domain, 443, "https");
	
	String queryString = "/oauth/token";
	if (LogUtils.isDebug() || LogUtils.isTest()) {
		LogUtils.log("Request URL (refreshAuthToken): " + httpClient.getHostConfiguration().getHostURL() + queryString, Level.DEBUG);
	}
	
    PostMethod method =  new PostMethod(queryString);
    CloudUtils.addTimeouts(httpClient, method, false);
    StringBuffer strBuf = new StringBuffer();
    
    //grant_type=refresh_token&client_id=<client_id>&client_secret=<client_secret>&refresh_token=<refresh_token>
    strBuf.append("grant_type=refresh_token");
    strBuf.append("&client_id=").append(encodeFormValue(clientId));
    strBuf.append("&client_secret=").append(encodeFormValue(clientSecret));
    strBuf.append("&refresh_token=").append(encodeFormValue(refreshToken));
    StringRequestEntity requestEntity = new StringRequestEntity(strBuf.toString(), "application/x-www-form-urlencoded", "UTF-8");
    method.setRequestEntity(requestEntity);
    
    try {	
	    int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	if (LogUtils.isDebug() || LogUtils.isTest()) {
	    		LogUtils.log("ShareFileRequests:refreshAuthToken - Refresh Token Error: " + errorStr, Level.DEBUG);
	    	}
	    	checkForRateLimitError(status, method);
	    	// Unlike the other calls, a refresh also maps 400 to InvalidTokenException. Callers
	    	// therefore treat a rejected refresh token as a token failure rather than a general
	    	// request error.
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else if (status == HttpStatus.SC_BAD_REQUEST) {
	    		//Bad Request
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
	    }
	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	// The response holds the tokens, so its content is not logged
	    	LogUtils.log("Response Received (refreshAuthToken)", Level.DEBUG);
		}
	   
	    return ShareFileJsonUtils.parseForAuthInfo(responseContent);
	    
    }
    finally {
    	method.releaseConnection();
	}
}

/**
 * Returns true only on 200 and false on 401, 403 or 400. A 429 throws RateLimitsExceededException,
 * and any other status throws ShareFileRequestException carrying the status line. The response
 * body is never read.
 */
public boolean verifyAuthToken(String apiDomain, String authToken) throws IOException,
																		 		ShareFileRequestException, 
																		 		Exception
{
	HttpClient httpClient = new HttpClient();
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    String urlString = "/sf/v3/Users";
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (verifyAuthToken): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    // Only GET requests enable automatic redirects. The POST and DELETE calls leave them off.
    method.setFollowRedirects(true);	
    try {
		
    	int status = httpClient.executeMethod(method);
    	
	    if (status == HttpStatus.SC_OK) {
	    	return true;
		}

	    // Any status other than 200 reaches here, so a 429 throws instead of returning false.
	    checkForRateLimitError(status, method);
	    if (isInvalidTokenError(status)) {
	    	return false;
		}
	    else if (status == HttpStatus.SC_BAD_REQUEST) {
	    	return false;
	    }
	    else {
	    	//This is not a benign InvalidToken error. Some other issue.
	    	throw new ShareFileRequestException(status, method.getStatusLine().toString());
	    }
	}
    finally {
    	method.releaseConnection();
	}
}

/**
 * Gets the account's list of employees.
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @return - The ShareFile account object holding the employees
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public ShareFileAccountObject getEmployeesList(String apiDomain, String authToken) throws IOException,
																     		 InvalidTokenException, 
																     		 ShareFileRequestException, 
																     		 Exception
{
	HttpClient httpClient = new HttpClient();
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    String urlString = "/sf/v3/Accounts/Employees";
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getUsersList): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getEmployeeList): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForAccountInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
}

/**
 * Gets the account's list of clients.
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @return - The ShareFile account object holding the clients
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public ShareFileAccountObject getClientsList(String apiDomain, String authToken) throws IOException,
															     		 InvalidTokenException, 
															     		 ShareFileRequestException, 
															     		 Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    String urlString = "/sf/v3/Accounts/Clients";
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getUsersList): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getClientList): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForAccountInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
}
// File/Folder related APIs

/**
 * Gets the root folder (Items) for the current logged in user
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @return - The ShareFile root folder object for the current user
 * @throws IOException
 * @throws ShareFileRequestException 
 */
public ShareFileFolderEntryMetadata getRootFolderForUser(String apiDomain, String authToken) throws IOException,
																     InvalidTokenException, 
																     ShareFileRequestException, 
																     Exception
{
	HttpClient httpClient = new HttpClient();
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    // GET /Items - just return the root items
    
    String urlString = "/sf/v3/Items";
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getRootFolderItems): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	  	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getRootFolderItems): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFolderEntryInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
    
}

/**
 * Gets the Home folder for a chosen user
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param userId - The user ID for which the home folder has to be retrieved
 * @return - The home folder object corresponding to the chosen user
 * @throws IOException
 * @throws ShareFileRequestException 
 */
public ShareFileFolderEntryMetadata getHomeFolderForGivenUser(String apiDomain, String authToken, String userId) throws IOException,
	     InvalidTokenException, 
	     ShareFileRequestException, 
	     Exception
{
	HttpClient httpClient = new HttpClient();
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
	// The userId is inserted into the path unencoded, so it must already be a URL-safe id.
	String urlString = "/sf/v3/Users(" + userId + ")/HomeFolder";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getHomeFolderForGivenUser): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	  	
    
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getHomeFolderForGivenUser): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFolderEntryInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
    
}


/**
 * Gets the File Box folder for a chosen user
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param userId - The user ID for which the file box folder has to be retrieved
 * @return - The file box folder object corresponding to the chosen user
 * @throws IOException
 * @throws ShareFileRequestException 
 */
public ShareFileFileBoxObject getFileBoxFolderForGivenUser(String apiDomain, String authToken, String userId) throws IOException,
	     InvalidTokenException, 
	     ShareFileRequestException, 
	     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
	String urlString = "/sf/v3/Users(" + userId + ")/Box";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getFileBoxFolderForGivenUser): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	  	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getFileBoxFolderForGivenUser): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFileBoxInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
    
}

//Folder related APIs

/**
 * Gets a ShareFile folder object from a given ShareFile path
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param folderPath - The ShareFile path for which details have to be fetched
 * @return - The ShareFile folder object corresponding to the input path
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public ShareFileFolderEntryMetadata getFolderDetailsFromPath(String apiDomain, String authToken, String folderPath) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    // Only the path is URL-encoded. Item ids in the other calls are inserted into the URL as
    // given.
    String urlString = "/sf/v3/Items/ByPath?path=" + CloudUtils.urlEncode(folderPath);
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getFolderDetailsFromPath): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getFolderDetailsFromPath): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFolderEntryInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}    
}

/**
 * Gets the folder with the given ID, including its child items. There is no paging.
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param folderId - The ShareFile ID of the given folder
 * @return - The ShareFile folder object containing folder details and the constituent items.
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public ShareFileFolderObject getFolderDetailsWithItems(String apiDomain, String authToken, String folderId) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //GET /Items(@id)?$expand=Children
    
    String urlString = "/sf/v3/Items(" + folderId + ")?$expand=Children";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getFolderDetailsWithItems): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }

    // Expanding Children returns the folder and its child items in a single response, so no second
    // request or paging step follows.
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getFolderDetailsWithItems): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFolderInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}    
}


//File APIs

/**
 * Gets the File Metadata for a given file ID
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param fileId - The ShareFile ID of the selected file
 * @return - The ShareFile file object containing file details
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public ShareFileFolderEntryMetadata getFileMetadata(String apiDomain, String authToken, String fileId) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //GET /Items(@id)
    
    String urlString = "/sf/v3/Items(" + fileId + ")";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (getFileMetadata): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    method.setFollowRedirects(true);	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	    
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (getFileMetadata): " + responseContent, Level.DEBUG);
		}
	    return ShareFileJsonUtils.parseForFolderEntryInfo(responseContent);
    }
    finally {
    	method.releaseConnection();
	}
    
}
/**
 * Downloads a file from ShareFile and stores it in the path specified
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param fileId - The ShareFile ID of the selected file
 * @param saveFileName - The full path where the file should be downloaded
 * @return - Boolean indicating if the download was successful or not.
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
@SuppressWarnings({ "deprecation" })
public boolean downloadFile(String apiDomain, String authToken, String fileId, String saveFileName) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //GET /Items(fileId)/Download
	//Returns Byte content of file
    
	String urlString = "/sf/v3/Items(" + fileId + ")/Download";
    
	if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (downloadFile): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    HttpMethod method =  new GetMethod(urlString);
    // This is the only call that passes true to addTimeouts. Every other request passes false.
    CloudUtils.addTimeouts(httpClient, method, true);
    addAuthHeader(method, authToken);
    
    method.setFollowRedirects(true);
    
    try {
    	int status = httpClient.executeMethod(method);
		
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	    
	    // A 200 can still produce false; the outcome of writing the file is returned as is.
	    boolean downloaded = ResponseParserUtils.printResponseContentToFile(method, saveFileName);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("downloadFile-File " + saveFileName + " downloaded successfully? " + downloaded, Level.DEBUG);
	    }
	    return downloaded;
    }
    finally {
    	method.releaseConnection();
	}
}

/**
 * Copies a file to a new location on ShareFile
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param fileId - The ShareFile ID of the file to be copied
 * @param destinationFolderId - The ShareFile ID of the destination folder
 * @return - Boolean indicating if the copy was successful or not.
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public boolean copyFile(String apiDomain, String authToken, String fileId, String destinationFolderId) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //POST /Items(@id)/Copy?targetid=@id&overwrite=
    
    String urlString = "/sf/v3/Items(" + fileId + ")/Copy?targetid=" + destinationFolderId + "&overwrite=true";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (copyFile): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    // The copy overwrites an existing item at the target. Both ids go into the URL unencoded, so
    // they must contain no characters that need escaping.
    PostMethod method =  new PostMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (copyFile): " + responseContent, Level.DEBUG);
		}
	    // Only a 200 reaches this line and failures throw, so copyFile never returns false. The
	    // response body is read only for logging.
	    return true;   
    }
    finally {
    	method.releaseConnection();
	}
    
}

/**
 * Moves a file to a new location on ShareFile
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param fileId - The ShareFile ID of the file to be moved
 * @param destinationFolderId - The ShareFile ID of the destination folder
 * @return - Boolean indicating if the move was successful or not.
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public  boolean moveFile(String apiDomain, String authToken, String fileId, String destinationFolderId) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //PATCH /Items(fileId)?overwrite=false
	//Sent as a POST with an X-HTTP-Method-Override: PATCH header
    
    String urlString = "/sf/v3/Items(" + fileId + ")?overwrite=false";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (moveFile): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    // The move uses overwrite=false, while copyFile sends overwrite=true. Redirects are not
    // enabled here because the library's entity-enclosing methods reject setFollowRedirects(true).
    PostMethod method =  new PostMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    // commons-httpclient 3 has no PATCH method class, so the request goes out as a POST and the
    // header asks the server to treat it as PATCH.
    method.addRequestHeader("X-HTTP-Method-Override", "PATCH");
    addAuthHeader(method, authToken);
    
	StringBuffer strBuf = new StringBuffer();
    
    // Body: {"Parent":{"Id":"<destinationFolderId>"}}
    strBuf.append("{");
    strBuf.append("\"Parent\"").append(":");
    strBuf.append("{").append("\"Id\"").append(":");
    // The id is placed inside the JSON string without escaping, so it must not contain quotes or
    // backslashes. For id "fo123" the body is {"Parent":{"Id":"fo123"}}.
    strBuf.append("\"").append(destinationFolderId).append("\"");
    strBuf.append("}");
    strBuf.append("}");    
    
    StringRequestEntity requestEntity = new StringRequestEntity(strBuf.toString(), "application/json", "UTF-8");
    
	method.setRequestEntity(requestEntity);
	
    try {
    	int status = httpClient.executeMethod(method);
	    if (status != HttpStatus.SC_OK) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	  	
	    String responseContent = ResponseParserUtils.getResponseContent(method);
	    if (LogUtils.isDebug() || LogUtils.isTest()) {
	    	LogUtils.log("Response Received (moveFile): " + responseContent, Level.DEBUG);
		}
	    // Only a 200 counts as success; any other status throws. The response is read only for
	    // logging, and the method never returns false.
	    return true;   
    }
    finally {
    	method.releaseConnection();
	}
}

/**
 * Deletes a file from ShareFile
 * 
 * @param apiDomain - The ShareFile api domain associated with this user
 * @param authToken - The Auth tokens required to perform this operation
 * @param fileId - The ShareFile ID of the file to be deleted
 * @return - Boolean indicating if the delete was successful or not.
 * @throws IOException
 * @throws InvalidTokenException 
 * @throws ShareFileRequestException 
 */
public boolean deleteFile(String apiDomain, String authToken, String fileId) throws IOException,
						     InvalidTokenException, 
						     ShareFileRequestException, 
						     Exception
{
	HttpClient httpClient = new HttpClient();	
	httpClient.getHostConfiguration().setHost(apiDomain, 443, "https");
    
    //DELETE /Items(@id)
    
    String urlString = "/sf/v3/Items(" + fileId + ")";
    
    if (LogUtils.isDebug() || LogUtils.isTest()) {
    	LogUtils.log("Request URL (deleteFile): " + httpClient.getHostConfiguration().getHostURL() + urlString, Level.DEBUG);
    }
    
    DeleteMethod method =  new DeleteMethod(urlString);
    CloudUtils.addTimeouts(httpClient, method, false);
    addAuthHeader(method, authToken);
    
    try {
    	int status = httpClient.executeMethod(method);
	    // A delete counts as successful on 200 or 204. Every other status, including other 2xx
	    // codes, throws.
	    if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT) {
	    	String errorStr = ResponseParserUtils.constructErrorString(status, method);
	    	checkForRateLimitError(status, method);
	    	if (isInvalidTokenError(status)) {
	    		throw new InvalidTokenException(status, errorStr);
	    	}
	    	else {
	    		throw new ShareFileRequestException(status, errorStr);
	    	}
		}
	    // Failure is signalled only by exceptions, so this method never returns false.
	    return true;   
    }
    finally {
    	method.releaseConnection();
	}
}

/**
 * Utility method to add the authentication header to the method passed in.
 * 
 * @param method - The HTTP method to which the header has to be added
 * @param adminToken - The token required to perform HTTP transactions with ShareFile
 */
private static void addAuthHeader(HttpMethod method, String adminToken) {
	// The token is concatenated as is, so a null token yields the header value "Bearer null".
	// addRequestHeader appends rather than replaces, so calling this twice on one method sends two
	// Authorization headers.
	method.addRequestHeader("Authorization", "Bearer " + adminToken);
}

/**
 * URL-encodes a value for a form body; null stays null.
 */
private static String encodeFormValue(String value) throws IOException {
	// A null value is returned unchanged, so callers that append the result write the text "null".
	// Non-null values are encoded as UTF-8 form data, with spaces becoming "+".
	return value == null ? null : URLEncoder.encode(value, "UTF-8");
}

/**
 * Both 401 and 403 count as token errors, so a permission refusal also surfaces as
 * InvalidTokenException.
 */
private boolean isInvalidTokenError(int statusCode) {
    if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
    	return true;
    }
    return false;
}

/**
 * Turns an HTTP 429 into a RateLimitsExceededException and returns quietly for any other status.
 * Every caller runs it before its own token and generic checks, so a 429 is never reported as a
 * ShareFileRequestException.
 */
private void checkForRateLimitError(int statusCode, HttpMethod method) throws RateLimitsExceededException {
    if (statusCode != 429) {
    	return;
    }
    // Retry-After stays 0 when the header is missing or not an integer
    int retryAfterValue = 0;
    try {
    	// The header value is trimmed before parsing, so " 30 " gives 30. An HTTP-date value or a
    	// decimal such as "1.5" raises NumberFormatException, which is logged, and the wait stays
    	// 0.
    	retryAfterValue = method.getResponseHeader("Retry-After") == null ? 0 : Integer.parseInt(method.getResponseHeader("Retry-After").getValue().trim());
    } catch (NumberFormatException nfex) {
    	LogUtils.log("Invalid retry-after value", Level.ERROR);
    }
    // With Retry-After: 30 the message is the status line followed by ";Retry-After:30". With 0 or
    // a negative value, only the status line is used.
    throw new RateLimitsExceededException(statusCode, retryAfterValue, method.getStatusLine() + (retryAfterValue > 0 ? ";Retry-After:" + retryAfterValue : ""));
}
}
