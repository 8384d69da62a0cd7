#!/bin/bash
# Maven puts no AAR on a class path. This unpacks the AARs that the build copied to target/aar,
# puts their classes in the output folders (androidx.test's monitor, a test library, in the test
# one), runs Debian's aapt over the app's and the AARs' res/ to make R and the resources apk, and
# writes the config through which Robolectric finds the app.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=pl.zenteno.android.rodo
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    out=$T/classes
    case $aar in */monitor-*|*/espresso-*) out=$T/test-classes;; esac
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=pl.zenteno.android.speedometer3
END
