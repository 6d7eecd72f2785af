#!/usr/bin/env bash
# ./start.sh backend [PORT]        the stand-in POS backend (stubs/standin), on 127.0.0.1:PORT (8091)
# ./start.sh app [COMMANDS-FILE]   the app under Robolectric, commands from the file or standard input
#   POS_DEVICE=upos|landi|sunmi (upos) picks the terminal; POS_CARD=FILE puts a MIFARE card on its reader.
set -euo pipefail
cd "$(dirname "$0")"
what=${1:-app}
shift || true
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
cp="target/classes:target/test-classes:$(cat target/cp.txt)"
if [ "$what" = backend ]; then
    exec java -cp "$cp" standin.PosBackendServer "${1:-8091}" stubs/standin/backend-seed.json
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Dpos.device="${POS_DEVICE:-upos}" ${POS_CARD:+-Dpos.card="$POS_CARD"} \
    -cp "$cp" com.velnelio.run.AppRunner "$@"
