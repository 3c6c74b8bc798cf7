/*
 * Exercises RedmineIssueManagementService end to end against a running Redmine, mostly through an
 * IssueManagementConnectionImpl that wraps it and sometimes on the service directly. Before every
 * test, connect() builds a fresh service and connection, logs the dev user in, and then loads the
 * custom field definitions with the admin account. Tests that create or store issues depend on
 * that order, because building a Redmine issue needs the cached definitions. The static helpers
 * find custom fields by display name, write attributes into a model's map keyed by field id, and
 * read them back as single or multiple values. Some tests hold the shared service and its
 * connection side by side, so they can break the service's login and watch how the connection
 * recovers.
 */
package de.ralvito.klaros.service.issuemanagement.redmine;

import static de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus.AUTHENTICATED;
import static de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus.CONNECTED;
import static de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus.TERMINATED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.CustomFieldDefinition;
import com.taskadapter.redmineapi.bean.Issue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomAttribute;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the jobs against the real Redmine that scripts/redmine.sh installs, seeds and starts. Its URL
 * comes from the system property redmine.url, the credentials from redmine.user/redmine.password
 * and redmine.admin/redmine.adminPassword (defaults: the seeded users).
 */
class RedmineIssueManagementServiceTest {

	/**
	 * Read once when the class loads; every service and the expected browse link in
	 * givesTheBrowseUrl are built from this same string.
	 */
	private static final String URL = System.getProperty("redmine.url", "http://127.0.0.1:3300");
	/**
	 * The project identifier (key); listsTheProjects shows that the project's display name differs
	 * from it only in case.
	 */
	private static final String PROJECT = "demo";
	/**
	 * Serves both as the login and as the credential the connection keeps, which it reuses to log
	 * in again in retriesOnceAfterReconnecting.
	 */
	private static final ExternalServiceCredential DEV = new ExternalServiceCredential(
			System.getProperty("redmine.user", "dev"), System.getProperty("redmine.password", "devpass123"));
	private static final String ADMIN = System.getProperty("redmine.admin", "admin");
	private static final String ADMIN_PASSWORD = System.getProperty("redmine.adminPassword", "admin");

	private RedmineIssueManagementService service;
	/**
	 * Wraps the same object held in service, so a login made on service directly changes what the
	 * connection sees.
	 */
	private IssueManagementConnectionImpl connection;

	/**
	 * Runs before each test, so no test sees the login state or cached definitions left by
	 * another; a failed assertion here fails every test.
	 */
	@BeforeEach
	void connect() {
		service = new RedmineIssueManagementService(URL, PROJECT);
		connection = new IssueManagementConnectionImpl(service, DEV);
		// A reachable server with a rejected password gives CONNECTED rather than AUTHENTICATED,
		// as logsInAndOut shows.
		assertEquals(AUTHENTICATED, connection.connectService(DEV));
		// Must come after the dev login; without these definitions storeIssue throws, as
		// failsOnBadInputAndMissingDefinitions shows.
		assertTrue(connection.initializeWithAdminCredentials(ADMIN, ADMIN_PASSWORD));
	}

	@Test
	void checksTheConfiguration() throws Exception {
		assertTrue(connection.hasProject(PROJECT));
		assertFalse(connection.hasProject("no-such-project"));
		assertTrue(connection.isProjectValid());
		// Validity is judged against the project the service was built with, so a service made for
		// an unknown project reports false even with good credentials.
		assertFalse(connection(new RedmineIssueManagementService(URL, "no-such-project"), DEV).isProjectValid());
		// Both checks return null on success and a non-null message on failure, as the dead URL
		// case below shows.
		assertNull(connection.checkUrl());
		assertNull(connection.checkConnection());
		// the check keeps the service's login
		assertEquals(List.of("1.0", "2.0"), service.getVersions());
		// A rejected password gives false, but an unreachable server throws (last line), so
		// callers can tell the two apart.
		assertTrue(connection.checkAuthentication(DEV.getUsername(), DEV.getPassword()));
		assertFalse(connection.checkAuthentication(DEV.getUsername(), "wrong"));

		// Nothing listens on the port deadUrl picks, so the connection is refused at once instead
		// of timing out.
		IssueManagementConnectionImpl nothing = connection(new RedmineIssueManagementService(deadUrl(), PROJECT), DEV);
		assertNotNull(nothing.checkUrl());
		assertNotNull(nothing.checkConnection());
		assertThrows(KlarosServiceException.class, () -> nothing.checkAuthentication("dev", "x"));
	}

