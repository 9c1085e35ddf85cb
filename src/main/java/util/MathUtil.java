package util;

public class MathUtil {

    /**
     * The traffic performance index on its 0 to 10 scale: 0 at or above the free-flow speed, 10 at
     * a standstill.
     */
    public static double getTpi(double avgSpeed, double freeFlowSpeed) {
        return Math.max( 0D, 10D * (1D - avgSpeed / freeFlowSpeed) );
    }
}
