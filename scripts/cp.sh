#!/bin/bash
# Prints the compile class path: android-all, every jar dependency, target/aar-classes (AAR classes + R).
# Usage: javap -cp "$(bash scripts/cp.sh)" androidx.appcompat.app.AppCompatActivity
# Add "test" as first argument for the test class path (adds test jars and target/aar-test-classes).
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/cp-test.txt ] || [ ! -d target/aar-classes ] || [ pom.xml -nt target/cp-test.txt ]; then
  mvn -B -q generate-sources >&2 || true   # AAR classes are there even if aapt fails
fi
if [ "${1:-}" = test ]; then
  echo "$(cat target/cp-test.txt):$PWD/target/aar-classes:$PWD/target/aar-test-classes"
else
  echo "$(cat target/cp-compile.txt):$PWD/target/aar-classes"
fi
