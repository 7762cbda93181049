package com.norrotra.api.cloud.external.google;

import static org.junit.jupiter.api.Assertions.*;

import com.norrotra.api.cloud.TestSupport;
import com.norrotra.api.cloud.ana.AnAManager;
import com.norrotra.api.cloud.ana.beans.AuthToken;
import com.norrotra.api.cloud.external.CloudConnectionStatusType;
import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.CloudUtils;
import com.norrotra.stubs.cloud.CloudStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GoogleServicesManagerTest {

	static final String SERVICE_ACCOUNT = "/seed/google-service-account.json";
	static final String SERVICE_ACCOUNT_EMAIL = "discovery@norrotra-standin.iam.gserviceaccount.com";
	static final String ADMIN = "admin@acme.example";
	private static final String ALICE = "alice@acme.example";
	private static final String REPORT = "1AliceQ3ReportTxt";

	private GoogleServiceManager manager;
	private String adminToken;

	@BeforeAll
	static void standIn() throws Exception {
		TestSupport.dbMode();
		TestSupport.standIn();
	}

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.resetDatabase();
		manager = new GoogleServiceManager();
		try (InputStream in = getClass().getResourceAsStream(SERVICE_ACCOUNT)) {
			manager.saveServiceAccountInfo(in);
		}
		// As the appliance does: the admin's token, with the admin and the customer as resource owner
		// details. The jwt-bearer grant gives no refresh token; read back from the database it is "",
		// which AuthToken.isValid() needs (a null one makes checkForChangedToken recurse).
		GoogleAuthObject auth = manager.getGoogleAuthToken(ADMIN);
		adminToken = auth.getAccess_token();
		AnAManager.getInstance().addToken(CloudProviderType.GOOGLE, "0", new AuthToken("0",
				manager.getServiceAccountInfo().getClient_id(), adminToken, null, auth.getToken_type(), auth.getScope(),
				null, System.currentTimeMillis() + Long.parseLong(auth.getExpires_in()) * 1000L, 0L, 0L,
				"{\"admin_email\":\"" + ADMIN + "\",\"customer_id\":\"my_customer\",\"customer_domain\":\"acme.example\"}"));
		AnAManager.getInstance().reload();
	}

	private String aliceToken() throws Exception {
		return manager.getGoogleAuthToken(ALICE).getAccess_token();
	}

	private static List<String> names(GoogleFileObjectList list) {
		return list.getFiles().stream().map(GoogleFileObject::getName).toList();
	}

	@Test
	void serviceAccountIsStoredAsTheGoogleClient() throws Exception {
		GoogleServiceAccountJsonObject info = manager.getServiceAccountInfo();
		assertEquals(SERVICE_ACCOUNT_EMAIL, info.getClient_email());
		assertTrue(info.getFileUploadTime() > 0);
		assertEquals(info.getClient_id(), AnAManager.getInstance().getClient(CloudProviderType.GOOGLE, "0").getClientId());
		assertTrue(info.getPrivate_key().startsWith("-----BEGIN PRIVATE KEY-----"));
		AnAManager.getInstance().reload();
		assertFalse(AnAManager.getInstance().getClient(CloudProviderType.GOOGLE, "0").getClientInfoRaw().contains("PRIVATE KEY"));
		assertEquals(adminToken, manager.retrieveAccessTokenFromAuthFile());
		assertEquals(ADMIN, manager.retrieveLoggedInUserNameFromAuthFile());
		assertTrue(manager.isAuthTokenValid(adminToken));
	}

	@Test
	void refreshTokenUpdatesTheDatabaseAndTheAuthFile() throws Exception {
		TestSupport.writeAuthFile("google_auth_info.properties", new Properties());
		manager.setAuthProperties(GoogleConstants.GOOGLE_AUTH_INFO_FILE_NAME);
		manager.refreshToken();

		String fresh = manager.retrieveAccessTokenFromAuthFile();
		assertNotEquals(adminToken, fresh);
		AnAManager.getInstance().reload();
		assertEquals(fresh, AnAManager.getInstance().getToken(CloudProviderType.GOOGLE, "0").getToken());
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(GoogleConstants.GOOGLE_AUTH_INFO_FILE_NAME)) {
			file.load(in);
		}
		assertEquals(fresh, CloudUtils.decryptAuthInfo(file.getProperty("access_token")));
		assertEquals(String.valueOf(CloudConnectionStatusType.CONNECTED.toOrdinal()), file.getProperty("last_connection_status"));
		assertEquals(5, manager.getAllUsers(fresh).getUsers().size());
	}

	@Test
	void revokeAuthTokenDropsTheStoredToken() throws Exception {
		// Refused while the stored token is invalid (no refresh token) and not due for a refresh.
		AnAManager.getInstance().getToken(CloudProviderType.GOOGLE, "0").setRefreshToken(null);
		assertThrows(InvalidTokenException.class, () -> manager.getAllUsers("not-a-token"));

		assertTrue(manager.revokeAuthToken(adminToken));
		AnAManager.getInstance().reload();
		assertNull(AnAManager.getInstance().getToken(CloudProviderType.GOOGLE, "0"));
		assertFalse(manager.isAuthTokenValid(adminToken));
	}

	@Test
	void getAllUsersReadsEveryPage() throws Exception {
		List<GoogleUserObject> users = manager.getAllUsers(adminToken).getUsers();
		assertEquals(List.of(ADMIN, ALICE, "bob@acme.example", "carol@acme.example", "dave@acme.example"),
				users.stream().map(GoogleUserObject::getPrimaryEmail).toList());
		assertTrue(users.get(0).isAdmin());
		assertEquals("Alice Archer", users.get(1).getName().getFullName());
	}

	@Test
	void getFilesForUserReadsEveryPageOfTheUserOrOfAFolder() throws Exception {
		String token = aliceToken();
		// The trashed draft and other users' files are left out.
		assertEquals(List.of("Reports", "q3-report.txt", "summary.csv", "Budget", "Meeting notes"),
				names(manager.getFilesForUser(token, ALICE, null)));
		assertEquals(List.of("q3-report.txt", "summary.csv", "Budget"),
				names(manager.getFilesForUser(token, ALICE, "1AliceReportsFolder")));
	}

	@Test
	void getFileMetadataReadsTheListedFields() throws Exception {
		GoogleFileObject file = manager.getFileMetadata(aliceToken(), ALICE, REPORT);
		assertEquals("q3-report.txt", file.getName());
		assertTrue(file.isFile());
		assertEquals(31L, file.getSize());
		assertEquals("txt", file.getFullFileExtension());
		assertEquals("1AliceReportsFolder", file.getParentId());
		assertEquals(ALICE, file.getOwnerLogin());
		assertEquals(ALICE, file.getLastModifyingUser());
		assertEquals("2024-05-14T16:30:12.250Z", file.getModifiedTime());
	}

	@Test
	void searchFindsAFolderByPath() throws Exception {
		assertEquals("1Ada2024Folder", manager.searchForFolderId(adminToken, "/Projects/2024"));
		GoogleFileObject projects = manager.searchForFolderDriveIdItem(adminToken, "Projects");
		assertTrue(projects.isFolder());
		assertEquals("1AdaProjectsFolder", projects.getId());
	}

	@Test
	void downloadFileWritesTheBytesOrTheExport(@TempDir Path dir) throws Exception {
		String token = aliceToken();
		Path plain = dir.resolve("q3-report.txt");
		assertTrue(manager.downloadFile(token, ALICE, REPORT, "text/plain", plain.toString()));
		assertEquals(manager.getFileMetadata(token, ALICE, REPORT).getMd5Checksum(),
				HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(plain))));

		Path doc = dir.resolve("notes.docx");
		assertTrue(manager.downloadFile(token, ALICE, "1AliceNotesDoc", "application/vnd.google-apps.document", doc.toString()));
		assertEquals("Meeting notes exported as docx.\n", Files.readString(doc));

		// Too large to export directly (403): fetched through its export link.
		Path sheet = dir.resolve("budget.xlsx");
		assertTrue(manager.downloadFile(token, ALICE, "1AliceBudgetSheet", "application/vnd.google-apps.spreadsheet",
				sheet.toString()));
		assertTrue(Files.readString(sheet).startsWith("Budget exported as xlsx:"));

		// The export link request is rate limited: the link is asked for again.
		CloudStandIn.failWith429After(1, 1);
		Path again = dir.resolve("budget-again.xlsx");
		assertTrue(manager.downloadFile(token, ALICE, "1AliceBudgetSheet", "application/vnd.google-apps.spreadsheet",
				again.toString()));
		assertTrue(Files.readString(again).startsWith("Budget exported as xlsx:"));
	}

	@Test
	void copyAndDeleteShowInLaterListings() throws Exception {
		String token = aliceToken();
		assertTrue(manager.copyFile(token, ALICE, REPORT, "root", "q3-copy.txt"));
		GoogleFileObject copy = manager.getFilesForUser(token, ALICE, "root").getFiles().stream()
				.filter(f -> f.getName().equals("q3-copy.txt")).findFirst().orElseThrow();
		assertEquals(31L, copy.getSize());

		assertTrue(manager.deleteFile(token, ALICE, copy.getId()));
		assertFalse(names(manager.getFilesForUser(token, ALICE, "root")).contains("q3-copy.txt"));
	}

	@Test
	void rateLimitIsWaitedOutRetriedAndCounted() throws Exception {
		CloudStandIn.failNextWith429(1);
		assertEquals(5, manager.getAllUsers(adminToken).getUsers().size());
		assertEquals(1, manager.getStatsCollected().getNumRateLimitErrors());
	}

	@Test
	void unknownIdsAndPathsAreNotFound() throws Exception {
		// Outside paging the handler reports a 404 as GoogleRequestException.
		GoogleRequestException missing = assertThrows(GoogleRequestException.class,
				() -> manager.getFileMetadata(aliceToken(), ALICE, "1NoSuchFile"));
		assertEquals(404, missing.getErrorCode());
		assertThrows(ItemNotFoundException.class, () -> manager.searchForFolderId(adminToken, "/Projects/1999"));
	}

	@Test
	void assertionSignedWithAnotherKeyIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode other = (ObjectNode) mapper.readTree(getClass().getResourceAsStream(SERVICE_ACCOUNT));
		other.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n");
		manager.saveServiceAccountInfo(new ByteArrayInputStream(mapper.writeValueAsBytes(other)));

		GoogleRequestException refused = assertThrows(GoogleRequestException.class, () -> manager.getGoogleAuthToken(ADMIN));
		assertEquals(400, refused.getErrorCode());
	}
}
