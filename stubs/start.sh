#!/usr/bin/env bash
# Starts JoySpace Home on Linux the way its Windows launcher would, with the stand-ins of stubs/:
# a display (Xvfb when none is set), the print-server and OSS stand-ins, the Windows stand-in classes
# ahead of jna-platform, the stand-in tools under <wd>\bin and the camera's native stand-in.
# Usage: stubs/start.sh            (state is kept under ./run; JOYSPACE_RUN=<dir> picks another)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$(mkdir -p "${JOYSPACE_RUN:-$root/run}" && cd "${JOYSPACE_RUN:-$root/run}" && pwd)
wd=$run/wd; app=$run/app; prefs=$run/prefs
# one print-server stand-in serves every run on this machine: HTTP on 18080, HTTPS on 443, OSS on 18081
server_port=18080; oss_port=18081; server_data=$root/run/server-data
mkdir -p "$wd" "$app/lib" "$prefs"

# 1. build the program and the stand-ins
cd "$root"
mvn -B -q compile dependency:build-classpath -Dbuild.dir="$run/target" -Dmdep.outputFile="$run/cp.txt" -Dmdep.includeScope=test
classes=$run/target/classes
rm -rf "$run/stubs" && javac -nowarn -d "$run/stubs" -cp "$classes:$(cat "$run/cp.txt")" $(find stubs -name '*.java')
(cd "$classes" && jar cf "$app/lib/joyspace-home.jar" .)
tr ':' '\n' < "$run/cp.txt" | while read -r jar; do ln -sf "$jar" "$app/lib/"; done
cp="$run/stubs:$classes:$(cat "$run/cp.txt")"

# 2. the Windows tools under <wd>\bin, the bundled java the restart helper runs, the camera stand-in
stubs/install-bin.sh "$wd" "$cp" "$app"
stubs/camera/build.sh "$wd"

# the silent sound device where the machine has no sound card (PulseAudio null sink, left running)
stubs/sound.sh

# 3. a display
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=${JOYSPACE_DISPLAY:-:77}
    if ! pgrep -f "Xvfb $DISPLAY" >/dev/null; then
        setsid Xvfb "$DISPLAY" -screen 0 1920x1080x24 >"$run/xvfb.log" 2>&1 &
        sleep 1
        # a window manager, so that maximised and full-screen windows fill the screen as on Windows
        if command -v openbox >/dev/null; then setsid openbox >"$run/openbox.log" 2>&1 & fi
    fi
fi

# 4. the print-server and OSS stand-ins (left running across the program's own restarts)
if ! (exec 3<>"/dev/tcp/127.0.0.1/$server_port") 2>/dev/null; then
    mkdir -p "$server_data"
    setsid java -cp "$cp" stubs.server.StandIns start --http "$server_port" --oss "$oss_port" --data "$server_data" >"$server_data/server.log" 2>&1 &
    for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$server_port") 2>/dev/null && break; sleep 0.2; done
fi

trust=$(java -cp "$cp" stubs.server.StandIns trust-args --data "$server_data")
# the program's names resolve through this file only: the system's hosts and the licence server of the offline
# licence (LicenseServiceImpl's OFFLINE_AUTH_BASE_URL), which the print-server stand-in on 443 answers for
{ cat /etc/hosts; echo "127.0.0.1 auth-service.example"; } > "$run/hosts"

# 5. the settings the program reads from Preferences: its working dir and the stand-in server
node="$prefs/.java/.userPrefs/com/evtazo/joyspace/home/service"
if [ ! -f "$node/prefs.xml" ]; then
    mkdir -p "$node"
    cat > "$node/prefs.xml" <<EOF
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
<map MAP_XML_VERSION="1.0">
  <entry key="working_dir" value="$wd"/>
  <entry key="server_url" value="https://localhost"/>
</map>
EOF
fi

# 6. the launcher (com.evtazo.joyspace.home.exefile), which restartApplication runs again. Like the Windows
# launcher it runs the version the program last updated to (<wd>\Update\current.txt), that update's jars first.
cat > "$app/JoySpaceHome.sh" <<EOF
#!/bin/sh
# Linux launcher of JoySpace Home (written by stubs/start.sh)
export DISPLAY="$DISPLAY" TZ="${TZ:-Asia/Shanghai}"
wd="$wd"; app="$app"; cp="$cp"
EOF
cat >> "$app/JoySpaceHome.sh" <<'EOF'
version=1; update=""
if [ -f "$wd\\Update\\current.txt" ]; then
    version=$(cat "$wd\\Update\\current.txt")
    for jar in "$wd\\Update\\$version/lib\\"*.jar; do [ -f "$jar" ] && update="$update$jar:"; done
fi
cd "$wd"
EOF
cat >> "$app/JoySpaceHome.sh" <<EOF
exec java -Duser.language=zh -Duser.country=CN -Djava.util.prefs.userRoot="$prefs" $trust -Djdk.net.hosts.file="$run/hosts" \\
  -Dcom.evtazo.joyspace.home.workingdir="\$wd" -Dcom.evtazo.joyspace.home.version="\$version" \\
  -Dcom.evtazo.joyspace.home.exedir="\$app" -Dcom.evtazo.joyspace.home.exefile=JoySpaceHome.sh \\
  -Dcom.evtazo.joyspace.home.updatedir="\$app" \\
  -Dcom.evtazo.joyspace.home.mainServerUrl=https://localhost \\
  -Dcom.evtazo.joyspace.home.fallbackServerUrl=http://127.0.0.1:$server_port \\
  -Dcom.evtazo.joyspace.home.feedbackUrl=http://127.0.0.1:$server_port/feedback \\
  -cp "\$update\$cp" com.evtazo.joyspace.home.HomeSpringApplication "\$@"
EOF
chmod +x "$app/JoySpaceHome.sh"
exec "$app/JoySpaceHome.sh" "$@"
