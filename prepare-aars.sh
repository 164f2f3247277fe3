#!/usr/bin/env bash
# Prepares the Android parts that Maven cannot handle by itself, then leaves the rest to `mvn`:
# 1. Maven puts no AAR on a class path, and the androidx POMs ask for the AARs' coordinates as jars. Each AAR
#    that Maven cannot resolve as a jar is fetched, and its classes.jar is installed in the local repository
#    as that coordinate's jar.
# 2. aapt packages the app's and the AARs' resources into target/resources.ap_ and writes the libraries'
#    R classes to target/generated-sources/aapt (the app keeps its own src/main/java/de/miradex/app/R.java).
set -euo pipefail
cd "$(dirname "$0")"
MVN="mvn -B -Dstyle.color=never"
REPO=$($MVN -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g")
WORK=target/aar-prepare
mkdir -p "$WORK"

install_jars() {  # $1: comma-separated g:a:jar:v list
  local list=$1 pom=$WORK/pom.xml
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    tr ',' '\n' <<<"$list" | while IFS=: read -r g a t v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$pom"
  $MVN -q -f "$pom" dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=aars >/dev/null
  tr ',' '\n' <<<"$list" | while IFS=: read -r g a t v; do
    local dir="$REPO/${g//.//}/$a/$v"
    mkdir -p "$dir"
    rm -f "$dir/$a-$v.jar.lastUpdated"
    unzip -p "$WORK/aars/$a-$v.aar" classes.jar > "$dir/$a-$v.jar"
    grep -q "^$a-$v.jar>=" "$dir/_remote.repositories" 2>/dev/null || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  done
}

for round in 1 2 3 4 5; do
  missing=$($MVN dependency:resolve 2>&1 | grep 'could not be resolved' | grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:jar:[A-Za-z0-9._-]+' | grep -v '^de.miradex:' | sort -u | paste -sd, || true)
  [ -z "$missing" ] && break
  echo "round $round: installing $(tr ',' '\n' <<<"$missing" | wc -l) AAR classes as jars"
  install_jars "$(tr -d ' ' <<<"$missing")"
done

# Every AAR among the dependencies: its resources go to aapt; where a POM asks for it as type aar (which Maven
# keeps off the class path), its classes.jar is unpacked into target/classes.
$MVN -q dependency:list -DincludeScope=test -DoutputFile=$WORK/deps.txt >/dev/null
rm -rf "$WORK/res" target/generated-sources/aapt && mkdir -p "$WORK/res" target/generated-sources/aapt target/classes
args=() pkgs=()
for dep in $(grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:(jar|aar):[A-Za-z0-9._-]+' $WORK/deps.txt); do
  IFS=: read -r g a t v <<<"$dep"
  aar="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  [ -f "$aar" ] || continue
  if [ "$t" = aar ]; then unzip -p "$aar" classes.jar > "$WORK/classes.jar"; unzip -q -o "$WORK/classes.jar" -d target/classes '*.class' 'META-INF/*.kotlin_module' 2>/dev/null || [ $? = 11 ]; fi
  d=$WORK/res/$a-$v
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) reads neither <id name=".."/> in values nor the android:lStar attribute.
    find "$d/res" -name 'values*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    args+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/aapt \
  --extra-packages "$extra" -F target/resources.ap_
rm -f target/generated-sources/aapt/de/miradex/app/R.java
echo "prepared: $(ls $WORK/res | wc -l) AARs, resources in target/resources.ap_"
