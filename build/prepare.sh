#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes the R classes with Debian's aapt, Robolectric's test config,
# and the backend stand-in's hosts file, key and trust stores. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf $T/aars/x && mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r $T/stubserver
res=(); [ -d src/main/res ] && res+=(-S src/main/res)
[ -d stubs/res ] && res+=(-S stubs/res)
pkgs=com.hyphenate.easeui
for scope in main test; do
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aars/x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out || true; done
    if [ $scope = main ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs=$pkgs:$p
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    fi
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages $pkgs -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.qualezo.treatmentsystem
CFG
S=$T/stubserver
hosts=$(grep -v '^\s*$' stubs/server/hosts.txt 2>/dev/null | tr '\n' ' ' || true)
echo "127.0.0.1 localhost $hosts" > $S/hosts
if [ ! -e $S/server.p12 ] || [ stubs/server/hosts.txt -nt $S/server.p12 ]; then
  rm -f $S/server.p12 $S/trust.p12
  san=ip:127.0.0.1,dns:localhost; for h in $hosts; do san=$san,dns:$h; done
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend -ext SAN=$san \
    -keystore $S/server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
  keytool -exportcert -alias backend -keystore $S/server.p12 -storepass stubpass -file $S/backend.crt
  keytool -importcert -noprompt -alias backend -file $S/backend.crt -keystore $S/trust.p12 -storetype PKCS12 -storepass stubpass
fi
