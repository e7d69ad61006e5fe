/*
 * Describes a market-data subscription as eleven InstrumentFilter objects, one for each instrument
 * type. They are reachable both through named public fields and through the typeFilters array,
 * whose order matches SUPPORTED_INSTRUMENTS. Bulk operations loop over the array, and lookups by
 * type use the type's index in SUPPORTED_INSTRUMENTS, so the two arrays must keep the same order.
 * Code that changes array entries calls updateShortcuts to re-point the named fields, and the XML
 * adapter calls updateArray after unmarshalling to refresh the array from the fields. The binary
 * format is a one-byte type count followed by each per-type filter's own encoding, and messages
 * are accepted by the filter for their instrument type.
 */
package lansaren.qsrv.hf.pub;

import lansaren.timebase.api.MarketMessageType;
import lansaren.util.collections.CharSequenceSet;
import lansaren.util.lang.Filter;
import lansaren.util.lang.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Specifies a subset of market data. Also called a "parameterized set" of market data or subscription.
 */
@XmlType (name = "feedFilter")
@XmlJavaTypeAdapter (FeedFilterXmlAdapter.class)
public final class FeedFilter implements Serializable, Filter<InstrumentMessage> {
    static final long                   serialVersionUID = 3L; 

    public static final String          FILE_EXTENSION = "qsff";
    // A char plus a String concatenates, giving the ".qsff" suffix that isFeedFilterFileName tests
    // for.
    public static final String          DOT_FILE_EXTENSION = '.' + FILE_EXTENSION;
    
    // Bar length in milliseconds, one minute by default. It is excluded from XML and is not part
    // of the binary format used by write and read, so only createCopy and setBarSize set it.
    @XmlTransient private long barSizeInMillis = 60_000;
    
    // Matches the suffix case-insensitively, so "Data.QSFF" qualifies; a null name throws
    // NullPointerException.
    public static boolean isFeedFilterFileName(String name) {
        return(name.toLowerCase().endsWith(DOT_FILE_EXTENSION));
    }
    
    /**
     * Create a deep copy of the specified filter.
     * 
     * @param f The filter to copy
     * 
     * @return The copy or null if input was null
     */
    public static FeedFilter     createCopy(FeedFilter f) {
        if (f == null)
            return null;
        
        FeedFilter      copy = new FeedFilter();
        
        copy.barSizeInMillis = f.barSizeInMillis;
        
        // Copies position by position into the new filter's own per-type objects, which relies on
        // both filters sharing the same array order.
        for (int ii = 0; ii < copy.typeFilters.length; ii++)
            copy.typeFilters [ii].setCopy (f.typeFilters [ii]);
        
        // Keeps the named fields pointing at the same objects as the array entries.
        copy.updateShortcuts();
        
        return(copy);
    }
    
    /**
     *  Create a new filter in a restricted state.
     * @return The new filter. 
     */
    public static FeedFilter     createRestricted () {
        FeedFilter      f = new FeedFilter ();
        
        f.setRestricted ();
        
        return (f);
    }
    
    /**
     * Create a new filter in an unrestricted state.
     * 
     * @return The new filter.
     */
    public static FeedFilter     createUnrestricted () {
        // Leaves every per-type filter in the state its constructor gives it; no restriction step
        // is applied.
        return (new FeedFilter ());
    }
    
    /**
     * Create a feed filter loaded from the given file.
     * 
     * @param f         The file to load.
     * 
     * @return          The new filter.
     * 
     * @throws IOException 
     */
    public static FeedFilter     createFromFile (File f) throws IOException {        
        FeedFilter      ff = new FeedFilter ();
        
        // Every per-type filter is read from the file, and types the file does not contain end up
        // restricted.
        ff.read (f);
        
        return (ff);
    }
    
    /**
     * Create a feed filter loaded from the given stream.
     * 
     * @param in        The stream to load.
     * 
     * @return          The new filter.
     * 
     * @throws IOException 
     */
    public static FeedFilter createFromStream(DataInputStream in) throws IOException {
        FeedFilter ff = new FeedFilter();

        ff.read(in);

        return (ff);
    }
    
