/*
 * Drives GitHubIssueManagementService through IssueManagementConnectionImpl against a local
 * GitHub-like server from GitHubStandIn, which starts once for the class and stops after the last
 * test. Before each test a new service and connection are built for alice, so login, logout and
 * terminate in one test never carry into the next. Tests that touch issues first call
 * connectService. They then build a model with newIssue, post it with createIssue and read it back
 * with getIssue to compare what the server stored.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueModel;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.github.GitHubStandIn;

class GitHubIssueManagementServiceTest {

	/**
	 * Every connection in this class uses this credential; the server accepts alice-pw, and tests
	 * pass "wrong" to get a refusal.
	 */
	private static final ExternalServiceCredential ALICE = new ExternalServiceCredential("alice", "alice-pw");

	private static GitHubStandIn standIn;

	private GitHubIssueManagementService service;
	private IssueManagementConnectionImpl connection;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Port 0 is passed, so no test hard-codes an address and each one takes the base URL from
		// url(); that URL includes the repository path /octo/widgets.
		standIn = GitHubStandIn.start(0);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	@BeforeEach
	void connect() {
		// The connection is not authenticated yet at this point; tests that need a session call
		// connectService themselves.
		service = new GitHubIssueManagementService(standIn.url());
		connection = new IssueManagementConnectionImpl(service, ALICE);
	}

	private GitHubIssueModel newIssue(String title) throws KlarosServiceException {
		// With a null type, createNewIssue yields an empty model that is cast to the GitHub model;
		// the issue exists only locally until createIssue posts it.
		GitHubIssueModel issue = (GitHubIssueModel) connection.createNewIssue(null);
		issue.setSummary(title);
		issue.setDescription("Body of " + title);
		return issue;
	}

	@Test
	void checkUrlAcceptsTheRepositoryPage() {
		// null means the configured URL passed the check; a non-null value would carry the error
		// text.
		assertNull(connection.checkUrl());
	}

	@Test
	void checkConnectionCountsBadCredentialsAsReachable() throws IOException {
		assertNull(connection.checkConnection());
		// Cutting /octo/widgets from the URL leaves the server root with no repository, which
		// yields this exact message rather than a connection error.
		assertEquals("GitHub repository could not be found",
				new GitHubIssueManagementService(standIn.url().replace("/octo/widgets", "")).checkConnection());
		// A server that is started and stopped at once leaves a URL nothing listens on, so the
		// check must return some error text.
		GitHubStandIn stopped = GitHubStandIn.start(0);
		stopped.stop();
		assertNotNull(new GitHubIssueManagementService(stopped.url()).checkConnection());
	}

	@Test
	void checkAuthenticationProbesAMissingIssue() throws KlarosServiceException {
		// A wrong password returns false instead of throwing, unlike login further down.
		assertTrue(connection.checkAuthentication("alice", "alice-pw"));
		assertFalse(connection.checkAuthentication("alice", "wrong"));
	}

	@Test
	void sessionLoginLogoutTerminate() throws KlarosServiceException {
		// Covers the order of states: AUTHENTICATED after a good login, CONNECTED after logout,
		// NOT_CONNECTED after a failed connectService that does not throw, and TERMINATED after
		// terminate.
		assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.connectService(ALICE));
		connection.logout();
		assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
		assertEquals(ExternalServiceConnectionStatus.NOT_CONNECTED,
				connection.connectService(new ExternalServiceCredential("alice", "wrong")));
		// login, unlike connectService, throws on bad credentials, and the message keeps the
		// server's text.
		KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.login("bob", "wrong"));
		assertTrue(e.getMessage().contains("Bad credentials"), e.getMessage());
		connection.terminate();
		assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
	}

	@Test
	void callRetriedOnceAfterReconnect() throws KlarosServiceException {
		connection.connectService(ALICE);
		// The issue is created while authenticated, so the later read has something to fetch once
		// the session has been disturbed.
		String id = connection.createIssue(newIssue("Retried"));
		// checkConnection leaves random credentials behind; the read fails, reconnects and succeeds
		assertNull(connection.checkConnection());
		// This passes only if the connection retries the failed read after logging in again.
		assertEquals("Retried", connection.getIssue(id).getSummary());
	}

	@Test
	void projectsAndPickLists() throws KlarosServiceException {
		connection.connectService(ALICE);
		// Any project name counts as present and no projects are listed, so the connection works
		// only with the one repository in the URL.
		assertTrue(connection.hasProject("anything"));
		assertTrue(connection.isProjectValid());
		assertTrue(connection.getAllProjects().isEmpty());
		assertNull(connection.getProjectKey());
		assertEquals(List.of("open", "closed"), connection.getStatuses());
		// The empty first entry stands for no milestone; the titles are not sorted, as 0.9 comes
		// last.
		assertEquals(List.of("", "1.0", "2.0", "0.9"), connection.getMilestones());
		// getLabels is called on the service, because the connection is not used for it here.
		assertEquals(List.of("bug", "enhancement", "question"), service.getLabels());
		assertTrue(connection.getPriorities().isEmpty());
		assertTrue(connection.getCustomFields(null).isEmpty());
	}

	@Test
	void createAndReadBack() throws KlarosServiceException {
		connection.connectService(ALICE);
		GitHubIssueModel issue = newIssue("Created");
		issue.setAssignee("bob");
		issue.setLabels(List.of("bug", "question"));
		issue.setMilestone("2.0");
		String id = connection.createIssue(issue);

		GitHubIssueModel read = (GitHubIssueModel) connection.getIssue(id);
		assertEquals(id, read.getId());
		assertEquals("Created", read.getSummary());
		assertEquals("Body of Created", read.getDescription());
		assertEquals("open", read.getStatus());
		assertEquals("bob", read.getAssignee());
		// The reporter is the logged-in user alice, not a value taken from the model.
		assertEquals("alice", read.getReporter());
		assertEquals(List.of("bug", "question"), read.getLabels());
		assertEquals("2.0", read.getMilestone());
		assertNotNull(read.getCreationDate());
	}

	@Test
	void newIssueIsPostedOpenWithoutMilestone() throws KlarosServiceException {
		connection.connectService(ALICE);
		GitHubIssueModel issue = newIssue("Plain");
		// The closed status set before creation is ignored: the new issue reads back as open, with
		// the empty milestone and no labels.
		issue.setStatus("closed");
		GitHubIssueModel read = (GitHubIssueModel) connection.getIssue(connection.createIssue(issue));
		assertEquals("open", read.getStatus());
		assertEquals("", read.getMilestone());
		assertTrue(read.getLabels().isEmpty());
	}

	@Test
	void getIssuesSkipsMissingOnes() throws KlarosServiceException {
		connection.connectService(ALICE);
		String first = connection.createIssue(newIssue("First"));
		String second = connection.createIssue(newIssue("Second"));
		// 9999 names no issue, and it is left out of the map instead of failing the whole call.
		Map<String, IssueModel> issues = connection.getIssues(Set.of(first, second, "9999"));
		assertEquals(Set.of(first, second), issues.keySet());
		assertEquals("Second", issues.get(second).getSummary());
	}

	@Test
	void updateClosesAndReopens() throws KlarosServiceException {
		connection.connectService(ALICE);
		String id = connection.createIssue(newIssue("To close"));
		GitHubIssueModel issue = (GitHubIssueModel) connection.getIssue(id);
		issue.setStatus("closed");
		issue.setSummary("Closed now");
		issue.setMilestone("1.0");
		issue.setLabels(List.of("enhancement"));
		// updateIssue returns the same id, and the state change and the other edited fields are
		// saved by one call.
		assertEquals(id, connection.updateIssue(issue));
		GitHubIssueModel closed = (GitHubIssueModel) connection.getIssue(id);
		assertEquals("closed", closed.getStatus());
		assertEquals("Closed now", closed.getSummary());
		assertEquals("1.0", closed.getMilestone());
		assertEquals(List.of("enhancement"), closed.getLabels());

		closed.setStatus("open");
		// An empty milestone clears it, matching the empty first entry of getMilestones.
		closed.setMilestone("");
		connection.updateIssue(closed);
		GitHubIssueModel reopened = (GitHubIssueModel) connection.getIssue(id);
		assertEquals("open", reopened.getStatus());
		assertEquals("", reopened.getMilestone());

		// An edit to the description alone must leave the open state as it is.
		reopened.setDescription("Edited, state left");
		connection.updateIssue(reopened);
		assertEquals("open", connection.getIssue(id).getStatus());
	}

	@Test
	void browseUrl() {
		// The browse URL is the configured repository URL plus /issues/ and the id.
		assertEquals(standIn.url() + "/issues/7", connection.getBrowseIssueUrl("7"));
	}

	@Test
	void unknownLabelOrAssigneeIsRejected() throws KlarosServiceException {
		connection.connectService(ALICE);
		GitHubIssueModel issue = newIssue("Bad label");
		// A label missing from getLabels fails with Unable to map value and the label itself; an
		// unknown assignee fails with the server's message about the assignee field.
		issue.setLabels(List.of("no-such-label"));
		KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.createIssue(issue));
		assertTrue(e.getMessage().contains("Unable to map value no-such-label"), e.getMessage());

		GitHubIssueModel stranger = newIssue("Bad assignee");
		stranger.setAssignee("mallory");
		e = assertThrows(KlarosServiceException.class, () -> connection.createIssue(stranger));
		assertTrue(e.getMessage().contains("Invalid value for 'assignee' field"), e.getMessage());
	}

	@Test
	void missingIssueAndWrongCredentialsFail() throws KlarosServiceException {
		connection.connectService(ALICE);
		KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.getIssue("9999"));
		assertTrue(e.getMessage().contains("Not Found"), e.getMessage());

		// The second connection holds the wrong password, and its failed connectService does not
		// throw. The model is still built through the authenticated connection, so only the create
		// fails, with Bad credentials.
		IssueManagementConnectionImpl wrong = new IssueManagementConnectionImpl(service,
				new ExternalServiceCredential("alice", "wrong"));
		wrong.connectService(new ExternalServiceCredential("alice", "wrong"));
		e = assertThrows(KlarosServiceException.class, () -> wrong.createIssue(newIssue("Never")));
		assertTrue(e.getMessage().contains("Bad credentials"), e.getMessage());
	}
}
