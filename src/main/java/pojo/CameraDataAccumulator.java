package pojo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import lombok.Data;

/**
 * The running state of one key and window: the first record's camera, line, section and road,
 * the reported time, the record count and the usable speeds.
 */
@Data
public class CameraDataAccumulator {

    private String code;
    private String line;
    private String roadSectionCode;
    private String road;
    private LocalDateTime localDateTime;
    private LongAdder countAdder;
    private List<Double> speedList;
}
