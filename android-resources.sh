#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and compiles
# the app's resources with theirs through Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
r=target/generated-sources/r
mkdir -p target/classes "$r"
res=() pkgs=()
for f in target/aar/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] || continue
    # aapt 1 takes an id in values only as an item
    [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ "$p" = androidx.fragment ] || pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$r" -F target/resources.ap_
# com.pos.posbill.R and androidx.fragment.R stand in src/main/java, with the numbers that public.xml pins
rm -f "$r/com/pos/posbill/R.java"
