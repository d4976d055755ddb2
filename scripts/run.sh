#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window. Every sub-folder of FOLDER (default
# ./files, which gets a c/ when it has no sub-folder) is a memory-card root of the phone.
# Usage: scripts/run.sh [FOLDER]   (extra Maven options in $MVN_ARGS, e.g. MVN_ARGS=-o)
set -e
cd "$(dirname "$0")/.."
folder=${1:-files}
mkdir -p "$folder"
[ -n "$(find "$folder" -mindepth 1 -maxdepth 1 -type d)" ] || mkdir "$folder/c"
root=$(cd "$folder" && pwd)/
home=$PWD/target/emuhome
mkdir -p "$home/.microemulator"
# MicroEmulator's window reads the JSR-75 root folder (fsRoot) from <user.home>/.microemulator/config2.xml.
cat > "$home/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className><properties><property name="fsRoot" value="$root"/></properties></extension></extensions></config>
XML
mvn -q $MVN_ARGS compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Duser.home="$home" -cp "target/classes:scripts:$(cat target/cp.txt)" \
    org.microemu.app.Main --logCallLocation false --device org/microemu/device/default/c-key.xml chen.MidletHost
