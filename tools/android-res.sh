#!/bin/sh
# Build step run by Maven at generate-sources (see pom.xml):
# unpacks the androidx AARs, runs Debian's aapt over the app's and the libraries' resources
# to make R and the resource table, writes Robolectric's test config, and lays out the
# Kotlin sources that are in the build (all but those named in tools/out-of-build.txt).
set -e
T="$1"
PKG=app.ixverix.da780bj88em3tbvi3ddwc
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Sources in the build.
rm -rf "$T/kotlin-src"
mkdir -p "$T/kotlin-src"
cp -r src/main/java/. "$T/kotlin-src/"
grep -v '^\s*\(#\|$\)' tools/out-of-build.txt | while read -r f; do
  rm -f "$T/kotlin-src/app/ixverix/da780bj88em3tbvi3ddwc/$f"
done

# AARs: classes onto the class path, resources and manifests aside for aapt.
mkdir -p "$T/aar" "$T/classes"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar/$n"
  if [ ! -f "$d/.done" ] || [ "$a" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
    if [ -d "$d/res/values" ]; then
      for v in "$d"/res/values*/*.xml; do
        sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
               -e '/<attr name="android:lStar"\s*\/>/d' "$v"
      done
    fi
    touch "$d/.done"
  fi
done

# One aapt call over the app's and every library's resources.
RES_ARGS=""
EXTRA=""
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES_ARGS="$RES_ARGS -S $d/res"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && EXTRA="$EXTRA:$p"
  fi
done
EXTRA=$(echo "$EXTRA" | sed 's/^://' | tr ':' '\n' | sort -u | paste -sd: -)
# Robolectric: binary resources from aapt over a manifest that also declares the
# ComponentActivity that Compose UI tests start.
mkdir -p "$T/test-classes/com/android/tools" "$T/test-manifest"
sed 's|</application>|<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>|' \
  src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$GEN" \
  -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res $RES_ARGS \
  --extra-packages "$EXTRA" -I "$FRAMEWORK" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
