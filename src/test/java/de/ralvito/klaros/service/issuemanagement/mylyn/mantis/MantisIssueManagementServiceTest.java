/*
 * Exercises the Mantis issue service end to end through IssueManagementConnectionImpl, against a
 * MantisStandIn server that is started once for the whole class and stopped after it. Helpers
 * build a connection from a MantisIssueManagementService plus a credential, optionally connect it,
 * and fill a new issue model from the seeded pick lists and custom field definitions. The tests
 * cover configuration checks, session status changes, pick lists, custom field types,
 * create/read/update round trips, and how unknown names are handled. Created issues are checked
 * through the ids the server hands back, never through expected numbers.
 */
package de.ralvito.klaros.service.issuemanagement.mylyn.mantis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itsolut.mantis.core.exception.TicketNotFoundException;

import de.ralvito.klaros.exception.KlarosServiceException;
import de.ralvito.klaros.service.connection.ExternalServiceConnectionStatus;
import de.ralvito.klaros.service.credential.ExternalServiceCredential;
import de.ralvito.klaros.service.issuemanagement.IssueCustomField;
import de.ralvito.klaros.service.issuemanagement.connection.IssueManagementConnectionImpl;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomField;
import de.ralvito.klaros.service.issuemanagement.mylyn.MylynIssueCustomFieldType;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.mantis.MantisStandIn;

/**
 * The Mantis jobs through the connection, against the stand-in Mantis (seed: standin/mantis/seed.json).
 */
class MantisIssueManagementServiceTest {

    /**
     * Shared by every test, so issues created in one test stay on the server for the rest of the
     * class.
     */
    private static MantisStandIn standIn;

