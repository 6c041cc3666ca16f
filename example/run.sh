#!/usr/bin/env bash
# Runs example/Example.java end to end: builds the library, starts the HSM stand-in and the EBIP
# replacement from stubs/ on 127.0.0.1 (the ports of example/hsm.conf and example/ebip.conf),
# runs the example, and stops both stubs, also when the example fails.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/hsm/JricHsm.java 16661 & hsm=$!
java stubs/ebip/EbipServer.java 16662 stubs/ebip.txt & ebip=$!
trap 'kill $hsm $ebip 2>/dev/null' EXIT
for port in 16661 16662; do
  for try in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 0.1
  done
done
java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java
