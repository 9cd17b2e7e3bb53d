#!/bin/sh
# Builds what the app finds on a device, for this machine: the packaged tools in one folder that
# stands for the installed app's native library directory (TARGET/device/lib), the device kit
# (TARGET/device/assets/device-kit.zip), the resource APK (TARGET/device/app.apk) and Robolectric's
# test config, and the classes of androidx.test:monitor's AAR. Run by the Maven build as: sh stubs/build.sh TARGET JAVA_HOME
set -e
target=$1
java_home=$2
out=$target/device
kit=$out/kit
lib=$kit/sysroot/usr/lib/aarch64-linux-android
rm -rf "$out"
mkdir -p "$out/lib" "$out/assets" "$out/compiled" "$kit/include" "$kit/clang/include" \
    "$kit/sysroot/usr/include/c++/v1" "$kit/sysroot/usr/include/aarch64-linux-android" "$lib/33"

gcc -O2 -o "$out/lib/libqilin_lift.so" stubs/native/qilin_lift.c
cp stubs/qilin_clang.sh "$out/lib/libqilin_clang.so"
chmod 755 "$out/lib/libqilin_clang.so"

cp stubs/native/qilin_runtime.h "$kit/include/"
gcc -O2 -fPIC -Istubs/native -c stubs/native/runtime.c -o "$out/runtime.o"
gcc -O2 -fPIC -I"$java_home/include" -I"$java_home/include/linux" -c stubs/native/sdl.c -o "$out/sdl.o"
gcc -c -x c /dev/null -o "$out/empty.o"
ar rcs "$kit/runtime.a" "$out/runtime.o"
ar rcs "$kit/libs.a" "$out/sdl.o"
ar rcs "$kit/builtins.a" "$out/empty.o"
cp "$out/empty.o" "$lib/33/crtbegin_so.o"
cp "$out/empty.o" "$lib/33/crtend_so.o"
jar --create --no-manifest --file "$out/assets/device-kit.zip" -C "$kit" .

aapt2 compile -o "$out/compiled" src/main/res/values/strings.xml
aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml -A "$out/assets" "$out"/compiled/*.flat

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$out/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
END

cd "$target/monitor"
jar xf monitor.aar classes.jar
cd "$target/test-classes"
jar xf "$target/monitor/classes.jar"
