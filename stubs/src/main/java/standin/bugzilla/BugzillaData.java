/*
 * Stand-in for the Bugzilla server (data part), for tests and manual runs: the users, products,
 * pick-lists and custom fields read from the seed file, and the bugs held in memory, with the
 * checks Bugzilla makes on new and changed bugs.
 */
package standin.bugzilla;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

class BugzillaData {

	/** A rejected value: the error page title and the message Bugzilla shows. */
	static class Rejected extends Exception {
		private static final long serialVersionUID = 1L;
		final String title;

		Rejected(String title, String message) {
			super(message);
			this.title = title;
		}
	}

	static class User {
		String login;
		String password;
		String name;
	}

	static class Product {
		String name;
		final Map<String, String> components = new LinkedHashMap<>();
		List<String> versions;
		List<String> milestones;
	}

	static class Field {
		String name;
		int type;
		String description;
		boolean enterBug;
		List<String> options;
	}

	static class Comment {
		int id;
		String who;
		String when;
		String text;
	}

	static class Bug {
		int id;
		String created;
		String changed;
		String reporter;
		final Map<String, String> values = new LinkedHashMap<>();
		final Map<String, List<String>> custom = new LinkedHashMap<>();
		final Set<Integer> dependsOn = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private static final Pattern LIST_SPLIT = Pattern.compile("[,\\s]+");
	private static final String[] SELECTS = { "rep_platform", "op_sys", "priority", "bug_severity" };
	private static final String[] SELECT_LISTS = { "platform", "op_sys", "priority", "severity" };

	final String version;
	final String startStatus;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Product> products = new LinkedHashMap<>();
	final Map<String, List<String>> lists = new LinkedHashMap<>();
	final Map<String, Field> fields = new LinkedHashMap<>();
	final Map<Integer, Bug> bugs = new TreeMap<>();
	private int nextComment = 1;

	BugzillaData(InputStream seed) throws IOException {
		Properties p = new Properties();
		p.load(new InputStreamReader(seed, StandardCharsets.UTF_8));
		version = p.getProperty("version");
		startStatus = p.getProperty("start_status");
		for (String u : split(p.getProperty("users"))) {
			String[] parts = u.split(":", 3);
			User user = new User();
			user.login = parts[0];
			user.password = parts[1];
			user.name = parts[2];
			users.put(user.login, user);
		}
		for (String key : new String[] { "status", "status_open", "status_closed", "resolution", "priority",
				"severity", "platform", "op_sys", "keywords" }) {
			lists.put(key, split(p.getProperty(key)));
		}
		for (String name : split(p.getProperty("products"))) {
			Product product = new Product();
			product.name = name;
			for (String c : split(p.getProperty(name + ".components"))) {
				product.components.put(c.substring(0, c.indexOf('/')), c.substring(c.indexOf('/') + 1));
			}
			product.versions = split(p.getProperty(name + ".versions"));
			product.milestones = split(p.getProperty(name + ".milestones"));
			products.put(name, product);
		}
		for (String name : split(p.getProperty("fields"))) {
			String[] parts = p.getProperty(name).split("\\|", -1);
			Field field = new Field();
			field.name = name;
			field.type = Integer.parseInt(parts[0]);
			field.description = parts[1];
			field.enterBug = "1".equals(parts[2]);
			field.options = split(parts[3]);
			fields.put(name, field);
		}
	}

	private static List<String> split(String value) {
		List<String> result = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date());
	}

	User checkLogin(String login, String password) {
		User user = login == null ? null : users.get(login);
		return user != null && user.password.equals(password) ? user : null;
	}

	Set<Integer> blocked(int id) {
		Set<Integer> result = new LinkedHashSet<>();
		for (Bug bug : bugs.values()) {
			if (bug.dependsOn.contains(id)) {
				result.add(bug.id);
			}
		}
		return result;
	}

