#!/usr/bin/env bash
# Android's part of the Maven build (called by maven-antrun in generate-sources):
# unpacks each aar that maven-dependency copied to target/aar, puts its classes on the
# classpath (target/classes), then runs Debian's aapt over the app's and the aars' res/ to make
# target/app.ap_ (read by Robolectric) and the libraries' R classes. The app's own R, and the
# R of recyclerview and lifecycle-runtime, are the ones under src/main/java.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target
gen=$out/generated-sources/aapt
rm -rf "$out/aar-x" "$gen"
mkdir -p "$out/aar-x" "$gen" "$out/classes"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt knows no <id name="x"/>
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name=#<item type="id" name=#g'
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$package" in
      androidx.recyclerview|androidx.lifecycle.runtime) ;;
      *) packages+=("$package") ;;
    esac
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I "$framework" -J "$gen" -F "$out/app.ap_" --extra-packages "$extra"
rm "$gen/com/example/videoplayer/R.java"
