package com.norrotra.api.cloud.external.google;

import com.norrotra.api.cloud.ana.AnAConstants;
import com.norrotra.api.cloud.ana.AnAManager;
import com.norrotra.api.cloud.ana.beans.AuthClient;
import com.norrotra.api.cloud.ana.beans.AuthToken;
import com.norrotra.api.cloud.ana.controller.AnAController;
import com.norrotra.api.cloud.external.CloudConnectionStatusType;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.api.cloud.utils.LogUtils;
import com.norrotra.api.cloud.utils.ResponseParserUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.event.Level;

/**
 * Static helpers for the Google connector: the service account key file, the signed JWT that is
 * exchanged for an access token, parsing of Google JSON responses and persisting the token.
 */
public class GoogleUtils {

	/**
	 * Lifetime of the signed assertion in seconds; Google accepts at most one hour.
	 */
	private static final long JWT_LIFETIME_SECS = 3600L;

	private GoogleUtils() {

	}

	/**
	 * Reads the uploaded key file and, when it is a service account key, saves it as is at
	 * GoogleConstants.PATH_SERVICE_ACCOUNT_JSON. The stream is left open for the caller.
	 *
	 * @param serviceAccountInfoIs the uploaded key file
	 * @return the parsed key file, or null when the content is not a service account key file
	 * @throws GoogleRequestException when the upload cannot be read or the file cannot be saved
	 */
	public static GoogleServiceAccountJsonObject saveServiceAccountFile(InputStream serviceAccountInfoIs)
			throws GoogleRequestException {
		if (serviceAccountInfoIs == null) {
			return null;
		}

		byte[] content = null;
		try {
			content = serviceAccountInfoIs.readAllBytes();
		} catch (IOException e) {
			throw new GoogleRequestException("Could not read service account file: " + e.getMessage());
		}

		GoogleServiceAccountJsonObject serviceInfo = null;
		try {
			serviceInfo = parseForServiceAccountInfo(new String(content, StandardCharsets.UTF_8));
		} catch (Exception e) {
			LogUtils.log("saveServiceAccountFile() -- Uploaded file is not valid JSON: " + e.getMessage(), Level.ERROR);
			return null;
		}

		// Only a service account key file is saved, so a wrong upload leaves an earlier good file
		// in place.
		if (serviceInfo == null || !"service_account".equals(serviceInfo.getType())) {
			LogUtils.log("saveServiceAccountFile() -- Uploaded file is not a service account file", Level.ERROR);
			return null;
		}

		File serviceAccountFile = new File(GoogleConstants.PATH_SERVICE_ACCOUNT_JSON);
		try {
			if (serviceAccountFile.getParentFile() != null) {
				serviceAccountFile.getParentFile().mkdirs();
			}
			Files.write(serviceAccountFile.toPath(), content);
		} catch (IOException e) {
			throw new GoogleRequestException("Could not save service account file: " + e.getMessage());
		}

		return serviceInfo;
	}

	/**
	 * Reads the service account key file saved at GoogleConstants.PATH_SERVICE_ACCOUNT_JSON. Its
	 * upload time is the file's last modification time.
	 *
	 * @return the parsed key file, or null when no file has been saved
	 * @throws GoogleRequestException when the file cannot be read or parsed
	 */
	public static GoogleServiceAccountJsonObject getServiceAccountInfo() throws GoogleRequestException {
		File serviceAccountFile = new File(GoogleConstants.PATH_SERVICE_ACCOUNT_JSON);
		if (!serviceAccountFile.exists()) {
			LogUtils.log("getServiceAccountInfo() -- No service account file found", Level.DEBUG);
			return null;
		}

		try {
			String content = new String(Files.readAllBytes(serviceAccountFile.toPath()), StandardCharsets.UTF_8);
			GoogleServiceAccountJsonObject serviceInfo = parseForServiceAccountInfo(content);
			if (serviceInfo != null) {
				serviceInfo.setFileUploadTime(serviceAccountFile.lastModified());
			}
			return serviceInfo;
		} catch (Exception e) {
			throw new GoogleRequestException("Could not read service account file: " + e.getMessage());
		}
	}

	/**
	 * Null or empty input returns null without parsing; malformed JSON throws from Jackson.
	 */
	public static GoogleServiceAccountJsonObject parseForServiceAccountInfo(String responseStr)
			throws JsonParseException, JsonMappingException, Exception {
		GoogleServiceAccountJsonObject serviceInfo = null;
		if (responseStr != null && !responseStr.isEmpty()) {
			String jsonString = ResponseParserUtils.filterJsonResponseString(responseStr);
			ObjectMapper objectMapper = new ObjectMapper();
			serviceInfo = objectMapper.readValue(jsonString, GoogleServiceAccountJsonObject.class);
		}
		return serviceInfo;
	}

