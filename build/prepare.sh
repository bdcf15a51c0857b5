#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after copy-dependencies put the .aar files in target/aars.
# Jetifies the support-library builds, unpacks every .aar (classes into target/classes, resources for
# aapt), generates R with aapt and writes Robolectric's test_config.properties.
# Argument: the java launcher.
set -euo pipefail
JAVA="$1"; JETIFIER_CP="target/jetifier/*"
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
UNPACK=$T/unpacked
rm -rf "$UNPACK" "$T/generated-sources/r" "$T/assets"
mkdir -p "$UNPACK" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/jetified"

# 1. Support-library builds to androidx (only these: the others hold classes jetifier cannot read).
pairs=()
for a in com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library \
	com.aurelhubert.ahbottomnavigation com.github.lawloretienne.discreteslider \
	com.joanzapata.iconify.android-iconify com.joanzapata.iconify.android-iconify-fontawesome; do
	if [ ! -f "$T/jetified/$a.aar" ] || [ "$AARS/$a.aar" -nt "$T/jetified/$a.aar" ]; then
		pairs+=("$AARS/$a.aar" "$T/jetified/$a.aar")
	fi
done
if [ ${#pairs[@]} -gt 0 ]; then
	"$JAVA" -cp "$JETIFIER_CP" build/Jetify.java "${pairs[@]}"
fi

# 2. Unpack; classes go where javac and surefire find them.
packages=()
resdirs=()
for f in "$AARS"/*.aar; do
	name=$(basename "$f" .aar)
	if [ -f "$T/jetified/$name.aar" ]; then f="$T/jetified/$name.aar"; fi
	d="$UNPACK/$name"
	mkdir -p "$d"
	unzip -q -o "$f" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/classes"; fi
	done
	if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt v1 does not know the <id name="x"/> shorthand.
		for v in "$d"/res/values*/*.xml; do
			[ -f "$v" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$v"
		done
		resdirs+=(-S "$d/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done

# 3. R for the app and every library that has resources; the resource table for Robolectric.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -A "$T/assets" \
	-J "$T/generated-sources/r" -F "$T/cleardata.ap_" --extra-packages "$extra"

# 4. Robolectric reads the real resources from these.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/cleardata.ap_
android_custom_package=com.client.clearplan.cleardata
PROPS
