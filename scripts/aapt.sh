#!/bin/bash
# Unpacks the AAR libraries onto the class paths, makes R with aapt and writes Robolectric's
# test config. Run by Maven in generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android" "$T/aar/x"

unpack() { # $1 = AAR folder, $2 = class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$T/aar/main" ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    local dir="$T/aar/x/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$2" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      RES+=(-S "$dir/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
RES=() PKGS=()
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# What aapt v1 rejects in these AARs, mended in the unpacked copies only.
find "$T/aar/x" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
IDS=$T/aar/ids/res/values
mkdir -p "$IDS"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T"/aar/x/*/res/layout* 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$IDS/ids.xml"

EXTRA=$(printf '%s:' "${PKGS[@]}" com.tencent.liteav.demo.superplayer)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" -S "$T/aar/ids/res" -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "${EXTRA%:}" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=com.FYshipin.fy1
EOF
