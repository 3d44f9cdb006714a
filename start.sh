#!/bin/bash
# Builds the app and starts it under Robolectric; JavaScript's calls are read from standard input.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -DWEBSERVICE_PORT="${WEBSERVICE_PORT:-8443}" \
  -Djavax.net.ssl.trustStore=stubs/webservice/truststore.p12 -Djavax.net.ssl.trustStorePassword=webservice \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.obnelia.digster.host.StartCommand
