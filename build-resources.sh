#!/usr/bin/env bash
# Unpacks the support library AARs, makes R and the resource APK with aapt, and tells Robolectric where they are.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"
res=(); pkgs=()
unpack() { # aar, classes dir
	local d="$T/aar-x/$(basename "$1" .aar)"
	rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
	if [ -d "$d/res" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
	return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivorio.dev702818.app766183
PROPS
