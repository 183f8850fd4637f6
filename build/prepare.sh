#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the Android libraries that Maven copied to
# target/android-libs (AARs and the pull-to-refresh apklib), puts their classes on the class path
# (target/classes), and runs Debian's aapt over the app's and the libraries' resources to make R.java
# for every package and the resource package that Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=com.alderen.mobile.android.lib
for aar in "$T"/android-libs/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -f "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# The apklib ships sources and res; its two WebView classes need FloatMath, gone from android.jar.
apklib=$(ls "$T"/android-libs/*.apklib)
rm -rf "$T/apklib" && mkdir -p "$T/apklib" && unzip -q -o "$apklib" -d "$T/apklib"
find "$T/apklib/src" -name 'PullToRefreshWebView*.java' -delete
# In 2.1.1 setRefreshing(true) only shows the header; the app relies on it also firing the refresh
# listener (as later versions of the library do), so the listener is called there.
sed -i 's/^\(\t*\)setState(State.MANUAL_REFRESHING, doScroll);/&\n\1if (null != mOnRefreshListener) {\n\1\tmOnRefreshListener.onRefresh(this);\n\1}/' \
  "$T/apklib/src/com/handmark/pulltorefresh/library/PullToRefreshBase.java"
res_args+=(-S "$T/apklib/res")
packages="$packages:com.handmark.pulltorefresh.library"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mirivik.contractor
PROPS
