package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.blocks.ixmap.ImmutableIXKey;

/**
 * Aggregated L2 Book pair
 */
public class AggregatedBookPair extends BookPair {
    /**
     * Back-reference to the aggregator that created this pair. It lets code holding only the pair
     * reach the sibling pairs that share its symbol and instrument type.
     */
    private final AggregatedBookPairs aggregated;

    /**
     * Creates Aggregated Book Pair with default max number of levels per side as specified in Level2Config
     * @param aggregated - aggregator
     * @param config - level2 conf
     * @param id - aggregated key
     */
    AggregatedBookPair(AggregatedBookPairs aggregated, Level2Config config, ImmutableIXKey id) {
        super(config, id);

        this.aggregated = aggregated;
    }

    /**
     * Creates Aggregated Book Pair with max number of levels per side as specified by "maxDepth" argument
     * @param aggregated - aggregator
     * @param config - level2 conf
     * @param id - aggregated key
     * @param maxDepth - max number of levels per side
     */
    AggregatedBookPair(AggregatedBookPairs aggregated, Level2Config config, ImmutableIXKey id, int maxDepth) {
        super(config, id, maxDepth);

        this.aggregated = aggregated;
    }

    /**
     * Returns the aggregator this pair was created by. It is fixed at construction.
     */
    public AggregatedBookPairs getAggregatedBookPairs() {
        return this.aggregated;
    }
}
