#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class paths (main: target/classes,
# test: target/test-classes) and builds R and target/app.ap_ with aapt from src/main/res and the main AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
res=() pkgs=()
for kind in main test; do
  out=$top/target/classes
  [ $kind = test ] && out=$top/target/test-classes
  mkdir -p "$out"
  for aar in "$top"/target/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # Debian's aapt rejects <id name="x"/> in values.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      res+=(-S "$dir/res")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
