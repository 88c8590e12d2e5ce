/*
 * The state of one evaluation: the comparators, the position in the script of the test being
 * evaluated, and the comparison budget, which every comparison is charged to.
 */
package org.apache.jsieve;

import org.apache.jsieve.comparators.ComparatorManager;
import org.apache.jsieve.exception.SieveException;

public class SieveContext {

    private final ComparatorManager comparatorManager = new ComparatorManager();
    private ScriptCoordinate coordinate;
    private final long comparisonBudget;
    private long charged;

    /**
     * @param coordinate the position in the script of the test being evaluated
     * @param comparisonBudget the total cost of the comparisons that may be made
     */
    public SieveContext(ScriptCoordinate coordinate, long comparisonBudget) {
        this.coordinate = coordinate;
        this.comparisonBudget = comparisonBudget;
    }

    public ComparatorManager getComparatorManager() {
        return comparatorManager;
    }

    public ScriptCoordinate getCoordinate() {
        return coordinate;
    }

    /** Moves to the position in the script of the next test to be evaluated. */
    public void setCoordinate(ScriptCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Adds cost to what was charged so far.
     * @param cost the estimated cost of a comparison
     * @throws SieveException once the total exceeds the comparison budget
     */
    public void chargeComparison(long cost) throws SieveException {
        charged += cost;
        if (charged > comparisonBudget) {
            throw new SieveException("Comparison budget of " + comparisonBudget + " exceeded");
        }
    }
}