	@Test
	void logsInAndOut() throws Exception {
		assertTrue(connection.login(DEV.getUsername(), DEV.getPassword()));
		assertEquals(AUTHENTICATED, connection.getConnectionStatus());
		// Logging out keeps the connection alive and only drops the authentication, so the status
		// falls back to CONNECTED.
		connection.logout();
		assertEquals(CONNECTED, connection.getConnectionStatus());
		connection.terminate();
		assertEquals(TERMINATED, connection.getConnectionStatus());
		// Even after terminate, a rejected login returns false rather than throwing.
		assertFalse(connection.login(DEV.getUsername(), "wrong"));
		assertEquals(CONNECTED, connection.connectService(new ExternalServiceCredential(DEV.getUsername(), "wrong")));
		// Login checks the project as well, so the right password still fails for an unknown
		// project.
		assertFalse(new RedmineIssueManagementService(URL, "no-such-project").login(DEV.getUsername(), DEV.getPassword()));
	}

	@Test
	void listsTheProjects() throws Exception {
		// getAllProjects gives display names and getAllProjectKeys gives identifiers, so the two
		// lists differ for the same project.
		assertTrue(connection.getAllProjects().contains("Demo"));
		assertTrue(connection.getAllProjectKeys().contains(PROJECT));
		assertEquals(PROJECT, connection.getProjectKey());
	}

	@Test
	void givesThePickLists() throws Exception {
		assertTrue(connection.getPriorities().containsAll(List.of("Low", "Normal", "High")));
		assertTrue(connection.getStatuses().containsAll(List.of("New", "In Progress", "Closed")));
		assertEquals(List.of("Bug", "Feature", "Support"), connection.getTypes());
		// Unlike service.getVersions in checksTheConfiguration, the connection's list starts with
		// an empty entry.
		assertEquals(List.of("", "1.0", "2.0"), connection.getVersions());
		// Arrays.asList is needed because List.of rejects null: categories end with a null entry,
		// while assignees start with one.
		assertEquals(Arrays.asList("Backend", "Frontend", null), connection.getCategories());
		assertEquals(Arrays.asList(null, "Redmine Admin", "Dana Dev"), connection.getAssignees());
		// Pick lists with no Redmine counterpart come back empty, never null.
		for (List<String> none : List.of(connection.getResolutions(), connection.getSeverities(),
				connection.getReproducibilities(), connection.getOperatingSystems(), connection.getPlatforms(),
				connection.getMilestones(), connection.getComponents())) {
			assertTrue(none.isEmpty());
		}
	}

