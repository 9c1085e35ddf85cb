/*
 * Starts a broker script as a child process and waits until its port accepts connections. It then
 * sends five camera records to the job's input topic, runs Main on a separate thread, and reads
 * the output topic. Reading stops once something arrives, the job thread dies, or two minutes
 * pass. The expected single record is the 14:00 window of C1 and S1: a count of 3 for the records
 * at 14:01:10, 14:03:20 and 14:04:00, and an average of 45 over speeds 40 and 50, with the zero
 * speed left out.
 */
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the job through Main against the broker of stubs/kafka: records in, one five-minute
 * aggregate out. Surefire's one core gives the local Flink cluster parallelism 1.
 */
class MainTest {

    private static final String SERVERS = "localhost:9092";

    @Test
    void writesFiveMinuteAggregateOfSection() throws Exception {
        // The broker's output and errors go to target/kafka.log, which the message in awaitBroker
        // points to.
        Process broker = new ProcessBuilder( "bash", "stubs/kafka/start.sh" ).redirectErrorStream( true ).redirectOutput( new File( "target/kafka.log" ) ).start();
        try {
            awaitBroker( broker );
            try (KafkaProducer<String, String> producer = new KafkaProducer<>( Map.of( "bootstrap.servers", SERVERS ), new StringSerializer(), new StringSerializer() )) {
                for (String record : List.of(
                        "{\"camera\":\"C1\",\"road\":\"R1\",\"roadSectionCode\":\"S1\",\"line\":\"L1\",\"time\":\"2026-12-17 14:01:10\",\"speed\":40.0}",
                        "{\"camera\":\"C1\",\"road\":\"R1\",\"roadSectionCode\":\"S1\",\"line\":\"L1\",\"time\":\"2026-12-17 14:03:20\",\"speed\":50.0}",
                        "{\"camera\":\"C1\",\"road\":\"R1\",\"roadSectionCode\":\"S1\",\"line\":\"L1\",\"time\":\"2026-12-17 14:04:00\",\"speed\":0}",
                        "{\"camera\":\"C2\",\"road\":\"R1\",\"roadSectionCode\":\"\",\"line\":\"L1\",\"time\":\"2026-12-17 14:02:00\",\"speed\":30.0}",
                        "{\"camera\":\"C1\",\"road\":\"R1\",\"roadSectionCode\":\"S1\",\"line\":\"L1\",\"time\":\"2026-12-17 14:12:00\",\"speed\":70.0}" )) {
                    // Calling get waits for each send to be acknowledged, so all five records are
                    // in the topic before the job starts.
                    producer.send( new ProducerRecord<>( Main.CONSUMER_TOPIC, record ) ).get();
                }
            }
            // This group differs from the job's group, so both read independently from the start.
            // Earliest lets the test see records written before its partitions were assigned.
            Map<String, Object> consumerConfig = Map.of( "bootstrap.servers", SERVERS, "group.id", "main-test", "auto.offset.reset", "earliest" );
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>( consumerConfig, new StringDeserializer(), new StringDeserializer() )) {
                consumer.subscribe( List.of( Main.SEND_TOPIC ) );
                // Main.main blocks while the job runs, so it needs its own thread. A thrown
                // exception ends the thread, which also ends the polling loop through job.isAlive.
                Thread job = new Thread( () -> {
                    try {
                        Main.main( new String[] {"--bootstrap.servers", SERVERS, "--group.id", "main-test-job", "--auto.offset.reset", "earliest"} );
                    } catch (Exception e) {
                        throw new RuntimeException( e );
                    }
                } );
                // As a daemon, the job thread does not keep the JVM alive after the test ends.
                job.setDaemon( true );
                job.start();

                List<String> values = new ArrayList<>();
                long deadline = System.currentTimeMillis() + 120_000;
                // The loop stops at the first poll that returns anything.
                while (values.isEmpty() && job.isAlive() && System.currentTimeMillis() < deadline) {
                    consumer.poll( Duration.ofSeconds( 1 ) ).forEach( r -> values.add( r.value() ) );
                }
                // The blank section's window closes with the same watermark, so a record for it
                // would come now.
                consumer.poll( Duration.ofSeconds( 5 ) ).forEach( r -> values.add( r.value() ) );
                // The assertion needs exactly one record, so an extra aggregate, such as one for
                // the blank section or the 14:10 window, would fail the test.
                assertEquals( List.of( "{\"cameraCode\":\"C1\",\"time\":\"2026-12-17 14:00:00\",\"hour\":14,\"line\":\"L1\",\"road\":\"R1\","
                        + "\"roadSectionCode\":\"S1\",\"avgSpeed\":45.0,\"count\":3,\"tpi\":2.5}" ), values );
            }
        } finally {
            // This runs even when an assertion fails. waitFor makes sure the broker has exited
            // before the test returns.
            broker.destroy();
            broker.waitFor();
        }
    }

    private static void awaitBroker(Process broker) throws InterruptedException {
        // Up to 600 tries, 500 ms apart, which is about five minutes. It gives up early if the
        // script exits.
        for (int i = 0; i < 600 && broker.isAlive(); i++) {
            // A successful connect means the port is listening, and the socket is closed right
            // away.
            try (Socket ignored = new Socket( "localhost", 9092 )) {
                return;
            } catch (IOException e) {
                Thread.sleep( 500 );
            }
        }
        throw new IllegalStateException( "the broker of stubs/kafka did not start, see target/kafka.log" );
    }
}
