#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the .aar files that copy-dependencies put in target/aar,
# puts their classes on the classpath (target/classes), compiles the app's and the aars' resources
# with Debian's aapt into R.java and a resource apk, and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects the <id name=.../> short form that some aars use.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat >"$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.myapplication
EOF
