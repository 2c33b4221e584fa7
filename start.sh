#!/bin/sh
# Starts the app under Robolectric (see README): ./start.sh [--open qting://...]
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -XX:TieredStopAtLevel=1 -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  com.ximalaya.ting.android.mountains.AppStart "$@"
