#!/bin/bash
# Build step for Maven (exec-maven-plugin, phase generate-sources); run from the project dir.
# 1) unzip classes.jar + libs/*.jar of every AAR in target/aar into target/classes (so they are on every class path)
# 2) aapt2 compile each AAR's res/ and src/main/res, aapt2 link against Debian's framework-res.apk
#    -> target/resources.ap_ (what Robolectric's binary resource mode loads) + R.java for the app and every AAR package
# 3) javac the R classes into target/classes
# 4) write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res-flat $T/r-src; mkdir -p $T/aar-x $T/res-flat $T/r-src $T/classes $T/test-classes/com/android/tools
pkgs=(); libs=()
MACRO_PL='my %m; my @f = split /\n/, `find $ARGV[0] -name "*.xml"`;
for (@f) { open F, $_; local $/; my $c = <F>; close F; $m{$1} = $2 while $c =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
for (@f) { open F, $_; local $/; my $c = <F>; close F; my $o = $c;
  $c =~ s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
  for (1..5) { $c =~ s/\@macro\/([\w.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge }
  if ($c ne $o) { open F, ">$_"; print F $c; close F } }' 
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk is API 29: drop resource dirs qualified for API 30 and up (never chosen on a real API-29 device)
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # android:lStar (API 31) is the one unversioned newer attr (androidx.core's ColorStateListItem): drop it, R gets an alias below
    grep -rlZs 'name="android:lStar"' "$d"/res/values* | xargs -0r sed -i '/<attr name="android:lStar"\/>/d' || true
    # Debian's aapt2 (Android 10) knows no <macro> (material >= 1.6 uses them): inline them
    if grep -rqs '<macro ' "$d"/res/values*; then perl -e "$MACRO_PL" "$d/res"; fi
    aapt2 compile --dir "$d/res" -o $T/res-flat/$n.zip
    libs+=(-R $T/res-flat/$n.zip)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 35 "${libs[@]}" -R $T/res-flat/app.zip \
  --java $T/r-src --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o $T/resources.ap_
find $T/r-src -name R.java -print0 | xargs -0 perl -0pi -e 's/(\s*public static (?:final )?int (\w+)_lStar\s*=\s*(\w+);)/$1\n      public static final int $2_android_lStar=$3;/g'
javac -nowarn -d $T/classes $(find $T/r-src -name '*.java')
# the native libraries' stand-ins (stubs/native) for the JVM host, found through java.library.path
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")"); mkdir -p $T/native
for c in stubs/native/*.c; do gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"; done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelmerio.mdm.meshimer
P
