package lansaren.qsrv.hf.pub;

/**
 * The option message selector.
 */
public class OptionFilter extends InstrumentFilter {
    public OptionFilter () {
        super (InstrumentType.OPTION);
    }
}
