package com.norrotra.api.cloud.external.google;

import com.norrotra.api.cloud.utils.LogUtils;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import org.slf4j.event.Level;

/**
 * The key file of a Google service account, as downloaded from the Cloud console, plus the time
 * the file was uploaded. The whole object is written back as JSON when it is stored in the DB, so
 * every key file field has a getter.
 */
public class GoogleServiceAccountJsonObject {

	private String type = null;
	private String project_id = null;
	private String private_key_id = null;
	private String private_key = null;
	private String client_email = null;
	private String client_id = null;
	private String auth_uri = null;
	private String token_uri = null;
	private String auth_provider_x509_cert_url = null;
	private String client_x509_cert_url = null;
	private String universe_domain = null;
	/**
	 * Milliseconds since the epoch; not part of Google's key file.
	 */
	private long fileUploadTime = 0L;

	/**
	 * "service_account" for a service account key file.
	 */
	public String getType() {
		return type;
	}

	public String getProject_id() {
		return project_id;
	}

	public String getPrivate_key_id() {
		return private_key_id;
	}

	/**
	 * The RSA private key in PKCS#8 PEM form.
	 */
	public String getPrivate_key() {
		return private_key;
	}

	public void setPrivate_key(String private_key) {
		this.private_key = private_key;
	}

	public String getClient_email() {
		return client_email;
	}

	public String getClient_id() {
		return client_id;
	}

	public String getAuth_uri() {
		return auth_uri;
	}

	public String getToken_uri() {
		return token_uri;
	}

	public String getAuth_provider_x509_cert_url() {
		return auth_provider_x509_cert_url;
	}

	public String getClient_x509_cert_url() {
		return client_x509_cert_url;
	}

	public String getUniverse_domain() {
		return universe_domain;
	}

	public long getFileUploadTime() {
		return fileUploadTime;
	}

	public void setFileUploadTime(long fileUploadTime) {
		this.fileUploadTime = fileUploadTime;
	}

	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		if (LogUtils.isDebug() || LogUtils.isTest()) LogUtils.log("GoogleServiceAccountJsonObject: Unknown Json Attr: " + key + "--" + value, Level.DEBUG);
	}
}
