/*
 * Tests FeedFilter's selection rules, with each filter judged by the message type, symbol and
 * class it accepts. verdicts turns a filter into a fingerprint string over every supported
 * instrument type, the symbols A, B and C, and four message classes. ALL and NONE are the
 * fingerprints of fully open and fully closed filters. The tests cover restriction, symbol sets,
 * message-type sets, union, deep copy and dump output, and the helpers are shared with
 * FeedFilterFormsTest.
 */
package lansaren.qsrv.hf.pub;

import static lansaren.qsrv.hf.pub.InstrumentType.*;
import static lansaren.timebase.api.MarketMessageType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import lansaren.timebase.api.messages.*;
import org.junit.jupiter.api.Test;

class FeedFilterTest {
    /**
     * Sets the fields on the given message and returns that same object, so callers can wrap a
     * fresh message inline.
     */
    static InstrumentMessage msg (InstrumentMessage m, InstrumentType t, CharSequence s) {
        m.setInstrumentType (t);
        m.setSymbol (s);
        return m;
    }

    static InstrumentMessage bbo (InstrumentType t, CharSequence s) {
        return msg (new BestBidOfferMessage (), t, s);
    }

    /** One character per instrument type, symbol A/B/C and message class: the filter's verdicts. */
    static String verdicts (FeedFilter f) {
        // Layout: for each type, three groups of four marks (BBO, Level2, L2Snapshot, L2), each
        // followed by a space. For example, "+--- " means only BBO passes for that symbol.
        StringBuilder sb = new StringBuilder ();
        for (InstrumentType t : FeedFilter.getSupportedInstruments ())
            for (String s : new String [] {"A", "B", "C"}) {
                for (InstrumentMessage m : new InstrumentMessage [] {new BestBidOfferMessage (),
                        new Level2Message (), new L2SnapshotMessage (), new L2Message ()})
                    sb.append (f.accept (msg (m, t, s)) ? '+' : '-');
                sb.append (' ');
            }
        return sb.toString ();
    }

    /**
     * Both are computed once when the class loads and act as the fully open and fully closed
     * references.
     */
    static final String ALL = verdicts (FeedFilter.createUnrestricted ());
    static final String NONE = verdicts (FeedFilter.createRestricted ());

    @Test
    void restrictedLetsNothingPassUnrestrictedEverything () {
        FeedFilter f = FeedFilter.createRestricted ();
        assertTrue (f.isRestricted ());
        assertFalse (NONE.contains ("+"));
        // The filter counts as restricted only while every type selector is restricted, so opening
        // BOND alone clears it.
        f.getFilter (BOND).setUnrestricted ();
        assertFalse (f.isRestricted (), "one open type");
        f.setUnrestricted ();
        assertFalse (ALL.contains ("-"));
        assertEquals (ALL, verdicts (f));
        // clear returns the filter to the fully closed state, even after setUnrestricted.
        f.clear ();
        assertEquals (NONE, verdicts (f));
        assertTrue (f.isRestricted ());
        assertFalse (FeedFilter.createUnrestricted ().isRestricted ());
    }

    @Test
    void equitiesFilterSelectsSymbolsByContent () {
        // Symbols may be any CharSequence and are matched by content, so a StringBuilder "A"
        // matches the String "A".
        FeedFilter f = FeedFilter.createEquitiesFilter ("A", new StringBuilder ("B"));
        assertTrue (f.accept (msg (new L2Message (), EQUITY, new StringBuilder ("A"))));
        assertTrue (f.accept (bbo (EQUITY, "B")));
        assertFalse (f.accept (bbo (EQUITY, "C")));
        assertFalse (f.accept (bbo (FUTURE, "A")));
        assertTrue (f.acceptInstrument (bbo (EQUITY, "A")));
        // acceptInstrument looks only at type and symbol, and ETF is kept apart from EQUITY.
        assertFalse (f.acceptInstrument (bbo (ETF, "A")));
        assertEquals (Set.of ("A", "B"), f.getSymbols (EQUITY));
        assertTrue (f.getSymbols (FUTURE).isEmpty ());
        f.removeSymbol (EQUITY, new StringBuilder ("A"));
        assertFalse (f.accept (bbo (EQUITY, "A")));
        // With B still selected, the filter does not count as restricted.
        assertFalse (f.isRestricted ());
    }

