/*
 * Summarizes one key's records within a Flink window into a RoadSectionDataDTO in the same way as
 * CameraAggFunction, except that the stored time keeps the record's own minute instead of flooring
 * it to five minutes. add takes identity fields from the first record, counts every record and
 * keeps plausible speeds. getResult derives rounded average speed, count, time, hour and TPI, and
 * merge combines two partial accumulators.
 */
package agg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.functions.AggregateFunction;

import pojo.CameraDataAccumulator;
import pojo.CameraDataDto;
import pojo.RoadSectionDataDTO;

import util.DateUtil;
import util.MathUtil;

public class OneMinuteCameraAggFunction implements AggregateFunction<CameraDataDto, CameraDataAccumulator, RoadSectionDataDTO> {

    @Override
    public CameraDataAccumulator createAccumulator() {
        CameraDataAccumulator accumulator = new CameraDataAccumulator();
        accumulator.setCountAdder( new LongAdder() );
        // The capacity of 1000 only presizes the list; it grows past that as needed.
        accumulator.setSpeedList( new ArrayList<>(1000) );
        return accumulator;
    }

    @Override
    public CameraDataAccumulator add(CameraDataDto cameraDataDto, CameraDataAccumulator cameraDataAccumulator) {
        String cameraCode = cameraDataDto.getCamera();
        String code = cameraDataAccumulator.getCode();
        // A blank code marks the first record, which supplies the identity fields; a later record
        // with another camera code throws and fails the task. If the camera code is blank, code
        // stays blank and the next record fills it again.
        if (StringUtils.isBlank( code )) {
            cameraDataAccumulator.setCode( cameraCode );
            cameraDataAccumulator.setLine( cameraDataDto.getLine() );
            cameraDataAccumulator.setRoadSectionCode( cameraDataDto.getRoadSectionCode() );
            cameraDataAccumulator.setRoad( cameraDataDto.getRoad() );
        } else if (!code.equals( cameraCode )) {
            throw new RuntimeException( "cameraDataAccumulator code not equals cameraCode" );
        }

        String time = cameraDataDto.getTime();
        LocalDateTime localDateTime = LocalDateTime.parse( time, DateUtil.FORMATTER );
        int minute = localDateTime.getMinute();

        // The minute is kept as is, e.g. 10:37:42 becomes 10:37:00; seconds are dropped and each
        // record overwrites the value, so the last record added decides it.
        cameraDataAccumulator.setLocalDateTime( LocalDateTime.of( localDateTime.toLocalDate(), LocalTime.of( localDateTime.getHour(), minute, 0 ) ) );
        // 设置车速加入车速集合
        Double speed = cameraDataDto.getSpeed();
        // Only speeds strictly between 0 and 180 enter the average; null, NaN, infinite, zero,
        // negative and 180-or-above values are skipped, yet those records are still counted below.
        if ((Objects.nonNull( speed ) && !Double.isNaN( speed ) && !Double.isInfinite( speed )) && (Double.compare( speed, 0D ) > 0 && Double.compare( speed, 180D ) < 0)) {
            cameraDataAccumulator.getSpeedList().add( speed );
        }
        // 统计数量加一
        cameraDataAccumulator.getCountAdder().add( 1L );
        return cameraDataAccumulator;
    }

    @Override
    public RoadSectionDataDTO getResult(CameraDataAccumulator cameraDataAccumulator) {
        RoadSectionDataDTO roadSectionDataDTO = new RoadSectionDataDTO();
        OptionalDouble average = cameraDataAccumulator.getSpeedList().stream().mapToDouble( d -> d ).average();
        roadSectionDataDTO.setCameraCode( cameraDataAccumulator.getCode() );
        if (average.isPresent()) {
            // Example: speeds 40, 45 and 52 average 45.666..., stored as 45.67.
            roadSectionDataDTO.setAvgSpeed( BigDecimal.valueOf( average.getAsDouble() ).setScale( 2, RoundingMode.HALF_UP ).doubleValue() );
        } else {
            // With no accepted speed, the average is 0 rather than absent.
            roadSectionDataDTO.setAvgSpeed( 0D );
        }
        roadSectionDataDTO.setCount( cameraDataAccumulator.getCountAdder().intValue() );
        LocalDateTime localDateTime = cameraDataAccumulator.getLocalDateTime();

        roadSectionDataDTO.setTime( DateUtil.FORMATTER.format( localDateTime ) );
        roadSectionDataDTO.setHour( localDateTime.getHour() );
        roadSectionDataDTO.setLine( cameraDataAccumulator.getLine() );
        roadSectionDataDTO.setRoad( cameraDataAccumulator.getRoad() );
        roadSectionDataDTO.setRoadSectionCode( cameraDataAccumulator.getRoadSectionCode() );
        // 设置tpi
        double tpi = MathUtil.getTpi( roadSectionDataDTO.getAvgSpeed(), 60d );
        roadSectionDataDTO.setTpi( BigDecimal.valueOf( tpi ).setScale( 2, RoundingMode.HALF_UP ).doubleValue() );
        return roadSectionDataDTO;
    }

    @Override
    public CameraDataAccumulator merge(CameraDataAccumulator acc1, CameraDataAccumulator acc2) {
        // Identity fields and time come from acc1 only; counts are added and the speed lists
        // concatenated, acc1's first, into a fresh accumulator, so neither input list is changed.
        CameraDataAccumulator accumulator = createAccumulator();

        accumulator.setCode( acc1.getCode() );
        accumulator.setLocalDateTime( acc1.getLocalDateTime() );
        accumulator.setLine( acc1.getLine() );
        accumulator.setRoadSectionCode( acc1.getRoadSectionCode() );
        accumulator.setRoad( acc1.getRoad() );
        long count1 = acc1.getCountAdder().longValue();
        long count2 = acc2.getCountAdder().longValue();
        accumulator.getCountAdder().add( count1 + count2 );
        accumulator.getSpeedList().addAll( acc1.getSpeedList() );
        accumulator.getSpeedList().addAll( acc2.getSpeedList() );
        return accumulator;
    }
}
