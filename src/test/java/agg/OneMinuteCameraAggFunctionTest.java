/*
 * Checks that the one-minute aggregate truncates the reported time to its minute, for example
 * 14:37:42 to 14:37:00. It must also pass the same merge check as the five-minute aggregate.
 */
package agg;

import org.junit.jupiter.api.Test;

import static agg.CameraAggFunctionTest.aggregate;
import static agg.CameraAggFunctionTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The one-minute aggregate: its own reported time, and its merge.
 */
class OneMinuteCameraAggFunctionTest {

    private final OneMinuteCameraAggFunction function = new OneMinuteCameraAggFunction();

    @Test
    void reportsMinuteOfRecord() {
        assertEquals( "2026-12-17 14:37:00", aggregate( function, record( "C1", "2026-12-17 14:37:42", 40D ) ).getTime() );
    }

    @Test
    void mergeAddsCountsAndAveragesOverBothSides() {
        CameraAggFunctionTest.assertMerges( function );
    }
}