    @Test
    void createFilterOpensEachIdentity () {
        // Each message's type and symbol is opened for all message classes, not just BBO. That
        // gives 2 identities times 4 classes, or 8 '+' marks.
        FeedFilter f = FeedFilter.createFilter (bbo (FUTURE, "A"), bbo (FX, new StringBuilder ("B")));
        String v = verdicts (f);
        assertEquals (8, v.chars ().filter (c -> c == '+').count (), v);
        assertTrue (f.accept (msg (new Level2Message (), FUTURE, "A")));
        assertTrue (f.accept (msg (new L2SnapshotMessage (), FX, "B")));
        assertFalse (f.accept (bbo (FX, "A")));
    }

    @Test
    void addSymbolNarrowsAllSymbols () {
        FeedFilter f = FeedFilter.createOptionsFilter ("A", "B");
        assertTrue (f.accept (msg (new Level2Message (), OPTION, "A")));
        assertTrue (f.accept (bbo (OPTION, "B")));
        assertFalse (f.accept (bbo (OPTION, "C")));
        assertFalse (f.accept (bbo (EQUITY, "A")));

        // On an open filter, addSymbol switches INDEX from all symbols to just C and leaves other
        // types open.
        f = FeedFilter.createUnrestricted ();
        f.addSymbol (INDEX, "C");
        assertFalse (f.accept (bbo (INDEX, "A")));
        assertTrue (f.accept (bbo (INDEX, "C")));
        assertTrue (f.accept (bbo (EQUITY, "A")));
    }

    @Test
    void noSymbolsUntilAdded () {
        FeedFilter f = FeedFilter.createUnrestrictedNoSymbols ();
        // Message types are open but no symbol is selected, so nothing passes.
        assertEquals (NONE, verdicts (f));
        // Type and symbol are taken from the message, and every message class then passes for ETF
        // A.
        f.addSymbol (bbo (ETF, "A"));
        assertTrue (f.accept (msg (new L2Message (), ETF, "A")));
        assertFalse (f.accept (bbo (ETF, "B")));
        // setAllSymbols alone reaches ALL, which shows that all message types were already open.
        f.setAllSymbols ();
        assertEquals (ALL, verdicts (f));
    }

    @Test
    void messageTypesSelectByMessageClass () {
        FeedFilter f = FeedFilter.createUnrestricted ();
        // Each message type maps to one class: LEVEL2 to Level2Message, L2 to L2Message,
        // L2_SNAPSHOT to L2SnapshotMessage and BEST_BID_OFFER to BestBidOfferMessage.
        f.removeMessageType (LEVEL2);
        assertFalse (f.accept (msg (new Level2Message (), CUSTOM, "A")));
        assertTrue (f.accept (msg (new L2Message (), CUSTOM, "A")));

        // setMessageTypes replaces the set rather than adding to it, so BBO and Level2 are now
        // rejected.
        f.setMessageTypes (L2_SNAPSHOT, L2);
        assertTrue (f.accept (msg (new L2SnapshotMessage (), STREAM, "A")));
        assertTrue (f.accept (msg (new L2Message (), STREAM, "A")));
        assertFalse (f.accept (bbo (STREAM, "A")));
        assertFalse (f.accept (msg (new Level2Message (), STREAM, "A")));
        f.addMessageTypes (BEST_BID_OFFER);
        f.removeMessageTypes (L2);
        assertTrue (f.accept (bbo (STREAM, "A")));
        assertFalse (f.accept (msg (new L2Message (), STREAM, "A")));

        // A per-type change reopens BOND, but the filter-wide clear below closes every type again.
        f.getFilter (BOND).setAllMessageTypes ();
        assertTrue (f.accept (msg (new L2Message (), BOND, "A")));
        f.clearMessageTypes ();
        assertEquals (NONE, verdicts (f));
        // Symbols were never narrowed, so opening all message types gives ALL.
        f.setAllMessageTypes ();
        assertEquals (ALL, verdicts (f));
    }

