#!/bin/bash
# Builds the stand-in update server's content into target/server (the stand-in game, a music
# bundle, the stand-in runtime, the stand-in updater and a blank banner), then serves it.
#
# Usage: bash stubs/serve.sh [PORT] [LAUNCHER_VERSION]
set -e
cd "$(dirname "$0")/.."
PORT=${1:-8642}
OUT=target/server
BUILD=target/stubs-build
rm -rf "$OUT" "$BUILD"
mkdir -p "$OUT/app" "$OUT/data" "$OUT/runtime" "$BUILD/game" "$BUILD/updatekit" "$BUILD/music"

javac --release 8 -d "$BUILD/game" stubs/game/Madness.java
jar cf "$OUT/app/appcore.jar" -C "$BUILD/game" .
javac --release 8 -d "$BUILD/updatekit" stubs/updatekit/UpdateKit.java
jar cfe "$OUT/UpdateKit.jar" UpdateKit -C "$BUILD/updatekit" .

echo "placeholder track" > "$BUILD/music/track01.txt"
jar cfM "$OUT/data/music.zip" -C "$BUILD/music" .
jar cfM "$OUT/runtime/linux64.zip" -C stubs/runtime .

# A blank placeholder as the news banner.
cp src/main/resources/ds/nfm/addons/launcher/gui/assets/workflow.png "$OUT/banner.png"

exec java stubs/PatchServer.java "$OUT" "$PORT" $2
