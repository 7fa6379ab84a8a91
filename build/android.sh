#!/bin/bash
# Part of the Maven build (generate-sources): unpacks the AAR libraries that Maven copied to
# target/aars (classes into target/classes, test-only ones into target/test-classes), makes R and
# the resource package with Debian's aapt, tells Robolectric where that package is, and makes the
# stand-ins' certificate for the hosts in stubs/hosts.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/standin
res=() packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # This aapt predates the <id> tag in values, and its framework (API 29) has no android:lStar.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    fi
    case $name in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.sound.player
PROPS
if [ -f stubs/hosts ] && [ ! -f $T/standin/trust.p12 ]; then
    san=$(awk '$2 {printf "dns:%s,", $2}' stubs/hosts)ip:127.0.0.1
    keytool -genkeypair -keystore $T/standin/keys.p12 -storepass changeit -alias standin -keyalg RSA \
        -validity 3650 -dname CN=standin -ext "san=$san" >/dev/null
    keytool -exportcert -keystore $T/standin/keys.p12 -storepass changeit -alias standin -file $T/standin/cert.der
    keytool -importcert -noprompt -keystore $T/standin/trust.p12 -storepass changeit -alias standin \
        -file $T/standin/cert.der >/dev/null
fi
