#!/usr/bin/env bash
# Installs what the build and the tests need on a new Debian machine (as root), builds both apps
# and runs all tests.
set -eu
cd "$(dirname "$0")"
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q maven aapt android-framework-res android-libboringssl-dev >/dev/null
mvn -B test
