#!/bin/bash
# Puts each AAR's classes.jar and libs/*.jar into target/classes, so that this module's jar holds them,
# and writes an R class from each AAR's R.txt (its code reads its own ids at run time). R.txt holds 0x0 for
# ids, so each id gets a value of its own under package byte 0x7e, apart from the app's 0x7f resources.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf ../../"$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd classes && jar xf ../"$jar")
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -s "$dir/R.txt" ] && [ -n "$package" ] || continue
    out=generated-sources/r/${package//.//}
    mkdir -p "$out"
    awk -v package="$package" '
        BEGIN { print "package " package ";\npublic final class R {" }
        $2 != type { if (type != "") print "}"; type = $2; types++; entry = 0
                     print "public static final class " type " {" }
        { value = $4; for (i = 5; i <= NF; i++) value = value " " $i
          if ($1 == "int" && type != "styleable") value = sprintf("0x7e%02x%04x", types, entry++)
          print "public static " $1 " " $3 " = " value ";" }
        END { if (type != "") print "}"; print "}" }' "$dir/R.txt" > "$out/R.java"
done
rm -rf classes/META-INF
