#!/usr/bin/env bash
# Stand-in for the host: a JRE that keeps its time zone data in lib/zi, which none to be had here
# does. It is a real JRE made with jlink (java.base), with a lib/zi/ZoneInfoMappings planted in it
# that carries an older tzdata id. This JDK keeps reading its own zone data from lib/tzdb.dat.
# Usage: bash stubs/make-jre.sh <folder> <tzdata id>, e.g. bash stubs/make-jre.sh /tmp/jre tzdata2007k
set -eu
dir=$1
id=$2
rm -rf "$dir"
jlink --add-modules java.base --output "$dir"
mkdir -p "$dir/lib/zi"
# ZoneInfoMappings: "javazm", NUL, version 1, then one item: tag 68, a 2-byte length, the id.
printf "javazm\\0\\1\\104\\0\\$(printf %o ${#id})%s" "$id" > "$dir/lib/zi/ZoneInfoMappings"
