#!/usr/bin/env bash
# Run by Maven in the initialize phase (see pom.xml): unpacks the AndroidX/coil/lottie AARs onto the class path
# and links the Android resources with Debian's aapt, generating the R classes and target/resources.ap_ that
# Robolectric loads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=() packages=(com.taptap.payment.stripe com.taptap.sdk.update)
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows Android 10's framework and the older syntax only.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    touch "$dir"
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
root=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$root/$T/resources.ap_" "$root/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
# Linking again only when a resource, the manifest or an AAR changed keeps the R sources (and javac) quiet.
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/AndroidManifest.xml "$T/aar-x" -maxdepth 0 -newer "$T/resources.ap_" 2>/dev/null)" ] \
  && [ -z "$(find src/main/res src/main/assets -newer "$T/resources.ap_" 2>/dev/null)" ]; then
  exit 0
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" "${assets[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
