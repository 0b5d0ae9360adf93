package unnamed;

/**
 * The player's name for the analytics facade; the same object as StatsReporter.
 */
public class StatAgent extends StatsReporter {
}
