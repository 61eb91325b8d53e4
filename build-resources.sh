#!/usr/bin/env bash
# Called by Maven (generate-sources): unzips each aar that copy-dependencies placed in target/aars, puts its
# classes into target/classes, makes R and target/resources.ap_ with Debian's aapt, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=target/classes; gen=target/generated-sources/r
mkdir -p $out $gen target/test-classes/com/android/tools
res=(); pkgs=()
for aar in target/aars/*.aar; do
    dir=target/aars/unpacked/$(basename $aar .aar)
    [ -d $dir ] || { mkdir -p $dir; unzip -qo $aar -d $dir; }
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $out -x 'META-INF/*'
    done
    if [ -d $dir/res ] && [ -n "$(ls $dir/res)" ]; then
        res+=(-S $dir/res)
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1))
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages $extra -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