	/**
	 * Parses the service account info kept in the DB client record, whose private key is stored
	 * encrypted.
	 */
	public static GoogleServiceAccountJsonObject parseForStoredServiceAccountInfo(String responseStr) throws Exception {
		GoogleServiceAccountJsonObject serviceInfo = parseForServiceAccountInfo(responseStr);
		if (serviceInfo != null && serviceInfo.getPrivate_key() != null) {
			serviceInfo.setPrivate_key(CloudUtils.decryptAuthInfo(serviceInfo.getPrivate_key()));
		}
		return serviceInfo;
	}

	/**
	 * Builds the signed JWT assertion for the jwt-bearer grant: header {"alg":"RS256","typ":"JWT"},
	 * the claims iss (the service account's client_email), scope, sub (the user to impersonate,
	 * left out when none is given), aud (the token endpoint), iat and exp, each part Base64 URL
	 * encoded without padding and signed with SHA256withRSA using the service account's private
	 * key.
	 *
	 * @param impersonateUserEmail the user the token acts for with domain-wide delegation
	 * @return the signed JWT
	 * @throws GoogleRequestException when no usable service account info is available
	 * @throws Exception when the private key cannot be read or used for signing
	 */
	public static String formulateServiceAccountJWT(String impersonateUserEmail) throws GoogleRequestException, Exception {
		GoogleServiceAccountJsonObject serviceInfo = loadServiceAccountInfo();
		if (serviceInfo == null || serviceInfo.getClient_email() == null || serviceInfo.getPrivate_key() == null) {
			throw new GoogleRequestException("Invalid Service Account Info provided");
		}

		ObjectMapper mapper = new ObjectMapper();

		ObjectNode header = mapper.createObjectNode();
		header.put("alg", "RS256");
		header.put("typ", "JWT");

		long issueTime = System.currentTimeMillis() / 1000L;
		ObjectNode claims = mapper.createObjectNode();
		claims.put(GoogleConstants.ISSUER, serviceInfo.getClient_email());
		claims.put(GoogleConstants.SCOPE, GoogleConstants.GOOGLE_OAUTH_SCOPES);
		if (impersonateUserEmail != null && !impersonateUserEmail.isEmpty()) {
			claims.put(GoogleConstants.SUBJECT, impersonateUserEmail);
		}
		claims.put(GoogleConstants.AUDIENCE,
				GoogleConstants.PROTOCOL + "://" + GoogleConstants.AUTH_HOST + GoogleConstants.PATH_TOKEN);
		claims.put(GoogleConstants.EXPIRY, issueTime + JWT_LIFETIME_SECS);
		claims.put(GoogleConstants.ISSUE_TIME, issueTime);

		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String signingInput = encoder.encodeToString(mapper.writeValueAsBytes(header)) + "."
				+ encoder.encodeToString(mapper.writeValueAsBytes(claims));

		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(readPrivateKey(serviceInfo.getPrivate_key()));
		signature.update(signingInput.getBytes(StandardCharsets.UTF_8));

		return signingInput + "." + encoder.encodeToString(signature.sign());
	}

