/*
 * Checks the per-kind rules of IssueManagementServiceType: how each kind builds an issue's browse
 * URL, which kinds need a project, and which kinds allow which kind of authentication. The last
 * test checks how a connection's checkUrl tells a matching start page apart from a wrong page, a
 * closed port or a malformed host. It runs the JDK HttpServer on loopback and reaches it through a
 * connection built on a RedmineIssueManagementService.
 */
package de.ralvito.klaros.service.issuemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.redmine.RedmineIssueManagementService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class IssueManagementServiceTypeTest {

	@Test
	void browseUrlOfEachKindJoinsRepositoryUrlAndId() {
		// Some repository URLs end in a slash and some do not, yet every expected URL has exactly
		// one slash before the issue path, so each kind must normalize its input.
		assertEquals("http://h/bz/show_bug.cgi?id=7",
				IssueManagementServiceType.BUGZILLA.getBrowseIssueUrl("http://h/bz/", "7"));
		assertEquals("http://h/trac/ticket/7", IssueManagementServiceType.TRAC.getBrowseIssueUrl("http://h/trac", "7"));
		assertEquals("http://h/m/view.php?id=7", IssueManagementServiceType.MANTIS.getBrowseIssueUrl("http://h/m", "7"));
		assertEquals("http://h/browse/P-7", IssueManagementServiceType.JIRA.getBrowseIssueUrl("http://h", "P-7"));
		assertEquals("http://h/browse/P-7", IssueManagementServiceType.JIRA_REST.getBrowseIssueUrl("http://h/", "P-7"));
		assertEquals("http://h/issues/7", IssueManagementServiceType.REDMINE.getBrowseIssueUrl("http://h", "7"));
		assertEquals("http://h/o/r/issues/7", IssueManagementServiceType.GITHUB.getBrowseIssueUrl("http://h/o/r", "7"));
		assertEquals("http://h/g/p/issues/7", IssueManagementServiceType.GITLAB.getBrowseIssueUrl("http://h/g/p", "7"));
	}

	@Test
	void projectAndAuthenticationRulesPerKind() {
		EnumSet<IssueManagementServiceType> withProject = EnumSet.of(IssueManagementServiceType.BUGZILLA,
				IssueManagementServiceType.MANTIS, IssueManagementServiceType.JIRA, IssueManagementServiceType.JIRA_REST,
				IssueManagementServiceType.REDMINE);
		// The loop over values() also covers any constant added later: such a constant must join
		// withProject if it needs a project, and only GITLAB lacks user name and password login.
		for (IssueManagementServiceType type : IssueManagementServiceType.values()) {
			assertEquals(withProject.contains(type), type.isProjectRequired(), type.name());
			assertEquals(type != IssueManagementServiceType.GITLAB, type.isUserNamePasswordAuthenticationSupported(),
					type.name());
		}
		assertTrue(IssueManagementServiceType.GITLAB.isTokenAuthenticationSupported());
		assertFalse(IssueManagementServiceType.REDMINE.isTokenAuthenticationSupported());
		assertTrue(IssueManagementServiceType.JIRA_REST.isJiraRest());
		assertFalse(IssueManagementServiceType.JIRA_REST.isJira());
	}

	@Test
	void checkUrlMatchesTheStartPageOfTheKind() throws IOException {
		// Port 0 lets the system choose a free port. The handler answers every path, and the page
		// title depends only on whether the path starts with /redmine.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = (exchange.getRequestURI().getPath().startsWith("/redmine") ? "<title>Redmine</title>"
					: "<title>GitLab</title>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Null means the check passed. The service is of the REDMINE kind, so only the page
			// under /redmine matches; the page under /other carries the other title and yields a
			// message.
			assertNull(connection(base + "/redmine").checkUrl());
			assertNotNull(connection(base + "/other").checkUrl());
		} finally {
			server.stop(0);
		}
		// A ServerSocket is bound to port 0 and closed at once, which leaves a port with nothing
		// listening on it. checkUrl must report the refused connection as a message.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		assertNotNull(connection("http://127.0.0.1:" + freePort + "/").checkUrl());
		// The space makes the host malformed, and this too must come back as a message rather than
		// an exception.
		assertNotNull(connection("http://bad host/").checkUrl());
	}

	private static IssueManagementConnectionImpl connection(String url) {
		return new IssueManagementConnectionImpl(new RedmineIssueManagementService(url, "p"),
				new ExternalServiceCredential("u", "p"));
	}
}
