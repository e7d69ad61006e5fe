package lansaren.qsrv.hf.connectors.util;

/**
 * Object for rolling updates for full snapshot.
 */
public interface IUpdateSnapshot extends IFullSnapshot {    
    /**
     * Method returns amount of updates for ask side
     */
    int getAskUpdateSize();

    /**
     * Method returns offset for specified ask update
     */
    int getAskOffset();
    
    /**
     * Method returns amount of updates for bid side
     */
    int getBidUpdateSize();

    /**
     * Method returns offset for specified bid update
     */
    int getBidOffset();    
}
