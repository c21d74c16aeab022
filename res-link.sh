#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: unpacks each AAR's
# classes into target/classes, links the app's res with the AARs' res by Debian's aapt into
# target/resources.ap_ (the apk Robolectric loads) and writes the library R classes to target/gen.
# The app's own R stays the hand-written src/main/java/zm/hometownbakery/clockin/R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x $T/gen
mkdir -p $T/classes $T/gen $T/aar/x
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# What aapt v1 rejects in newer AAR resources: <id> tags, formats on re-declared android: attrs,
# and layouts that name an @id before any file declares it.
find $T/aar/x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/aar/x -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/gen/zm/hometownbakery/clockin/R.java
