#!/usr/bin/env bash
# Stand-in for the ESPA 4.4.4 master (the paging/alarm system at the other end of the serial line).
# It writes to the master end of a socat pty pair whose other end the program opens, e.g.
#   socat pty,raw,echo=0,link=/dev/ttyESPA0 pty,raw,echo=0,link=run/espa/master &
# and shows each answer of the program (<ACK>, <NAK>, <EOT>, or "-" when none came within 2 s).
# Usage: espa-master.sh PTY alarm TEXT   call 1<ENQ>2<ENQ>, frame SOH 1 STX 1 US 100 RS 2 US TEXT ETX BCC, poll 2<ENQ>
#        espa-master.sh PTY bad TEXT     the same frame with a wrong BCC
#        espa-master.sh PTY split TEXT   like alarm, but call and frame each written in two parts
#        espa-master.sh PTY poll [N] [S] poll 2<ENQ> N times (default 1), every S seconds (default 2)
set -euo pipefail
export LC_ALL=C
pty=$1 mode=$2
exec 3<>"$pty"

answer() {
  local ch code
  if IFS= read -r -t 2 -N 1 -u 3 ch; then
    code=$(printf '%d' "'$ch")
    case $code in 4) echo "<EOT>";; 6) echo "<ACK>";; 21) echo "<NAK>";; *) echo "byte $code";; esac
  else
    echo "-"
  fi
}
send() { printf "$1" >&3; }
poll() { send '2\x05'; echo "2<ENQ> -> $(answer)"; }
call() {
  if [ "$1" = split ]; then send '1\x052'; sleep 0.3; send '\x05'; else send '1\x052\x05'; fi
  echo "1<ENQ>2<ENQ> -> $(answer)"
}
frame() { # $1 text, $2 xor mask for the BCC (0 = right), $3 split
  local body bcc=0 b
  body=$(printf '1\x021\x1f100\x1e2\x1f%s\x03' "$1")
  for b in $(printf '%s' "$body" | od -An -tu1 -v); do bcc=$((bcc ^ b)); done
  bcc=$((bcc ^ $2))
  if [ "$3" = split ]; then
    send '\x01'; printf '%s' "${body:0:4}" >&3; sleep 0.3; printf '%s' "${body:4}" >&3
  else
    send '\x01'; printf '%s' "$body" >&3
  fi
  send "\\x$(printf '%02x' "$bcc")"
  echo "<SOH>1<STX>1<US>100<RS>2<US>$1<ETX>[$bcc] -> $(answer)"
}

case $mode in
  alarm) call whole; frame "$3" 0 whole; poll ;;
  bad)   call whole; frame "$3" 85 whole; poll ;;
  split) call split; frame "$3" 0 split; poll ;;
  poll)  for ((i = 0; i < ${3:-1}; i++)); do poll; [ "$i" -lt $((${3:-1} - 1)) ] && sleep "${4:-2}"; done; true ;;
  *) echo "unknown mode $mode" >&2; exit 2 ;;
esac
