#!/bin/sh
# Unpacks the AARs given as arguments (their classes into target/classes) and compiles the
# app's resources with theirs through Debian's aapt into target/app.ap_ and R classes.
set -e
t=target
res= pkgs=
mkdir -p $t/classes $t/r
for aar in "$@"; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    # Debian's aapt (API 29) reads neither <id name=...> nor the android:lStar attribute
    [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/"android:lStar"/"android_lStar" format="float"/g' "$d/res/values/values.xml"
    [ ! -d "$d/res" ] || res="$res -S $d/res"
    [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages "${pkgs#:}" -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
