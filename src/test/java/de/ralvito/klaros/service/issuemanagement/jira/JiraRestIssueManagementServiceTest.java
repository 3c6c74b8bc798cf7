/*
 * Drives a JiraRestIssueManagementService through IssueManagementConnectionImpl against one
 * JiraRestStandIn server that all tests share. The server starts before the first test and stops
 * after the last. The tests cover the URL, connection and authentication checks, the session
 * states, project and pick-list queries, and how each custom field kind maps onto
 * MylynIssueCustomFieldType. They also run a create, read and update round trip of a bug that has
 * every standard field and one value per mapped custom kind. Because the server is shared, the
 * assertions never count issues; they only read back issues the test itself creates, or the seeded
 * DEMO-1 and DEMO-2.
 */
package de.ralvito.klaros.service.issuemanagement.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.jirarest.JiraRestStandIn;

class JiraRestIssueManagementServiceTest {

	private static final ExternalServiceCredential ADMIN = new ExternalServiceCredential("admin", "admin");
	/**
	 * These are the custom field ids of the Bug type, used to set values, read them back and look
	 * up field kinds. createBug never sets WATCHERS, the multi-user picker that customFields
	 * expects to be left out, which is why these 16 ids yield 15 fields.
	 */
	private static final String TEXT = "customfield_10001", NOTES = "customfield_10002", POINTS = "customfield_10003",
			SEVERITY = "customfield_10004", PLATFORM = "customfield_10005", BROWSERS = "customfield_10006",
			CHECKS = "customfield_10007", TAGS = "customfield_10008", START = "customfield_10009",
			DEADLINE = "customfield_10010", REVIEWER = "customfield_10011", TEAM = "customfield_10012",
			FOUND_IN = "customfield_10013", SPRINT = "customfield_10014", WATCHERS = "customfield_10015",
			EPIC = "customfield_10016";

	private static JiraRestStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		// One server serves the whole class. start(0) and url() together give the address that
		// every connection built here uses.
		standIn = JiraRestStandIn.start(0);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	/**
	 * Tests that need a working session use connected() instead, which also asserts that the
	 * session reached AUTHENTICATED.
	 */
	private static IssueManagementConnectionImpl connection(String projectKey, ExternalServiceCredential credential) {
		return new IssueManagementConnectionImpl(new JiraRestIssueManagementService(standIn.url(), projectKey), credential);
	}

