#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to <target>/aars,
# puts their classes on the class path (<target>/classes), links the app's resources with theirs
# through Debian's aapt into <target>/resources.ap_, and writes R for the app and each library.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
app=com.zalmelix.eschoolforteachers
ex=$target/aar-ex
gen=$target/generated-sources/r
rm -rf "$ex" "$gen"
mkdir -p "$ex" "$gen" "$target/classes"

res_args=(-S "$base/src/main/res")
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$ex/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2> /dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects some library resources as shipped; rewrite the unpacked copies.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"

# Library code reads its own R; each library R extends the app's, so the app's must not be final.
rjava=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$rjava"
for dir in "$ex"/*; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != "$app" ] || continue
    out=$gen/${pkg//.//}
    mkdir -p "$out"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for type in $(awk '{print $2}' "$dir/R.txt" | sort -u); do
            echo "    public static final class $type extends $app.R.$type {}"
        done
        echo "}"
    } > "$out/R.java"
done
