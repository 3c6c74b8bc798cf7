/*
 * Runs GitLabIssueManagementService with a server shared by all tests. Every test starts with a
 * new connection that @BeforeEach has already logged in with alice's token, and tests about
 * failures build extra ones through the connection helper. Models come from createNewIssue via
 * newIssue, are written with createIssue or updateIssue and read back through read, which only
 * casts the result of getIssue. Some tests rely on issue 1 already existing on the server, with
 * two comments and alice as reporter.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.gitlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueComment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.gitlab.GitLabStandIn;

/**
 * The GitLab jobs through IssueManagementConnectionImpl, against the in-process GitLab stand-in.
 */
class GitLabIssueManagementServiceTest {

	/**
	 * The password slot carries a token; the server accepts alice-token.
	 */
	private static final ExternalServiceCredential ALICE = new ExternalServiceCredential("alice", "alice-token");

	private static GitLabStandIn standIn;

	private IssueManagementConnectionImpl connection;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = GitLabStandIn.start(0);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@BeforeEach
	void connect() {
		connection = connection(standIn.url());
		// Asserting the login here makes every test fail at once if authentication breaks, rather
		// than in some later call.
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.connectService(ALICE));
	}

	private static IssueManagementConnectionImpl connection(String url) {
		// Each call also makes a new service, so connections built here share no state with the
		// one from connect.
		return new IssueManagementConnectionImpl(new GitLabIssueManagementService(url), ALICE);
	}

	private GitLabIssueModel newIssue(String title, String assignee, String milestone, String... labels)
			throws KlarosServiceException {
		GitLabIssueModel issue = (GitLabIssueModel) connection.createNewIssue(null);
		issue.setSummary(title);
		issue.setDescription("About " + title);
		issue.setAssignee(assignee);
		issue.setMilestone(milestone);
		// Arrays.asList keeps the labels in the order given; with no labels passed it is an empty
		// list, not null.
		issue.setLabels(Arrays.asList(labels));
		return issue;
	}

	private GitLabIssueModel read(String id) throws KlarosServiceException {
		return (GitLabIssueModel) connection.getIssue(id);
	}

	@Test
	void checksUrlConnectionAndAuthentication() throws Exception {
		assertNull(connection.checkUrl());
		// the empty probe token is refused, which shows a GitLab server answering
		assertNull(connection.checkConnection());
		// A valid token gives true.
		assertTrue(connection.checkAuthentication("alice", "alice-token"));
	}

	@Test
	void wrongTokenIsRefused() throws Exception {
		IssueManagementConnectionImpl wrong = connection(standIn.url());
		// connectService with a bad token reports NOT_CONNECTED without throwing, while
		// checkAuthentication throws, and its message names insufficient access rights.
		assertEquals(ExternalServiceConnectionStatus.NOT_CONNECTED,
				wrong.connectService(new ExternalServiceCredential("alice", "wrong")));
		KlarosServiceException e = assertThrows(KlarosServiceException.class,
				() -> wrong.checkAuthentication("alice", "wrong"));
		assertTrue(e.getMessage().contains("insufficient access rights"), e.getMessage());
	}

	@Test
	void checksReportAServerThatIsGone() throws Exception {
		// The connection is built while this server runs, and the server is stopped before the
		// checks, so both checks must return error text.
		GitLabStandIn gone = GitLabStandIn.start(0);
		IssueManagementConnectionImpl goneConnection = connection(gone.url());
		gone.stop();
		assertNotNull(goneConnection.checkUrl());
		assertNotNull(goneConnection.checkConnection());
	}

	@Test
	void sessionLogsOutReconnectsOnFailureAndTerminates() throws Exception {
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		// without credentials the first call is refused; the retry logs in again and succeeds
		assertEquals(4, connection.getAssignees().size());
		// The successful retry leaves the connection AUTHENTICATED again.
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
	}

	@Test
	void projectsAreNotLookedUp() throws Exception {
		// No projects are looked up: the lists are empty, the key is null and any project name
		// counts as present.
		assertTrue(connection.getAllProjects().isEmpty());
		assertTrue(connection.getAllProjectKeys().isEmpty());
		assertNull(connection.getProjectKey());
		assertTrue(connection.hasProject("anything"));
		assertTrue(connection.isProjectValid());
	}

	@Test
	void pickLists() throws Exception {
		// members sorted case-sensitively after the leading null
		assertEquals(Arrays.asList(null, "Alice Admin", "Bob Builder", "carl coder"), connection.getAssignees());
		// GitLab names the open state opened, and the two states come in this order.
		assertEquals(List.of("opened", "closed"), connection.getStatuses());
		// The empty first entry means no milestone.
		assertEquals(List.of("", "v1.0", "v2.0"), connection.getMilestones());
		assertTrue(connection.getPriorities().isEmpty());
		assertTrue(connection.getComponents().isEmpty());
		assertTrue(connection.getTypes().isEmpty());
		assertTrue(connection.getVersions().isEmpty());
		assertTrue(connection.getCustomFields(null).isEmpty());
	}

	@Test
	void createsAndReadsAnIssue() throws Exception {
		// The assignee is given by display name, as listed by getAssignees.
		String id = connection.createIssue(newIssue("Created", "Bob Builder", "v2.0", "bug", "feature"));
		GitLabIssueModel issue = read(id);
		assertEquals(id, issue.getId());
		assertEquals("Created", issue.getSummary());
		assertEquals("About Created", issue.getDescription());
		assertEquals("opened", issue.getStatus());
		assertEquals("Bob Builder", issue.getAssignee());
		assertEquals("v2.0", issue.getMilestone());
		assertEquals(List.of("bug", "feature"), issue.getLabels());
		// A new issue has no comments.
		assertTrue(issue.getComments().isEmpty());
	}

	@Test
	void readsCommentsInTheOrderWritten() throws Exception {
		// the server lists notes newest first
		GitLabIssueModel issue = read("1");
		assertEquals(List.of("Reproduced.", "Fixed in master."),
				issue.getComments().stream().map(MylynIssueComment::getText).collect(Collectors.toList()));
		// The counts run 1 and 2 in the order the comments were written.
		assertEquals(List.of(1, 2),
				issue.getComments().stream().map(MylynIssueComment::getCount).collect(Collectors.toList()));
		assertEquals("alice", issue.getReporter());
	}

	@Test
	void getIssuesSkipsMissingOnes() throws Exception {
		// 999 is left out of the result instead of failing the call, while getIssue on it throws.
		assertEquals(Set.of("1"), connection.getIssues(Set.of("1", "999")).keySet());
	}

	@Test
	void missingIssueIsAnError() {
		assertThrows(KlarosServiceException.class, () -> connection.getIssue("999"));
	}

	@Test
	void closesAndReopensWithTheChangedFields() throws Exception {
		String id = connection.createIssue(newIssue("To close", "Bob Builder", "v1.0", "bug"));
		GitLabIssueModel issue = read(id);
		issue.setStatus("closed");
		issue.setSummary("Closed");
		// A null assignee, an empty milestone and an empty label list each clear their field, and
		// all of them come back cleared along with the closed state.
		issue.setAssignee(null);
		issue.setMilestone("");
		issue.setLabels(List.of());
		connection.updateIssue(issue);
		issue = read(id);
		assertEquals("closed", issue.getStatus());
		assertEquals("Closed", issue.getSummary());
		assertNull(issue.getAssignee());
		assertEquals("", issue.getMilestone());
		assertTrue(issue.getLabels().isEmpty());

		// Setting opened on the same model reopens the issue.
		issue.setStatus("opened");
		connection.updateIssue(issue);
		assertEquals("opened", read(id).getStatus());
	}

	@Test
	void labelHoldingACommaComesBackAsTwo() throws Exception {
		// A single label holding a comma is stored and read back as two labels, split at the
		// comma.
		String id = connection.createIssue(newIssue("Comma", null, null, "needs,triage"));
		assertEquals(List.of("needs", "triage"), read(id).getLabels());
	}

	@Test
	void unknownAssigneeIsRefused() {
		// A display name that belongs to no member makes creation fail.
		assertThrows(KlarosServiceException.class,
				() -> connection.createIssue(newIssue("Nobody", "No Such Member", null)));
	}

	@Test
	void browseUrl() {
		// The browse URL is the configured URL plus /issues/ and the id.
		assertEquals(standIn.url() + "/issues/5", connection.getBrowseIssueUrl("5"));
	}
}
