#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run by pom.xml before the Kotlin compile:
# unzips the AARs that copy-dependencies left in target/aar/{main,test}, puts their classes on the
# class path (target/classes, target/test-classes), links the resources with Debian's aapt into
# target/resources.ap_ with the libraries' R classes, and builds the native library nlsdevinfo.
set -euo pipefail
target=$1
java_home=$2
frameworks=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/>, and framework-res (API 29) has no android:lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
            res_args+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done

gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$frameworks" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is committed with these ids (res/values/public.xml pins them).
rm -f "$gen/com/newland/nlsdevinfo/R.java"

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libnlsdevinfo.so" src/main/cpp/nlsdevinfo.c
