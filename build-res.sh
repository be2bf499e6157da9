#!/bin/bash
# Unpacks the AARs that Maven copied (target/aar, target/aar-test) onto the class paths and
# runs aapt over the app's resources and theirs: R.java into target/generated-sources/r and
# the resource package target/treadmill.ap_ that Robolectric loads.
set -e
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
unpack() { # folder of AARs, class folder
    for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
        dir=$T/aar-x/${aar#$T/}
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" "$2"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
            done
        fi
    done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
RES_ARGS=()
for res in $(find $T/aar-x/aar -maxdepth 8 -type d -name res | sort); do
    [ -n "$(ls -A "$res")" ] && RES_ARGS+=(-S "$res")
done
mkdir -p $T/generated-sources/r src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets \
    -S src/main/res "${RES_ARGS[@]}" -I "$FRAMEWORK_RES" \
    --extra-packages android.support.compat:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.constraint:android.support.coordinatorlayout \
    -J $T/generated-sources/r -F $T/treadmill.ap_
