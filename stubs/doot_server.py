#!/usr/bin/env python3
"""Stand-in for the Doot server, which can't be had here: only what the widget calls.

GET  /api/widget           -> {"now": <this machine's clock>, "items": [the items of ITEMS_JSON]}
POST /api/widget/complete  {"id": ..., "source": ...} drops that item (404 for an unknown one)
Both want "Authorization: Bearer TOKEN" (401 otherwise).

Usage: doot_server.py PORT ITEMS_JSON TOKEN   (listens on 127.0.0.1:PORT)
"""
import json
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, items_path, token = int(sys.argv[1]), sys.argv[2], sys.argv[3]
with open(items_path) as f:
    items = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def allowed(self, path):
        if self.headers.get("Authorization") != f"Bearer {token}":
            self.reply(401, {"error": "unauthorized"})
        elif self.path != path:
            self.reply(404, {"error": "not found"})
        else:
            return True
        return False

    def do_GET(self):
        if self.allowed("/api/widget"):
            now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
            self.reply(200, {"now": now, "items": items})

    def do_POST(self):
        if not self.allowed("/api/widget/complete"):
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        done = [i for i in items if i["id"] == body.get("id") and i["source"] == body.get("source")]
        if not done:
            return self.reply(404, {"error": "unknown item"})
        items.remove(done[0])
        self.reply(200, {"ok": True})


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
