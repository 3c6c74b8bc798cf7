/*
 * Exercises the Trac issue service through IssueManagementConnectionImpl, against a TracStandIn
 * server shared by the class. Each test gets a fresh connection for session "session", logged in
 * as admin, which is opened before the test and terminated after it. The tests cover configuration
 * checks, the session life cycle with one retry after logging in again, separate clients for
 * separate session names on one URL, and the caching of the client manager. They also cover pick
 * lists and custom fields taken from the ticket fields, and a full create/read/update round trip.
 * Trac has no projects here, so any project name is accepted and the project lists are empty.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.trac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.trac.TracStandIn;

class TracIssueManagementServiceTest {

	/**
	 * Valid login, used for the connection each test starts from.
	 */
	private static final ExternalServiceCredential ADMIN = new ExternalServiceCredential("admin", "admin");

	/**
	 * Same user with a bad password, to drive the connection back to CONNECTED.
	 */
	private static final ExternalServiceCredential WRONG = new ExternalServiceCredential("admin", "wrong");

	private static TracStandIn standIn;

	/**
	 * Replaced before each test and terminated after it, so no session state is carried between
	 * tests.
	 */
	private IssueManagementConnectionImpl connection;

	@BeforeAll
	static void startStandIn() throws IOException {
		standIn = TracStandIn.start(0);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@BeforeEach
	void connect() {
		// Asserting AUTHENTICATED here makes every test start from a logged-in session.
		connection = connect("session", ADMIN);
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
	}

	@AfterEach
	void terminate() {
		connection.terminate();
	}

	/**
	 * The session name comes first and keys the client; the same URL under another name gets a
	 * separate client. "XML_RPC" is passed through as the repository version, as in the direct
	 * setVersion call below.
	 */
	private static IssueManagementConnectionImpl connect(String session, ExternalServiceCredential credential) {
		IssueManagementConnectionImpl result = new IssueManagementConnectionImpl(
				new TracIssueManagementService(session, standIn.url(), "XML_RPC"), credential);
		result.connectService(credential);
		return result;
	}

	@Test
	void checksTheConfiguration() throws Exception {
		assertNull(connection.checkUrl());
		assertNull(connection.checkConnection());
		assertFalse(connection.checkAuthentication("admin", "wrong"));
		assertTrue(connection.checkAuthentication("admin", "admin"));
		// Any project name is accepted, while the project lists stay empty and the project key is
		// null.
		assertTrue(connection.hasProject("anything"));
		assertTrue(connection.isProjectValid());
		assertEquals(List.of(), connection.getAllProjects());
		assertEquals(List.of(), connection.getAllProjectKeys());
		assertNull(connection.getProjectKey());
	}

	@Test
	void checkConnectionReportsAServerThatIsGone() throws IOException {
		// Starting and stopping a server yields the url of one that no longer listens, which
		// checkConnection must report as a message.
		TracStandIn gone = TracStandIn.start(0);
		gone.stop();
		TracIssueManagementService service = new TracIssueManagementService("gone", gone.url(), "XML_RPC");
		assertNotNull(new IssueManagementConnectionImpl(service, ADMIN).checkConnection());
	}

	@Test
	void sessionLogsInAndOutAndRetriesOnceAfterReconnecting() throws KlarosServiceException {
		// connectService returns the resulting status: CONNECTED for the wrong password, then
		// AUTHENTICATED once the valid one is given.
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.connectService(WRONG));
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.connectService(ADMIN));
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		// the client and its fields are gone with the logout
		assertEquals(List.of(), connection.getPriorities());
		// without credentials the read fails, the connection logs in again and reads once more
		assertEquals("Seeded ticket", connection.getIssue("1").getSummary());
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
	}

	@Test
	void twoSessionsOnOneUrlKeepSeparateClients() throws KlarosServiceException {
		// Logging out session "other" empties only its own field data; the main session on the
		// same URL still lists all three types.
		IssueManagementConnectionImpl other = connect("other", ADMIN);
		other.logout();
		assertEquals(List.of(), other.getTypes());
		assertEquals(List.of("defect", "enhancement", "task"), connection.getTypes());
	}

	@Test
	void clientManagerKeepsClientDataUntilTheRepositoryGoes() throws Exception {
		// Connectors "a" and "b" each own a client manager. One manager returns the same client
		// for the same repository, while a second manager builds its own.
		KlarosTracClientManager manager = new KlarosTracRepositoryConnector("a").getKlarosClientManager();
		TaskRepository repository = new TaskRepository("trac", standIn.url());
		repository.setVersion("XML_RPC");
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("admin", "admin"), false);
		ITracClient client = manager.getTracClient(repository);
		assertSame(client, manager.getTracClient(repository));
		assertNotSame(client, new KlarosTracRepositoryConnector("b").getKlarosClientManager().getTracClient(repository));
		// updateAttributes loads the ticket field data. clearClients drops the client objects but
		// keeps that data, so the rebuilt client has it at once; repositoryRemoved drops the data
		// as well.
		client.updateAttributes(Policy.monitorFor(null), false);
		manager.clearClients();
		ITracClient rebuilt = manager.getTracClient(repository);
		assertNotSame(client, rebuilt);
		assertTrue(rebuilt.hasAttributes());
		manager.repositoryRemoved(repository);
		assertFalse(manager.getTracClient(repository).hasAttributes());
	}

	@Test
	void pickListsComeFromTheTicketFields() throws KlarosServiceException {
		assertEquals(List.of("blocker", "critical", "major", "minor", "trivial"), connection.getPriorities());
		assertEquals(List.of("1.0", "2.0"), connection.getVersions());
		assertEquals(List.of("defect", "enhancement", "task"), connection.getTypes());
		assertEquals(List.of("milestone1", "milestone2", "milestone3"), connection.getMilestones());
	}

	@Test
	void customFieldsAreTheCustomTicketFields() throws KlarosServiceException {
		Map<String, IssueCustomField> fields = connection.getCustomFields(null);
		// Only the custom ticket fields appear here; standard fields such as priority come through
		// the pick-list getters instead.
		assertEquals(Set.of("browser", "regression", "impact", "customer"), fields.keySet());
		MylynIssueCustomField browser = (MylynIssueCustomField) fields.get("browser");
		assertEquals("Browser", browser.getDescription());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, browser.getFieldType());
		assertEquals(List.of("Firefox", "Chrome", "Safari"), browser.getOptions());
		assertEquals("Firefox", browser.getDefaultValue());
		// browser has a default and is not optional, while impact below is optional; both choice
		// types keep their options.
		assertFalse(browser.isOptional());
		assertEquals(MylynIssueCustomFieldType.CHECKBOX, ((MylynIssueCustomField) fields.get("regression")).getFieldType());
		MylynIssueCustomField impact = (MylynIssueCustomField) fields.get("impact");
		assertEquals(MylynIssueCustomFieldType.RADIO, impact.getFieldType());
		assertTrue(impact.isOptional());
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, ((MylynIssueCustomField) fields.get("customer")).getFieldType());
	}

	@Test
	void createsReadsAndUpdatesATicket() throws KlarosServiceException {
		// createNewIssue takes the ticket type, which reads back unchanged as the type of the
		// stored ticket.
		TracIssueModel issue = (TracIssueModel) connection.createNewIssue("enhancement");
		issue.setSummary("Login page");
		issue.setDescription("Add a login page.");
		issue.setPriority("critical");
		issue.setMilestone("milestone2");
		issue.setComponent("component2");
		issue.setVersion("2.0");
		issue.setKeywords("ui login");
		issue.setOwner("tester");
		putCustomValue(issue, "browser", "Chrome");
		// The checkbox is set with the string "1" and reads back as "1".
		putCustomValue(issue, "regression", "1");
		String id = connection.createIssue(issue);

		TracIssueModel read = (TracIssueModel) connection.getIssue(id);
		assertEquals(id, read.getId());
		assertEquals("enhancement", read.getType());
		assertEquals("Login page", read.getSummary());
		assertEquals("Add a login page.", read.getDescription());
		assertEquals("critical", read.getPriority());
		assertEquals("milestone2", read.getMilestone());
		assertEquals("component2", read.getComponent());
		assertEquals("2.0", read.getVersion());
		assertEquals("ui login", read.getKeywords());
		assertEquals("tester", read.getOwner());
		// The reporter is the logged-in user, and the status "new" is set by the server.
		assertEquals("admin", read.getReporter());
		assertEquals("new", read.getStatus());
		assertNotNull(read.getCreationDate());
		assertEquals("Chrome", read.getCustomFieldAttributes().get("browser").getValue());
		assertEquals("1", read.getCustomFieldAttributes().get("regression").getValue());
		// impact was never set, so the server filled in its default "low".
		assertEquals("low", read.getCustomFieldAttributes().get("impact").getValue());

		read.setStatus("closed");
		read.setResolution("fixed");
		read.setPriority("minor");
		read.setMilestone("milestone3");
		((MylynIssueCustomAttribute) read.getCustomFieldAttributes().get("customer")).setValue("ACME");
		// updateIssue returns the same id. Fields left unchanged, such as summary and browser,
		// must survive the update.
		assertEquals(id, connection.updateIssue(read));
		TracIssueModel updated = (TracIssueModel) connection.getIssue(id);
		assertEquals("closed", updated.getStatus());
		assertEquals("fixed", updated.getResolution());
		assertEquals("minor", updated.getPriority());
		assertEquals("milestone3", updated.getMilestone());
		assertEquals("Login page", updated.getSummary());
		assertEquals("ACME", updated.getCustomFieldAttributes().get("customer").getValue());
		assertEquals("Chrome", updated.getCustomFieldAttributes().get("browser").getValue());
		// The change time must come after the creation time, which shows the update actually wrote
		// to the server.
		assertTrue(updated.getLastChanged().after(read.getCreationDate()));

		// "1" is the seeded ticket and "9999" does not exist, so getIssues returns only the two
		// found ids.
		assertEquals(Set.of("1", id), connection.getIssues(Set.of("1", id, "9999")).keySet());
		// The browse url is the base url followed by "/ticket/" and the id.
		assertEquals(standIn.url() + "/ticket/" + id, connection.getBrowseIssueUrl(id));
	}

	/**
	 * Looks the definition up in the model's own custom fields, so the new attribute has that
	 * field's type.
	 */
	private static void putCustomValue(TracIssueModel issue, String id, String value) {
		issue.getCustomFieldAttributes().put(id,
				((MylynIssueCustomField) issue.getCustomFields().get(id)).createAttribute(value));
	}

	@Test
	void aValueTheServerRejectsFailsTheCreation() throws KlarosServiceException {
		TracIssueModel issue = (TracIssueModel) connection.createNewIssue("task");
		issue.setSummary("Rejected");
		// "urgent" is not one of the Trac priorities, so the server refuses it, and its quoted
		// reason reaches the exception message.
		issue.setPriority("urgent");
		KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.createIssue(issue));
		assertTrue(e.getMessage().contains("\"urgent\" is not a valid value"), e.getMessage());
	}

	@Test
	void aMissingTicketIsReported() {
		// A missing ticket makes getIssue throw, with the server's text in the message rather than
		// a null result.
		KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.getIssue("9999"));
		assertTrue(e.getMessage().contains("Ticket 9999 does not exist"), e.getMessage());
	}
}
