#!/usr/bin/env bash
# Stand-in for the Kafka cluster the job runs against: starts the real Apache Kafka broker from
# Maven Central on localhost:9092, with an empty data folder each time. Ctrl-C stops it.
# The class path it writes to target/cp.txt also serves the console producer and consumer.
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp=$(cat target/cp.txt)
rm -rf target/data
java -cp "$cp" kafka.tools.StorageTool format -c server.properties -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)"
exec java -Dlog4j.configuration=file:log4j.properties -cp "$cp" kafka.Kafka server.properties
