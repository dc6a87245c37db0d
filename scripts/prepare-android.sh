#!/bin/sh
# Does the Android build tools' part for Maven: unpacks the AARs that copy-dependencies put in
# target/aar (classes into target/classes, resources for aapt), has Debian's aapt write the R
# classes and the resource apk that Robolectric reads, and makes the certificate and hosts file
# that send the app's hosts to the local HTTPS server in stubs/.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/r
mkdir -p $T/aar-x $T/r $T/classes $T/test-classes/com/android/tools
res=""
pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# Debian's aapt (API 29) knows neither android:lStar nor the <id name="…"/> shorthand.
find $T/aar-x -path '*/res/*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $FRAMEWORK --extra-packages "${pkgs#:}" -J $T/r -F $T/resources.apk

# Test data for the update job: build 2 of this app, and a build 2 of another package.
mkdir -p $T/build-2
sed 's/android:versionCode="1"/android:versionCode="2"/' src/main/AndroidManifest.xml > $T/build-2/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/build-2/AndroidManifest.xml -S src/main/res $res -I $FRAMEWORK \
  -F $T/test-classes/update-2.apk
aapt package -f --auto-add-overlay -M $T/build-2/AndroidManifest.xml -S src/main/res $res -I $FRAMEWORK \
  --rename-manifest-package uk.co.other.phone -F $T/test-classes/other-2.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=uk.co.fenvalia.phone
PROPS

hosts="upload.pairsite.example pairsite.example updates.example api.github.com github.com video.cartoonstream.example"
{ echo "127.0.0.1 localhost $(uname -n)"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > $T/hosts
if [ ! -f $T/stub-trust.p12 ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=${san%,}" -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stub-tls.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/stub-trust.p12 \
    -storetype PKCS12 -storepass changeit
fi
