/*
 * Runs the BUGZILLA connection jobs end to end. These cover the URL, reachability and credential
 * checks, the session states, product and pick-list queries and custom field kinds. They also
 * cover a round trip that creates bugs, reads them one at a time and several at once, and updates
 * them. The tests share one server, so each test creates the bugs it asserts on and works with the
 * ids it got back. Fixed ids appear only where a missing bug or a bare URL is tested.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.bugzilla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.BaseIssueModel;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueManagementServiceType;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.bugzilla.BugzillaStandIn;

/**
 * The Bugzilla jobs through the connection, against the stand-in Bugzilla started in-process.
 */
class BugzillaIssueManagementServiceTest {

	/**
	 * The two credentials differ only in the password, so any failure with WRONG comes from the
	 * password check alone.
	 */
	private static final ExternalServiceCredential ADMIN = new ExternalServiceCredential("admin@example.org",
			"admin123");
	private static final ExternalServiceCredential WRONG = new ExternalServiceCredential("admin@example.org",
			"wrong");

	private static BugzillaStandIn standIn;

	@BeforeAll
	static void startStandIn() throws IOException {
		// start(0) leaves the choice of port to the server, and every connection takes its address
		// from standIn.url().
		standIn = BugzillaStandIn.start(0);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	/**
	 * The product is passed as the project. Tests that need a session use connected(), which
	 * asserts AUTHENTICATED.
	 */
	private static IssueManagementConnectionImpl connection(String url, String product) {
		return new IssueManagementConnectionImpl(new BugzillaIssueManagementService(url, product), ADMIN);
	}

	private static IssueManagementConnectionImpl connected() {
		IssueManagementConnectionImpl connection = connection(standIn.url(), "Backend");
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.connectService(ADMIN));
		return connection;
	}

	/** A URL where nothing listens. */
	private static String deadUrl() throws IOException {
		// The socket is closed on return, so nothing listens on the port when a test later uses
		// the URL.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	private static String newBug(IssueManagementConnectionImpl connection, String summary)
			throws KlarosServiceException {
		// Passing null as the type works because this kind has no issue types, as the empty
		// getTypes shows. Core is one of the Backend components.
		BugzillaIssueModel issue = (BugzillaIssueModel) connection.createNewIssue(null);
		issue.setSummary(summary);
		issue.setDescription("Description of " + summary);
		issue.setComponent("Core");
		return connection.createIssue(issue);
	}

	@Test
	void checkUrlMatchesTheStartPageAndReportsAnUnreachableServer() throws IOException {
		// Null means the check passed; any failure comes back as a message.
		assertNull(connection(standIn.url(), "Backend").checkUrl());
		assertNotNull(connection(deadUrl(), "Backend").checkUrl());
	}

	@Test
	void checkConnectionCountsRejectedRandomCredentialsAsReachable() throws IOException {
		assertNull(connection(standIn.url(), "Backend").checkConnection());
		assertNotNull(connection(deadUrl(), "Backend").checkConnection());
	}

	@Test
	void checkAuthenticationTellsGoodFromWrongCredentials() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connection(standIn.url(), "Backend");
		// A wrong password gives false rather than an exception.
		assertTrue(connection.checkAuthentication(ADMIN.getUsername(), ADMIN.getPassword()));
		assertFalse(connection.checkAuthentication(WRONG.getUsername(), WRONG.getPassword()));
	}

	@Test
	void sessionStatusFollowsLoginLogoutAndTerminate() throws KlarosServiceException {
		IssueManagementConnectionImpl wrong = connection(standIn.url(), "Backend");
		// Wrong credentials stop at CONNECTED: the server is reached, but the login fails.
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, wrong.connectService(WRONG));

