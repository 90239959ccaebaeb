#!/usr/bin/env bash
# Links the app's resources with those of its AndroidX libraries, as the Android build would:
# unpacks every AAR in target/aars, mends what Debian's aapt (v1) can't read in them, writes R.java
# for the app and each library and the resources file that Robolectric loads, and puts the
# libraries' classes into target/classes. Called by Maven in generate-sources; argument: target/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
out=$target/exploded
rm -rf "$out" "$target/generated-sources/r" "$target/res-ids" "$target/id-names"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r" "$target/res-ids/values"

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
        # <id name="x"/> in values is read by aapt v1 as an item of the wrong kind.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        # A styleable may not give android: attributes a format again.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g; s#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        awk '$2 == "id" { print $3 }' "$dir/R.txt" >> "$target/id-names"
    fi
done

# Ids that library layouts use without declaring them anywhere.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    sort -u "$target/id-names" | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$target/res-ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" -S "$target/res-ids" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
