#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class paths,
# runs Debian's aapt over the app's and the AARs' resources to make R and the resource APK,
# gives each AAR package an R that extends the app's, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
    if [ "$(id -u)" = 0 ]; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get install -y -q aapt android-framework-res unzip >/dev/null 2>&1 \
            || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res unzip >/dev/null; }
    else
        echo "aapt, android-framework-res and unzip are needed: apt-get install aapt android-framework-res unzip" >&2
        exit 1
    fi
fi

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
COMPILE_AARS=$(read_list $T/aar-compile.txt)
TEST_AARS=$(comm -13 <(echo "$COMPILE_AARS" | sort) <(read_list $T/aar-test.txt | sort))

# 1. AARs: unpacked once per change of the list.
AAR_STAMP=$(echo "$COMPILE_AARS $TEST_AARS" | cat - tools/android-build.sh tools/Jetify.java | md5sum | cut -d' ' -f1)
if [ "$(cat $T/android/aar.stamp 2>/dev/null)" != "$AAR_STAMP" ]; then
    rm -rf $T/android $T/classes $T/test-classes $T/generated-sources/aapt
    mkdir -p $T/android/aar $T/classes $T/test-classes
    unpack() { # aar, class directory
        local name dir
        name=$(basename "$1" .aar)
        dir=$T/android/aar/$name
        mkdir -p "$dir"
        if [ "$name" = library-2.4.1.1 ]; then # the page indicator, built on android.support
            java -cp "$T/jetifier/*" tools/Jetify.java "$1" "$T/android/$name-androidx.aar" >/dev/null 2>&1
            unzip -q -o "$T/android/$name-androidx.aar" -d "$dir"
        else
            unzip -q -o "$1" -d "$dir"
        fi
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
        for j in "$dir"/libs/*.jar; do
            [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x "META-INF/*" 2>/dev/null || true
        done
        if [ -d "$dir/res" ]; then
            # Debian's aapt knows API 29: drop a newer framework attribute and aapt2's id shorthand.
            grep -rl --include='*.xml' -e 'android:lStar' -e '<id name=' "$dir/res" 2>/dev/null | while read -r f; do
                sed -i -e '/<attr name="android:lStar"/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$f"
            done || true
        fi
    }
    for a in $COMPILE_AARS; do unpack "$a" $T/classes; done
    for a in $TEST_AARS; do unpack "$a" $T/test-classes; done
    echo "$AAR_STAMP" > $T/android/aar.stamp
fi

# 2. aapt: once per change of the app's resources, assets or manifest.
RES_STAMP=$( (echo "$AAR_STAMP"; find src/main/res src/main/assets src/main/AndroidManifest.xml -type f 2>/dev/null | sort | xargs cat 2>/dev/null || true) | md5sum | cut -d' ' -f1)
if [ "$(cat $T/android/res.stamp 2>/dev/null)" != "$RES_STAMP" ] || [ ! -f $T/android/resources.ap_ ]; then
    GEN=$T/generated-sources/aapt
    rm -rf $GEN && mkdir -p $GEN
    ARGS=(-S src/main/res)
    for a in $COMPILE_AARS; do
        d=$T/android/aar/$(basename "$a" .aar)/res
        [ -d "$d" ] && ARGS+=(-S "$d")
    done
    ASSETS=()
    [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
        "${ARGS[@]}" "${ASSETS[@]}" -J $GEN -F $T/android/resources.ap_
    APP_R=$GEN/com/selretro/workforce/R.java
    sed -i 's/public static final class /public static class /' "$APP_R"
    TYPES=$(grep -o 'public static class [a-z]*' "$APP_R" | awk '{print $4}')
    for a in $COMPILE_AARS; do
        m=$T/android/aar/$(basename "$a" .aar)/AndroidManifest.xml
        [ -d "$(dirname "$m")/res" ] || continue
        pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && [ "$pkg" != com.selretro.workforce ] || continue
        out=$GEN/${pkg//.//}/R.java
        mkdir -p "$(dirname "$out")"
        { echo "package $pkg;"; echo "public final class R {"
          for t in $TYPES; do echo "  public static class $t extends com.selretro.workforce.R.$t {}"; done
          echo "}"; } > "$out"
    done
    echo "$RES_STAMP" > $T/android/res.stamp
fi
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.selretro.workforce
EOF
mkdir -p $T/tmp
