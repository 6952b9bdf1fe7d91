#!/bin/bash
# The start command: builds if needed, starts the backend stand-in on 127.0.0.1 and runs MainActivity
# in Robolectric against it. Steps (one a line) come from the file given, or from standard input.
# usage: tools/start.sh [steps-file]     (QUADANIA_PORT picks the stand-in's port; default: a free one)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$base"
if [ ! -f target/test-classes/com/quadania/app/start/StartKt.class ] || [ -n "$(find src stubs tools pom.xml -newer target/test-classes/com/quadania/app/start/StartKt.class -type f | head -1)" ]; then
  mvn -q -B test-compile >&2 </dev/null
fi
if [ ! -s target/test-classpath.txt ] || [ pom.xml -nt target/test-classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt >&2 </dev/null
fi
steps=()
[ $# -gt 0 ] && steps=("$(cd "$(dirname "$1")" && pwd)/$(basename "$1")")
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dquadania.port="${QUADANIA_PORT:-0}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.quadania.app.start.StartKt "${steps[@]}"
