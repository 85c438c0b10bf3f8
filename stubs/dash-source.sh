#!/usr/bin/env bash
# Stand-in for a live DASH provider (not the real thing): ffmpeg's live `dash` muxer writes a test
# pattern and a tone (two video representations, one audio set with a language) into a folder,
# which python's http.server serves on 127.0.0.1. The stream is clear (not encrypted).
# Usage: stubs/dash-source.sh DIR PORT [number|time]
#   number: segments named with $Number$; time: named with $Time$.
# The manifest is then http://127.0.0.1:PORT/manifest.mpd. Stops both processes on exit.
set -eu
dir=$1; port=$2; naming=${3:-number}
case "$naming" in
  number) seg='chunk-$RepresentationID$-$Number$.m4s' ;;
  time) seg='chunk-$RepresentationID$-$Time$.m4s' ;;
  *) echo "naming is number or time" >&2; exit 2 ;;
esac
mkdir -p "$dir"
ffmpeg -hide_banner -loglevel error -re \
  -f lavfi -i testsrc2=size=640x360:rate=25 -f lavfi -i sine=frequency=440:sample_rate=48000 \
  -map 0:v -map 0:v -map 1:a -c:v libx264 -preset ultrafast -g 50 -keyint_min 50 -sc_threshold 0 \
  -s:v:0 640x360 -s:v:1 320x180 -b:v:0 800k -b:v:1 300k -c:a aac -b:a 96k -metadata:s:a:0 language=eng \
  -f dash -seg_duration 2 -window_size 10 -extra_window_size 10 \
  -adaptation_sets 'id=0,streams=v id=1,streams=a' \
  -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name "$seg" \
  "$dir/manifest.mpd" &
encoder=$!
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir" >/dev/null 2>&1 &
server=$!
trap 'kill $encoder $server 2>/dev/null' EXIT INT TERM
wait