    /**
     * Create a feed filter loaded from the given file.
     * 
     * @param path         The path to file.
     * 
     * @return          The new filter.
     * 
     * @throws IOException 
     */
    public static FeedFilter     createFromFile (String path) throws IOException {
        return createFromFile(new File(path));
    }
          
    /**
     * Create a filter restricted to equities with the given symbols. 
     * 
     * @param symbols The symbols to restrict to.
     * 
     * @return The new restriction. 
     */
    public static FeedFilter     createEquitiesFilter (CharSequence ... symbols) {        
        FeedFilter               f = new FeedFilter ();
        
        f.setRestricted ();
        
        // All types were restricted first, so only equity messages for the listed symbols pass;
        // the equity filter then allows every message type.
        f.equityFilter.setAllMessageTypes ();
        f.equityFilter.addSymbols (symbols);
        
        return (f);
    }
    
    /**
     * Create a filter using the supplied IDs. Allows all message types for the given instruments.
     * 
     * @param iids The instruments to allow.
     * @return The new filter.
     */
    public static FeedFilter     createFilter (InstrumentIdentity ... iids) {
        FeedFilter                  f = new FeedFilter ();
        
        f.setRestricted ();
        
        // Each identity enables all message types for its own type and adds its symbol. Several
        // identities of one type add their symbols to the same filter, and types with no identity
        // stay restricted.
        for (InstrumentIdentity iid : iids) {
            InstrumentType          type = iid.getInstrumentType ();
            InstrumentFilter        iftr = f.getFilter (type);
            
            iftr.setAllMessageTypes ();
            iftr.addSymbol (iid.getSymbol ());
        }
        
        return (f);
    }
    
    /**
     * Equity message selector.
     */    
    @XmlElement (name="equityFilter")
    public InstrumentFilter         equityFilter = 
        new InstrumentFilter (InstrumentType.EQUITY);
            
    /**
     * Option message selector.
     */    
    @XmlElement (name="optionFilter")
    public InstrumentFilter         optionFilter = new OptionFilter();
            
    /**
     * Simple option message selector.
     */    
    @XmlElement (name="simpleOptionFilter")    
    public InstrumentFilter         simpleOptionFilter = 
        new InstrumentFilter (InstrumentType.SIMPLE_OPTION);
    
    /**
     * Future message selector.    
     */        
    @XmlElement (name="futureFilter")
    public InstrumentFilter         futureFilter = new InstrumentFilter (InstrumentType.FUTURE);
        
    
    /**
     * Bond message selector.    
     */      
    @XmlElement (name="bondFilter")
    public InstrumentFilter         bondFilter = 
        new InstrumentFilter (InstrumentType.BOND);
    
    /**
     * FX message selector.    
     */      
    @XmlElement (name="fxFilter")
    public InstrumentFilter         fxFilter = 
        new InstrumentFilter (InstrumentType.FX);         
    /**
     * Index message selector.    
     */      
    @XmlElement (name="indexFilter")
    public InstrumentFilter         indexFilter = 
        new InstrumentFilter (InstrumentType.INDEX);
    
    /**
     * ETF message selector.    
     */      
    @XmlElement (name="etfFilter")
    public InstrumentFilter         etfFilter = 
        new InstrumentFilter (InstrumentType.ETF);
    
    /**
     * Custom instrument type selector.
     */
    @XmlElement (name="customFilter")
    public InstrumentFilter         customFilter = 
        new InstrumentFilter (InstrumentType.CUSTOM);
    
    // Selector for InstrumentType.STREAM, the tenth entry of typeFilters.
    @XmlElement (name="streamFilter")
    public InstrumentFilter         streamFilter = 
        new InstrumentFilter (InstrumentType.STREAM);
    
    // Selector for EXCHANGE_TRADED_SYNTHETIC, the last entry of typeFilters. It is declared before
    // typeFilters, whose initializer reads the fields in textual order and would otherwise see
    // null.
    @XmlElement (name="exchangeTradedFilter")
    public InstrumentFilter exchangeTradedFilter = 
        new InstrumentFilter (InstrumentType.EXCHANGE_TRADED_SYNTHETIC);
    
    
    /**
     * An array of the selectors for easier iterations
     */
    
