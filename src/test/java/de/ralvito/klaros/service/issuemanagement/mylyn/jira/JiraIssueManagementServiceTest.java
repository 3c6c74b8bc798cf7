/*
 * Exercises JiraIssueManagementService through IssueManagementConnectionImpl against a local
 * Jira-like server from JiraStandIn, which all tests share. There is no per-test setup. Each test
 * opens its own connections through connect, and admin() is the usual one, for project DEMO. The
 * tests cover the configuration checks, the login states, a retry after the service drops its
 * session and the pick lists. They also cover the custom fields and a full create, read and update
 * of a Bug that has every field set.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.connector.eclipse.internal.jira.core.service.JiraAuthenticationException;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.jira.JiraStandIn;

class JiraIssueManagementServiceTest {

	/**
	 * The key of the free-text Customer custom field: attribute.jira.custom:: followed by the
	 * field id, the same form that getCustomFields uses for its keys.
	 */
	private static final String CUSTOMER = "attribute.jira.custom::customfield_10100";

	private static JiraStandIn standIn;

	@BeforeAll
	static void start() throws IOException {
		standIn = JiraStandIn.start(0);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	/** A connection in a session of its own, connected with the given credentials. */
	private static IssueManagementConnectionImpl connect(String url, String project, String user, String password) {
		// The same credential object goes to the constructor and to connectService.
		final ExternalServiceCredential credential = new ExternalServiceCredential(user, password);
		final IssueManagementConnectionImpl connection = new IssueManagementConnectionImpl(
				new JiraIssueManagementService(UUID.randomUUID().toString(), url, project), credential);
		// The returned status is not checked here; callers that pass bad credentials read
		// getConnectionStatus themselves.
		connection.connectService(credential);
		return connection;
	}

	private static IssueManagementConnectionImpl admin() {
		// admin can see both DEMO and OPS.
		return connect(standIn.url(), "DEMO", "admin", "admin");
	}

	/** A new Bug with every field the model offers filled. */
	private static JiraIssueModel newBug(IssueManagementConnectionImpl connection, List<String> components)
			throws KlarosServiceException {
		// createNewIssue takes the name of the issue type.
		final JiraIssueModel model = (JiraIssueModel) connection.createNewIssue("Bug");
		model.setSummary("Login fails");
		model.setDescription("The login page answers 500.");
		model.setComponents(components);
		model.setFixVersions(List.of("2.0"));
		model.setAffectedVersions(List.of("1.0", "1.1"));
		model.setPriority("Critical");
		model.setEnvironment("Linux, Firefox");
		model.setOwner("tester");
		// A fixed epoch-millisecond value lets the read-back compare the dates for equality.
		model.setDueDate(new Date(1767225600000L));
		// The attribute is stored under the same key it carries, which is the key the tests later
		// use to read it back.
		model.getCustomFieldAttributes().put(CUSTOMER,
				new MylynIssueCustomAttribute(CUSTOMER, "Customer", "ACME", null, MylynIssueCustomFieldType.FREE_TEXT, true));
		return model;
	}

	@Test
	void checksTheConfiguration() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		// null means the check passed; a failed check returns error text.
		assertNull(connection.checkUrl());
		// random credentials are refused, which proves the server answers
		assertNull(connection.checkConnection());
		// A wrong password gives false rather than an exception.
		assertTrue(connection.checkAuthentication("admin", "admin"));
		assertFalse(connection.checkAuthentication("admin", "wrong"));
		// hasProject checks real keys: OPS exists, NOPE does not.
		assertTrue(connection.hasProject("OPS"));
		assertFalse(connection.hasProject("NOPE"));
		assertTrue(connection.isProjectValid());
	}

	@Test
	void failsChecksForAnUnreachableServerAndHiddenOrUnknownProjects() throws KlarosServiceException {
		// Nothing is expected to answer at this address, so both checks must return error text.
		final IssueManagementConnectionImpl unreachable = connect("http://127.0.0.1:1", "DEMO", "admin", "admin");
		assertNotNull(unreachable.checkUrl());
		assertNotNull(unreachable.checkConnection());
		// tester logs in but does not see OPS
		assertFalse(connect(standIn.url(), "OPS", "tester", "tester").checkAuthentication("tester", "tester"));
		// With an unknown project key, isProjectValid is false, the component lookup fails with
		// the key in its message, and creating an issue fails.
		final IssueManagementConnectionImpl unknown = connect(standIn.url(), "NOPE", "admin", "admin");
		assertFalse(unknown.isProjectValid());
		assertEquals("Project key not found: NOPE",
				assertThrows(KlarosServiceException.class, unknown::getComponents).getMessage());
		assertThrows(KlarosServiceException.class, () -> unknown.createIssue(unknown.createNewIssue("Bug")));
	}

	@Test
	void logsInAndOutAndRefusesWrongCredentials() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		// connect already logged in, so the status is AUTHENTICATED before any call.
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		// login returns true on success and brings the session back after logout.
		assertTrue(connection.login("admin", "admin"));
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());

		// Bad credentials leave the status NOT_CONNECTED, and a later login throws a
		// KlarosServiceException whose cause is the library's JiraAuthenticationException.
		final IssueManagementConnectionImpl wrong = connect(standIn.url(), "DEMO", "admin", "wrong");
		assertEquals(ExternalServiceConnectionStatus.NOT_CONNECTED, wrong.getConnectionStatus());
		assertInstanceOf(JiraAuthenticationException.class,
				assertThrows(KlarosServiceException.class, () -> wrong.login("admin", "wrong")).getCause());
	}

	@Test
	void retriesOnceAfterReconnecting() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		// the service drops its credentials and client behind the connection's back
		((JiraIssueManagementService) connection.getService()).logout();
		// The project keys come back and the status stays AUTHENTICATED only if the call
		// reconnects and retries.
		assertEquals(List.of("DEMO", "OPS"), connection.getAllProjectKeys());
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
	}

	@Test
	void listsProjectsAndPickLists() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		assertEquals(List.of("Demo Project", "Operations"), connection.getAllProjects());
		assertEquals(List.of("DEMO", "OPS"), connection.getAllProjectKeys());
		// getProjectKey gives back the key the service was built with.
		assertEquals("DEMO", connection.getProjectKey());
		assertEquals(List.of("Blocker", "Critical", "Major", "Minor", "Trivial"), connection.getPriorities());
		assertEquals(List.of("1.0", "1.1", "2.0"), connection.getVersions());
		// Components are not sorted: Database comes after Frontend.
		assertEquals(List.of("Backend", "Frontend", "Database"), connection.getComponents());
		// the sub-task type is left out
		assertEquals(List.of("Bug", "Task", "Improvement"), connection.getTypes());
	}

	@Test
	void givesTheCustomFields() throws KlarosServiceException {
		// The null argument still yields both custom fields, keyed in the attribute.jira.custom::
		// form.
		assertEquals(Set.of(CUSTOMER, "attribute.jira.custom::customfield_10101"),
				admin().getCustomFields(null).keySet());
	}

	@Test
	void createsReadsAndUpdatesAnIssue() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		// Two components are set so the read-back can check that a multi-value field keeps its
		// order.
		final String id = connection.createIssue(newBug(connection, List.of("Backend", "Database")));

		final JiraIssueModel read = (JiraIssueModel) connection.getIssue(id);
		assertEquals(id, read.getId());
		// The id and the key differ. The key starts with the project key and a dash, and both lead
		// to the same issue, as the lookup by key below shows.
		assertTrue(read.getKey().startsWith("DEMO-"));
		assertEquals("DEMO", read.getProject());
		assertEquals("Bug", read.getType());
		assertEquals("Login fails", read.getSummary());
		assertEquals("The login page answers 500.", read.getDescription());
		assertEquals(List.of("Backend", "Database"), read.getComponents());
		assertEquals(List.of("2.0"), read.getFixVersions());
		assertEquals(List.of("1.0", "1.1"), read.getAffectedVersions());
		assertEquals("Critical", read.getPriority());
		assertEquals("Linux, Firefox", read.getEnvironment());
		assertEquals("tester", read.getOwner());
		// The reporter is the logged-in admin, and a new issue starts in the Open status.
		assertEquals("admin", read.getReporter());
		assertEquals("Open", read.getStatus());
		assertEquals(new Date(1767225600000L), read.getDueDate());
		assertEquals("ACME", read.getCustomFieldAttributes().get(CUSTOMER).getValue());

		// 99999 is left out of the result instead of failing the call.
		final Map<String, IssueModel> several = connection.getIssues(Set.of(id, "99999"));
		assertEquals(Set.of(id), several.keySet());
		final JiraIssueManagementService service = (JiraIssueManagementService) connection.getService();
		// getIssueByKey lives on the service, not on the connection, and an unknown key fails with
		// the key in its message.
		assertEquals(id, service.getIssueByKey(read.getKey()).getId());
		assertEquals("JIRA ticket not found: DEMO-999",
				assertThrows(KlarosServiceException.class, () -> service.getIssueByKey("DEMO-999")).getMessage());
		// The browse URL uses the key, not the id, under /browse/.
		assertEquals(standIn.url() + "/browse/" + read.getKey(), connection.getBrowseIssueUrl(read.getKey()));

		read.setSummary("Login fails on Linux");
		// The status Resolved and the resolution Fixed go out in one update together with the
		// field changes.
		read.setStatus("Resolved");
		read.setResolution("Fixed");
		read.setPriority("Minor");
		read.setComponents(List.of("Frontend"));
		((MylynIssueCustomAttribute) read.getCustomFieldAttributes().get(CUSTOMER)).setValue("Globex");
		assertEquals(id, connection.updateIssue(read));

		final JiraIssueModel again = (JiraIssueModel) connection.getIssue(id);
		assertEquals("Login fails on Linux", again.getSummary());
		assertEquals("Resolved", again.getStatus());
		assertEquals("Fixed", again.getResolution());
		assertEquals("Minor", again.getPriority());
		assertEquals(List.of("Frontend"), again.getComponents());
		// Fix versions and environment were not touched by the update and keep their values.
		assertEquals(List.of("2.0"), again.getFixVersions());
		assertEquals("Linux, Firefox", again.getEnvironment());
		assertEquals("Globex", again.getCustomFieldAttributes().get(CUSTOMER).getValue());
	}

	@Test
	void createsAnIssueWithOnlyASummary() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		final IssueModel model = connection.createNewIssue("Task");
		model.setSummary("Plain task");
		final JiraIssueModel read = (JiraIssueModel) connection.getIssue(connection.createIssue(model));
		assertEquals("Plain task", read.getSummary());
		// With only a summary set, the components come back as an empty list, not null.
		assertEquals(List.of(), read.getComponents());
	}

	@Test
	void refusesValuesThatMatchNoOption() throws KlarosServiceException {
		final IssueManagementConnectionImpl connection = admin();
		// An unknown component fails with a message that starts with Unable to map value, followed
		// by the value.
		assertTrue(assertThrows(KlarosServiceException.class,
				() -> connection.createIssue(newBug(connection, List.of("Nope")))).getMessage()
				.startsWith("Unable to map value Nope"));
		// an unknown type leaves the type empty, which the server refuses
		final JiraIssueModel epic = newBug(connection, List.of("Backend"));
		epic.setType("Epic");
		assertThrows(KlarosServiceException.class, () -> connection.createIssue(epic));
		// an unknown status is refused on update
		final JiraIssueModel read = (JiraIssueModel) connection
				.getIssue(connection.createIssue(newBug(connection, List.of("Backend"))));
		read.setStatus("Nope");
		assertThrows(KlarosServiceException.class, () -> connection.updateIssue(read));
	}

	@Test
	void keepsOneClientPerSession() throws KlarosServiceException {
		final IssueManagementConnectionImpl admin = admin();
		final IssueManagementConnectionImpl tester = connect(standIn.url(), "DEMO", "tester", "tester");
		// admin sees both projects, while tester sees only DEMO, so each connection must log in on
		// its own.
		assertEquals(List.of("DEMO", "OPS"), admin.getAllProjectKeys());
		assertEquals(List.of("DEMO"), tester.getAllProjectKeys());
		// Terminating admin's connection must leave tester's session working.
		admin.terminate();
		assertEquals(List.of("DEMO"), tester.getAllProjectKeys());
	}
}
