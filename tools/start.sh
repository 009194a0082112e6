#!/usr/bin/env bash
# The app's start: builds it, then launches it from its manifest under Robolectric (AppRunner),
# which reads commands from standard input. The JVM runs outside Maven, which would otherwise
# compete for standard input; start.args holds the pom's Robolectric settings. Extra JVM options
# (e.g. -Dbox.password=4321) come from the arguments or JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath \
  -Dmdep.includeScope=test < /dev/null
exec java $(cat target/test-classes/start.args) ${JAVA_OPTS:-} "$@" \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" dalrotro.xtaxi.AppRunner