	@Test
	void givesTheCustomFieldsPerTracker() throws Exception {
		// The map is keyed by field id, not by name, which is why field() searches the values by
		// name.
		Map<String, IssueCustomField> bug = connection.getCustomFields("Bug");
		// Nine custom fields are bound to Bug; Support has one fewer, see below.
		assertEquals(9, bug.size());
		assertEquals(MylynIssueCustomFieldType.FREE_TEXT, field(bug, "Note").getFieldType());
		assertEquals(MylynIssueCustomFieldType.DROP_DOWN, field(bug, "Area").getFieldType());
		assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, field(bug, "Platforms").getFieldType());
		assertEquals(MylynIssueCustomFieldType.DATE, field(bug, "Due check").getFieldType());
		assertEquals(MylynIssueCustomFieldType.CHECKBOX, field(bug, "Urgent").getFieldType());
		// A user field that allows several values maps to MULTIPLE_SELECTION, like the list field
		// Platforms.
		assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, field(bug, "Watchers").getFieldType());
		// Single and multiple lists, and the user field Reviewer, start with an empty choice; the
		// version field Affects does not.
		assertEquals(List.of("", "Core", "UI", "Docs"), field(bug, "Area").getOptions());
		assertEquals(List.of("", "Linux", "Windows", "Mac"), field(bug, "Platforms").getOptions());
		assertEquals(List.of("", "Redmine Admin", "Dana Dev"), field(bug, "Reviewer").getOptions());
		assertEquals(List.of("1.0", "2.0"), field(bug, "Affects").getOptions());
		// "Due check" is not bound to Support.
		assertEquals(8, connection.getCustomFields("Support").size());
		// A null or unknown tracker gives an empty map instead of an exception.
		assertTrue(connection.getCustomFields(null).isEmpty());
		assertTrue(connection.getCustomFields("Unknown").isEmpty());
		// Custom field definitions need an administrator.
		assertFalse(connection.initializeWithAdminCredentials(DEV.getUsername(), DEV.getPassword()));
		// A wrong admin password also gives false rather than throwing.
		assertFalse(connection.initializeWithAdminCredentials(ADMIN, "wrong"));
	}

	@Test
	void createsAndReadsIssues() throws Exception {
		// createIssue returns the new issue's numeric id as a string; the model itself is only
		// built locally by newBug.
		String parent = connection.createIssue(newBug("Parent"));
		RedmineIssueModel child = newBug("Child");
		child.setParentId(parent);
		String id = connection.createIssue(child);
		// The child is created after its parent, so its numeric id is larger.
		assertTrue(Integer.parseInt(id) > Integer.parseInt(parent));

		RedmineIssueModel read = (RedmineIssueModel) connection.getIssue(id);
		// Owner and reporter are never set in newBug; both come back as the logged-in dev user's
		// display name, the same name the issue was assigned to.
		assertEquals(List.of("Child", "made by a test", "Bug", "New", "High", "Dana Dev", "Dana Dev", "Dana Dev"),
				Arrays.asList(read.getSummary(), read.getDescription(), read.getTracker(), read.getStatus(),
						read.getPriority(), read.getAssignedTo(), read.getOwner(), read.getReporter()));
		// Estimate, done ratio and parent id round-trip as strings; the estimate keeps its decimal
		// text.
		assertEquals(List.of("Backend", "1.0", "2.5", "30", parent), Arrays.asList(read.getCategory(),
				read.getVersion(), read.getEstimate(), read.getDoneRatio(), read.getParentId()));
		// Both sides come from date(), so they compare as midnight in the default time zone.
		assertEquals(date("2026-01-05"), read.getStartDate());
		assertEquals(date("2026-02-06"), read.getDueDate());
		assertNotNull(read.getCreationDate());
		assertEquals("a note", value(read, "Note"));
		assertEquals("UI", value(read, "Area"));
		// newBug writes this date as dd.MM.yyyy text; storeIssue sends it as yyyy-MM-dd, and
		// reading converts it back to dd.MM.yyyy.
		assertEquals("24.12.2026", value(read, "Due check"));
		// Checkbox values travel as the text "1".
		assertEquals("1", value(read, "Urgent"));
		assertEquals("Dana Dev", value(read, "Reviewer"));
		assertEquals("1.0", value(read, "Found in"));
		assertEquals(List.of("Linux", "Mac"), values(read, "Platforms"));
		assertEquals(List.of("Redmine Admin", "Dana Dev"), values(read, "Watchers"));
		assertEquals(List.of("1.0", "2.0"), values(read, "Affects"));

		// getIssues skips ids it cannot find or parse and keys the result only by the issues
		// found, whereas getIssue throws for the same ids.
		Map<String, IssueModel> both = connection.getIssues(Set.of(parent, id, "999999", "abc"));
		assertEquals(Set.of(parent, id), both.keySet());
		assertEquals("Parent", both.get(parent).getSummary());
	}

	@Test
	void updatesAnIssue() throws Exception {
		String id = connection.createIssue(newBug("Before"));
		// Editing the model read from the server keeps every field not touched below, such as
		// Note, on the update.
		RedmineIssueModel model = (RedmineIssueModel) connection.getIssue(id);
		model.setSummary("After");
		model.setStatus("In Progress");
		model.setCategory("Frontend");
		// An empty version clears it; it reads back as null, not as an empty string.
		model.setVersion("");
		model.setAssignedTo("Redmine Admin");
		model.setDoneRatio("80");
		set(model, "Due check", "01.03.2027");
		set(model, "Reviewer", "Redmine Admin");
		set(model, "Affects", List.of("2.0"));
		set(model, "Platforms", List.of("Windows"));
		// Unknown names are left unset (single) or dropped (multiple).
		set(model, "Found in", "9.9");
		set(model, "Watchers", List.of("Nobody", "Dana Dev"));
		// updateIssue returns the id of the issue it changed.
		assertEquals(id, connection.updateIssue(model));

		RedmineIssueModel read = (RedmineIssueModel) connection.getIssue(id);
		assertEquals(Arrays.asList("After", "In Progress", "Frontend", null, "Redmine Admin", "80"),
				Arrays.asList(read.getSummary(), read.getStatus(), read.getCategory(), read.getVersion(),
						read.getAssignedTo(), read.getDoneRatio()));
		assertEquals("01.03.2027", value(read, "Due check"));
		assertEquals("Redmine Admin", value(read, "Reviewer"));
		assertEquals(List.of("2.0"), values(read, "Affects"));
		assertEquals(List.of("Windows"), values(read, "Platforms"));
		// The single version field set to an unknown name comes back as an empty string, unlike
		// the cleared built-in version, which comes back as null.
		assertEquals("", value(read, "Found in"));
		assertEquals(List.of("Dana Dev"), values(read, "Watchers"));
		assertEquals("a note", value(read, "Note"));
	}

	@Test
	void givesTheBrowseUrl() {
		// The expected link is the configured URL plus /issues/ plus the id.
		assertEquals(URL + "/issues/7", connection.getBrowseIssueUrl("7"));
	}

	@Test
	void retriesOnceAfterReconnecting() throws Exception {
		// A refused login leaves its credentials behind: the next call fails once, then the
		// connection logs in again with its stored credential and the call succeeds.
		assertFalse(service.login(DEV.getUsername(), "wrong"));
		// The service alone does not retry, so its call fails while the rejected credentials are
		// in place.
		assertThrows(KlarosServiceException.class, () -> service.getVersions());
		// The connection's first attempt fails, it logs in again with DEV, and the retried call
		// returns the full list.
		assertEquals(List.of("", "1.0", "2.0"), connection.getVersions());
		assertEquals(AUTHENTICATED, connection.getConnectionStatus());

		// A runtime exception is not retried, so nothing logs in again.
		assertFalse(service.login(DEV.getUsername(), "wrong"));
		// The null model raises a NullPointerException; it reaches the caller unchanged and
		// triggers no re-login.
		assertThrows(NullPointerException.class, () -> connection.createIssue(null));
		// Still failing, which shows that the NullPointerException above left the rejected login
		// in place.
		assertThrows(KlarosServiceException.class, () -> service.getVersions());

		// A second failure reaches the caller.
		IssueManagementConnectionImpl wrong = connection(service, new ExternalServiceCredential("dev", "wrong"));
		assertThrows(KlarosServiceException.class, () -> wrong.getVersions());
		// Here the re-login with DEV succeeds, but the issue does not exist, so the retried call
		// fails and that failure is thrown.
		assertThrows(KlarosServiceException.class, () -> connection.getIssue("999999"));
	}

	@Test
	void storeIssueConvertsValuesAndLeavesUnknownNamesUnset() throws Exception {
		RedmineIssueModel model = newBug("Stored");
		// storeIssue builds a redmine-java-api Issue from the model, and the assertions inspect
		// that Issue directly.
		Issue issue = service.storeIssue(model);
		// The dd.MM.yyyy text set by newBug is sent as yyyy-MM-dd.
		assertEquals("2026-12-24", custom(issue, model, "Due check").getValue());
		String reviewer = custom(issue, model, "Reviewer").getValue();
		String foundIn = custom(issue, model, "Found in").getValue();
		// User and version fields carry numeric ids, not the names set in the model.
		assertTrue(reviewer.matches("\\d+") && foundIn.matches("\\d+"));
		assertEquals(2, custom(issue, model, "Watchers").getValues().size());
		assertEquals(List.of("Linux", "Mac"), custom(issue, model, "Platforms").getValues());
		// The estimate text "2.5" is parsed to the float 2.5f.
		assertEquals(2.5f, issue.getEstimatedHours());

		// The ids go back to names; unknown ids stay as they are (single) or are dropped (multiple).
		assertEquals("Dana Dev", service.convertValue(new CustomField().setValue(reviewer), definition("user")));
		assertEquals("1.0", service.convertValue(new CustomField().setValue(foundIn), definition("version")));
		assertEquals("999", service.convertValue(new CustomField().setValue("999"), definition("user")));
		// convertValue turns a yyyy-MM-dd value back into dd.MM.yyyy; a value already in
		// dd.MM.yyyy does not parse and gives null on the next line.
		assertEquals("24.12.2026", service.convertValue(new CustomField().setValue("2026-12-24"), definition("date")));
		assertNull(service.convertValue(new CustomField().setValue("24.12.2026"), definition("date")));
		// Formats other than user, version and date pass the value through unchanged.
		assertEquals("x", service.convertValue(new CustomField().setValue("x"), definition("string")));
		assertEquals(List.of("1.0"), service.convertValues(new CustomField().setValues(List.of("999", foundIn)),
				definition("version")));
		assertEquals(List.of("Dana Dev"), service.convertValues(new CustomField().setValues(List.of(reviewer, "999")),
				definition("user")));
		assertEquals(List.of("a", "b"), service.convertValues(new CustomField().setValues(List.of("a", "b")),
				definition("list")));

		// Every name below fails its lookup, so each becomes null on the Issue.
		model.setTracker("Unknown");
		model.setVersion("9.9");
		model.setCategory("Unknown");
		model.setAssignedTo("Nobody");
		model.setPriority("Unknown");
		model.setStatus("Unknown");
		// A decimal comma does not parse, so the estimate falls back to 0f instead of 1.5f.
		model.setEstimate("1,5");
		// Non-numeric done ratio text becomes 0.
		model.setDoneRatio("abc");
		// A negative parent id is dropped, and getParentId gives null.
		model.setParentId("-3");
		set(model, "Reviewer", "Nobody");
		set(model, "Found in", "9.9");
		set(model, "Watchers", List.of("Nobody", "Dana Dev"));
		set(model, "Affects", null);
		issue = service.storeIssue(model);
		assertEquals(Arrays.asList(null, null, null, null, null, null, null), Arrays.asList(issue.getTracker(),
				issue.getTargetVersion(), issue.getCategory(), issue.getAssigneeId(), issue.getPriorityId(),
				issue.getStatusId(), issue.getParentId()));
		assertEquals(0f, issue.getEstimatedHours());
		assertEquals(0, issue.getDoneRatio());
		// When storing, unknown names give null, unlike convertValue, which keeps an unknown id as
		// it is.
		assertNull(custom(issue, model, "Reviewer").getValue());
		assertNull(custom(issue, model, "Found in").getValue());
		// Of the two watchers, only the known user survives.
		assertEquals(1, custom(issue, model, "Watchers").getValues().size());
		assertEquals(List.of(), custom(issue, model, "Affects").getValues());
	}

	@Test
	void failsOnBadInputAndMissingDefinitions() throws Exception {
		// A non-numeric id throws instead of returning null.
		assertThrows(KlarosServiceException.class, () -> connection.getIssue("abc"));
		// An unknown tracker throws when the new model is created.
		assertThrows(KlarosServiceException.class, () -> connection.createNewIssue("Unknown"));
		RedmineIssueModel model = newBug("No definitions");
		// A fresh service has no custom field definitions cached.
		RedmineIssueManagementService fresh = new RedmineIssueManagementService(URL, PROJECT);
		fresh.login(DEV.getUsername(), DEV.getPassword());
		// The model still carries the definitions it got through connection, but fresh was never
		// initialized with admin credentials, so storing fails.
		assertThrows(KlarosServiceException.class, () -> fresh.storeIssue(model));
	}

	/**
	 * Built through createNewIssue("Bug"), so the model carries Bug's custom field definitions;
	 * all nine of them get a value, and nothing is sent to the server.
	 */
	private RedmineIssueModel newBug(String summary) throws Exception {
		RedmineIssueModel model = (RedmineIssueModel) connection.createNewIssue("Bug");
		model.setSummary(summary);
		model.setDescription("made by a test");
		model.setCategory("Backend");
		model.setVersion("1.0");
		model.setAssignedTo("Dana Dev");
		model.setPriority("High");
		model.setStartDate(date("2026-01-05"));
		model.setDueDate(date("2026-02-06"));
		model.setEstimate("2.5");
		model.setDoneRatio("30");
		set(model, "Note", "a note");
		set(model, "Area", "UI");
		set(model, "Platforms", List.of("Linux", "Mac"));
		set(model, "Due check", "24.12.2026");
		set(model, "Urgent", "1");
		set(model, "Reviewer", "Dana Dev");
		set(model, "Watchers", List.of("Redmine Admin", "Dana Dev"));
		set(model, "Found in", "1.0");
		set(model, "Affects", List.of("1.0", "2.0"));
		return model;
	}

	/**
	 * The cast is unchecked because every argument that is not a String, including null, is
	 * treated as a List<String>.
	 */
	@SuppressWarnings("unchecked")
	private static void set(IssueModel model, String name, Object value) {
		IssueCustomField field = field(model.getCustomFields(), name);
		// put, keyed by field id, replaces any attribute set earlier for the same field, which
		// updatesAnIssue relies on.
		model.getCustomFieldAttributes().put(field.getId(), value instanceof String
				? field.createAttribute((String) value) : field.createAttribute((List<String>) value));
	}

	/**
	 * Takes the first field whose name matches exactly and throws NoSuchElementException if there
	 * is none; the cast gives access to getFieldType and getOptions.
	 */
	private static MylynIssueCustomField field(Map<String, IssueCustomField> fields, String name) {
		return (MylynIssueCustomField) fields.values().stream().filter(f -> f.getName().equals(name)).findFirst()
				.orElseThrow();
	}

	private static IssueCustomAttribute attribute(IssueModel model, String name) {
		// Gives null for a field that has no attribute, so value() and values() would then throw a
		// NullPointerException.
		return model.getCustomFieldAttributes().get(field(model.getCustomFields(), name).getId());
	}

	private static String value(IssueModel model, String name) {
		return attribute(model, name).getValue();
	}

	private static List<String> values(IssueModel model, String name) {
		return attribute(model, name).getValues();
	}

	private static CustomField custom(Issue issue, IssueModel model, String name) {
		// Redmine custom field ids are integers, so the model's string id is parsed before the
		// lookup.
		return issue.getCustomFieldById(Integer.parseInt(field(model.getCustomFields(), name).getId()));
	}

	/**
	 * Sets only the field format, which is all the convertValue tests in
	 * storeIssueConvertsValuesAndLeavesUnknownNamesUnset vary.
	 */
	private static CustomFieldDefinition definition(String format) {
		CustomFieldDefinition definition = new CustomFieldDefinition();
		definition.setFieldFormat(format);
		return definition;
	}

	private static Date date(String text) throws Exception {
		// Parses to midnight in the default time zone; a new formatter is made for each call.
		return new SimpleDateFormat("yyyy-MM-dd").parse(text);
	}

	/**
	 * Ignores the status that connectService returns, so it can also build connections with a dead
	 * URL, a wrong password or an unknown project.
	 */
	private static IssueManagementConnectionImpl connection(RedmineIssueManagementService service,
			ExternalServiceCredential credential) {
		IssueManagementConnectionImpl connection = new IssueManagementConnectionImpl(service, credential);
		connection.connectService(credential);
		return connection;
	}

	private static String deadUrl() throws Exception {
		// Port 0 makes the system pick a free port. The socket is closed on return, so nothing
		// listens there afterwards, unless another process happens to take the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}
}
