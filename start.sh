#!/usr/bin/env bash
# Runs the app under Robolectric with the stand-in servers up; page calls are read from standard
# input, one a line (see README).
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false --enable-native-access=ALL-UNNAMED \
  -Djdk.net.hosts.file=target/tls/hosts -Djavax.net.ssl.trustStore=target/tls/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt):target/aars/monitor/classes.jar" \
  com.renlalin.fcl.start.StartKt
