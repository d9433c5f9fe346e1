#!/bin/sh
# Installs the stand-ins for the Windows tools the program runs (see stubs/print: stub.print.BinTool);
# exiftool.exe runs Debian's exiftool (package libimage-exiftool-perl).
# Usage: install-bin.sh <workingDir> <classpath> [<exeDir>]
#   <workingDir>  exactly the working dir string the program uses (com.evtazo.joyspace.home.workingdir)
#   <classpath>   a classpath holding the compiled stubs/print and stubs/win classes, Jackson and PDFBox
#   <exeDir>      optional: also writes <exeDir>/jre/bin/java.exe, the java that restartApplication runs
# The program builds the tool paths with backslashes, which on Linux are plain name characters, so each
# launcher is written in the three forms the code produces:
#   "<wd>\bin\X"   one file name    (File(workingDir + "\\bin\\X"): JoySpacePrint.exe, TTS*.exe, printctrld)
#   "<wd>\bin"/X   folder "<wd>\bin" (File(workingDir + "\\bin"), X): the status tools
#   <wd>/bin/X     folder bin        (File(workingDir, "bin"), X): exiftool.exe
set -e
wd="$1"; cp="$2"; exedir="$3"
if [ -z "$wd" ] || [ -z "$cp" ]; then
    echo "usage: $0 <workingDir> <classpath> [<exeDir>]" >&2
    exit 2
fi
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
mkdir -p "$wd/bin" "$wd\\bin"
for tool in JoySpacePrint.exe CyStat64.exe CyStat.exe C617Stat64.exe PrintStat.exe BrotherSDK.exe printctrld \
        exiftool.exe TTS.exe TTS_net4.exe; do
    run="\"$java\" -Djava.awt.headless=true -Dcom.evtazo.joyspace.home.workingdir=\"$wd\" -cp \"$cp\" stub.print.BinTool \"$tool\""
    [ "$tool" = exiftool.exe ] && run=exiftool
    for path in "$wd\\bin\\$tool" "$wd\\bin/$tool" "$wd/bin/$tool"; do
        cat > "$path" <<EOF
#!/bin/sh
# stand-in for the Windows tool $tool (written by stubs/install-bin.sh)
exec $run "\$@"
EOF
        chmod +x "$path"
    done
done
if [ -n "$exedir" ]; then
    mkdir -p "$exedir/jre/bin"
    printf '#!/bin/sh\n# stand-in for the bundled jre/bin/java.exe (written by stubs/install-bin.sh)\nexec "%s" "$@"\n' "$java" \
        > "$exedir/jre/bin/java.exe"
    chmod +x "$exedir/jre/bin/java.exe"
fi
