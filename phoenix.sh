#!/bin/sh
# Runs a guest jar (path or URL) in the Phoenix desktop, sandboxed and asking the user.
#   ./phoenix.sh <guest.jar|URL> [MainClass] [args...]
# Needs the build first: mvn -B package -DskipTests (001_cl/target/lib holds the runtime jars).
REPO=$(cd "$(dirname "$0")" && pwd)
exec java \
    -javaagent:"$REPO/001_cl/target/lib/aspectjweaver-1.9.22.1.jar" \
    -Daj.weaving.loadersToSkip=cl.mc3d.phoenix.security.PhoenixSandboxClassLoader \
    -Dphoenix.native.lib.dir="$REPO/stubs/native/target/lib" \
    -Dos.version="$(uname -r)-android" \
    -cp "$REPO/001_cl/target/classes:$REPO/001_cl/target/lib/*:$REPO/stubs/java/target/classes:$REPO/002_ui/target/classes" \
    cl.mc3d.phoenix.PhoenixMain "$@"
