#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by pom.xml before compiling:
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path (the output
# folder), and links the app's resources together with the libraries' through Debian's aapt into one
# resource table for Robolectric, compiling the libraries' R classes from it. The app's own R.java is the
# committed one; res/values/public.xml keeps aapt's ids equal to it.
set -euo pipefail
base=$1 build=$2 classes=$3
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$build/aars" "$build/res"
mkdir -p "$build/aars" "$build/res/libs" "$build/res/gen" "$classes"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$build"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$build/aars/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ ! -f "$dir/classes.jar" ] || (cd "$classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$build/res/libs/$name"
    sources+=(-S "$build/res/libs/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# Debian's aapt predates the <id> tag and knows the framework of API 29, which has no android:lStar.
find "$build/res/libs" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$build/res/gen" -F "$build/res/resources.ap_"
[ -f "$build/res/resources.ap_" ] || { echo "aapt wrote no $build/res/resources.ap_" >&2; exit 1; }
find "$build/res/gen" -name R.java ! -path '*/com/garrinex/account/*' > "$build/res/libs.txt"
javac -nowarn -d "$classes" @"$build/res/libs.txt"
