#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes on the class paths (target/classes; target/test-aar-classes,
# which surefire adds),
# and runs aapt once over the app's res/ and every AAR's res/, writing R.java for the app and each
# library, and the resource package that Robolectric loads.
set -euo pipefail
framework=$1
cd target
mkdir -p classes test-aar-classes generated-sources/r
args=(); packages=()
for aar in aars/*.aar test-aars/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "../${aar##*/}")
  if [[ $aar == test-aars/* ]]; then (cd test-aar-classes && jar xf "../$dir/classes.jar"); continue; fi
  (cd classes && jar xf "../$dir/classes.jar")
  [[ -d $dir/res ]] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -I "$framework" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
