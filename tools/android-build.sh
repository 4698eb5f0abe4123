#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AndroidX/Material AARs that
# maven-dependency-plugin copied into target/aars (classes into target/classes, test AARs into
# target/test-classes), packs the runtime stand-in (stubs/runtime) into the assets and compiles
# the resources and those assets with Debian's aapt v1 into target/resources.ap_ (Robolectric reads
# the app's assets from there), compiles the library R classes and writes Robolectric's
# test_config.properties.
set -euo pipefail
top=$(pwd)
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/aapt-gen" "$t/r-src" "$t/assets"

res_args=() pkgs=()
unpack() {  # $1 = aar, $2 = class output folder
  local d=$t/aar/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}
for a in "$t"/aars/*/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*/*.aar; do  # the test scope repeats the main AARs: only its own ones
  [ -e "$t/aars/$(basename "$(dirname "$a")")" ] || unpack "$a" "$t/test-classes"
done

# Runtime stand-in → the assets the app reads.
rm -rf "$t/assets" && mkdir -p "$t/assets"
(cd stubs/runtime/bootstrap && zip -qrX "$t/assets/bootstrap-aarch64.zip" .)
tar -czf "$t/assets/dsh-runtime-android-arm64.tgz" -C stubs/runtime/dsh-runtime dsh
cp stubs/runtime/runtime-id.txt "$t/assets/"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$t/assets" -I "$framework" --extra-packages "$extra" -J "$t/aapt-gen" -F "$t/resources.ap_"

# Only the R classes that src/main/java does not hold already.
rm -rf "$t/r-src" && mkdir -p "$t/r-src"
(cd "$t/aapt-gen" && find . -name R.java) | while read -r r; do
  [ -f "src/main/java/$r" ] || { mkdir -p "$t/r-src/$(dirname "$r")"; cp "$t/aapt-gen/$r" "$t/r-src/$r"; }
done
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/r-src" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=cn.renvelia.soulmirror.local
PROPS
