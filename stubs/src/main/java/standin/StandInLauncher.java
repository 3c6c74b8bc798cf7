// Starts every stand-in tracker server in this folder on fixed loopback ports, for manual runs of
// the example; prints each one's URL and runs until the process is stopped.
package standin;

import java.io.IOException;

import standin.bugzilla.BugzillaStandIn;
import standin.github.GitHubStandIn;
import standin.gitlab.GitLabStandIn;
import standin.jira.JiraStandIn;
import standin.jirarest.JiraRestStandIn;
import standin.mantis.MantisStandIn;
import standin.trac.TracStandIn;

public final class StandInLauncher {

	private StandInLauncher() {
	}

	public static void main(String[] args) throws IOException {
		System.out.println("bugzilla " + BugzillaStandIn.start(8181).url());
		System.out.println("trac     " + TracStandIn.start(8182).url());
		System.out.println("mantis   " + MantisStandIn.start(8183).url());
		System.out.println("jira     " + JiraStandIn.start(8184).url());
		System.out.println("jirarest " + JiraRestStandIn.start(8185).url());
		System.out.println("github   " + GitHubStandIn.start(8186).url());
		System.out.println("gitlab   " + GitLabStandIn.start(8187).url());
	}
}
