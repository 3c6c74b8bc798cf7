# Seeds the local Redmine for the tests and the example (run with `bin/rails runner`); safe to run again.
Setting.rest_api_enabled = '1'
# Wrong credentials are refused instead of read as anonymous access.
Setting.login_required = '1'
admin = User.find_by!(login: 'admin')
admin.update_columns(must_change_passwd: false)
dev = User.find_by(login: 'dev') || User.new(firstname: 'Dana', lastname: 'Dev', mail: 'dev@example.org')
if dev.new_record?
  dev.login = 'dev'
  dev.password = dev.password_confirmation = 'devpass123'
  dev.save!
end
project = Project.find_by(identifier: 'demo') ||
  Project.create!(name: 'Demo', identifier: 'demo', is_public: true, trackers: Tracker.all)
developer = Role.find_by!(name: 'Developer')
[admin, dev].each do |user|
  Member.create!(project: project, principal: user, roles: [developer]) unless project.users.include?(user)
end
%w[1.0 2.0].each { |name| project.versions.find_or_create_by!(name: name) }
%w[Backend Frontend].each { |name| project.issue_categories.find_or_create_by!(name: name) }
# name => [format, multiple, possible values, trackers]
all = Tracker.all.to_a
{ 'Note' => ['string', false, nil, all], 'Area' => ['list', false, %w[Core UI Docs], all],
  'Platforms' => ['list', true, %w[Linux Windows Mac], all], 'Due check' => ['date', false, nil, all - [Tracker.find_by!(name: 'Support')]],
  'Urgent' => ['bool', false, nil, all], 'Reviewer' => ['user', false, nil, all], 'Watchers' => ['user', true, nil, all],
  'Found in' => ['version', false, nil, all], 'Affects' => ['version', true, nil, all] }.each do |name, (format, multiple, values, trackers)|
  next if IssueCustomField.exists?(name: name)
  IssueCustomField.create!(name: name, field_format: format, multiple: multiple, possible_values: values,
                           is_for_all: true, visible: true, trackers: trackers)
end
puts 'Redmine seeded'
