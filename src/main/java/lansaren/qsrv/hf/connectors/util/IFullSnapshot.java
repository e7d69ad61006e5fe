package lansaren.qsrv.hf.connectors.util;

/**
 * Full snapshot object.
 * This snapshot contains values for all levels in the order book
 */
public interface IFullSnapshot {
    
    /**
     * This method returns price on specified level for ask side
     * @param index depth of ask price
     * @return value of price on specified level
     */    
    double getAskPrice(int index);

    /**
     * This method returns price on specified level for bid side
     * @param index depth of bid price
     * @return value of price on specified level
     */
    double getBidPrice(int index);

    /**
     * This method returns volume on specified level for ask side
     * @param index depth of ask volume
     * @return value of volume on specified level
     */
    double getAskVolume(int index);

    /**
     * This method returns volume on specified level for bid side
     * @param index depth of bid volume
     * @return value of volume on specified level
     */
    double getBidVolume(int index);
    
    /**
     * Method returns full size of ask side
     * @return size of ask side
     */
    int getAskSnapshotSize();
    
    /**
     * Method returns full size of bid side
     * @return size of bid side
     */
    int getBidSnapshotSize();
}
