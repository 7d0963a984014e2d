#!/bin/sh
# Unpacks the AAR libraries into the class paths and makes R and the resources apk with aapt.
set -e
cd "$(dirname "$0")/.."
T=target
unpack() {
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        mkdir -p "$dir" "$2"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] || continue
            (cd "$2" && jar xf "$OLDPWD/$j")
        done
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/test-aar" "$T/test-classes"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" -S src/main/res -S "$T/aar/appcompat-v7-25.3.1/res" \
    -S "$T/aar/grantor-2.5/res" --extra-packages android.support.v7.appcompat:com.github.dfqin.grantor
