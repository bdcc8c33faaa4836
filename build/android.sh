#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run at generate-sources:
# 1. each AAR that Maven copied to target/aar gives its classes.jar to target/classes
#    (the test libraries', in target/aar/test, to target/test-aar/classes instead);
# 2. the R classes the AARs read are made from their R.txt, ids unique in the app range;
# 3. aapt packs the manifest, res/ and assets/ into target/resources.ap_ for Robolectric.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rsrc=$target/generated-sources/aar-r
mkdir -p "$target/aapt" "$target/classes" "$target/test-aar/classes" "$rsrc" "$target/aar-x"
next_id=$((0x7f200000))
for aar in "$target"/aar/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    x=$target/aar-x/$name
    rm -rf "$x" && mkdir -p "$x"
    unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
    into=$target/classes
    [[ $aar == */aar/test/* ]] && into=$target/test-aar/classes
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$into" -x 'META-INF/*'
    [ -s "$x/R.txt" ] || continue
    package=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    dir=$rsrc/${package//.//}
    mkdir -p "$dir"
    {
        echo "package $package;"
        echo "public final class R {"
        for type in $(awk '{print $2}' "$x/R.txt" | sort -u); do
            echo "  public static final class $type {"
            while read -r kind t field value; do
                [ "$t" = "$type" ] || continue
                if [ "$kind" = "int[]" ]; then
                    echo "    public static final int[] $field = $value;"
                elif [ "$type" = styleable ]; then
                    echo "    public static final int $field = $value;"
                else
                    printf '    public static final int %s = 0x%08x;\n' "$field" "$next_id"
                    next_id=$((next_id + 1))
                fi
            done < "$x/R.txt"
            echo "  }"
        done
        echo "}"
    } > "$dir/R.java"
done
# Debian's framework-res is API 29's, which has no "microphone" foreground service type (API 30):
# aapt gets the manifest without it; Robolectric reads the manifest itself.
sed 's| android:foregroundServiceType="microphone"||' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${assets[@]}" -I "$framework" \
    -F "$target/resources.ap_"
# 4. the stand-in server's certificate and trust store.
bash build/standin.sh "$target"
