#!/usr/bin/env python3
"""Stand-in for the product server (www.crawler-server.example and www.product-server.example,
one REST API), which can't be had here. Serves the products of products.json from memory and the
crawler stand-in jar. The daemon reaches it through the JVM's proxy settings, so request lines may
carry an absolute URI; routing is on the path alone.

Usage: product-server.py [port, default 8089] [crawler jar, default ../target/crawler.jar]
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
JAR = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "..", "target", "crawler.jar")
with open(os.path.join(HERE, "products.json"), encoding="utf-8") as f:
    PRODUCTS = {p["productId"]: p for p in json.load(f)}
LOCK = threading.Lock()

# PUT /api/products/{id}/{action}: the fields each action sets
ACTIONS = {
    "crawStart": {"checkStatus": "W"},
    "crawEnd": {"checkStatus": "C", "checkSiteYn": "N", "checkPriceYn": "N"},
    "monitorStart": {"checkMonitor": "W"},
    "monitorSuccess": {"checkMonitor": "success"},
    "monitorFailure": {"checkMonitor": "failure"},
}


def product_list():
    products = list(PRODUCTS.values())
    return {
        "totalCount": len(products),
        "workingCount": sum(p["checkStatus"] == "W" for p in products),
        "changeCount": sum(p["checkSiteYn"] == "Y" and p["checkPriceYn"] == "Y" for p in products),
        "productList": products,
    }


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json; charset=UTF-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with LOCK:
            if method == "GET" and parts == ["api", "productList"]:
                return self.answer(200, {"success": True, "data": product_list()})
            if method == "GET" and parts[:2] == ["api", "productById"] and len(parts) == 3 and parts[2] in PRODUCTS:
                return self.answer(200, {"success": True, "data": PRODUCTS[parts[2]]})
            if (method == "PUT" and parts[:2] == ["api", "products"] and len(parts) == 4
                    and parts[2] in PRODUCTS and parts[3] in ACTIONS):
                PRODUCTS[parts[2]].update(ACTIONS[parts[3]])
                return self.answer(200, {"success": True, "data": PRODUCTS[parts[2]]})
            name = None
            if method == "GET" and parts[:2] == ["resources", "crawler"] and len(parts) == 3:
                name = parts[2]
            if method == "GET" and parts == ["api", "file", "download"]:
                name = parse_qs(url.query).get("filename", [""])[0]
            if name and any(p["fileName"] == name for p in PRODUCTS.values()):
                with open(JAR, "rb") as jar:
                    return self.answer(200, jar.read(), "application/java-archive")
        self.answer(404, {"success": False, "message": "not found: " + method + " " + url.path})

    def do_GET(self):
        self.route("GET")

    def do_PUT(self):
        self.route("PUT")


if __name__ == "__main__":
    print("product server stand-in on 127.0.0.1:%d, crawler jar %s" % (PORT, JAR), flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
