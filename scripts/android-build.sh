#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and builds the app's resources with aapt,
# the way an Android build would: each AAR's classes go to target/classes (test-only ones to a folder of
# their own that surefire adds), aapt makes R for the app and every library and packs resources and assets,
# and Robolectric is told where they are through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Libraries before the libraries they depend on: the first resource folder given wins.
ORDER="com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library
com.android.support.preference-v7 com.android.support.design com.android.support.transition
com.android.support.recyclerview-v7 com.android.support.appcompat-v7
com.android.support.animated-vector-drawable com.android.support.support-vector-drawable
com.android.support.support-v4 com.android.support.support-fragment com.android.support.support-media-compat
com.android.support.support-core-ui com.android.support.support-core-utils com.android.support.support-compat
com.android.volley.volley com.google.android.gms.play-services-analytics com.google.android.gms.play-services-base
com.google.android.gms.play-services-basement"

unpack() { # aar, classes folder
    local dir=$T/aar/unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ] && [ "$(unzip -Z1 "$jar" 2>/dev/null | grep -c '\.class$')" -gt 0 ]; then
            unzip -q -o "$jar" -d "$2"
        fi
    done
}

RES_ARGS=(-S src/main/res)
PACKAGES=()
for name in $ORDER; do
    unpack "$T/aar/main/$name.aar" "$T/classes"
    dir=$T/aar/unpacked/$name
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do
    unpack "$aar" "$T/test-aar-classes"
done

# Assets: the app's own, and jQuery from its package.
rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
cp "$T"/webjars/META-INF/resources/webjars/jquery/1.12.4/jquery.min.js "$T/assets/jquery-1.12.4.min.js"

GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aapt-gen" && mkdir -p "$GEN" "$T/aapt-gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" -J "$T/aapt-gen" -F "$T/resources.ap_" -A "$T/assets" \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
# aapt also writes com/ixtadex/app/Manifest.java, which the app's sources already hold.
rm -f "$T/aapt-gen/com/ixtadex/app/Manifest.java"
cp -r "$T/aapt-gen/." "$GEN/"

CONFIG=$T/generated-test-resources/com/android/tools
mkdir -p "$CONFIG"
cat > "$CONFIG/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.ixtadex.app
PROPS

# The stand-in servers' TLS certificate for the publisher's host names (stubs/hosts), trusted by the tests.
if [ ! -f "$T/stubs.jks" ]; then
    keytool -genkeypair -keystore "$T/stubs.jks" -storepass stubpass -keypass stubpass -alias stubs \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.newsapp.example" \
        -ext "SAN=dns:api.newsapp.example,dns:api.news-site.example,dns:feed-api.example,dns:push-api.example" >/dev/null 2>&1
fi
