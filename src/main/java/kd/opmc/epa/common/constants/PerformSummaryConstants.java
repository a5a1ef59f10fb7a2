/*
 * Bounds of a summary (overall performance) score when no score system gives them.
 */
package kd.opmc.epa.common.constants;

import java.math.BigDecimal;

public class PerformSummaryConstants {

    public static final BigDecimal MIN_SCORE_BIG = new BigDecimal("-10000");

    public static final BigDecimal MAX_SCORE_BIG = new BigDecimal("10000");
}
