#!/usr/bin/env python3
"""Stand-in for the factory's MES server, which the app's MES flow (TCPClient) talks to on port 16800.

Usage: python3 stubs/mes_server.py DATA_FILE [ADDRESS]   (ADDRESS defaults to 127.0.0.1)
DATA_FILE holds one reply line a device, "result,serialno,work_order,model_name,test_station",
e.g. "OK,SN0001,WO42,TP08A53-2GB-B,AT-2". Each message the app sends is answered:
"09,<serial>" with the line of that serial ("NG,<serial>" if it has none), "10,<log>" with
"OK,<n> bytes of log received", anything else with "NG".
"""
import socketserver
import sys

DATA_FILE = sys.argv[1]


def answer(message):
    if message.startswith("09,"):
        serial = message[3:]
        with open(DATA_FILE, encoding="utf-8") as data:
            for line in data:
                if line.strip().split(",")[1:2] == [serial]:
                    return line.strip()
        return "NG," + serial
    if message.startswith("10,"):
        return "OK,%d bytes of log received" % len(message[3:].encode("gb2312", "replace"))
    return "NG"


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        # like the app, one read is one message
        while True:
            data = self.request.recv(65536)
            if not data:
                return
            message = data.decode("gb2312", "replace").strip()
            reply = answer(message)
            print("%s -> %s" % (message.splitlines()[0] if message else "", reply), flush=True)
            self.request.sendall(reply.encode("gb2312", "replace"))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer.daemon_threads = True
with socketserver.ThreadingTCPServer((sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1", 16800), Handler) as server:
    server.serve_forever()
