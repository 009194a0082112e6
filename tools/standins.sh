#!/usr/bin/env bash
# Starts the stand-ins for the app's hosts (stubs/servers, README "Stand-ins") until Ctrl-C:
#   tools/standins.sh [settings file [device list]]
# e.g. tools/standins.sh stubs/auth/company-tax85.json; JVM options (-Dftp.password=...) in JAVA_OPTS
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/standins.classpath \
  -Dmdep.includeScope=test < /dev/null
exec java ${JAVA_OPTS:-} -cp "target/test-classes:target/classes:$(cat target/standins.classpath)" standins.StandIns "$@"
