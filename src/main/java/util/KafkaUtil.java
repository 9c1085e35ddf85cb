/*
 * Builds Flink Kafka string sources and sinks for a given topic. Both use the same client
 * properties, copied from the parsed argument map.
 */
package util;

import java.util.Map;
import java.util.Properties;

import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;

/**
 * Plain string sources and sinks. The program's arguments are the Kafka client properties, e.g.
 * --bootstrap.servers, --group.id and --auto.offset.reset.
 */
public class KafkaUtil {

    public static FlinkKafkaConsumer<String> createConsumer(String topic, Map<String, String> map) {
        return new FlinkKafkaConsumer<>( topic, new SimpleStringSchema(), properties( map ) );
    }

    public static FlinkKafkaProducer<String> createProducer(String topic, Map<String, String> map) {
        return new FlinkKafkaProducer<>( topic, new SimpleStringSchema(), properties( map ) );
    }

    /**
     * Copies every argument entry into a new Properties, so each consumer and producer gets its
     * own set. The keys pass through unchanged as Kafka client keys.
     */
    private static Properties properties(Map<String, String> map) {
        Properties properties = new Properties();
        properties.putAll( map );
        return properties;
    }
}