    @XmlTransient
    private final InstrumentFilter [] typeFilters = 
    {
        equityFilter, optionFilter, futureFilter, bondFilter, fxFilter, indexFilter, etfFilter, customFilter, 
        simpleOptionFilter, streamFilter, exchangeTradedFilter
    };
        
    // Lists the types in the same order as typeFilters, for example FX at index 4 in both.
    // getFilter turns a type into an index here and uses it on typeFilters, so reordering one
    // array without the other returns the wrong type's filter.
    private static final InstrumentType[]   SUPPORTED_INSTRUMENTS = 
    {
      InstrumentType.EQUITY, InstrumentType.OPTION, InstrumentType.FUTURE, InstrumentType.BOND, 
      InstrumentType.FX, InstrumentType.INDEX, InstrumentType.ETF, InstrumentType.CUSTOM, 
      InstrumentType.SIMPLE_OPTION, InstrumentType.STREAM, InstrumentType.EXCHANGE_TRADED_SYNTHETIC
    };
                  
    // Copies the array entries back into the named fields in array order. The final assertion
    // checks that all eleven entries were used, but only when assertions are enabled.
    private void updateShortcuts() {
        int     i = 0;
        
        equityFilter = typeFilters [i++];
        optionFilter = typeFilters [i++];
        futureFilter = typeFilters [i++];
        bondFilter = typeFilters [i++];
        fxFilter = typeFilters [i++];      
        indexFilter = typeFilters [i++];
        etfFilter = typeFilters [i++];
        customFilter = typeFilters [i++];
        simpleOptionFilter = typeFilters[i++];
        streamFilter = typeFilters [i++];
        exchangeTradedFilter = typeFilters[i++];
        assert (i == typeFilters.length) : i;
    }
    
    // Reverse of updateShortcuts. It is package-private so FeedFilterXmlAdapter can call it after
    // unmarshalling has assigned the public fields; otherwise the array would keep the objects
    // created by the field initializers.
    void     updateArray() {
        int     i = 0;                

        typeFilters [i++] = equityFilter;
        typeFilters [i++] = optionFilter;
        typeFilters [i++] = futureFilter;
        typeFilters [i++] = bondFilter;
        typeFilters [i++] = fxFilter;
        typeFilters [i++] = indexFilter;
        typeFilters [i++] = etfFilter;
        typeFilters [i++] = customFilter;
        typeFilters [i++] = simpleOptionFilter;
        typeFilters [i++] = streamFilter;
        typeFilters[i++] = exchangeTradedFilter;
        assert (i == typeFilters.length) : i;                
    }  
   
    // Private, so instances come from the factory methods or deserialization; the field
    // initializers create the eleven per-type filters.
    private FeedFilter () {
        // empty
    }    
    
    // Returns the shared static array itself, so writing into it changes what every lookup sees.
    public static InstrumentType[] getSupportedInstruments() {
        return SUPPORTED_INSTRUMENTS;
    }
    
    public static boolean isSupportedInstrument(final InstrumentType instrumentType) {
        // Linear search; null or an unlisted type gives false.
        return ArrayUtils.indexOf(SUPPORTED_INSTRUMENTS, instrumentType) != ArrayUtils.INDEX_NOT_FOUND;
    }

    // Returns the live array rather than a copy, so changes to its entries affect this filter.
    public InstrumentFilter[] getTypeFilters() {
        return this.typeFilters;
    }

    public InstrumentFilter                     getFilter(InstrumentType type) {
        int     index = ArrayUtils.indexOf(SUPPORTED_INSTRUMENTS, type);
        
        // The assertion reports an unsupported type only when assertions are enabled; otherwise
        // index -1 makes the array access throw ArrayIndexOutOfBoundsException.
        assert index >= 0 : type + " is not supported";

        return typeFilters[index];
    }
    
    public void                                 setRestricted () {
        for (InstrumentFilter f : typeFilters)
            f.setRestricted ();      
    }
    
