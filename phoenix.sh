#!/bin/sh
# Runs a guest jar (path or URL) in the Phoenix desktop, sandboxed and asking the user.
#   ./phoenix.sh <guest.jar|URL> [MainClass] [args...]
# Needs the build first: mvn -B package -DskipTests (001_cl/target/lib holds the runtime jars).
# The JVM entry is the stand-in for the device's screen host (stubs/java), which writes the JavaFX
# frames to $PHOENIX_SCREEN_DIR (default ./phoenix-screen) and then calls cl.mc3d.phoenix.PhoenixMain.
REPO=$(cd "$(dirname "$0")" && pwd)
exec java \
    -javaagent:"$REPO/001_cl/target/lib/aspectjweaver-1.9.22.1.jar" \
    -Daj.weaving.loadersToSkip=cl.mc3d.phoenix.security.PhoenixSandboxClassLoader \
    -Dphoenix.native.lib.dir="$REPO/stubs/native/target/lib" \
    -Dos.version="$(uname -r)-android" \
    -Dglass.platform=Phoenix -Dprism.order=phoenix \
    -Dphoenix.javafx.screen.width="${PHOENIX_SCREEN_WIDTH:-1280}" \
    -Dphoenix.javafx.screen.height="${PHOENIX_SCREEN_HEIGHT:-720}" \
    -Dphoenix.screen.dir="${PHOENIX_SCREEN_DIR:-phoenix-screen}" \
    -cp "$REPO/001_cl/target/classes:$REPO/001_cl/target/lib/*:$REPO/stubs/java/target/classes:$REPO/002_ui/target/classes" \
    cl.mc3d.phoenix.device.PhoenixDeviceScreen "$@"
