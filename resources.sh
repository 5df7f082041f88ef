#!/usr/bin/env bash
# Build step that pom.xml runs in target/ in the initialize phase: unpacks each AAR copied to aar/
# and puts its classes on the class path, compiles the app's and the AARs' resources with Debian's
# aapt into res.apk with an R for every package, and points Robolectric at that apk.
set -e
res="-S ../src/main/res"; pkgs=""
mkdir -p gen classes/com/android/tools
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -J gen -F res.apk \
    -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/res.apk" > classes/com/android/tools/test_config.properties