	/** Files a new bug from the posted form (post_bug.cgi) and returns it. */
	synchronized Bug create(Map<String, List<String>> form, User reporter) throws Rejected {
		Bug bug = new Bug();
		Product product = products.get(first(form, "product"));
		if (product == null) {
			throw new Rejected("Invalid Product", "There is no product named '" + first(form, "product") + "'.");
		}
		bug.values.put("product", product.name);
		if (blank(first(form, "short_desc"))) {
			throw new Rejected("Summary Needed", "You must enter a summary for this bug.");
		}
		if (blank(first(form, "component"))) {
			throw new Rejected("Component Needed", "You must choose a component for this bug.");
		}
		bug.values.put("bug_status", startStatus);
		bug.values.put("resolution", "");
		// The first milestone in the seed list is used here. Bugzilla takes the product's own
		// default milestone instead.
		bug.values.put("target_milestone", product.milestones.isEmpty() ? "---" : product.milestones.get(0));
		// Each of these fields takes the first entry of its pick-list here. Bugzilla takes the
		// defaultplatform, defaultopsys, defaultpriority and defaultseverity settings.
		for (int i = 0; i < SELECTS.length; i++) {
			bug.values.put(SELECTS[i], lists.get(SELECT_LISTS[i]).get(0));
		}
		for (Field field : fields.values()) {
			bug.custom.put(field.name, new ArrayList<>(field.type == 2 ? List.of(field.options.get(0)) : List.of()));
		}
		bug.id = bugs.isEmpty() ? 1 : ((TreeMap<Integer, Bug>) bugs).lastKey() + 1;
		bug.reporter = reporter.login;
		Set<Integer> blocked = ids(first(form, "blocked"), bug.id);
		apply(bug, form, true);
		setBlocked(bug.id, blocked);
		bug.created = now();
		bug.changed = bug.created;
		addComment(bug, reporter, first(form, "comment"));
		bugs.put(bug.id, bug);
		return bug;
	}

	/** Changes a bug from the posted form (process_bug.cgi) and returns it. */
	synchronized Bug update(Map<String, List<String>> form, User who) throws Rejected {
		// No posted delta_ts is compared and no change history is kept, so a stale change simply
		// overwrites the bug. Bugzilla answers such a post with a mid-air collision page and logs
		// each change in the bug's activity.
		Bug bug = bug(first(form, "id"));
		Bug copy = new Bug();
		copy.id = bug.id;
		copy.values.putAll(bug.values);
		copy.custom.putAll(bug.custom);
		copy.dependsOn.addAll(bug.dependsOn);
		Set<Integer> blocked = ids(first(form, "blocked"), bug.id);
		apply(copy, form, false);
		bug.values.putAll(copy.values);
		bug.custom.putAll(copy.custom);
		bug.dependsOn.clear();
		bug.dependsOn.addAll(copy.dependsOn);
		if (form.containsKey("blocked")) {
			for (Bug other : bugs.values()) {
				other.dependsOn.remove(bug.id);
			}
			setBlocked(bug.id, blocked);
		}
		addComment(bug, who, first(form, "comment"));
		bug.changed = now();
		return bug;
	}

	Bug bug(String id) throws Rejected {
		Bug bug = null;
		try {
			bug = bugs.get(Integer.valueOf(id == null ? "" : id.trim()));
		} catch (NumberFormatException e) {
			throw new Rejected("Invalid Bug ID", "'" + id + "' is not a valid bug number.");
		}
		if (bug == null) {
			throw new Rejected("Invalid Bug ID", "Bug #" + id + " does not exist.");
		}
		return bug;
	}

