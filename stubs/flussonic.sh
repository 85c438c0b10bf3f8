#!/usr/bin/env bash
# Stand-in for Flussonic (a media server), not the real thing: takes one push of a channel's
# MPEG-TS, as PUBLISHER mode sends it to http://127.0.0.1:PORT/live/CHID, and writes it to OUT.
# It takes one connection and ends with it. Flussonic's events are posted with curl, as it would:
#   curl -X POST -d '[{"event":"source_closed","event_id":1,"media":"live/CHID"}]' http://127.0.0.1:8080/flus/event
# Usage: stubs/flussonic.sh PORT CHID OUT
set -eu
exec ffmpeg -hide_banner -loglevel error -y -listen 1 -i "http://127.0.0.1:$1/live/$2" -c copy -f mpegts "$3"