    @BeforeAll
    static void startStandIn() throws IOException {
        // Port 0 lets the server take any free port, and url() then reports the address, so no
        // test depends on a fixed port.
        standIn = MantisStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Builds the connection without connecting it, so the configuration checks can run before any
     * login. The url and project go to the service, while user and password go to the stored
     * credential.
     */
    private static IssueManagementConnectionImpl connection(String url, String project, String user, String password) {
        return new IssueManagementConnectionImpl(new MantisIssueManagementService(url, project),
                new ExternalServiceCredential(user, password));
    }

    /**
     * Connects with a credential holding the same values as the stored one; for a member of the
     * project the connection is then AUTHENTICATED.
     */
    private static IssueManagementConnectionImpl connect(String project, String user, String password) {
        IssueManagementConnectionImpl connection = connection(standIn.url(), project, user, password);
        connection.connectService(new ExternalServiceCredential(user, password));
        return connection;
    }

    private static IssueManagementConnectionImpl developer() {
        return connect("Webshop", "developer", "dev");
    }

    /**
     * Sets every standard field to a value that exists in the Webshop pick lists, and sets three
     * of the five custom fields. Impact is left out so that createsAnIssueAndReadsItBack can see
     * the server's default. Each attribute is made by its own field definition, fetched over the
     * connection, so it has the field's type: a date string, a list for the multiple selection,
     * and plain text.
     */
    private static MantisIssueModel newIssue(IssueManagementConnectionImpl connection, String summary) throws KlarosServiceException {
        MantisIssueModel issue = (MantisIssueModel) connection.createNewIssue(null);
        issue.setSummary(summary);
        issue.setDescription("The cart forgets its items");
        issue.setCategory("Checkout");
        issue.setPriority("high");
        issue.setSeverity("major");
        issue.setReproducibility("always");
        issue.setAssignedTo("reporter");
        issue.setProductVersion("1.0");
        issue.setTargetVersion("2.0");
        issue.setStepsToReproduce("Add an item, reload");
        issue.setAdditionalInformation("Seen on the test shop");
        Map<String, IssueCustomField> fields = connection.getCustomFields(null);
        // The date is given as day.month.year; anUnparseableDateIsStoredEmpty shows that a
        // year-first string ends up stored empty.
        issue.getCustomFieldAttributes().put("Due date", fields.get("Due date").createAttribute("24.12.2030"));
        issue.getCustomFieldAttributes().put("Browsers", fields.get("Browsers").createAttribute(List.of("Firefox", "Safari")));
        issue.getCustomFieldAttributes().put("Build", fields.get("Build").createAttribute("1.0.3"));
        return issue;
    }

    @Test
    void checksTheConfiguration() throws KlarosServiceException {
        // Uses a connection that was never connected; checkUrl and checkConnection return null
        // when all is well and a message otherwise.
        IssueManagementConnectionImpl connection = connection(standIn.url(), "Webshop", "developer", "dev");
        assertNull(connection.checkUrl());
        assertNull(connection.checkConnection());
        assertTrue(connection.checkAuthentication("developer", "dev"));
        assertTrue(connection.hasProject("Webshop"));
        assertTrue(connection.isProjectValid());
    }

    @Test
    void authenticationFailsForWrongCredentialsAndUnseenProjects() throws KlarosServiceException {
        IssueManagementConnectionImpl webshop = connection(standIn.url(), "Webshop", "developer", "dev");
        assertFalse(webshop.checkAuthentication("developer", "wrong"));
        assertFalse(webshop.checkAuthentication("nobody", "dev"));
        // the developer is no member of Intranet
        IssueManagementConnectionImpl intranet = connect("Intranet", "developer", "dev");
        assertFalse(intranet.checkAuthentication("developer", "dev"));
        assertFalse(intranet.hasProject("Intranet"));
        assertFalse(intranet.isProjectValid());
    }

    @Test
    void anUnreachableServerIsReported() throws IOException {
        // Binding to port 0 and closing the socket at once yields a port that nothing listens on,
        // so the connection attempt below is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        IssueManagementConnectionImpl connection = connection("http://127.0.0.1:" + port + "/mantis/", "Webshop", "developer", "dev");
        assertNotNull(connection.checkUrl());
        assertTrue(connection.checkConnection().contains("Unable to reach"));
        // An unreachable server makes checkAuthentication throw, whereas wrong credentials only
        // make it return false.
        assertThrows(KlarosServiceException.class, () -> connection.checkAuthentication("developer", "dev"));
    }

    @Test
    void keepsTheSessionStatusAndRetriesOnceAfterReconnecting() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
        // A failed login drops the status to CONNECTED but keeps the stored credential, which the
        // next call uses to log in again.
        assertFalse(connection.login("developer", "wrong"));
        assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
        // the wrong credentials are refused, then the call reconnects with the stored credential
        assertEquals(List.of("Webshop"), connection.getAllProjects());
        assertEquals(ExternalServiceConnectionStatus.AUTHENTICATED, connection.getConnectionStatus());
        // Logout goes back to CONNECTED; only terminate reaches TERMINATED.
        connection.logout();
        assertEquals(ExternalServiceConnectionStatus.CONNECTED, connection.getConnectionStatus());
        connection.terminate();
        assertEquals(ExternalServiceConnectionStatus.TERMINATED, connection.getConnectionStatus());
    }

    @Test
    void listsTheProjectsTheUserSees() throws KlarosServiceException {
        IssueManagementConnectionImpl developer = developer();
        assertEquals(List.of("Webshop"), developer.getAllProjects());
        // The project keys are the project ids ("1" for Webshop), while getProjectKey returns the
        // configured project name.
        assertEquals(List.of("1"), developer.getAllProjectKeys());
        assertEquals("Webshop", developer.getProjectKey());
        IssueManagementConnectionImpl administrator = connect("Intranet", "administrator", "root");
        // The administrator sees both seeded projects, in seed order, with ids "1" and "2".
        assertEquals(List.of("Webshop", "Intranet"), administrator.getAllProjects());
        assertEquals(List.of("1", "2"), administrator.getAllProjectKeys());
    }

