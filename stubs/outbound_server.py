#!/usr/bin/env python3
"""Stand-in for the app's server (the real one can't be had here): it serves only
POST /api/orders/outbound-upload-public?order_qr=CODE with multipart parts named "images",
storing each image under DIR/CODE/ and answering what it received.
Run: python3 stubs/outbound_server.py [PORT (8001)] [DIR (stubs/uploads)]"""
import json, os, sys
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8001
ROOT = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "uploads")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlparse(self.path)
        if url.path != "/api/orders/outbound-upload-public":
            return self.answer(404, {"success": False, "message": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        order = parse_qs(url.query).get("order_qr", [""])[0].strip()
        head = f"Content-Type: {self.headers.get('Content-Type', '')}\r\n\r\n".encode()
        message = BytesParser(policy=HTTP).parsebytes(head + body)
        images = [p for p in message.iter_parts() if p.get_param("name", header="content-disposition") == "images"] \
            if message.is_multipart() else []
        if not order or not images:
            return self.answer(400, {"success": False, "message": "缺少订单码" if not order else "没有图片"})
        folder = os.path.join(ROOT, os.path.basename(order))
        os.makedirs(folder, exist_ok=True)
        for part in images:
            name = os.path.basename(part.get_filename() or "image.jpg")
            with open(os.path.join(folder, name), "wb") as f:
                f.write(part.get_payload(decode=True))
        self.answer(200, {"success": True, "message": f"已收到 {len(images)} 张图片",
                          "order_no": order, "count": len(images)})


if __name__ == "__main__":
    print(f"stand-in server on http://127.0.0.1:{PORT}/, storing under {ROOT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
