#!/usr/bin/env python3
"""Stand-in for the factory's serial-number server, which SerialNo.requestSN asks on port 7890.

Usage: python3 stubs/sn_server.py DATA_FILE [ADDRESS]   (ADDRESS defaults to 127.0.0.1)
DATA_FILE holds one serial number a line, e.g. "SN0001". Each "*#RequestCode*#" is answered with
"*#Code<SN>*#", the next serial of the file not handed out yet, so none is given twice while it
runs; when none is left, and for any other message, the answer is "*#NG*#".
"""
import socketserver
import sys
import threading

DATA_FILE = sys.argv[1]
handed_out = set()
lock = threading.Lock()


def answer(message):
    if message != "*#RequestCode*#":
        return "*#NG*#"
    with lock, open(DATA_FILE, encoding="utf-8") as data:
        for line in data:
            serial = line.strip()
            if serial and serial not in handed_out:
                handed_out.add(serial)
                return "*#Code%s*#" % serial
    return "*#NG*#"


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        # like SerialNo, one connection is one request
        message = self.request.recv(1024).decode("ascii", "replace").strip()
        reply = answer(message)
        print("%s -> %s" % (message, reply), flush=True)
        self.request.sendall(reply.encode("ascii"))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer.daemon_threads = True
with socketserver.ThreadingTCPServer((sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1", 7890), Handler) as server:
    server.serve_forever()
