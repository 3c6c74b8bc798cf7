#!/usr/bin/env bash
# Installs Debian's Redmine when it is missing, seeds it (redmine-seed.rb beside this file, safe to
# rerun) and starts it in the background on 127.0.0.1:${REDMINE_PORT:-3300}, for the tests and the
# example. Run as root. Does nothing when something already answers on that port.
set -euo pipefail
port=${REDMINE_PORT:-3300}
url=http://127.0.0.1:$port
seed=$(cd "$(dirname "$0")" && pwd)/redmine-seed.rb
if curl -sf -o /dev/null "$url/"; then
	echo "Redmine already answers at $url"
	exit 0
fi
if ! dpkg -s redmine redmine-sqlite >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y redmine redmine-sqlite
fi
cd /usr/share/redmine
grep -qs webrick Gemfile.local || echo 'gem "webrick"' >> Gemfile.local
export RAILS_ENV=production
bin/rails runner "$seed"
setsid nohup bin/rails server -u webrick -b 127.0.0.1 -p "$port" -P "/tmp/redmine-$port.pid" > "/tmp/redmine-$port.log" 2>&1 < /dev/null &
for _ in $(seq 1 120); do
	if curl -sf -o /dev/null "$url/"; then
		echo "Redmine answers at $url (log: /tmp/redmine-$port.log)"
		exit 0
	fi
	sleep 1
done
echo "Redmine did not start at $url, see /tmp/redmine-$port.log" >&2
exit 1
