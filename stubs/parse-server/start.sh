#!/usr/bin/env bash
# Starts the app's Parse backend on this machine (as root): PostgreSQL 15, the role and database of
# config.json's databaseURI (with PostGIS), parse-server on config.json's host and port in the
# background (log, pid and uploaded files in run/), then seeds the Level and Point rows and the
# config values. Running it again leaves a healthy server as it is and seeds nothing twice.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run

# settings from config.json: database host, role, password, name
read -r DB_HOST DB_USER DB_PASS DB_NAME < <(node -p 'const u = new URL(require("./config.json").databaseURI);
  [u.hostname, u.username, u.password, u.pathname.slice(1)].join(" ")')

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for i in $(seq 30); do pg_isready -q -h "$DB_HOST" && break; sleep 1; done

psql_admin() {
    (cd / && PGOPTIONS=--client-min-messages=warning runuser -u postgres -- psql -qtAX -v ON_ERROR_STOP=1 "$@")
}
psql_admin -v role="$DB_USER" -v pass="$DB_PASS" -v db="$DB_NAME" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pass')
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
psql_admin -d "$DB_NAME" -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules ] || npm ci --no-audit --no-fund

healthy() {
    node -e 'fetch(require("./config.json").serverURL + "/health")
        .then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))'
}
if ! healthy; then
    PARSE_SERVER_LOGS_FOLDER=run/logs setsid nohup node node_modules/parse-server/bin/parse-server config.json \
        >> run/parse-server.log 2>&1 < /dev/null &
    echo $! > run/parse-server.pid
    for i in $(seq 60); do healthy && break; sleep 1; done
    healthy || { tail -n 40 run/parse-server.log; echo "parse-server did not start" >&2; exit 1; }
fi

# Seeds: rows found by their key are updated in place, so a second run adds nothing.
node - <<'EOF'
const Parse = require('parse/node');
const config = require('./config.json');
Parse.initialize(config.appId, undefined, config.masterKey);
Parse.serverURL = config.serverURL;
const M = { useMasterKey: true };

// name, minScore, reach: the lowest minScore is 0, the level of every new user
const levels = [['Droplet', 0, 5], ['Splash', 10, 10], ['Wave', 50, 20], ['Swell', 150, 35],
  ['Tide', 400, 50], ['Tsunami', 1000, 100]];
// spread, points: what a creator earns when a ripple of his reaches that many spreads
const points = [[5, 2], [10, 5], [25, 10], [50, 20], [100, 50], [250, 100]];

async function upsert(className, key, value, fields) {
  const row = (await new Parse.Query(className).equalTo(key, value).first(M))
    || new Parse.Object(className);
  await row.save({ [key]: value, ...fields }, M);
}

(async () => {
  for (const [name, minScore, reach] of levels) await upsert('Level', 'name', name, { minScore, reach });
  for (const [spread, pts] of points) await upsert('Point', 'spread', spread, { points: pts });
  await Parse.Config.save({
    defaultNoPendingRipplesString: 'No ripples around you right now. Start one and it will reach the people nearest to you!',
    defaultRippleString: 'Start a ripple...',
    shareRippleText: 'Hey, I just downloaded the app Ripple and you should also try it out! Use my referral code to get 200 points when you sign in.',
    updateInterval: 86400000, // ms, the same 24 hours as RippleService's sync time
  });
  console.log('parse-server ready at ' + config.serverURL);
})().catch(e => { console.error(e); process.exit(1); });
EOF
