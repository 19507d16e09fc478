#!/usr/bin/env bash
# The start: builds the app and its tests, then runs the host driver (stubs/ir/calrinia/biz/host/Host.kt),
# which boots the app under Robolectric and reads commands from standard input (see README).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/host.classpath </dev/null >&2
exec java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/host.classpath)" ir.calrinia.biz.host.Host
