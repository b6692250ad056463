#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Three steps, each skipped while up to date:
#  1. kotlin-android-extensions rewritten for the unshaded compiler that kotlin-maven-plugin runs
#     (scripts/Unshade.java) -> target/kotlin-plugins/kotlin-android-extensions-unshaded.jar
#  2. the AARs that maven-dependency-plugin copied into target/aars/<scope>/ are unzipped:
#     classes.jar and libs/*.jar of compile/provided/runtime AARs -> target/aar-classes,
#     of test AARs -> target/aar-test-classes
#  3. aapt (v1) over the app's and the AARs' resources -> target/resources.ap_ and R.java for the
#     app and every AAR package; R classes compiled into target/aar-classes; Robolectric's
#     com/android/tools/test_config.properties written into target/aar-test-classes
# Needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
base="$PWD"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "aar.sh: needs aapt and $fw: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# true when $1 is missing or any of the other paths (files or trees) is newer
stale() {
  local stamp=$1; shift
  [ -e "$stamp" ] || return 0
  [ -n "$(find "$@" -newer "$stamp" -print -quit 2>/dev/null)" ]
}

# 1. synthetics compiler plugin
kp="$t/kotlin-plugins"
if stale "$kp/kotlin-android-extensions-unshaded.jar" "$kp/kotlin-android-extensions.jar" scripts/Unshade.java; then
  java -cp "$kp/asm.jar:$kp/asm-commons.jar" scripts/Unshade.java \
    "$kp/kotlin-android-extensions.jar" "$kp/kotlin-android-extensions-unshaded.jar"
fi

# 2. AAR classes
if stale "$t/aar-x/.done" pom.xml scripts/aar.sh; then
  rm -rf "$t/aar-x" "$t/aar-classes" "$t/aar-test-classes" "$t/r.stamp"
  mkdir -p "$t/aar-x" "$t/aar-classes" "$t/aar-test-classes"
  for scope in compile provided runtime test; do
    [ -d "$t/aars/$scope" ] || continue
    if [ "$scope" = test ]; then out="$t/aar-test-classes"; else out="$t/aar-classes"; fi
    for aar in "$t/aars/$scope"/*.aar; do
      [ -e "$aar" ] || continue
      x="$t/aar-x/$scope/$(basename "$aar" .aar)"
      mkdir -p "$x"
      unzip -q -o "$aar" -d "$x"
      for jar in "$x/classes.jar" "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
      done
    done
  done
  touch "$t/aar-x/.done"
fi

# 3. resources and R classes
if stale "$t/r.stamp" pom.xml scripts/aar.sh src/main/AndroidManifest.xml src/main/res; then
  res_args=()
  pkgs=()
  for x in "$t"/aar-x/{compile,provided,runtime}/*/; do
    [ -d "$x" ] || continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.mirivia\.tribe_bnb$' | sort -u | paste -sd: -)

  # R classes of the previous run
  if [ -f "$t/generated-sources/r.list" ]; then
    sed "s|^$t/generated-sources/r/||; s|R\.java$||" "$t/generated-sources/r.list" \
      | while read -r d; do rm -f "$t/aar-classes/$d"R.class "$t/aar-classes/$d"R\$*.class; done
  fi
  rm -rf "$t/generated-sources/r" "$t/resources.ap_"
  mkdir -p "$t/generated-sources/r"

  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$fw" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"

  find "$t/generated-sources/r" -name '*.java' > "$t/generated-sources/r.list"
  javac -nowarn -encoding UTF-8 --release 8 -d "$t/aar-classes" @"$t/generated-sources/r.list"

  mkdir -p "$t/aar-test-classes/com/android/tools"
  cat > "$t/aar-test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.mirivia.tribe_bnb
PROPS
  touch "$t/r.stamp"
fi