    public void                                 setUnrestricted() {
        for (InstrumentFilter f : typeFilters)
            f.setUnrestricted ();
    }
    
    // True only when every per-type filter is restricted; the loop stops at the first one that is
    // not.
    public boolean                              isRestricted () {
        for (InstrumentFilter typeFilter : typeFilters) {
            if (!typeFilter.isRestricted()) {
                return false;
            }
        }
        return true;
    }       
    
    public void     write (DataOutputStream out) throws IOException {        
        // DataOutputStream.write(int) emits only the low eight bits, matching readUnsignedByte in
        // read, so the count round-trips only while there are at most 255 type filters.
        out.write(typeFilters.length);
        for (InstrumentFilter f : typeFilters)
            f.write (out);
    }
    
    public void         write (File f) throws IOException {        
        DataOutputStream    out = new DataOutputStream (new BufferedOutputStream (new FileOutputStream (f)));
                
        // The stream is closed in the finally block even when writing throws.
        try {
            write (out);
        } finally {
            Util.close (out);
        }
    }
    
    public void         write (String path) throws IOException {
        write(new File(path));
    }
    
    public void     read (DataInputStream in) throws IOException { 
        // The count says how many per-type filters follow in the stream, 0 to 255.
        int     numTypes = in.readUnsignedByte();
        
        for (int ii = 0; ii < typeFilters.length; ii++) {
            // Positions at or past the stored count get no data and are restricted instead. For
            // example, a count of 9 leaves the stream and exchange-traded filters restricted. The
            // loop is bounded by typeFilters.length, so encodings beyond that position are not
            // read.
            if (ii >= numTypes)
                typeFilters [ii].setRestricted(); 
            else
                typeFilters[ii].read(in);
        }
        
        // Re-aligns the named fields with the array after reading.
        updateShortcuts();
    }
    
    public void         read (File f) throws IOException {        
        DataInputStream     in = new DataInputStream (new BufferedInputStream (new FileInputStream (f)));
        
        // The stream is closed in the finally block even when reading throws.
        try {
            read (in);
        } finally {
            Util.close (in);
        }
    }
    
    public void         read (String path) throws IOException {
        read(new File(path));
    }

    public static FeedFilter createOptionsFilter(CharSequence ... symbols) {
        FeedFilter      result = FeedFilter.createRestricted();      

        // Unlike createEquitiesFilter, the option filter is switched with setUnrestricted rather
        // than setAllMessageTypes before its symbols are added; every other type stays restricted.
        result.optionFilter.setUnrestricted();
        result.optionFilter.addSymbols(symbols);

        return result;
    }

    public static FeedFilter createUnrestrictedNoSymbols() {
        FeedFilter      result = FeedFilter.createUnrestricted();
        // Starts from constructor defaults and then removes the symbols from every per-type
        // filter.
        result.clearSymbols();
        return result;
    }
        
    /**
     * Creates a new filter that contains the union of the two input filters.
     * 
     * @param f1 The first filter.
     * @param f2 The second filter.
     * 
     * @return The new filter or one of the input filters if the other is null.
     */
    public static FeedFilter         union (FeedFilter f1, FeedFilter f2) {
        // A null argument returns the other argument itself, not a copy, and two nulls give null.
        if (f1 == null)
            return (f2);
        else if (f2 == null)
            return (f1);
        
        // The result starts from constructor defaults, so its bar size is the one-minute default
        // rather than either input's. Each position is merged from the same position of both
        // inputs.
        FeedFilter                   ret = new FeedFilter ();
        
        for (int ii = 0; ii < ret.typeFilters.length; ii++)
            ret.typeFilters [ii].setUnion (f1.typeFilters [ii], f2.typeFilters [ii]);
        
        ret.updateShortcuts();
        
        return (ret);
    }
    
    // Prints each per-type filter in array order with an empty prefix.
    public void                 dump () {
        for (InstrumentFilter iftr : typeFilters)
            iftr.dump ("");
    }
    
    public void                 dump (PrintWriter pw) {
        for (InstrumentFilter iftr : typeFilters) 
            iftr.dump (pw, "");
    }
    
