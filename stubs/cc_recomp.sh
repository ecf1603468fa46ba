#!/bin/bash
# Stand-in for the 3DS recompiler that BuildService runs as libcc_recomp.so; the real one, which
# translates a dump's code and compiles it, is not here. Called as
#   build <dump> <work dir> [--overrides <dir>]
# it reads the program id that the dump's NCCH header (at 0x1000) carries at 0x1118, reports a few
# steps and writes <work dir>/<title id>.so holding an ELF64 AArch64 shared-object header.
if [ "$1" != build ] || [ $# -lt 3 ]; then
    echo "error: usage: build <dump> <work dir> [--overrides <dir>]"
    exit 2
fi
bytes=$(od -A n -t x1 -j $((0x1118)) -N 8 "$2" 2>/dev/null | tr -d ' \n')
if [ ${#bytes} -ne 16 ]; then
    echo "error: $2 is too short for a 3DS header"
    exit 1
fi
id=
for i in 14 12 10 8 6 4 2 0; do id+=${bytes:$i:2}; done
for step in 1 2 3; do echo "compiled $step of 3"; done
# Magic, 64-bit class, little-endian, version 1, then type 3 (shared object) and machine 0xB7.
printf '\x7fELF\x02\x01\x01\0\0\0\0\0\0\0\0\0\x03\0\xb7\0\x01\0\0\0' > "$3/${id^^}.so"
