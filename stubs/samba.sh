#!/bin/bash
# Stand-in for the factory's log share: starts Debian's samba on loopback with the share user_log,
# the account that UploadLogFile names and the station folders MODAT_532/<station>.
# Usage: stubs/samba.sh [work folder]   (default /tmp/tp08a53-smb; the share is <work>/share)
set -e
WORK=${1:-/tmp/tp08a53-smb}
CONF=$WORK/smb.conf
pkill -f "smbd.*--configfile=$CONF" 2>/dev/null || true
mkdir -p "$WORK"/{private,lock,state,cache,pid,log}
for station in AT-2 BURN BURN-TEST; do mkdir -p "$WORK/share/MODAT_532/$station"; done
cat > "$CONF" <<CONF
[global]
  server min protocol = NT1
  ntlm auth = yes
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  private dir = $WORK/private
  lock directory = $WORK/lock
  state directory = $WORK/state
  cache directory = $WORK/cache
  pid directory = $WORK/pid
  log file = $WORK/log/smbd.log
  passdb backend = tdbsam:$WORK/passdb.tdb
  disable spoolss = yes
  load printers = no
[user_log]
  path = $WORK/share
  read only = no
  force user = root
CONF
id -u YOUR_USERNAME >/dev/null 2>&1 || useradd -M YOUR_USERNAME
printf 'YOUR_PASSWORD\nYOUR_PASSWORD\n' | smbpasswd -c "$CONF" -a -s YOUR_USERNAME >/dev/null
smbd -D --configfile="$CONF"
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start: see $WORK/log" >&2; exit 1
