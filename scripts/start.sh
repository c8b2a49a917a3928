#!/usr/bin/env bash
# The start: builds what it needs, then runs the app under Robolectric, reading input lines from
# standard input until it ends (see README). Build output goes to standard error.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp -DskipTests test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" de.velvalio.tablano.start.Start