	private static IssueManagementConnectionImpl connected() {
		IssueManagementConnectionImpl connection = connection("DEMO", ADMIN);
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.connectService(ADMIN));
		return connection;
	}

	/**
	 * Unlike connected(), this does not assert a status, because for an unknown key such as NOPE
	 * connectService gives NOT_CONNECTED.
	 */
	private static IssueManagementConnectionImpl connected(String projectKey) {
		IssueManagementConnectionImpl connection = connection(projectKey, ADMIN);
		connection.connectService(ADMIN);
		return connection;
	}

	private static JiraRestIssueManagementService service(IssueManagementConnectionImpl connection) {
		return (JiraRestIssueManagementService) connection.getIssueManagementService();
	}

	/**
	 * Builds the attribute from the issue's own field definition, so the value is shaped by that
	 * field's kind. An id missing from getCustomFields() makes get(id) null, and the call then
	 * throws.
	 */
	private static void set(IssueModel issue, String id, String value) {
		issue.getCustomFieldAttributes().put(id, issue.getCustomFields().get(id).createAttribute(value));
	}

	private static void set(IssueModel issue, String id, List<String> values) {
		issue.getCustomFieldAttributes().put(id, issue.getCustomFields().get(id).createAttribute(values));
	}

	/**
	 * Parses day.month.year at midnight in the default time zone. The due date read back is
	 * compared with a second call of this helper, so both sides go through the same parse.
	 */
	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("dd.MM.yyyy").parse(text);
	}

	/** Creates a bug with every standard field and a value for each mapped custom type. */
	private static String createBug(IssueManagementConnectionImpl connection) throws Exception {
		// The type name decides which custom fields the new model carries; the set calls below
		// rely on the Bug type having all of them.
		JiraRestIssueModel issue = (JiraRestIssueModel) connection.createNewIssue("Bug");
		issue.setSummary("Crash on save");
		issue.setDescription("Saving twice crashes");
		issue.setPriority("Low");
		issue.setOwner("jdoe");
		issue.setDueDate(date("30.06.2024"));
		issue.setEnvironment("Linux, Java 17");
		issue.setComponents(List.of("Backend"));
		issue.setAffectedVersions(List.of("1.0"));
		issue.setFixVersions(List.of("2.0"));
		set(issue, TEXT, "ACME");
		set(issue, NOTES, "line one\nline two");
		set(issue, POINTS, "2.5");
		set(issue, SEVERITY, "Critical");
		set(issue, PLATFORM, "Windows");
		set(issue, BROWSERS, List.of("Firefox", "Safari"));
		set(issue, CHECKS, List.of("Tested"));
		set(issue, TAGS, "crash save");
		set(issue, START, "01.05.2024");
		set(issue, DEADLINE, "01.07.2024 17:45");
		set(issue, REVIEWER, "admin");
		set(issue, TEAM, "qa-team");
		set(issue, FOUND_IN, "1.0");
		set(issue, SPRINT, "Sprint 2");
		// Dates are given as text in the layouts dd.MM.yyyy and dd.MM.yyyy HH:mm, and multi-select
		// kinds as lists. createIssue returns the new key, which callers then read back.
		return connection.createIssue(issue);
	}

	/**
	 * Meant for single-valued attributes; multi-select ones are read with getValues(). An id with
	 * no attribute makes this throw on the null result.
	 */
	private static String value(IssueModel issue, String id) {
		return issue.getCustomFieldAttributes().get(id).getValue();
	}

	@Test
	void checkUrlAndConnection() throws Exception {
		IssueManagementConnectionImpl connection = connection("DEMO", ADMIN);
		// Each check returns null on success and a message on failure.
		assertNull(connection.checkUrl());
		assertNull(connection.checkConnection());
		// Binding port 0 and closing the socket leaves a local port with nothing listening, so
		// both checks on nowhere must return a message.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		IssueManagementConnectionImpl nowhere = new IssueManagementConnectionImpl(
				new JiraRestIssueManagementService("http://127.0.0.1:" + port, "DEMO"), ADMIN);
		assertNotNull(nowhere.checkConnection());
		assertNotNull(nowhere.checkUrl());
	}

	@Test
	void checkAuthentication() throws Exception {
		// A wrong password gives false, but project problems throw KlarosServiceException. That
		// covers a user without browse permission, a project name given instead of its key, and an
		// unknown key, which gets the same missing-permission text.
		assertTrue(connection("DEMO", ADMIN).checkAuthentication("admin", "admin"));
		assertFalse(connection("DEMO", ADMIN).checkAuthentication("admin", "wrong"));
		assertEquals("Missing browse permissions to access project DEMO",
				assertThrows(KlarosServiceException.class, () -> connection("DEMO", ADMIN).checkAuthentication("guest", "guest"))
						.getMessage());
		// The message suggests the key whose project name equals the text that was given.
		assertEquals("'Demo Project' is not a valid project key, did you mean 'DEMO'?", assertThrows(KlarosServiceException.class,
				() -> connection("Demo Project", ADMIN).checkAuthentication("admin", "admin")).getMessage());
		assertEquals("Missing browse permissions to access project NOPE",
				assertThrows(KlarosServiceException.class, () -> connection("NOPE", ADMIN).checkAuthentication("admin", "admin"))
						.getMessage());
	}

	@Test
	void sessionLoginLogoutTerminate() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		// A further login on an authenticated connection still returns true. logout drops the
		// connection back to CONNECTED, and terminate moves it to TERMINATED.
		assertTrue(connection.login("jdoe", "secret"));
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
		// wrong credentials: the server answers 401 and login says false
		assertFalse(service(connection).login("admin", "wrong"));
		// With a wrong password connectService still reaches the server, so the status stops at
		// CONNECTED instead of AUTHENTICATED.
		assertEquals(ExternalServiceConnectionStatus.CONNECTED,
				connection("DEMO", ADMIN).connectService(new ExternalServiceCredential("admin", "wrong")));
		// an unknown key: the project lookup answers 404
		assertThrows(KlarosServiceException.class, () -> service(connection("NOPE", ADMIN)).login("admin", "admin"));
		// Where login throws for an unknown key, connectService reports NOT_CONNECTED instead of
		// throwing.
		assertEquals(ExternalServiceConnectionStatus.NOT_CONNECTED, connection("NOPE", ADMIN).connectService(ADMIN));
	}

	@Test
	void callBeforeLoginReconnectsAndRetriesOnce() throws Exception {
		// connectService is never called; the status check after the query shows that the call
		// alone left the connection AUTHENTICATED.
		IssueManagementConnectionImpl connection = connection("DEMO", ADMIN);
		assertEquals(List.of("DEMO", "OPS"), connection.getAllProjectKeys());
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
	}

	@Test
	void projects() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		assertEquals(List.of("Demo Project", "Operations"), connection.getAllProjects());
		assertEquals(List.of("DEMO", "OPS"), connection.getAllProjectKeys());
		assertEquals("DEMO", connection.getProjectKey());
		assertTrue(connection.hasProject("OPS"));
		// hasProject compares against the keys. connected("NOPE") does not throw, yet its
		// isProjectValid is false.
		assertFalse(connection.hasProject("NOPE"));
		assertTrue(connection.isProjectValid());
		assertFalse(connected("NOPE").isProjectValid());
	}

	@Test
	void pickLists() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		assertEquals(List.of("Highest", "High", "Medium", "Low"), connection.getPriorities());
		assertEquals(List.of("1.0", "2.0"), connection.getVersions());
		assertEquals(List.of("Backend", "Frontend"), connection.getComponents());
		assertEquals(List.of("Bug", "Sub-task", "Task"), connection.getTypes());
		assertEquals(List.of("Sub-task"), service(connection).getSubtaskTypes());
		assertEquals(List.of("Open", "In Progress", "Resolved", "Closed"), service(connection).getStatuses());
		assertEquals(List.of("Fixed", "Won't Fix", "Duplicate"), service(connection).getResolutions());
		// Each list keeps the order the service gives, so priorities and statuses are not
		// alphabetical. This kind offers no severities.
		assertTrue(connection.getSeverities().isEmpty());
	}

	@Test
	void customFields() throws Exception {
		Map<String, IssueCustomField> fields = connected().getCustomFields("Bug");
		// Several server kinds share one MylynIssueCustomFieldType: POINTS and TAGS both become
		// FREE_TEXT, REVIEWER and TEAM both become AUTO_COMPLETE, and SEVERITY, FOUND_IN and
		// SPRINT all become DROP_DOWN.
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, fields.get(TEXT).getFieldType());
		assertEquals(MylynIssueCustomFieldType.LARGE_TEXT, fields.get(NOTES).getFieldType());
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, fields.get(POINTS).getFieldType());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, fields.get(SEVERITY).getFieldType());
		assertEquals(MylynIssueCustomFieldType.RADIO, fields.get(PLATFORM).getFieldType());
		assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, fields.get(BROWSERS).getFieldType());
		assertEquals(MylynIssueCustomFieldType.CHECKBOXES, fields.get(CHECKS).getFieldType());
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, fields.get(TAGS).getFieldType());
		assertEquals(MylynIssueCustomFieldType.DATE, fields.get(START).getFieldType());
		assertEquals(MylynIssueCustomFieldType.DATE_TIME, fields.get(DEADLINE).getFieldType());
		assertEquals(MylynIssueCustomFieldType.AUTO_COMPLETE, fields.get(REVIEWER).getFieldType());
		assertEquals(MylynIssueCustomFieldType.AUTO_COMPLETE, fields.get(TEAM).getFieldType());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, fields.get(FOUND_IN).getFieldType());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, fields.get(SPRINT).getFieldType());
		assertEquals(List.of("Minor", "Major", "Critical"), ((MylynIssueCustomField) fields.get(SEVERITY)).getOptions());
		// FOUND_IN offers the same versions that getVersions returns.
		assertEquals(List.of("1.0", "2.0"), ((MylynIssueCustomField) fields.get(FOUND_IN)).getOptions());
		// the sprints of the boards read at login, after an empty choice
		assertEquals(List.of("", "Sprint 1", "Sprint 2"), ((MylynIssueCustomField) fields.get(SPRINT)).getOptions());
		assertTrue(fields.get(TEXT).isOptional());
		// a multi-user picker is not linkable; system fields are left out
		assertEquals(15, fields.size());
		// A type with no custom fields gives an empty map, not null.
		assertTrue(connected().getCustomFields("Epic").isEmpty());
	}

	@Test
	void createIssue() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		String key = createBug(connection);
		// A key is the project key, a dash and a number. The browse URL is the repository URL
		// followed by /browse/ and the key.
		assertTrue(key.startsWith("DEMO-"));
		assertEquals(standIn.url() + "/browse/" + key, connection.getBrowseIssueUrl(key));
	}

	@Test
	void getIssueReadsBackWhatWasCreated() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		String key = createBug(connection);
		// The model comes from the server, so every value compared below went out through
		// createIssue and came back through the reading side. The reporter and the Open status
		// were never set by createBug.
		JiraRestIssueModel issue = (JiraRestIssueModel) connection.getIssue(key);
		assertEquals(key, issue.getId());
		assertEquals("Crash on save", issue.getSummary());
		assertEquals("Saving twice crashes", issue.getDescription());
		assertEquals("Low", issue.getPriority());
		assertEquals("Open", issue.getStatus());
		assertEquals("jdoe", issue.getOwner());
		assertEquals("admin", issue.getReporter());
		assertEquals(date("30.06.2024"), issue.getDueDate());
		assertEquals("Linux, Java 17", issue.getEnvironment());
		assertEquals(List.of("Backend"), issue.getComponents());
		assertEquals(List.of("1.0"), issue.getAffectedVersions());
		assertEquals(List.of("2.0"), issue.getFixVersions());
		assertEquals("ACME", value(issue, TEXT));
		assertEquals("line one\nline two", value(issue, NOTES));
		assertEquals("2.5", value(issue, POINTS));
		assertEquals("Critical", value(issue, SEVERITY));
		assertEquals("Windows", value(issue, PLATFORM));
		assertEquals(List.of("Firefox", "Safari"), issue.getCustomFieldAttributes().get(BROWSERS).getValues());
		assertEquals(List.of("Tested"), issue.getCustomFieldAttributes().get(CHECKS).getValues());
		assertEquals("crash save", value(issue, TAGS));
		// Date kinds come back in the same text layout they were set in, with the time part only
		// for DEADLINE.
		assertEquals("01.05.2024", value(issue, START));
		assertEquals("01.07.2024 17:45", value(issue, DEADLINE));
		assertEquals("admin", value(issue, REVIEWER));
		assertEquals("qa-team", value(issue, TEAM));
		assertEquals("1.0", value(issue, FOUND_IN));
		assertEquals("Sprint 2", value(issue, SPRINT));
	}

	@Test
	void getIssuesReadsSeveralAndSkipsMissingOnes() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		String key = createBug(connection);
		// The result is keyed by issue key, so the order in which the set is iterated does not
		// matter.
		Map<String, IssueModel> issues = connection.getIssues(Set.of(key, "DEMO-1"));
		assertEquals(Set.of(key, "DEMO-1"), issues.keySet());
		assertEquals("Crash on save", issues.get(key).getSummary());
		// the seeded issue: labels, sprint, and no attribute for the multi-user picker it holds
		IssueModel seeded = issues.get("DEMO-1");
		assertEquals("perf ui", value(seeded, TAGS));
		assertEquals("Sprint 1", value(seeded, SPRINT));
		assertFalse(seeded.getCustomFieldAttributes().containsKey(WATCHERS));
		// a key that does not exist fails the validated query; the retry without validation gives the rest
		assertEquals(Set.of("DEMO-1"), connection.getIssues(Set.of("DEMO-1", "DEMO-999")).keySet());
	}

	@Test
	void updateIssue() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		// The update starts from the read-back model, so its id and its untouched values come from
		// the server.
		JiraRestIssueModel issue = (JiraRestIssueModel) connection.getIssue(createBug(connection));
		issue.setSummary("Crash on save as");
		issue.setPriority("Highest");
		issue.setOwner("admin");
		issue.setComponents(List.of("Frontend", "Backend"));
		issue.setFixVersions(List.of());
		issue.setEnvironment("macOS");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(SEVERITY)).setValue("Minor");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(TAGS)).setValue("crash");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(SPRINT)).setValue("Sprint 1");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(DEADLINE)).setValue("02.07.2024 08:05");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(FOUND_IN)).setValue("2.0");
		((MylynIssueCustomAttribute) issue.getCustomFieldAttributes().get(BROWSERS)).setValues(List.of("Chrome"));
		// updateIssue returns the id it updated. The casts above reach setValue and setValues on
		// the attribute class.
		assertEquals(issue.getId(), connection.updateIssue(issue));

		JiraRestIssueModel read = (JiraRestIssueModel) connection.getIssue(issue.getId());
		assertEquals("Crash on save as", read.getSummary());
		assertEquals("Highest", read.getPriority());
		assertEquals("admin", read.getOwner());
		assertEquals(List.of("Frontend", "Backend"), read.getComponents());
		// An empty list clears the fix versions rather than leaving them as they were.
		assertEquals(List.of(), read.getFixVersions());
		assertEquals("macOS", read.getEnvironment());
		assertEquals("Minor", value(read, SEVERITY));
		assertEquals("crash", value(read, TAGS));
		assertEquals("Sprint 1", value(read, SPRINT));
		assertEquals("02.07.2024 08:05", value(read, DEADLINE));
		assertEquals("2.0", value(read, FOUND_IN));
		assertEquals(List.of("Chrome"), read.getCustomFieldAttributes().get(BROWSERS).getValues());
		// TEXT was not touched, so the update keeps values it was not asked to change.
		assertEquals("ACME", value(read, TEXT));
	}

	@Test
	void emptyFieldsStayEmpty() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		// the seeded task: no versions, components or epic link, and two sprints, the later one its current
		JiraRestIssueModel seeded = (JiraRestIssueModel) connection.getIssue("DEMO-2");
		assertEquals(List.of(), seeded.getFixVersions());
		assertEquals(List.of(), seeded.getComponents());
		// An unset single-valued field reads as an empty string; a missing attribute would make
		// value() throw instead.
		assertEquals("", value(seeded, EPIC));
		assertEquals("Sprint 2", value(seeded, SPRINT));
		// a new task with only a summary and priority gets no due date and no versions
		IssueModel issue = connection.createNewIssue("Task");
		issue.setSummary("Tidy up");
		issue.setPriority("Low");
		JiraRestIssueModel read = (JiraRestIssueModel) connection.getIssue(connection.createIssue(issue));
		// With no due date set, getDueDate is null rather than some default date.
		assertNull(read.getDueDate());
		assertEquals(List.of(), read.getFixVersions());
	}

	@Test
	void subtaskGetsItsParentButNoSprint() throws Exception {
		IssueManagementConnectionImpl connection = connected();
		// The result is ignored; the call is made for its effect before a Sub-task model is
		// created.
		connection.getTypes();
		JiraRestIssueModel issue = (JiraRestIssueModel) connection.createNewIssue("Sub-task");
		issue.setSummary("Check the log");
		issue.setPriority("Medium");
		issue.setParent("DEMO-1");
		issue.setComponents(List.of());
		issue.setAffectedVersions(List.of());
		issue.setFixVersions(List.of());
		set(issue, SPRINT, "Sprint 1");
		// The issue is created and read back in one step, so the asserts below see what the server
		// stored.
		JiraRestIssueModel read = (JiraRestIssueModel) connection.getIssue(connection.createIssue(issue));
		assertEquals("DEMO-1", read.getParent());
		// The parent link is kept, but the SPRINT value set before creation reads back empty.
		assertEquals("", value(read, SPRINT));
	}

	@Test
	void attachmentContent() throws Exception {
		// getAttachments takes an issue fetched straight from the REST client, and claim() blocks
		// until that fetch is done. The result maps each attachment id to its file name and bytes.
		JiraRestIssueManagementService service = service(connected());
		Map<String, Pair<String, byte[]>> attachments = service
				.getAttachments(service.getRestClient().getIssueClient().getIssue("DEMO-1").claim());
		assertEquals(Set.of("10200"), attachments.keySet());
		assertEquals("trace.txt", attachments.get("10200").getLeft());
		// The bytes are decoded as UTF-8 so the content can be compared as text.
		assertEquals("slow request trace", new String(attachments.get("10200").getRight(), StandardCharsets.UTF_8));
	}

	@Test
	void assignableUsersAndSuggestions() throws Exception {
		JiraRestIssueManagementService service = service(connected());
		// only active users that can work in the project, by display name
		assertEquals(Map.of("Ada Admin", "admin", "John Doe", "jdoe"), service.getAssignableUsers());
		// The field kind decides what a query matches: userpicker and grouppicker each give
		// matching names, while select gives an empty list.
		assertEquals(List.of("jdoe"), service.getMatchingJiraObjects("jo", "userpicker"));
		assertEquals(List.of("qa-team"), service.getMatchingJiraObjects("qa", "grouppicker"));
		assertTrue(service.getMatchingJiraObjects("jo", "select").isEmpty());
	}
}
