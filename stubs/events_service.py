#!/usr/bin/env python3
"""Stand-in for the ad network's events service, for local runs and tests; not the real service.

Takes a POST with the form field `payload` and answers 200 with a JSON array that acknowledges
each entry: {"id": ..., "code": 1} for an event, with "dbtype": 1 for a debug event. Prints each
payload. Usage: python3 stubs/events_service.py [port]   (default 8089, on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


class EventsHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        try:
            payload = json.loads(form["payload"][0])
        except (KeyError, ValueError):
            self.send_error(400, "no payload")
            return
        acks = [{"id": e["id"], "code": 1} for e in payload.get("events", [])]
        acks += [{"id": e["id"], "code": 1, "dbtype": 1} for e in payload.get("debug", [])]
        print(json.dumps(payload), flush=True)
        body = json.dumps(acks).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8089), EventsHandler)
    print("listening on %d" % server.server_port, flush=True)
    server.serve_forever()