    public CharSequenceSet      getSymbols (InstrumentType type) {
        return (getFilter (type).getSymbols ());
    }
    
    public void                 setAllMessageTypes () {
        for (InstrumentFilter f : typeFilters)
            f.setAllMessageTypes ();
    }
        
    public void                 clearMessageTypes () {
        for (InstrumentFilter f : typeFilters)
            f.clearMessageTypes ();
    }
    
    // Clearing first leaves every instrument type with exactly the given message types; calling it
    // with no arguments clears them all.
    public void                 setMessageTypes (MarketMessageType ... types) {
        clearMessageTypes ();
        addMessageTypes (types);
    }
     
    // Each type is applied to all eleven per-type filters, one type at a time.
    public void                 addMessageTypes (MarketMessageType ... types) {
        for (MarketMessageType t : types)
            addMessageType (t);
    }
        
    public void                 addMessageType (MarketMessageType type) {
        for (InstrumentFilter f : typeFilters)
            f.addMessageType(type);
    }
    
    public void                 removeMessageTypes (MarketMessageType ... types) {
        for (MarketMessageType t : types)
            removeMessageType (t);
    }
     
    // Removes the type from every per-type filter, not just one instrument type.
    public void                 removeMessageType (MarketMessageType type) {
        for (InstrumentFilter f : typeFilters)
            f.removeMessageType (type);
    }        
    
    public void                 clearSymbols () {
        for (InstrumentFilter f : typeFilters)
            f.clearSymbols ();
    }
    
    public void                 setAllSymbols () {
        for (InstrumentFilter f : typeFilters) 
            f.setAllSymbols();
    }
        
    // The symbol goes only to the filter for the given type; an unsupported type fails as
    // described for getFilter.
    public void                 addSymbol (InstrumentType type, CharSequence symbol) {
        getFilter (type).addSymbol (symbol);
    }
    
    public void                 addSymbol (InstrumentType type, String symbol) {
        getFilter (type).addSymbol (symbol);
    }
    
    // The identity's own instrument type picks which filter receives its symbol.
    public void                 addSymbol (InstrumentIdentity id) {
        getFilter (id.getInstrumentType ()).addSymbol (id.getSymbol ());
    }
    
    public void                 removeSymbol (InstrumentType type, CharSequence symbol) {
        getFilter (type).removeSymbol (symbol);
    }
    
    public void                 removeSymbol (InstrumentType type, String symbol) {
        getFilter (type).removeSymbol (symbol);
    }
    
    public void                 removeSymbol (InstrumentIdentity id) {
        getFilter (id.getInstrumentType ()).removeSymbol (id.getSymbol ());
    }
    
    @Override
    public String       toString () {
        StringBuilder   sb = new StringBuilder (512);
        
        // Object.toString gives the class name and hash code; each per-type filter's text follows,
        // separated by "; ".
        sb.append (super.toString());
        sb.append (" { ");                
        
        for (int ii = 0; ii < typeFilters.length; ii++) {
            if (ii > 0)
                sb.append ("; ");
            
            sb.append (typeFilters[ii]);
        }
        
        sb.append (" }");
        
        return (sb.toString ());
    }

    @Override
    public boolean accept(InstrumentMessage msg) {
        // The message's instrument type selects the per-type filter, which decides on the whole
        // message.
        return getFilter(msg.getInstrumentType()).acceptMessage(msg);
    }
    
    public boolean              acceptInstrument (InstrumentIdentity id) {
        // Checks only the symbol against the filter for the identity's type, without a message
        // type.
        return (getFilter (id.getInstrumentType ()).acceptSymbol (id.getSymbol ()));
    }

    public long getBarSize() {
        return barSizeInMillis;
    }

    public void setBarSize(long barSize) {
        // The positive-value check applies only when assertions are enabled; otherwise any value,
        // including zero, is stored.
        assert barSize > 0;
        this.barSizeInMillis = barSize;
    }

    // Delegates to every per-type filter; the bar size is left unchanged.
    public void clear() {
        for (InstrumentFilter f : typeFilters)
            f.clear();
    }

}
