#!/usr/bin/env python3
"""Stand-in for the app's backend, on this machine: GET /last-update and GET /servers from
servers.json (the stamp is the file's change time), and the VPN endpoint the configs name, which
sends each client its tunnel address and echoes what it gets. The maker's signing key can't be
checked here, so /servers always comes with its error set."""
import json, os, socketserver, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "servers.json")


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        data = json.load(open(DATA))
        stamp = str(os.stat(DATA).st_mtime_ns)
        servers = data.pop("servers")
        if self.path.startswith("/last-update"):
            body = dict(data, data=stamp)
        elif self.path.startswith("/servers"):
            body = {"error": "signature not verified", "lastUpdate": stamp, "servers": servers}
        else:
            return self.send_error(404)
        out = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


class Vpn(socketserver.BaseRequestHandler):
    clients = 0

    def handle(self):
        Vpn.clients += 1
        self.request.sendall(f"10.8.0.{Vpn.clients % 250 + 2}\n".encode())
        while chunk := self.request.recv(4096):
            self.request.sendall(chunk)


socketserver.ThreadingTCPServer.allow_reuse_address = True
vpn = socketserver.ThreadingTCPServer(("localhost", int(os.environ.get("VPN_PORT", 11940))), Vpn)
threading.Thread(target=vpn.serve_forever, daemon=True).start()
ThreadingHTTPServer(("localhost", int(os.environ.get("API_PORT", 8089))), Api).serve_forever()
