#!/usr/bin/env bash
# Builds the crawler stand-in into target/crawler.jar and starts the product server stand-in serving it.
# Usage: stubs/start-server.sh [port, default 8089]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
target="$here/../target"
mkdir -p "$target/crawler-classes"
javac -d "$target/crawler-classes" "$here/crawler/Crawler.java"
jar cfe "$target/crawler.jar" Crawler -C "$target/crawler-classes" .
exec python3 "$here/product-server.py" "${1:-8089}" "$target/crawler.jar"
