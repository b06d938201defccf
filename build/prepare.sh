#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that copy-dependencies put under target/aar,
# compiles the resources with Debian's aapt (R for the app, kmlib and every library with an R.txt), and writes
# the class path of the AAR jars and Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp=()
res=(-S "$base/src/main/res")
pkgs=com.brabevia.kmlib
while IFS= read -r aar; do
  rel=${aar#"$t/aar/"}
  dir="$t/aar-x/${rel%.aar}"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && cp+=("$dir/classes.jar")
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && cp+=("$j"); done
  # androidx AARs are here for their classes alone (PermissionUtils, ImmersionBar's FragmentActivity check,
  # Robolectric's monitor); their res would clash with the support library's.
  case $rel in androidx/*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    pkgs="$pkgs:$pkg"
  fi
done < <(find "$t/aar" -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$base/src/main/assets" -J "$t/generated-sources/r" \
  --extra-packages "$pkgs" -F "$t/resources.ap_"
(IFS=:; echo -n "${cp[*]}") > "$t/aar.classpath"
(IFS=,; echo -n "${cp[*]}") > "$t/aar.classpath.csv"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.elnofen.project
PROPS
