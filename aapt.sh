#!/bin/bash
# Android resource step for a plain Maven build (no Android SDK), run by exec-maven-plugin in generate-sources.
# Usage: aapt.sh MANIFEST RES_DIR ASSETS_DIR TARGET_DIR
# Needs Debian's aapt + android-framework-res (+ unzip, optional), and the JDK's jar/keytool.
# Input: TARGET_DIR/aar/*.aar = every AAR of the dependency graph, copied there by maven-dependency-plugin
#        (copy-dependencies, includeTypes=aar).
# Output: R.java for the app and every library package (TARGET_DIR/generated-sources/r),
#         AAR classes.jar + libs/*.jar unpacked into TARGET_DIR/classes (so javac and surefire see them),
#         TARGET_DIR/resources.ap_ (compiled resources + merged assets) and
#         TARGET_DIR/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
manifest=$(realpath "$1"); res=$(realpath "$2"); assets=$(realpath "$3"); out=$(realpath "$4")
gen=$out/generated-sources/r; merged=$out/merged-assets
rm -rf "$gen" "$merged"; mkdir -p "$gen" "$merged" "$out/classes" "$out/test-classes/com/android/tools"

unz() {  # unz ARCHIVE DIR: unzip is ~10x faster than a JVM per archive; jar (JDK) is the fallback
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

sdirs=(-S "$res"); pkgs=()
for a in "$out"/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; mkdir -p "$d"; unz "$a" "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unz "$j" "$out/classes"
  done
  [ -d "$d"res ] && sdirs+=(-S "${d}res")
  [ -d "$d"assets ] && cp -R "$d"assets/. "$merged"/
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
[ -d "$assets" ] && cp -R "$assets"/. "$merged"/     # the app's own assets win over the libraries'
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${sdirs[@]}" -A "$merged" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF

# Test-only TLS fixtures: a self-signed cert for the app's API hosts (server key + client trust store)
# and a hosts file mapping those names to 127.0.0.1 (used via -Djdk.net.hosts.file / -Djavax.net.ssl.trustStore).
tls=$out/test-tls
hosts="api.service.example staging.service.example $(printf '%s.appservice.example ' api staging dev1 dev2 dev3 dev4 dev5)"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  kt() { keytool "$@" -storetype PKCS12 -storepass changeit >/dev/null 2>&1; }
  kt -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
     -ext "SAN=$(printf 'dns:%s,' $hosts)ip:127.0.0.1" -keystore "$tls/server.p12" -keypass changeit
  kt -exportcert -alias server -keystore "$tls/server.p12" -rfc -file "$tls/server.pem"
  kt -importcert -noprompt -alias server -file "$tls/server.pem" -keystore "$tls/trust.p12"
  printf '127.0.0.1 localhost %s\n' "$hosts" > "$tls/hosts"
fi