		IssueManagementConnectionImpl connection = connected();
		// A further login on an authenticated session still returns true. logout keeps the
		// connection, and only terminate ends it.
		assertTrue(connection.login(ADMIN.getUsername(), ADMIN.getPassword()));
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
	}

	@Test
	void aFailedCallIsRetriedOnceAfterReconnecting() throws KlarosServiceException {
		// Never connected: the first post meets Bugzilla's login page, the retry logs in first.
		IssueManagementConnectionImpl connection = connection(standIn.url(), "Backend");
		// No connectService came first. The status check below shows that the call left the
		// connection logged in.
		String id = newBug(connection, "Filed after a reconnect");
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
		assertEquals("Filed after a reconnect", connection.getIssue(id).getSummary());
	}

	@Test
	void productsAreTheProjects() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		// Products serve as both names and keys, so the two lists are equal. hasProject is
		// case-sensitive, which is why lower-case backend gives false.
		assertEquals(List.of("Backend", "Website"), connection.getAllProjects());
		assertEquals(List.of("Backend", "Website"), connection.getAllProjectKeys());
		assertEquals("Backend", connection.getProjectKey());
		assertTrue(connection.hasProject("Website"));
		assertFalse(connection.hasProject("backend"));
		assertTrue(connection.isProjectValid());
		// For an unknown product on a connection that never connected, isProjectValid gives false
		// rather than an exception.
		assertFalse(connection(standIn.url(), "Nothing").isProjectValid());
	}

	@Test
	void pickListsComeFromTheConfigurationAndTheProduct() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		// Each list keeps the server's order, so priorities run from highest to lowest instead of
		// being sorted.
		assertEquals(List.of("Highest", "High", "Normal", "Low", "Lowest"), connection.getPriorities());
		assertEquals(List.of("blocker", "critical", "major", "normal", "minor", "trivial", "enhancement"),
				connection.getSeverities());
		assertEquals(List.of("All", "Windows", "Linux", "Mac OS", "Other"), connection.getOperatingSystems());
		assertEquals(List.of("All", "PC", "Macintosh", "Other"), connection.getPlatforms());
		assertEquals(List.of("UNCONFIRMED", "CONFIRMED", "IN_PROGRESS", "RESOLVED", "VERIFIED"),
				connection.getStatuses());
		assertEquals(List.of("FIXED", "INVALID", "WONTFIX", "DUPLICATE", "WORKSFORME"), connection.getResolutions());
		assertEquals(List.of("1.0", "2.0"), connection.getVersions());
		assertEquals(List.of("Core", "Storage"), connection.getComponents());
		assertEquals(List.of("---", "M1", "M2"), connection.getMilestones());
		assertTrue(connection.getTypes().isEmpty());
	}

	@Test
	void customFieldsCarryTheirKindsAndOptions() throws KlarosServiceException {
		Map<String, IssueCustomField> fields = connected().getCustomFields(null);
		// The ids are compared as a set, so their order does not matter. getDescription gives the
		// display label, for example Region for cf_region.
		assertEquals(Set.of("cf_customer", "cf_region", "cf_labels", "cf_notes", "cf_due"), fields.keySet());
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, fields.get("cf_customer").getFieldType());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, fields.get("cf_region").getFieldType());
		assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, fields.get("cf_labels").getFieldType());
		assertEquals(MylynIssueCustomFieldType.LARGE_TEXT, fields.get("cf_notes").getFieldType());
		assertEquals(MylynIssueCustomFieldType.DATE_TIME, fields.get("cf_due").getFieldType());
		assertEquals("Region", fields.get("cf_region").getDescription());
	}

	@Test
	void createdIssueReadsBackWithAllItsValues() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		String dependency = newBug(connection, "Dependency");
		String dependent = newBug(connection, "Dependent");
		// The two bugs are created first so their ids can fill the depends-on and blocked links of
		// the new bug.
		BugzillaIssueModel issue = (BugzillaIssueModel) connection.createNewIssue(null);
		issue.setSummary("Storage fails on save");
		issue.setDescription("Saving a record loses it.");
		issue.setComponent("Storage");
		issue.setVersion("1.0");
		issue.setOperatingSystem("Linux");
		issue.setPlatform("PC");
		issue.setPriority("High");
		issue.setSeverity("major");
		issue.setMilestone("M1");
		issue.setUrl("http://example.org/report");
		issue.setDependsOn(dependency);
		issue.setBlocked(dependent);
		Map<String, IssueCustomField> fields = issue.getCustomFields();
		// Each custom value goes through its field's createAttribute, so the attribute gets that
		// field's kind. cf_labels takes a list because its kind is MULTIPLE_SELECTION.
		issue.getCustomFieldAttributes().put("cf_customer", fields.get("cf_customer").createAttribute("ACME"));
		issue.getCustomFieldAttributes().put("cf_region", fields.get("cf_region").createAttribute("North"));
		issue.getCustomFieldAttributes().put("cf_labels", fields.get("cf_labels").createAttribute(Arrays.asList("api")));
		String id = connection.createIssue(issue);

		BugzillaIssueModel read = (BugzillaIssueModel) connection.getIssue(id);
		assertEquals(id, read.getId());
		assertEquals("Storage fails on save", read.getSummary());
		assertEquals("Saving a record loses it.", read.getDescription());
		assertEquals("Storage", read.getComponent());
		assertEquals("1.0", read.getVersion());
		assertEquals("Linux", read.getOperatingSystem());
		assertEquals("PC", read.getPlatform());
		assertEquals("High", read.getPriority());
		assertEquals("major", read.getSeverity());
		assertEquals("M1", read.getMilestone());
		assertEquals("http://example.org/report", read.getUrl());
		assertEquals(dependency, read.getDependsOn());
		assertEquals(dependent, read.getBlocked());
		// Status, reporter, owner and creation date were never set. The server fills them in, with
		// the logged-in account as both reporter and owner.
		assertEquals("CONFIRMED", read.getStatus());
		assertEquals("admin@example.org", read.getReporter());
		assertEquals("admin@example.org", read.getOwner());
		assertNotNull(read.getCreationDate());
		assertEquals("ACME", read.getCustomFieldAttributes().get("cf_customer").getValue());
		MylynIssueCustomAttribute region = (MylynIssueCustomAttribute) read.getCustomFieldAttributes()
				.get("cf_region");
		assertEquals("North", region.getValue());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, region.getType());
		assertEquals(List.of("api"), read.getCustomFieldAttributes().get("cf_labels").getValues());
		// The depends-on link shows on both ends: dependency now reads back as blocking the new
		// bug.
		assertEquals(id, ((BugzillaIssueModel) connection.getIssue(dependency)).getBlocked());
	}

	@Test
	void severalIssuesAreReadAtOnceSkippingMissingIds() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		String first = newBug(connection, "First of two");
		String second = newBug(connection, "Second of two");
		// The id 9999 does not exist. It is left out of the map instead of failing the whole read.
		Map<String, IssueModel> issues = connection.getIssues(Set.of(first, second, "9999"));
		assertEquals(Set.of(first, second), issues.keySet());
		assertEquals("Second of two", issues.get(second).getSummary());
	}

	@Test
	void updateChangesStatusResolutionAndValues() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		String id = newBug(connection, "To be fixed");
		BugzillaIssueModel issue = (BugzillaIssueModel) connection.getIssue(id);
		// Status and resolution change in one update. The description, not touched here, must come
		// back unchanged.
		issue.setStatus("RESOLVED");
		issue.setResolution("FIXED");
		issue.setPriority("Low");
		issue.setSummary("Fixed now");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get("cf_region")).setValue("South");
		assertEquals(id, connection.updateIssue(issue));

		BugzillaIssueModel read = (BugzillaIssueModel) connection.getIssue(id);
		assertEquals("RESOLVED", read.getStatus());
		assertEquals("FIXED", read.getResolution());
		assertEquals("Low", read.getPriority());
		assertEquals("Fixed now", read.getSummary());
		assertEquals("South", read.getCustomFieldAttributes().get("cf_region").getValue());
		assertEquals("Description of To be fixed", read.getDescription());
	}

	@Test
	void browseUrlPointsAtShowBug() {
		// Only the URL is built, so no bug with this id has to exist.
		assertEquals(standIn.url() + "/show_bug.cgi?id=42", connection(standIn.url(), "Backend")
				.getBrowseIssueUrl("42"));
	}

	@Test
	void rejectedRequestsBecomeErrors() throws KlarosServiceException {
		IssueManagementConnectionImpl connection = connected();
		BugzillaIssueModel unknownVersion = (BugzillaIssueModel) connection.createNewIssue(null);
		unknownVersion.setSummary("Unknown version");
		unknownVersion.setComponent("Core");
		unknownVersion.setVersion("web-1");
		// The server refuses an unknown version, and the message names the rejected value.
		KlarosServiceException rejected = assertThrows(KlarosServiceException.class,
				() -> connection.createIssue(unknownVersion));
		assertTrue(rejected.getMessage().contains("web-1"), rejected.getMessage());

		// Reading a missing id on its own throws, while getIssues above simply skips it.
		assertThrows(KlarosServiceException.class, () -> connection.getIssue("9999"));

		// A model of another kind, here TRAC, is refused with IllegalArgumentException.
		IssueModel otherKind = new BaseIssueModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public IssueManagementServiceType getServiceType() {
				return IssueManagementServiceType.TRAC;
			}
		};
		assertThrows(IllegalArgumentException.class, () -> connection.createIssue(otherKind));
	}
}
