/*
 * Streams camera records from one Kafka topic to another as per-key five-minute summaries. Program
 * arguments are parsed into a map that configures both the Kafka consumer and the producer. Each
 * JSON string becomes a CameraDataDto, and records with a blank road section code are dropped.
 * Event time comes from the record's time field, with a 30-second out-of-orderness bound. Records
 * are keyed by camera, road and road section, summarized per tumbling five-minute event-time
 * window by CameraAggFunction, serialized back to JSON and sent to the output topic.
 */
import agg.CameraAggFunction;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.assigners.TumblingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaConsumer;
import org.apache.flink.streaming.connectors.kafka.FlinkKafkaProducer;

import pojo.CameraDataDto;

import util.ArgsUtil;
import util.DateUtil;
import util.JsonUtil;
import util.KafkaUtil;

public class Main {

    public static final String CONSUMER_TOPIC = "bysd-camera-data-converted";
    public static final String SEND_TOPIC = "bysd-road-section-five-minute-data-store";
    public static final String KAFKA_SINK_NAME = "bysd-road-section-five-minute-data-kafka-sink";
    public static final String FLINK_EXECUTE_NAME="bysd-road-section-five-minute-data";


    public static void main(String[] args) throws Exception {

        Map<String, String> map = ArgsUtil.parse(args);

        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // kafka consumerTopic
        FlinkKafkaConsumer<String> consumer = KafkaUtil.createConsumer(CONSUMER_TOPIC, map);

        WatermarkStrategy<CameraDataDto> watermarkStrategy = WatermarkStrategy
                .<CameraDataDto>forBoundedOutOfOrderness(Duration.ofSeconds(30))
                .withTimestampAssigner((element, recordTimestamp) -> {
                    // The time string is read as wall-clock time in the JVM's default zone, so the
                    // epoch timestamp depends on the host's zone setting; a string that does not
                    // match DateUtil.FORMATTER throws and fails the task.
                    LocalDateTime localDateTime = LocalDateTime.parse(element.getTime(), DateUtil.FORMATTER);
                    return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                });


        //   kafka producer
        FlinkKafkaProducer<String> producer = KafkaUtil.createProducer(SEND_TOPIC, map);

        SingleOutputStreamOperator<String> outputStreamOperator = env.addSource(consumer)
                .map(s -> JsonUtil.deserialize(s, CameraDataDto.class))
                // 过滤为空的道路区间编号
                .filter(cameraDataDto -> StringUtils.isNoneBlank(cameraDataDto.getRoadSectionCode()))
                // 设置时间戳
                .assignTimestampsAndWatermarks(watermarkStrategy)
                .keyBy(cameraDataDto -> cameraDataDto.getCamera() + "_" + cameraDataDto.getRoad() + "_" + cameraDataDto.getRoadSectionCode())
                .window(TumblingEventTimeWindows.of(Time.minutes(5)))
                .aggregate(new CameraAggFunction())
                .filter(Objects::nonNull)
                .map(JsonUtil::serialize);
        outputStreamOperator.addSink(producer).name(KAFKA_SINK_NAME);
        // The calls above only build the job graph; nothing reads from Kafka until execute submits
        // the job under this name.
        env.execute(FLINK_EXECUTE_NAME);


    }

}