	/**
	 * Maps a Google Workspace document type to the type it is exported as.
	 *
	 * @param mimeType the file's Drive MIME type
	 * @return the export MIME type, or null for a file whose bytes can be downloaded as they are
	 */
	public static String getExportMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}

		switch (mimeType) {
		case "application/vnd.google-apps.document":
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		case "application/vnd.google-apps.spreadsheet":
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		case "application/vnd.google-apps.presentation":
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		case "application/vnd.google-apps.drawing":
			return "application/pdf";
		case "application/vnd.google-apps.script":
			return "application/vnd.google-apps.script+json";
		default:
			return null;
		}
	}

	/**
	 * Null or empty input returns null without parsing; malformed JSON throws from Jackson.
	 */
	public static GoogleAuthObject parseForAuthInfo(String responseStr)
			throws JsonParseException, JsonMappingException, Exception {
		GoogleAuthObject authObject = null;
		if (responseStr != null && !responseStr.isEmpty()) {
			String jsonString = ResponseParserUtils.filterJsonResponseString(responseStr);
			ObjectMapper objectMapper = new ObjectMapper();
			authObject = objectMapper.readValue(jsonString, GoogleAuthObject.class);
		}
		return authObject;
	}

	/**
	 * Null or empty input returns null. A page without a users entry gets an empty list, so that
	 * the paging in GoogleRequestHandler.getUsers can always add to it.
	 */
	public static GoogleUserObjectList parseForUsers(String responseStr)
			throws JsonParseException, JsonMappingException, Exception {
		GoogleUserObjectList userList = null;
		if (responseStr != null && !responseStr.isEmpty()) {
			String jsonString = ResponseParserUtils.filterJsonResponseString(responseStr);
			ObjectMapper objectMapper = new ObjectMapper();
			userList = objectMapper.readValue(jsonString, GoogleUserObjectList.class);
			if (userList != null && userList.getUsers() == null) {
				userList.setUsers(new ArrayList<GoogleUserObject>());
			}
		}
		return userList;
	}

	/**
	 * Null or empty input returns null; a null result means no response, not an empty list.
	 */
	public static GoogleFileObjectList parseForFiles(String responseStr)
			throws JsonParseException, JsonMappingException, Exception {
		GoogleFileObjectList fileList = null;
		if (responseStr != null && !responseStr.isEmpty()) {
			String jsonString = ResponseParserUtils.filterJsonResponseString(responseStr);
			ObjectMapper objectMapper = new ObjectMapper();
			fileList = objectMapper.readValue(jsonString, GoogleFileObjectList.class);
		}
		return fileList;
	}

	public static GoogleFileObject parseForFile(String responseStr)
			throws JsonParseException, JsonMappingException, Exception {
		GoogleFileObject file = null;
		if (responseStr != null && !responseStr.isEmpty()) {
			String jsonString = ResponseParserUtils.filterJsonResponseString(responseStr);
			ObjectMapper objectMapper = new ObjectMapper();
			file = objectMapper.readValue(jsonString, GoogleFileObject.class);
		}
		return file;
	}

	/**
	 * Synchronized so concurrent refreshes cannot interleave writes to the shared properties
	 * object and file. The access token is stored encrypted; admin_email, customer_id and
	 * customer_domain are left as they are.
	 */
	public static synchronized void updateAuthFile(Properties properties, GoogleAuthObject authObject) throws Exception {
		if (properties == null) {
			throw new Exception("Auth File could not be loaded");
		}

		String encAccessToken = CloudUtils.encryptAuthInfo(authObject.getAccess_token());

		properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_ACCESS_TOKEN_PROPERTY, encAccessToken);
		properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_TOKEN_TYPE_PROPERTY, authObject.getToken_type());
		// expires_in is stored as received, a lifetime in seconds; the manager adds it to the last
		// connected time.
		properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_EXPIRES_IN_PROPERTY, authObject.getExpires_in());
		// The jwt-bearer response does not always carry a scope, and Properties rejects null.
		if (authObject.getScope() != null) {
			properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_SCOPE_PROPERTY, authObject.getScope());
		}
		properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_LAST_CONNECTED_TS_PROPERTY, String.valueOf(System.currentTimeMillis()));
		properties.setProperty(GoogleConstants.GOOGLE_AUTH_INFO_LAST_STATUS_PROPERTY, String.valueOf(CloudConnectionStatusType.CONNECTED.toOrdinal()));

		CloudUtils.savePropertiesFile(GoogleConstants.GOOGLE_AUTH_INFO_FILE_NAME, properties);
	}

	/**
	 * Database counterpart of updateAuthFile; the token record with id "0" is overwritten. A
	 * service account has no refresh token, so the stored refresh token is left as it is.
	 */
	public static synchronized void updateAuthToken(AuthToken originalToken, GoogleAuthObject authObject) throws Exception {

		originalToken.setToken(authObject.getAccess_token());

		// expires_in is in seconds, e.g. "3599" gives now plus 3,599,000 ms.
		long expInMills = System.currentTimeMillis() + (Long.parseLong(authObject.getExpires_in()) * 1000);
		originalToken.setExpiry(expInMills);

		originalToken.setTokenType(AnAConstants.TokenType.resolveTokenType(authObject.getToken_type()));
		originalToken.setScopes(authObject.getScope());
		originalToken.setLastConnectedTS(System.currentTimeMillis());
		originalToken.setLastConnectStatus(CloudConnectionStatusType.CONNECTED);

		AnAManager.getInstance().updateToken(CloudProviderType.GOOGLE, "0", originalToken);
	}

	/**
	 * The service account info from the same place GoogleServiceManager.getServiceAccountInfo
	 * reads it: the client record in the DB when DB storage is enabled, else the saved file.
	 */
	private static GoogleServiceAccountJsonObject loadServiceAccountInfo() throws GoogleRequestException {
		if (AnAController.isDBAnAEnabled()) {
			try {
				AuthClient client = AnAManager.getInstance().getClient(CloudProviderType.GOOGLE, "0");
				return parseForStoredServiceAccountInfo(client != null ? client.getClientInfoRaw() : "{}");
			} catch (Exception e) {
				LogUtils.log("Client not found in DB for Google", Level.ERROR);
				throw new GoogleRequestException(e.getMessage());
			}
		}
		return getServiceAccountInfo();
	}

	/**
	 * Reads a PKCS#8 PEM private key ("-----BEGIN PRIVATE KEY-----" ...) as an RSA key.
	 */
	private static PrivateKey readPrivateKey(String pemKey) throws Exception {
		String base64Key = pemKey.replace("-----BEGIN PRIVATE KEY-----", "")
				.replace("-----END PRIVATE KEY-----", "")
				.replaceAll("\\s", "");
		byte[] keyBytes = Base64.getDecoder().decode(base64Key);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
	}
}
