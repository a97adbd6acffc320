#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs into target/aar (main) and target/aar-test (test only).
#  1. unpack each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes;
#  2. compile each AAR's res/ and the app's res/ with aapt2, link them into target/android/app.ap_
#     (one resource package, as AGP does), against Debian's framework-res.apk (API 29) plus a tiny
#     stub apk that adds the framework resources of API 30..35 (e.g. android:attr/lStar used by androidx.core);
#  3. pin the ids of the checked-in src/main/java/<pkg>/R.java (compiled as is) with --stable-ids,
#     and fail if aapt2 did not give every field its value;
#  4. generate the R classes of the libraries (aapt2 --extra-packages) and javac them into target/classes;
#  5. write target/android/AndroidManifest.xml: the app manifest plus the <activity> entries of the
#     test AARs (ui-test-manifest's ComponentActivity, androidx.test's activities) for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/android
FW=/usr/share/android-framework-res/framework-res.apk
for t in aapt2 unzip javac javap; do command -v $t >/dev/null || { echo "android-prep: $t not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f $FW ] || { echo "android-prep: $FW not found (apt-get install -y android-framework-res)" >&2; exit 1; }

ANDROID_ALL=$1        # org.robolectric:android-all jar (stands in for android.jar), passed by the pom
MANIFEST=src/main/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
[ -n "$PKG" ] || { echo "android-prep: no package= in $MANIFEST" >&2; exit 1; }

RJAVA=src/main/java/${PKG//.//}/R.java

rm -rf $A && mkdir -p $A/x $A/flat $A/gen $A/fw/res/values $T/classes $T/test-classes
overlays=() libpkgs=()
: > $A/activities.xml
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); d=$A/x/$n
  unzip -qo "$aar" -d "$d"
  case $aar in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
  if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o $A/flat/$n.zip
    overlays+=(-R $A/flat/$n.zip)
  fi
  # a library ships no R class; its code uses <its package>.R, listed in R.txt
  [ -s "$d/R.txt" ] && libpkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  case $aar in $T/aar-test/*)
    awk '/<activity[ >]|<activity$/ {on=1; tag=1}
         on {print}
         on && tag && /\/>/ {on=0; next}
         on && tag && />/ {tag=0}
         on && /<\/activity>/ {on=0}' "$d/AndroidManifest.xml" >> $A/activities.xml ;;
  esac
done
awk -v f=$A/activities.xml '/<\/application>/ {while ((getline l < f) > 0) print l} {print}' $MANIFEST |
  sed "s/\${applicationId}/$PKG/g" > $A/AndroidManifest.xml
grep -q 'package="' $A/AndroidManifest.xml || sed -i "0,/<manifest\b/s//<manifest package=\"$PKG\"/" $A/AndroidManifest.xml

# Debian's framework-res.apk is API 29. Public framework resources added in API 30..35 (android:attr/lStar used by
# androidx.core, splash-screen attrs, @android:color/system_*, @android:id/background, ...) go into a stub "android"
# package, with their real ids read from android-all's android.R; values are placeholders (only ids get linked;
# at run time Robolectric uses the real SDK 35 framework). Caveat: enum/flag values of new attrs compile as strings.
aapt2 dump resources $FW | sed -n 's/.*resource 0x[0-9a-f]* \([a-z]*\/[A-Za-z0-9_.]*\) PUBLIC.*/\1/p' > $A/fw/have.txt
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' 'android.R$bool' 'android.R$color' 'android.R$dimen' \
    'android.R$drawable' 'android.R$id' 'android.R$integer' 'android.R$string' |
  awk '/class android.R\$/ {t=$0; sub(/.*R\$/,"",t); sub(/ .*/,"",t)} / static final int [A-Za-z0-9_]* = / {v=$7; sub(/;/,"",v); print t"/"$5, v}' > $A/fw/want.txt
awk 'BEGIN {print "<resources>"; v["color"]=v["drawable"]="#0000"; v["dimen"]="0dp"; v["bool"]="false"; v["integer"]="0"; v["string"]="-"}
     FNR==NR {have[$1]=1; next}
     !($1 in have) {split($1,a,"/")
       if (a[1]=="attr") print "<attr name=\""a[2]"\"/>"
       else if (a[1]=="id") print "<item type=\"id\" name=\""a[2]"\"/>"
       else print "<item type=\""a[1]"\" name=\""a[2]"\">"v[a[1]]"</item>"
       printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", a[1], a[2], $2}
     END {print "</resources>"}' $A/fw/have.txt $A/fw/want.txt > $A/fw/res/values/public.xml
echo '<manifest package="android"/>' > $A/fw/AndroidManifest.xml
aapt2 compile --dir $A/fw/res -o $A/fw/res.zip
aapt2 link -x --manifest $A/fw/AndroidManifest.xml -o $A/fw/fw-extra.apk $A/fw/res.zip

aapt2 compile --dir src/main/res -o $A/flat/app.zip
link=(aapt2 link -I $FW -I $A/fw/fw-extra.apk --manifest $A/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R $A/flat/app.zip)
[ -d src/main/assets ] && link+=(-A src/main/assets)

# R.java fields -> "type/field value" (styleable arrays and indexes are not ids)
awk 'match($0,/static (final )?class [A-Za-z_]+/) {t=$0; sub(/.*class /,"",t); sub(/[^A-Za-z_].*/,"",t)}
     t!="styleable" && match($0,/int [A-Za-z0-9_]+ *= *0[xX][0-9a-fA-F]+/) {
       split(substr($0,RSTART+4,RLENGTH-4),kv,/ *= */); print t"/"kv[1], tolower(kv[2]) }' $RJAVA > $A/rjava-ids.txt
# pass 1 finds the real resource names (field Theme_App may be style Theme.App), pass 2 pins the ids
"${link[@]}" --emit-ids $A/ids-free.txt -o $A/free.ap_
awk 'FNR==NR {v[$1]=$2; next}
     {split($1,a,":"); split(a[2],b,"/"); f=b[2]; gsub(/[.:-]/,"_",f); k=b[1]"/"f; if (k in v) print $1" = "v[k]}' \
  $A/rjava-ids.txt $A/ids-free.txt > $A/stable-ids.txt
"${link[@]}" --stable-ids $A/stable-ids.txt --output-text-symbols $A/R.txt \
  --java $A/gen --non-final-ids --extra-packages "$(IFS=:; echo "${libpkgs[*]}")" -o $A/app.ap_
# check: every R.java id was honoured, and the ids are consistent (aapt2 2.19 silently writes a corrupt table
# when stable ids put two types under one type id or give two resources one id)
awk 'function err(m) {print "android-prep: " m > "/dev/stderr"; bad=1}
     FNR==NR {v[$1]=$2; next}
     $1=="int" && $2!="styleable" {k=$2"/"$3; id=tolower($4); seen[k]=1; t=substr(id,1,6)
       if (k in v && v[k]!=id) err("R.java has " k "=" v[k] " but aapt2 assigned " id)
       if (t in owner && owner[t]!=$2) err("types " owner[t] " and " $2 " share type id " t); owner[t]=$2
       if (id in who) err(who[id] " and " k " share id " id); who[id]=k}
     END {for (k in v) if (!(k in seen)) print "android-prep: warning: R.java field " k " has no resource" > "/dev/stderr"; exit bad}' \
  $A/rjava-ids.txt $A/R.txt

rm $A/gen/${PKG//.//}/R.java   # the checked-in R.java is compiled instead
javac -nowarn --release 11 -d $T/classes $(find $A/gen -name R.java)
echo "android-prep: $(ls $T/aar/*.aar $T/aar-test/*.aar | wc -l) AARs, R classes for ${#libpkgs[@]} library packages, $A/app.ap_"
