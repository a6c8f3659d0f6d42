#!/bin/sh
# Unpacks the AAR dependencies that Maven lists in $1/main.txt and $1/test.txt into class folders
# ($1/main, $1/test), makes R with Debian's aapt ($1/r/main for this library, $1/r/test for the AARs'
# packages) and the resource apk and manifest that Robolectric reads (test_config.properties).
# Debian's aapt is v1: the AARs' unpacked res are first rewritten to what it reads (BUILD.md).
set -e
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/main" "$T/test" "$T/res" "$T/r"
mkdir -p "$T/main" "$T/test" "$T/res" "$T/r/main/com/norranor/sdk" "$T/r/test"
for aar in $(tr ':' ' ' < "$T/test.txt"); do
  case ":$(cat "$T/main.txt"):" in *":$aar:"*) out=$T/main ;; *) out=$T/test ;; esac
  d=$T/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
done
cd "$T/res"
rm -rf */res/*-v3[1-9]* */res/*-v[4-9][0-9]*
grep -rl '<macro ' --include='*.xml' . | xargs -r cat | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > ../macros.tsv
find . -path '*/res/*' -name '*.xml' | xargs perl -pi -e '
  BEGIN { open M, "<", "../macros.tsv"; while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
  s/\@macro\/([\w.]+)/$m{$1}/g; s/<macro name="[^"]+">[^<]*<\/macro>//g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" (name="android:)/<attr $1/g; s/(<attr name="android:[^"]+") format="[^"]*"/$1/g;
  s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/"\@id\//"\@+id\//g if $ARGV =~ /\/layout[^\/]*\//;'
cd - > /dev/null
perl -0pe 'BEGIN { local $/; open A, "<", (glob "'"$T"'/res/ui-test-manifest-*/AndroidManifest.xml")[0]; ($a) = <A> =~ /<application>(.*)<\/application>/s }
  s/<\/application>/$a<\/application>/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
pkgs=$(for d in "$T"/res/*/; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -I $FW -M "$T/AndroidManifest.xml" -S src/main/res \
  $(for d in "$T"/res/*/res; do echo "-S $d"; done) -J "$T/r/test" -F "$T/resources.ap_" --extra-packages "$pkgs"
mv "$T/r/test/com/norranor/sdk/R.java" "$T/r/main/com/norranor/sdk/"