    @Test
    void unionUnitesSetsAndAllWins () {
        FeedFilter a = FeedFilter.createEquitiesFilter ("A");
        a.setMessageTypes (BEST_BID_OFFER);
        FeedFilter b = FeedFilter.createEquitiesFilter ("B");
        b.setMessageTypes (L2);
        // Union merges symbol sets and message-type sets separately per type. As a result, A
        // passes L2 and B passes BBO, although neither input allows those pairs.
        FeedFilter u = FeedFilter.union (a, b);
        assertTrue (u.accept (bbo (EQUITY, "A")));
        assertTrue (u.accept (msg (new L2Message (), EQUITY, "A")));
        assertTrue (u.accept (bbo (EQUITY, "B")));
        assertFalse (u.accept (bbo (EQUITY, "C")));
        assertFalse (u.accept (msg (new Level2Message (), EQUITY, "B")));
        assertFalse (u.accept (bbo (FX, "A")));
        // The inputs are unchanged by the union.
        assertTrue (a.accept (bbo (EQUITY, "A")) && !a.accept (bbo (EQUITY, "B")));

        // An unrestricted input makes the union pass everything.
        assertEquals (ALL, verdicts (FeedFilter.union (a, FeedFilter.createUnrestricted ())));
        FeedFilter w = FeedFilter.createUnrestricted ();
        w.setMessageTypes (BEST_BID_OFFER);
        // The no-symbols filter has every message type open but passes nothing, so its types do
        // not widen w.
        assertEquals (verdicts (w), verdicts (FeedFilter.union (FeedFilter.createUnrestrictedNoSymbols (), w)),
            "a selector that passes nothing adds nothing");
        // A null second argument returns the first filter itself, not a copy.
        assertSame (a, FeedFilter.union (a, null));
    }

    @Test
    void copyIsDeep () {
        FeedFilter f = FeedFilter.createEquitiesFilter ("A");
        f.getFilter (OPTION).setUnrestricted ();
        f.getFilter (OPTION).removeMessageType (L2);
        f.setBarSize (5000);
        String v = verdicts (f);
        // Changing f after the copy leaves c's verdicts, bar size and restriction as they were,
        // which shows the copy is deep.
        FeedFilter c = FeedFilter.createCopy (f);
        f.setUnrestricted ();
        assertEquals (v, verdicts (c));
        assertNotEquals (v, verdicts (f));
        assertEquals (5000, c.getBarSize ());
        assertFalse (c.isRestricted ());
    }

    @Test
    void dumpAndToStringShowEveryType () {
        FeedFilter f = FeedFilter.createEquitiesFilter ("SYMX");
        StringWriter sw = new StringWriter ();
        PrintWriter pw = new PrintWriter (sw);
        f.dump (pw);
        pw.flush ();
        PrintStream out = System.out;
        ByteArrayOutputStream bo = new ByteArrayOutputStream ();
        // System.out is swapped for a buffer and restored in finally, so a failing dump cannot
        // leave output redirected.
        System.setOut (new PrintStream (bo, true));
        try {
            f.dump ();
        } finally {
            System.setOut (out);
        }
        // The PrintWriter dump, the stdout dump and toString must each name the symbol and every
        // supported type.
        for (String s : new String [] {sw.toString (), bo.toString (), f.toString ()}) {
            assertTrue (s.contains ("SYMX"), s);
            for (InstrumentType t : FeedFilter.getSupportedInstruments ())
                assertTrue (s.contains (t.name ()), s);
        }
        sw = new StringWriter ();
        // A single type selector's dump starts with the given prefix directly followed by the type
        // name.
        f.getFilter (EQUITY).dump (new PrintWriter (sw, true), ">>");
        assertTrue (sw.toString ().startsWith (">>EQUITY"), sw.toString ());
    }
}
