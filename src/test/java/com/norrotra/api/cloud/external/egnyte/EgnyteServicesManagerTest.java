package com.norrotra.api.cloud.external.egnyte;

import static org.junit.jupiter.api.Assertions.*;

import com.norrotra.api.cloud.TestSupport;
import com.norrotra.api.cloud.ana.AnAManager;
import com.norrotra.api.cloud.ana.beans.AuthToken;
import com.norrotra.api.cloud.external.CloudConnectionStatusType;
import com.norrotra.api.cloud.external.InvalidTokenException;
import com.norrotra.api.cloud.external.ItemNotFoundException;
import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.stubs.cloud.CloudStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DB mode, against the Egnyte stand-in (seed/egnyte.json). */
class EgnyteServicesManagerTest {

	static final String DOMAIN = "norrotra.egnyte.com";
	static final String USER = "egnyteadmin";
	static final String PASSWORD = "standin-password";

	private EgnyteServicesManager manager;
	private String token;

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.dbMode();
		TestSupport.resetDatabase();
		TestSupport.standIn();
		AnAManager.getInstance().addClient(CloudProviderType.EGNYTE, "0",
				TestSupport.client("0", "egnyte-standin-client", "egnyte-standin-secret", "egnyte"));
		manager = new EgnyteServicesManager();
	}

	/** Stores the token as the appliance does: in the database, with the account domain. */
	private static void store(EgnyteAuthObject auth) throws Exception {
		long now = System.currentTimeMillis();
		// Egnyte tokens do not expire and come without a refresh token: expiry 0, empty refresh token.
		AuthToken stored = new AuthToken("0", "egnyte-standin-client", auth.getAccess_token(), "", auth.getToken_type(),
				"Egnyte.filesystem", null, 0L, now, now, "{\"domain\":\"" + DOMAIN + "\"}");
		stored.setLastConnectedTS(now);
		stored.setLastConnectStatus(CloudConnectionStatusType.CONNECTED);
		AnAManager.getInstance().addToken(CloudProviderType.EGNYTE, "0", stored);
	}

	/** Signs in with the seeded credentials and keeps the token in the database. */
	private void signIn() throws Exception {
		manager.setDomain(DOMAIN);
		store(manager.getAuthTokenUsingCredentials(USER, PASSWORD));
		manager.setDomain(manager.retrieveAccountDomainFromAuthFile());
		token = manager.retrieveAccessTokenFromAuthFile();
	}

	private List<String> fileNames(String folder) throws Exception {
		EgnyteFolderEntryMetadata listing = manager.getFolderMetadata(token, folder);
		return listing.getFiles() == null ? List.of()
				: listing.getFiles().stream().map(EgnyteFileObject::getName).collect(Collectors.toList());
	}

	@Test
	void signInWithCodeOrCredentialsThenRevoke() throws Exception {
		EgnyteAuthObject fromCode = manager.getAuthTokenFromCode(DOMAIN, "egnyte-standin-code");
		assertEquals("bearer", fromCode.getToken_type());
		store(fromCode);
		assertEquals(DOMAIN, manager.retrieveAccountDomainFromAuthFile());
		manager.setDomain(manager.retrieveAccountDomainFromAuthFile());
		assertTrue(manager.isAuthTokenValid(fromCode.getAccess_token()));
		assertTrue(manager.isAuthTokenValid(null), "the stored token is checked");
		assertFalse(manager.isAuthTokenValid("not-a-token"));

		EgnyteAuthObject fromPassword = manager.getAuthTokenUsingCredentials(USER, PASSWORD);
		assertTrue(manager.isAuthTokenValid(fromPassword.getAccess_token()));
		// A password with form characters in it.
		assertTrue(manager.isAuthTokenValid(manager.getAuthTokenUsingCredentials("egnyteauditor", "a&b+c=d%e").getAccess_token()));

		manager.revokeAuthToken(fromCode.getAccess_token());
		assertNull(AnAManager.getInstance().getToken(CloudProviderType.EGNYTE, "0"));
		AnAManager.getInstance().reload();
		assertNull(AnAManager.getInstance().getToken(CloudProviderType.EGNYTE, "0"));
		assertNull(manager.retrieveAccessTokenFromAuthFile());
	}

	@Test
	void browseFoldersAndFiles() throws Exception {
		signIn();
		EgnyteFolderEntryMetadata shared = manager.getFolderMetadata(token, "Shared");
		assertEquals("Shared", shared.getName());
		assertTrue(shared.isIs_folder());
		assertEquals(List.of("Documents", "MyFolder", "Temp"),
				shared.getFolders().stream().map(EgnyteFolderObject::getName).collect(Collectors.toList()));
		assertEquals(List.of("welcome.txt"), fileNames("Shared"));
		assertEquals(List.of("Private", "Shared"),
				manager.getFolderMetadata(token, "/").getFolders().stream().map(EgnyteFolderObject::getName).sorted().collect(Collectors.toList()));

		EgnyteFileEntryMetadata budget = manager.getFileMetadata(token, "Shared/Documents/Q1 Budget.csv");
		assertEquals("Q1 Budget.csv", budget.getName());
		assertFalse(budget.isIs_folder());
		assertEquals(32, budget.getSize());
		assertEquals("finance", budget.getUploaded_by());
		assertEquals(128, budget.getChecksum().length());
		assertNotNull(budget.getEntry_id());
		assertEquals(1712045730L, EgnyteUtils.getLastModifiedAtInSecs(budget.getLast_modified()));
	}

	@Test
	void folderExistsOrItemNotFound() throws Exception {
		signIn();
		assertTrue(manager.folderExists(token, "/Shared/Documents"));
		// A missing folder is reported by ItemNotFoundException, not by false.
		assertThrows(ItemNotFoundException.class, () -> manager.folderExists(token, "Shared/NoSuchFolder"));
	}

	@Test
	void downloadWritesTheStoredBytes() throws Exception {
		signIn();
		File saved = File.createTempFile("egnyte", ".txt");
		saved.deleteOnExit();
		assertTrue(manager.downloadFile(token, "Shared/Documents/report.txt", saved.getAbsolutePath()));
		assertEquals("Quarterly report: all figures are made up.\n", Files.readString(saved.toPath()));
	}

	@Test
	void copyMoveAndDeleteShowInLaterListings() throws Exception {
		signIn();
		assertTrue(manager.copyFile(token, "Shared/Documents/report.txt", "Shared/MyFolder/report copy.txt"));
		assertTrue(fileNames("Shared/MyFolder").contains("report copy.txt"));
		assertTrue(fileNames("Shared/Documents").contains("report.txt"));

		assertTrue(manager.moveFile(token, "Shared/Temp/scratch.txt", "Shared/MyFolder/scratch.txt"));
		assertTrue(fileNames("Shared/MyFolder").contains("scratch.txt"));
		assertFalse(fileNames("Shared/Temp").contains("scratch.txt"));

		assertTrue(manager.deleteFile(token, "Shared/Temp/old.log"));
		assertFalse(fileNames("Shared/Temp").contains("old.log"));
	}

	@Test
	void rateLimitIsWaitedOutAndCounted() throws Exception {
		signIn();
		CloudStandIn.failNextWith429(1);
		assertEquals("Shared", manager.getFolderMetadata(token, "Shared").getName());
		assertEquals(1, manager.getStatsCollected().getNumRateLimitErrors());
	}

	@Test
	void invalidTokenFallsBackToTheStoredToken() throws Exception {
		signIn();
		// The 401 makes the manager take the token kept in the database and try once more.
		assertEquals("Documents", manager.getFolderMetadata("not-a-token", "Shared/Documents").getName());

		manager.revokeAuthToken(token);
		assertThrows(InvalidTokenException.class, () -> manager.getFolderMetadata("not-a-token", "Shared/Documents"));
	}
}
