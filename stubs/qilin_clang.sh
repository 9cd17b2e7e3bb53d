#!/bin/sh
# Stand-in for the packaged compiler and linker (libqilin_clang.so): "clang ARGS" and
# "ld.lld ARGS" as DeviceBuild calls them, handed on to this machine's g++ and ld for its own
# architecture. Only what belongs to Android alone is dropped; the exit code is the tool's.
tool=$1
shift
count=$#
skip=
while [ "$count" -gt 0 ]; do
    argument=$1
    shift
    count=$((count - 1))
    if [ -n "$skip" ]; then
        skip=
        continue
    fi
    case $argument in
        --target=*|--fix-cortex-a53-843419|-landroid|-llog|-lOpenSLES) ;;
        -l:libc++_static.a|-l:libc++abi.a|-l:libunwind.a) ;;
        -m) skip=1 ;;
        *) set -- "$@" "$argument" ;;
    esac
done
case $tool in
    clang) exec g++ "$@" ;;
    ld.lld) exec ld "$@" ;;
esac
echo "qilin_clang: unknown tool $tool"
exit 1