	/** Checks and takes over the posted fields that the form carries. */
	private void apply(Bug bug, Map<String, List<String>> form, boolean isNew) throws Rejected {
		Product product = products.get(bug.values.get("product"));
		if (form.containsKey("product") && !isNew) {
			product = products.get(first(form, "product"));
			if (product == null) {
				throw new Rejected("Invalid Product", "There is no product named '" + first(form, "product") + "'.");
			}
			bug.values.put("product", product.name);
		}
		put(bug, form, "short_desc", null);
		put(bug, form, "bug_file_loc", null);
		put(bug, form, "component", new ArrayList<>(product.components.keySet()));
		put(bug, form, "version", product.versions);
		put(bug, form, "target_milestone", product.milestones);
		for (int i = 0; i < SELECTS.length; i++) {
			put(bug, form, SELECTS[i], lists.get(SELECT_LISTS[i]));
		}
		if (isNew && blank(first(form, "version"))) {
			bug.values.put("version", product.versions.get(product.versions.size() - 1));
		}
		if (!isNew || !blank(first(form, "bug_status"))) {
			put(bug, form, "bug_status", lists.get("status"));
		}
		String assignee = first(form, "assigned_to");
		if (!blank(assignee) && !users.containsKey(assignee)) {
			throw new Rejected("Invalid User", "There is no user named '" + assignee + "'.");
		}
		if (!blank(assignee)) {
			bug.values.put("assigned_to", assignee);
		} else if (isNew || blank(bug.values.get("assigned_to"))) {
			bug.values.put("assigned_to", product.components.get(bug.values.get("component")));
		}
		if (form.containsKey("keywords")) {
			List<String> keywords = new ArrayList<>();
			for (String keyword : LIST_SPLIT.split(first(form, "keywords").trim())) {
				if (!keyword.isEmpty()) {
					check("keywords", keyword, lists.get("keywords"));
					keywords.add(keyword);
				}
			}
			bug.values.put("keywords", String.join(", ", keywords));
		}
		if (form.containsKey("dependson")) {
			bug.dependsOn.clear();
			bug.dependsOn.addAll(ids(first(form, "dependson"), bug.id));
		}
		for (Field field : fields.values()) {
			if (form.containsKey(field.name)) {
				List<String> values = new ArrayList<>(form.get(field.name));
				values.removeIf(v -> field.type == 3 && v.isEmpty());
				for (String value : values) {
					if (field.type == 2 || field.type == 3) {
						check(field.name, value, field.options);
					} else if (field.type == 5 && !value.isEmpty()
							&& !value.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
						throw new Rejected("Invalid Date", "The value '" + value + "' of " + field.description
								+ " is not a legal date.");
					}
				}
				bug.custom.put(field.name, values);
			}
		}
		String status = bug.values.get("bug_status");
		if (lists.get("status_closed").contains(status)) {
			put(bug, form, "resolution", lists.get("resolution"));
			if (blank(bug.values.get("resolution"))) {
				throw new Rejected("Resolution Required", "A valid resolution is required to mark a bug as "
						+ status + ".");
			}
		} else {
			bug.values.put("resolution", "");
		}
	}

	private void put(Bug bug, Map<String, List<String>> form, String name, List<String> legal) throws Rejected {
		String value = first(form, name);
		if (value != null && !(legal != null && value.isEmpty())) {
			if (legal != null) {
				check(name, value, legal);
			}
			bug.values.put(name, value);
		}
	}

	private static void check(String name, String value, List<String> legal) throws Rejected {
		if (!legal.contains(value)) {
			throw new Rejected("Invalid Field Value", "There is no " + name + " named '" + value
					+ "'. Legal values are: " + String.join(", ", legal) + ".");
		}
	}

	private Set<Integer> ids(String value, int self) throws Rejected {
		Set<Integer> result = new LinkedHashSet<>();
		for (String id : LIST_SPLIT.split(value == null ? "" : value.trim())) {
			if (!id.isEmpty()) {
				int number = bug(id).id;
				if (number == self) {
					throw new Rejected("Dependency Loop", "You can't make a bug block itself or depend on itself.");
				}
				result.add(number);
			}
		}
		return result;
	}

	private void setBlocked(int id, Set<Integer> blocked) {
		for (int other : blocked) {
			bugs.get(other).dependsOn.add(id);
		}
	}

	private void addComment(Bug bug, User who, String text) {
		if (!blank(text) || bug.comments.isEmpty()) {
			Comment comment = new Comment();
			comment.id = nextComment++;
			comment.who = who.login;
			comment.when = now();
			comment.text = text == null ? "" : text;
			bug.comments.add(comment);
		}
	}

	static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	static List<String> sorted(Set<Integer> ids) {
		List<String> result = new ArrayList<>();
		List<Integer> list = new ArrayList<>(ids);
		Collections.sort(list);
		for (Integer id : list) {
			result.add(id.toString());
		}
		return result;
	}
}
