#!/usr/bin/env bash
# generate-sources step (run by Maven in target/): unpacks the AARs onto the class path, makes R and
# resources.ap_ with Debian's aapt, and relocates the synthetic-views compiler plugin for kotlinc.
set -e
base=$1
shopt -s nullglob; mkdir -p classes generated-sources/r
unpack() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (f="$PWD/$1"; cd "$2" && jar xf "$f"); fi; }
for a in aars/*.aar; do d="${a%.aar}"; unpack "$a" "$d"; for j in "$d"/classes.jar "$d"/libs/*.jar; do unpack "$j" classes; done; done
aar_res=; for r in aars/*/res; do aar_res="$aar_res -S $r"; done
PKGS=$(for d in aars/*/; do [ -f $d/R.txt ] && [ ! -s $d/R.txt ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $aar_res -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$PKGS"
if [ ! -f kx/kae.jar ]; then
  echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > kx/rules.txt
  java -cp kx/jarjar.jar:kx/asm.jar:kx/asm-commons.jar org.pantsbuild.jarjar.Main process kx/rules.txt \
    kx/kotlin-android-extensions.jar kx/kae.jar
fi
