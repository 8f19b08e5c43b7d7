#!/usr/bin/env bash
# Run by the pom at generate-sources: the Android build steps that Maven can't do.
# Puts every AAR's classes into target/classes, makes R.java and the resources apk with aapt,
# writes Robolectric's test config, and signs the app's APK (app.apk) and a foreign one (other.apk).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
RES_APK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"

# React Native's Android library ships inside its npm package.
if [ ! -f "$T/aar/react-native.aar" ]; then
  (cd "$T" && npm pack -s react-native@0.70.15 >/dev/null)
  tar -xzf "$T/react-native-0.70.15.tgz" -O \
    package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar > "$T/aar/react-native.aar"
  rm "$T/react-native-0.70.15.tgz"
fi

res=() packages=()
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 wants ids declared as items.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$RES_APK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app-res.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/app-res.apk
android_custom_package=com.velranor.app
EOF

for key in app other; do
  [ -f "$T/$key.jks" ] || keytool -genkeypair -keystore "$T/$key.jks" -storepass android -alias "$key" \
    -dname "CN=$key" -keyalg RSA -keysize 2048 -validity 10000 >/dev/null 2>&1
  apksigner sign --ks "$T/$key.jks" --ks-pass pass:android --v4-signing-enabled false \
    --out "$T/$key.apk" "$T/app-res.apk"
done
