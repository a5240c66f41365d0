#!/usr/bin/env bash
# Builds the stand-ins and the plugin, then starts the Paper stand-in server in run/ with this build's MyCoreTools,
# beside the services stand-in (licence, Studio, library, AI) on 127.0.0.1:${STANDIN_PORT:-8765}.
# The server reads console lines from standard input ('help' lists them) and stops at its end.
set -euo pipefail
cd "$(dirname "$0")"
port=${STANDIN_PORT:-8765}
build() { mvn -q -B -ntp "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' >&2; } # Maven's colour codes left out
build -f stubs/pom.xml install
build -DskipTests package
mkdir -p run/plugins/MyCoreTools
cp target/mycoretools-1.0.0.jar run/plugins/MyCoreTools.jar
if [ ! -f run/plugins/MyCoreTools/config.yml ] && [ ! -f run/plugins/MyCoreBuilder/config.yml ]; then
  sed -e "s#^licence-api:.*#licence-api: \"http://127.0.0.1:$port/licence\"#" \
      -e "s#^library-api:.*#library-api: \"http://127.0.0.1:$port/library\"#" \
      -e "s#^ai-api:.*#ai-api: \"http://127.0.0.1:$port/ai\"#" \
      src/main/resources/config.yml > run/plugins/MyCoreTools/config.yml
fi
jar=stubs/target/paper-standin-1.21.4-server.jar
java -cp "$jar" standin.services.Services --port "$port" --studio-dir run/studio --library stubs/library &
services=$!
trap 'kill $services 2>/dev/null' EXIT
cd run
java -jar "../$jar" .
