#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on a class path and has no aapt, so this
# unpacks each AAR's classes into target/classes, links the manifest and the resources of the
# libraries that read their own R (media3's notification among them) into target/resources.ap_
# with Debian's aapt, and compiles their R classes.
set -euo pipefail
top=$PWD
mkdir -p target/classes target/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && continue
  mkdir "$dir" && (cd "$dir" && jar xf "$top/$aar")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$top/$dir/classes.jar")
done
# androidx.core declares android:lStar, which Debian's framework-res (API 29) lacks.
sed -i '/"android:lStar"/d' target/aar/core-1.*/res/values/values.xml
res=()
for lib in media3-session-* media3-exoplayer-* media-1.* core-1.*; do
  for dir in target/aar/$lib; do [ -d "$dir/res" ] && res+=(-S "$dir/res"); done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
  --extra-packages androidx.media3.session:androidx.media3.exoplayer:androidx.media:androidx.core
javac -nowarn -d target/classes $(find target/r -name R.java)
