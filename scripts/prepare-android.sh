#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml): puts the classes of the AARs that
# maven-dependency-plugin listed into target/classes (test-only ones into target/test-classes),
# makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()
unpack() { # $1: list of AAR paths, $2: where their classes go
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      res+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
}
unpack "$out/aars-main.txt" "$out/classes"
unpack "$out/aars-test.txt" "$out/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --custom-package solnono.uk.venuecheckin --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/app.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=solnono.uk.venuecheckin
PROPS
