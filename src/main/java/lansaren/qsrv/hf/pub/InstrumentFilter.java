package lansaren.qsrv.hf.pub;

import lansaren.timebase.api.MarketMessageType;
import lansaren.util.collections.CharSequenceSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Selects the messages of one instrument type by symbol and by message type; each of the two is
 * either "all" or a set. A new filter lets everything pass.
 */
@XmlType (name = "instrumentFilter")
public class InstrumentFilter implements Serializable {
    private static final long           serialVersionUID = 1L;

    private InstrumentType              type;
    private boolean                     allSymbols = true;
    @XmlElement (name = "symbol")
    private CharSequenceSet             symbols = new CharSequenceSet ();
    private boolean                     allMessageTypes = true;
    @XmlElement (name = "messageType")
    private Set<MarketMessageType>      messageTypes = EnumSet.noneOf (MarketMessageType.class);

    // For JAXB, which sets the type from the XML.
    private InstrumentFilter () {
    }

    public InstrumentFilter (InstrumentType type) {
        this.type = type;
    }

    public void         setRestricted () {
        clear ();
    }

    public void         setUnrestricted () {
        setAllSymbols ();
        setAllMessageTypes ();
    }

    /**
     * True when nothing can pass: no symbol or no message type is selected.
     */
    public boolean      isRestricted () {
        return (!allSymbols && symbols.isEmpty ()) || (!allMessageTypes && messageTypes.isEmpty ());
    }

    public void         clear () {
        clearSymbols ();
        clearMessageTypes ();
    }

    /**
     * On an "all symbols" filter, narrows it to the symbols added.
     */
    public void         addSymbol (CharSequence symbol) {
        if (allSymbols)
            clearSymbols ();

        symbols.add (symbol);
    }

    public void         addSymbols (CharSequence ... symbols) {
        for (CharSequence s : symbols)
            addSymbol (s);
    }

    /**
     * Does nothing on an "all symbols" filter, which cannot leave one out.
     */
    public void         removeSymbol (CharSequence symbol) {
        symbols.remove (symbol);
    }

    public void         clearSymbols () {
        allSymbols = false;
        symbols.clear ();
    }

    public void         setAllSymbols () {
        allSymbols = true;
        symbols.clear ();
    }

    /**
     * @return the selected symbols, or null when all symbols pass
     */
    public CharSequenceSet  getSymbols () {
        return (allSymbols ? null : symbols);
    }

    public boolean      acceptSymbol (CharSequence symbol) {
        return (allSymbols || symbols.contains (symbol));
    }

    public void         setAllMessageTypes () {
        allMessageTypes = true;
        messageTypes.clear ();
    }

    public void         clearMessageTypes () {
        allMessageTypes = false;
        messageTypes.clear ();
    }

    public void         addMessageType (MarketMessageType type) {
        if (!allMessageTypes)
            messageTypes.add (type);
    }

    public void         removeMessageType (MarketMessageType type) {
        if (allMessageTypes) {
            allMessageTypes = false;
            messageTypes.addAll (EnumSet.allOf (MarketMessageType.class));
        }

        messageTypes.remove (type);
    }

    /**
     * Passes a message whose symbol passes and whose type is selected; a message of no market
     * message type passes only when all types are selected.
     */
    public boolean      acceptMessage (InstrumentMessage msg) {
        if (!acceptSymbol (msg.getSymbol ()))
            return (false);

        return (allMessageTypes || messageTypes.contains (MarketMessageType.of (msg)));
    }

    public void         setCopy (InstrumentFilter f) {
        setUnion (f, f);
    }

    /**
     * A side that passes nothing adds nothing; otherwise "all" on either side wins and the sets
     * are united. Neither argument may be this filter.
     */
    public void         setUnion (InstrumentFilter f1, InstrumentFilter f2) {
        if (f1.isRestricted ())
            f1 = f2;
        else if (f2.isRestricted ())
            f2 = f1;

        type = f1.type;
        allSymbols = f1.allSymbols || f2.allSymbols;
        allMessageTypes = f1.allMessageTypes || f2.allMessageTypes;
        symbols.clear ();
        messageTypes.clear ();

        if (!allSymbols) {
            symbols.addAll (f1.symbols);
            symbols.addAll (f2.symbols);
        }

        if (!allMessageTypes) {
            messageTypes.addAll (f1.messageTypes);
            messageTypes.addAll (f2.messageTypes);
        }
    }

    public void         write (DataOutputStream out) throws IOException {
        out.writeBoolean (allSymbols);
        out.writeInt (symbols.size ());
        for (String s : symbols)
            out.writeUTF (s);

        out.writeBoolean (allMessageTypes);
        out.writeInt (messageTypes.size ());
        for (MarketMessageType t : messageTypes)
            out.writeUTF (t.name ());
    }

    public void         read (DataInputStream in) throws IOException {
        allSymbols = in.readBoolean ();
        symbols.clear ();
        for (int n = in.readInt (); n > 0; n--)
            symbols.add (in.readUTF ());

        allMessageTypes = in.readBoolean ();
        messageTypes.clear ();
        for (int n = in.readInt (); n > 0; n--)
            messageTypes.add (MarketMessageType.valueOf (in.readUTF ()));
    }

    public void         dump (String indent) {
        PrintWriter     pw = new PrintWriter (System.out);

        dump (pw, indent);
        pw.flush ();
    }

    public void         dump (PrintWriter pw, String indent) {
        pw.println (indent + this);
    }

    @Override
    public String       toString () {
        return (type + ": symbols " + (allSymbols ? "ALL" : symbols) +
                ", message types " + (allMessageTypes ? "ALL" : messageTypes));
    }
}
