/*
 * Tests the five-minute aggregate by driving it with the same calls Flink makes. The record,
 * aggregate and assertMerges helpers are shared with the one-minute test.
 */
package agg;

import org.apache.flink.api.common.functions.AggregateFunction;
import org.junit.jupiter.api.Test;

import pojo.CameraDataAccumulator;
import pojo.CameraDataDto;
import pojo.RoadSectionDataDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The five-minute aggregate through createAccumulator, add, merge and getResult, as Flink calls
 * them.
 */
class CameraAggFunctionTest {

    private final CameraAggFunction function = new CameraAggFunction();

    @Test
    void reportsFiveMinuteBucketOfRecord() {
        // The test expects 14:37:42 to be floored to its five-minute bucket, 14:35:00, with the
        // hour taken from it.
        RoadSectionDataDTO result = aggregate( function, record( "C1", "2026-12-17 14:37:42", 40D ) );
        assertEquals( "2026-12-17 14:35:00", result.getTime() );
        assertEquals( 14, result.getHour() );
    }

    @Test
    void countsEverySpeedButAveragesOnlyPlausibleOnes() {
        // All five records are counted. The test expects null, NaN, 0 and 180 to be left out of
        // the average, so only 179.5 remains.
        RoadSectionDataDTO result = aggregate( function, record( "C1", "2026-12-17 14:01:00", null ), record( "C1", "2026-12-17 14:01:00", Double.NaN ),
                record( "C1", "2026-12-17 14:01:00", 0D ), record( "C1", "2026-12-17 14:01:00", 180D ), record( "C1", "2026-12-17 14:01:00", 179.5 ) );
        assertEquals( 5, result.getCount() );
        assertEquals( 179.5, result.getAvgSpeed() );
        // Above the free-flow speed the index stays at 0.
        assertEquals( 0D, result.getTpi() );
    }

    @Test
    void roundsAverageHalfUpToTwoPlaces() {
        // Rounding half up to two places turns 42.345 into 42.35.
        assertEquals( 42.35, aggregate( function, record( "C1", "2026-12-17 14:01:00", 42.345 ) ).getAvgSpeed() );
    }

    @Test
    void windowWithoutUsableSpeedReportsZeroAndFullIndex() {
        // With no usable speed the average is 0, and getTpi with a speed of 0 gives 10.
        RoadSectionDataDTO result = aggregate( function, record( "C1", "2026-12-17 14:01:00", null ) );
        assertEquals( 0D, result.getAvgSpeed() );
        assertEquals( 10D, result.getTpi() );
    }

    @Test
    void recordOfAnotherCameraThrows() {
        // Adding a second camera's record to the same accumulator is expected to fail.
        assertThrows( RuntimeException.class, () -> aggregate( function, record( "C1", "2026-12-17 14:01:00", 40D ), record( "C2", "2026-12-17 14:02:00", 40D ) ) );
    }

    @Test
    void mergeAddsCountsAndAveragesOverBothSides() {
        assertMerges( function );
    }

    /**
     * Road, section and line are built from the camera name, so a merged result shows which side's
     * fields it kept.
     */
    static CameraDataDto record(String camera, String time, Double speed) {
        CameraDataDto record = new CameraDataDto();
        record.setCamera( camera );
        record.setRoad( "road-" + camera );
        record.setRoadSectionCode( "section-" + camera );
        record.setLine( "line-" + camera );
        record.setTime( time );
        record.setSpeed( speed );
        return record;
    }

    /**
     * Each add may return a new accumulator, so the returned one is passed into the next call.
     */
    static RoadSectionDataDTO aggregate(AggregateFunction<CameraDataDto, CameraDataAccumulator, RoadSectionDataDTO> function, CameraDataDto... records) {
        CameraDataAccumulator accumulator = function.createAccumulator();
        for (CameraDataDto record : records) {
            accumulator = function.add( record, accumulator );
        }
        return function.getResult( accumulator );
    }

    /**
     * Merges one side of C1 (speed 40) with one of C2 (speeds 50 and none): counts add, the
     * average is over both lists, and code, line, road and section are the first side's.
     */
    static void assertMerges(AggregateFunction<CameraDataDto, CameraDataAccumulator, RoadSectionDataDTO> function) {
        // The null speed in acc2 adds to the count but not to the list: (40 + 50) / 2 = 45 over 3
        // records. An index of 2.5 = 10 × (1 − 45 / 60) matches getTpi only with a free-flow speed
        // of 60.
        CameraDataAccumulator acc1 = function.add( record( "C1", "2026-12-17 14:01:00", 40D ), function.createAccumulator() );
        CameraDataAccumulator acc2 = function.add( record( "C2", "2026-12-17 14:02:00", 50D ), function.createAccumulator() );
        acc2 = function.add( record( "C2", "2026-12-17 14:03:00", null ), acc2 );

        RoadSectionDataDTO result = function.getResult( function.merge( acc1, acc2 ) );
        assertEquals( 3, result.getCount() );
        assertEquals( 45D, result.getAvgSpeed() );
        assertEquals( 2.5, result.getTpi() );
        assertEquals( "C1", result.getCameraCode() );
        assertEquals( "line-C1", result.getLine() );
        assertEquals( "road-C1", result.getRoad() );
        assertEquals( "section-C1", result.getRoadSectionCode() );
    }
}