    @Test
    void listsThePickLists() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        assertEquals(List.of("none", "low", "normal", "high", "urgent", "immediate"), connection.getPriorities());
        assertEquals(List.of("General", "Checkout", "Search"), connection.getCategories());
        assertEquals(List.of("feature", "trivial", "text", "tweak", "minor", "major", "crash", "block"), connection.getSeverities());
        assertEquals(List.of("always", "sometimes", "random", "have not tried", "unable to reproduce", "N/A"),
                connection.getReproducibilities());
        List<String> assignees = connection.getAssignees();
        // The first entry is null, meaning no assignee. The remaining users are compared as a set,
        // so their order does not matter.
        assertNull(assignees.get(0));
        assertEquals(Set.of("administrator", "developer", "reporter"), new HashSet<>(assignees.subList(1, assignees.size())));
        assertEquals(List.of("1.0", "1.1", "2.0"), connection.getVersions());
        assertEquals(List.of("new", "feedback", "acknowledged", "confirmed", "assigned", "resolved", "closed"), connection.getStatuses());
        // Only the entry at index 1 is checked, so other resolutions may be added to the seed
        // without breaking this test.
        assertEquals("fixed", connection.getResolutions().get(1));
    }

    @Test
    void readsTheCustomFields() throws KlarosServiceException {
        // getCustomFields is called with null and returns all five seeded fields, keyed by name.
        Map<String, IssueCustomField> fields = developer().getCustomFields(null);
        assertEquals(Set.of("Due date", "Browsers", "Build", "Impact", "Notes"), fields.keySet());
        MylynIssueCustomField browsers = (MylynIssueCustomField) fields.get("Browsers");
        assertEquals(MylynIssueCustomFieldType.MULTIPLE_SELECTION, browsers.getFieldType());
        assertEquals(List.of("Firefox", "Chrome", "Safari"), browsers.getOptions());
        assertEquals(MylynIssueCustomFieldType.DATE, fields.get("Due date").getFieldType());
        assertEquals(MylynIssueCustomFieldType.DROP_DOWN, fields.get("Impact").getFieldType());
        assertEquals(MylynIssueCustomFieldType.LARGE_TEXT, fields.get("Notes").getFieldType());
        // The default is stored on the field definition; a new issue that leaves Build unset would
        // get it from the server.
        assertEquals("latest", ((MylynIssueCustomField) fields.get("Build")).getDefaultValue());
    }

    @Test
    void createsAnIssueAndReadsItBack() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        // createIssue returns the id assigned by the server, and getIssue reads the stored issue
        // back under that id.
        String id = connection.createIssue(newIssue(connection, "Cart is emptied"));
        MantisIssueModel issue = (MantisIssueModel) connection.getIssue(id);
        assertEquals(id, issue.getId());
        // Fixed-in version reads as an empty string because it was never set. Status "new",
        // resolution "open" and the reporter come from the server, the reporter being the
        // logged-in user.
        assertEquals(Arrays.asList("Cart is emptied", "The cart forgets its items", "Checkout", "high", "major", "always", "reporter",
                "1.0", "2.0", "", "Add an item, reload", "Seen on the test shop", "new", "open", "developer"),
                Arrays.asList(issue.getSummary(), issue.getDescription(), issue.getCategory(), issue.getPriority(), issue.getSeverity(),
                        issue.getReproducibility(), issue.getAssignedTo(), issue.getProductVersion(), issue.getTargetVersion(),
                        issue.getFixedInVersion(), issue.getStepsToReproduce(), issue.getAdditionalInformation(), issue.getStatus(),
                        issue.getResolution(), issue.getReporter()));
        assertNotNull(issue.getCreationDate());
        assertEquals("24.12.2030", issue.getCustomFieldAttributes().get("Due date").getValue());
        assertEquals(List.of("Firefox", "Safari"), issue.getCustomFieldAttributes().get("Browsers").getValues());
        assertEquals("1.0.3", issue.getCustomFieldAttributes().get("Build").getValue());
        // not sent, so the server gave the field's default
        assertEquals("low", issue.getCustomFieldAttributes().get("Impact").getValue());
    }

    @Test
    void readsSeveralIssuesAndSkipsMissingOnes() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        String first = connection.createIssue(newIssue(connection, "First"));
        String second = connection.createIssue(newIssue(connection, "Second"));
        // The missing id "424242" is silently left out of the map, while getIssue on the same id
        // throws with TicketNotFoundException as its cause.
        Map<String, ?> issues = connection.getIssues(Set.of(first, second, "424242"));
        assertEquals(Set.of(first, second), issues.keySet());
        KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.getIssue("424242"));
        assertInstanceOf(TicketNotFoundException.class, e.getCause());
    }

    @Test
    void updatesAnIssueAndReadsItBack() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        String id = connection.createIssue(newIssue(connection, "Search is slow"));
        MantisIssueModel issue = (MantisIssueModel) connection.getIssue(id);
        issue.setSummary("Search is very slow");
        issue.setStatus("resolved");
        issue.setResolution("fixed");
        issue.setPriority("urgent");
        issue.setAssignedTo("developer");
        issue.setFixedInVersion("1.1");
        // Only the Browsers attribute is replaced; Due date is left as it was and is checked below
        // to be unchanged.
        issue.getCustomFieldAttributes().put("Browsers", connection.getCustomFields(null).get("Browsers").createAttribute(List.of("Chrome")));
        assertEquals(id, connection.updateIssue(issue));
        MantisIssueModel updated = (MantisIssueModel) connection.getIssue(id);
        // Severity and reproducibility were not touched, and they read back with the values set at
        // creation.
        assertEquals(Arrays.asList("Search is very slow", "resolved", "fixed", "urgent", "developer", "1.1", "major", "always"),
                Arrays.asList(updated.getSummary(), updated.getStatus(), updated.getResolution(), updated.getPriority(),
                        updated.getAssignedTo(), updated.getFixedInVersion(), updated.getSeverity(), updated.getReproducibility()));
        assertEquals(List.of("Chrome"), updated.getCustomFieldAttributes().get("Browsers").getValues());
        assertEquals("24.12.2030", updated.getCustomFieldAttributes().get("Due date").getValue());
    }

    @Test
    void givesTheBrowseUrl() {
        // The url already ends with a slash, so "view.php?id=7" is appended as it is; issue 7 does
        // not have to exist.
        assertEquals(standIn.url() + "view.php?id=7", developer().getBrowseIssueUrl("7"));
    }

    @Test
    void namesUnknownToTheCacheAreNotStored() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        MantisIssueModel issue = newIssue(connection, "Unknown names");
        issue.setPriority("whenever");
        issue.setStatus("pondering");
        issue.setTargetVersion("9.9");
        // manager is a user, but no member of Webshop
        issue.setAssignedTo("manager");
        MantisIssueModel stored = (MantisIssueModel) connection.getIssue(connection.createIssue(issue));
        // Unknown names fall back rather than failing: priority "whenever" becomes "normal",
        // status "pondering" becomes "new", and both version "9.9" and the non-member "manager"
        // become "".
        assertEquals(Arrays.asList("normal", "new", "", ""),
                Arrays.asList(stored.getPriority(), stored.getStatus(), stored.getTargetVersion(), stored.getAssignedTo()));
    }

    @Test
    void anUnknownCategoryIsRefused() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        MantisIssueModel issue = newIssue(connection, "Unknown category");
        issue.setCategory("Nowhere");
        // Unlike the other unknown names, an unknown category fails the whole creation, with the
        // name shown in the message.
        KlarosServiceException e = assertThrows(KlarosServiceException.class, () -> connection.createIssue(issue));
        assertTrue(e.getMessage().contains("Category 'Nowhere' not found"), e.getMessage());
    }

    @Test
    void oneVersionCanFillSeveralRoles() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        MantisIssueModel issue = newIssue(connection, "Found and fixed in 1.1");
        issue.setProductVersion("1.1");
        issue.setFixedInVersion("1.1");
        MantisIssueModel stored = (MantisIssueModel) connection.getIssue(connection.createIssue(issue));
        // One version can hold two roles at once: product and fixed-in are both 1.1, while target
        // keeps 2.0 from newIssue.
        assertEquals(List.of("1.1", "2.0", "1.1"), List.of(stored.getProductVersion(), stored.getTargetVersion(), stored.getFixedInVersion()));
    }

    @Test
    void anUnparseableDateIsStoredEmpty() throws KlarosServiceException {
        IssueManagementConnectionImpl connection = developer();
        MantisIssueModel issue = newIssue(connection, "Bad date");
        // A year-first date does not match the expected format, so the server stores the field
        // empty instead of refusing the issue.
        issue.getCustomFieldAttributes().put("Due date", connection.getCustomFields(null).get("Due date").createAttribute("2030-12-24"));
        MantisIssueModel stored = (MantisIssueModel) connection.getIssue(connection.createIssue(issue));
        assertEquals("", stored.getCustomFieldAttributes().get("Due date").getValue());
    }
}
