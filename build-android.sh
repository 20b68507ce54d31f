#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources), see pom.xml.
# Usage: build-android.sh <project.basedir> <project.build.directory> <java.home> <framework-res.apk>
#
# Before this runs, maven-dependency-plugin has copied the AAR files to target/aar/main (compile scope)
# and target/aar/test (test scope, e.g. Robolectric's androidx.test:monitor). This script:
#  1. unpacks each AAR (maven-dependency-plugin cannot unpack type "aar");
#  2. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes,
#     which is how they get onto the compile and test class path;
#  3. runs aapt (v1) over src/main/res + the AARs' res folders, giving R.java for the app and for every
#     library package (--extra-packages) and the resource package target/app-resources.ap_ (with assets)
#     that Robolectric loads (see src/test/config/com/android/tools/test_config.properties).
set -euo pipefail
basedir=$1 target=$2 jar=$3/bin/jar framework=$4
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "needs aapt and $framework: apt-get install aapt android-framework-res (+ unzip: faster)" >&2; exit 1; }

# x ZIP DIR: extract ZIP into DIR (unzip if installed: ~0.3 s for all AARs; the JDK's jar tool: ~5 s)
if command -v unzip >/dev/null; then x() { unzip -q -o "$1" -d "$2"; }
else x() { mkdir -p "$2" && (cd "$2" && "$jar" xf "$1"); }; fi

unpack() { # $1 = folder holding *.aar files, $2 = folder that gets their classes
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    local d=${aar%.aar}
    x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

args=(-S "$basedir/src/main/res")   # the first -S wins on conflicts, so the app comes first
if [ -d "$basedir/src/main/assets" ]; then args+=(-A "$basedir/src/main/assets"); fi
pkgs=(com.cymelin.cymelin_plugin com.example.xcomm)   # this project's own R packages beside the app's
for d in "$target"/aar/main/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then args+=(-A "$d/assets"); fi
  # a library with a non-empty R.txt has code that uses an R class in its own package
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
  fi
done
args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
  -J "$target/generated-sources/r" -F "$target/app-resources.ap_"
