/*
 * Checks that a FeedFilter survives its binary and XML forms by comparing verdict strings from
 * FeedFilterTest before and after the round trip. sample sets up every kind of selector state, so
 * each form must carry all of them. The binary test writes through a stream, a File and a path
 * string, and reads back through the matching factory or read method. A hand-built stream shows
 * that types the stream omits come back restricted. The XML test marshals the filter inside a JAXB
 * root holder and also checks bar size and acceptance on the result.
 */
package lansaren.qsrv.hf.pub;

import static lansaren.qsrv.hf.pub.FeedFilterTest.*;
import static lansaren.qsrv.hf.pub.InstrumentType.*;
import static lansaren.timebase.api.MarketMessageType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import lansaren.timebase.api.messages.L2Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedFilterFormsTest {
    /** Every kind of selector state: symbol set, message type set, restricted, all. */
    static FeedFilter sample () {
        // Equity keeps symbols A and B but passes only L2 messages.
        FeedFilter f = FeedFilter.createEquitiesFilter ("A", "B");
        f.getFilter (EQUITY).clearMessageTypes ();
        f.getFilter (EQUITY).addMessageType (L2);
        // Options are open to every symbol, but LEVEL2 is taken away.
        f.getFilter (OPTION).setUnrestricted ();
        f.getFilter (OPTION).removeMessageType (LEVEL2);
        f.getFilter (FX).setAllMessageTypes ();
        // Opening synthetics and then adding C narrows them to C alone.
        f.getFilter (EXCHANGE_TRADED_SYNTHETIC).setUnrestricted ();
        f.addSymbol (EXCHANGE_TRADED_SYNTHETIC, "C");
        return f;
    }

    @Test
    void binaryFormReadsBackByStreamFileAndPath (@TempDir Path dir) throws IOException {
        FeedFilter f = sample ();
        // This fingerprint is the expected result for every read-back below.
        String v = verdicts (f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream ();
        f.write (new DataOutputStream (bo));
        assertEquals (v, verdicts (FeedFilter.createFromStream (
            new DataInputStream (new ByteArrayInputStream (bo.toByteArray ())))));

        // The file name is built from the class's own extension constant, while the path case
        // below spells the extension out.
        File file = dir.resolve ("a" + FeedFilter.DOT_FILE_EXTENSION).toFile ();
        f.write (file);
        assertEquals (v, verdicts (FeedFilter.createFromFile (file)));
        String path = dir.resolve ("b.qsff").toString ();
        f.write (path);
        assertEquals (v, verdicts (FeedFilter.createFromFile (path)));
        FeedFilter r = FeedFilter.createUnrestricted ();
        // Reading into an unrestricted filter replaces its whole state, since the verdicts match
        // the written filter.
        r.read (path);
        assertEquals (v, verdicts (r));

        // The extension check ignores case and needs a dotted suffix at the very end.
        assertTrue (FeedFilter.isFeedFilterFileName ("x.QsFF"));
        assertFalse (FeedFilter.isFeedFilterFileName ("x.qsff.txt"));
        assertFalse (FeedFilter.isFeedFilterFileName ("qsff"));
    }

    @Test
    void readOfFewerTypesLeavesTheRestRestricted () throws IOException {
        FeedFilter f = sample ();
        ByteArrayOutputStream bo = new ByteArrayOutputStream ();
        DataOutputStream out = new DataOutputStream (bo);
        // The stream gives a type count, here 9, followed by that many type filters, and the rest
        // are left out.
        out.write (9);
        for (int i = 0; i < 9; i++)
            f.getTypeFilters () [i].write (out);
        // r starts unrestricted, so the assertion shows that read restricts the omitted types
        // instead of keeping their old state.
        FeedFilter r = FeedFilter.createUnrestricted ();
        r.read (new DataInputStream (new ByteArrayInputStream (bo.toByteArray ())));
        // Restricting these two types in f gives the verdicts that r is expected to have after the
        // short read.
        f.getFilter (STREAM).setRestricted ();
        f.getFilter (EXCHANGE_TRADED_SYNTHETIC).setRestricted ();
        assertEquals (verdicts (f), verdicts (r));
    }

    @XmlRootElement
    public static class Holder {
        public FeedFilter filter;
    }

    @Test
    void xmlFormReadsBackAndAccepts () throws Exception {
        Holder h = new Holder ();
        h.filter = sample ();
        h.filter.setBarSize (1000);
        JAXBContext ctx = JAXBContext.newInstance (Holder.class);
        StringWriter sw = new StringWriter ();
        ctx.createMarshaller ().marshal (h, sw);
        Holder r = (Holder) ctx.createUnmarshaller ().unmarshal (new StringReader (sw.toString ()));
        assertEquals (verdicts (h.filter), verdicts (r.filter), sw.toString ());
        // The bar size of 1000 is not written, and the read-back filter reports 60_000 instead.
        assertFalse (sw.toString ().contains ("barSize"), sw.toString ());
        assertEquals (60_000, r.filter.getBarSize ());
        assertTrue (r.filter.accept (msg (new L2Message (), EQUITY, "B")));
        assertFalse (r.filter.accept (bbo (FUTURE, "A")));
        // Opening FUTURE through getFilter is seen through the futureFilter field, which was
        // rejecting FUTURE a line earlier.
        r.filter.getFilter (FUTURE).setUnrestricted ();
        assertTrue (r.filter.futureFilter.acceptMessage (bbo (FUTURE, "A")));
    }
}
