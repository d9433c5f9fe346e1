#!/bin/sh
# Stand-in for the station's sound card where the machine has none (no /proc/asound/cards): a silent
# device that keeps real time, a PulseAudio null sink (left running) made ALSA's default pcm and ctl.
# JavaFX media plays the program's voice clips on it. Used by stubs/start.sh and .ci/run.
set -e
[ -e /proc/asound/cards ] && exit 0
pulseaudio --check 2>/dev/null || pulseaudio -n --daemonize=yes --exit-idle-time=-1 \
    --load=module-native-protocol-unix --load=module-null-sink
[ -f "$HOME/.asoundrc" ] || printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > "$HOME/.asoundrc"
