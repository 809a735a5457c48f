#!/usr/bin/env bash
# Installs what the build and the tests need on a new Debian machine (as root), builds both apps
# and runs all tests.
set -eu
cd "$(dirname "$0")"
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q maven aapt android-framework-res android-libboringssl-dev iproute2 gcc libc6-dev >/dev/null
# tv.example, whose registration server stubs/trial-server stands in for, is this machine while the tests run.
echo '127.0.0.1 tv.example # test.sh' >> /etc/hosts
# The TV stand-in runs in its lab namespace while the tests run (stubs/tv/lab).
trap 'printf "%s\n" "$(grep -v " tv.example # test.sh$" /etc/hosts)" > /etc/hosts; bash stubs/tv/lab down' EXIT
bash stubs/tv/lab up
mvn -B test
