/*
 * Drives Level2Processor through its public calls: each test feeds snapshots and increments for
 * one exchange and symbol, then checks the book pair the processor keeps and the messages a
 * Recorder captured from its output channel. replay applies the captured output to a fresh
 * L2Snapshot, and assertTopLevels compares that receiver with the book pair, which shows whether
 * the output alone lets a receiver rebuild the top levels. JUnit builds a new instance for each
 * test method, so out and config start fresh every time. Each test changes config before it builds
 * a processor from it.
 */
package lansaren.qsrv.hf.blocks.booksim;

import static lansaren.timebase.api.messages.BookUpdateAction.*;
import static lansaren.timebase.api.messages.Messages.*;
import static org.junit.jupiter.api.Assertions.*;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.connectors.util.L2Snapshot;
import lansaren.qsrv.hf.pub.ExchangeCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.L2SnapshotHelper;
import lansaren.timebase.api.messages.L2SnapshotMessage;
import lansaren.timebase.api.messages.Level2Message;
import lansaren.timebase.api.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Level2Processor as a caller uses it: messages in, re-published messages recorded.
 */
class Level2ProcessorTest {
    static final String SYMBOL = "AAPL";
    /**
     * EXCHANGE is the text code; where a message's exchange id is compared, the tests pack it
     * first with ExchangeCodec.codeToLong.
     */
    static final String EXCHANGE = "XNAS";

    /**
     * Keeps a copy of every message, as the processor reuses its output messages.
     */
    static final class Recorder implements MessageChannel<InstrumentMessage> {
        /**
         * Kept in send order, so an index passed to get is the position in the processor's output.
         */
        final List<InstrumentMessage> messages = new ArrayList<>();

        @Override
        public void send(InstrumentMessage msg) {
            // Cloning a snapshot message also copies its level arrays, so later refills of the
            // processor's message leave this record unchanged.
            messages.add(msg.clone());
        }

        @Override
        public void close() {
        }

        <T> T get(int index, Class<T> type) {
            // A message of another type throws ClassCastException, which fails the test right at
            // the check that expected that type.
            return type.cast(messages.get(index));
        }
    }

    final Recorder out = new Recorder();
    final Level2Config config = new Level2Config();

    Level2ProcessorTest() {
        // Every processor built from config, including those built inside assertRefused and
        // twoSidedBook, sends to out.
        config.setOutputChannel(out);
    }

    /**
     * priceSize alternates price and size, best level first: (100, 1, 99, 2) is 100 for 1, then 99
     * for 2.
     */
    static L2SnapshotMessage snapshot(long time, boolean ask, double... priceSize) {
        return at(time, Messages.snapshot(EXCHANGE, SYMBOL, ask, priceSize));
    }

    /**
     * Increments come out with isLast set, as safeIncrementsAndBookStateControls shows by clearing
     * the flag on one to leave its event open.
     */
    static Level2Message increment(long time, boolean ask, BookUpdateAction action, int depth, double price, double size) {
        return at(time, level2(EXCHANGE, action, ask, depth, price, size, true));
    }

    /**
     * Builds five bids from 100 down to 96 and five offers from 101 up to 105, sizes 1 to 5. The
     * bid side goes first because, with order checks on, an offer snapshot without its bid side is
     * refused.
     */
    Level2Processor twoSidedBook() {
        Level2Processor processor = new Level2Processor(config);
        processor.processMessage(snapshot(1000, false, 100, 1, 99, 2, 98, 3, 97, 4, 96, 5));
        processor.processMessage(snapshot(1000, true, 101, 1, 102, 2, 103, 3, 104, 4, 105, 5));
        return processor;
    }

    /**
     * Level2Processor serves here as a BookPairHolder; after processor.clear the same lookup
     * yields a different pair.
     */
    BookPair pair(BookPairHolder holder) {
        return holder.getOrCreateBookPair(EXCHANGE, SYMBOL, InstrumentType.EQUITY);
    }

    /**
     * What a receiver keeping the output depth holds after the recorded output.
     */
    L2Snapshot replay() {
        L2Snapshot receiver = new L2Snapshot(10);
        for (InstrumentMessage msg : out.messages) {
            // Only the two message types that change levels are applied; BestBidOfferMessage and
            // any other output is skipped.
            if (msg instanceof L2SnapshotMessage)
                receiver.apply((L2SnapshotMessage) msg);
            else if (msg instanceof Level2Message)
                receiver.apply((Level2Message) msg);
        }
        return receiver;
    }

    /**
     * The receiver must hold exactly the pair's top depth levels per side, or fewer when the side
     * is shorter: with depth 3 and five bids it must hold three.
     */
    static void assertTopLevels(BookPair pair, L2Snapshot receiver, int depth) {
        assertEquals(Math.min(depth, pair.getNumBidLevels()), receiver.getBidSnapshotSize());
        assertEquals(Math.min(depth, pair.getNumOfferLevels()), receiver.getAskSnapshotSize());
        // The receiver calls sizes volumes; the values must match the pair's sizes level by level.
        for (int i = 0; i < receiver.getBidSnapshotSize(); i++) {
            assertEquals(pair.getBidPrice(i), receiver.getBidPrice(i), "bid " + i);
            assertEquals(pair.getBidSize(i), receiver.getBidVolume(i), "bid size " + i);
        }
        for (int i = 0; i < receiver.getAskSnapshotSize(); i++) {
            assertEquals(pair.getOfferPrice(i), receiver.getAskPrice(i), "ask " + i);
            assertEquals(pair.getOfferSize(i), receiver.getAskVolume(i), "ask size " + i);
        }
    }

    /**
     * Expects six outputs in order: the bid snapshot and the offer snapshot, the INSERT, the
     * UPDATE, the DELETE, and the BestBidOfferMessage passed through as is.
     */
    @Test
    void republishesSnapshotsIncrementsAndOtherMessages() {
        Level2Processor processor = new Level2Processor(config);
        processor.processMessage(snapshot(1000, false, 100, 1, 99, 2));
        assertTrue(out.messages.isEmpty(), "a bid snapshot waits for its offer side");
        processor.processMessage(snapshot(1000, true, 101, 1, 102, 2));

        processor.processMessage(increment(1001, false, INSERT, 1, 99.5, 7));
        // 101.0000000001 differs from the book's 101 by 1e-10. The update is expected to match
        // that level and to go out carrying 101.
        processor.processMessage(increment(1002, true, UPDATE, 0, 101.0000000001, 3));
        // A delete with no price or size; the DELETE sent out is expected to carry the removed
        // level's 100 for 1.
        processor.processMessage(increment(1003, false, DELETE, 0, Double.NaN, Double.NaN));
        processor.processMessage(new BestBidOfferMessage());

        assertEquals(6, out.messages.size());
        L2SnapshotMessage bids = out.get(0, L2SnapshotMessage.class);
        assertFalse(bids.isAsk());
        assertEquals(SYMBOL, bids.getSymbol());
        assertEquals(ExchangeCodec.codeToLong(EXCHANGE), bids.getExchangeId());
        // Only two bid levels came in, so level 1 is 99 and level 2 stays unset.
        assertEquals(99.0, bids.getPrice1());
        assertTrue(Double.isNaN(bids.getPrice2()));
        assertTrue(out.get(1, L2SnapshotMessage.class).isAsk());

        Level2Message update = out.get(3, Level2Message.class);
        assertEquals(UPDATE, update.getAction());
        assertEquals(101.0, update.getPrice(), "the book's own price goes out");
        Level2Message delete = out.get(4, Level2Message.class);
        assertEquals(DELETE, delete.getAction());
        assertEquals(100.0, delete.getPrice());
        assertEquals(1.0, delete.getSize());
        assertTrue(out.messages.get(5) instanceof BestBidOfferMessage);

        BookPair pair = pair(processor);
        // Bids were 100, 99; the insert at 1 gives 100, 99.5, 99, and the delete at 0 leaves 99.5
        // on top.
        assertEquals(99.5, pair.getBidPrice(0));
        assertEquals(3.0, pair.getOfferSize(0));
        assertTopLevels(pair, replay(), 10);
    }

    @Test
    void outputWindowKeepsReceiverInStep() {
        // Receivers see three levels per side, so changes at depth 3 or deeper must not go out,
        // while a level moving up into the window has to be sent.
        config.setMaxOutputNumLevels(3);
        Level2Processor processor = twoSidedBook();
        BookPair pair = pair(processor);

        processor.processMessage(increment(1001, false, DELETE, 1, 99, 2));      // level 3 comes into view
        processor.processMessage(increment(1002, false, INSERT, 3, 96.5, 9));    // below the window
        processor.processMessage(increment(1003, true, UPDATE, 4, 105, 8));      // below the window
        processor.processMessage(increment(1004, true, INSERT, 1, 101.5, 6));
        processor.processMessage(increment(1005, true, DELETE, 0, 101, 1));
        assertTopLevels(pair, replay(), 3);
        // The first snapshot is expected to advertise the window of 3 rather than the default of
        // ten.
        assertEquals(3, out.get(0, L2SnapshotMessage.class).getMaxMarketDepth());
        assertOutputDepthBelow(3);

        // Clears the first half's output, so replay and the depth check see only the deep
        // processor.
        out.messages.clear();
        Level2Config deep = new Level2Config();     // deeper than the ten levels of a snapshot message
        deep.setOutputChannel(out);
        deep.setSelfValidationLevel(SelfValidationLevel.CHECK);
        // The book keeps 20 levels and 12 are asked for on output, more than an L2SnapshotMessage
        // holds; the output is expected to stop at ten.
        deep.setMaxNumLevels(20);
        deep.setMaxOutputNumLevels(12);
        Level2Processor deepProcessor = new Level2Processor(deep);
        // Ten bids from 100 down to 91, size 1 each, which fills every level of the snapshot
        // message.
        L2SnapshotMessage bids = snapshot(1000, false, 100, 1, 99, 1, 98, 1, 97, 1, 96, 1, 95, 1, 94, 1, 93, 1, 92, 1, 91, 1);
        bids.setMaxMarketDepth((short) 20);
        deepProcessor.processMessage(bids);
        deepProcessor.processMessage(snapshot(1000, true, 101, 1));
        // Inserts at levels 10 and 11 grow the bid side to twelve, past what a snapshot message
        // can carry.
        deepProcessor.processMessage(increment(1001, false, INSERT, 10, 90, 1));
        deepProcessor.processMessage(increment(2001, false, INSERT, 11, 89, 1));     // then periodic snapshots
        deepProcessor.processMessage(increment(2002, false, UPDATE, 11, 89, 2));
        // The book keeps all twelve levels, while the advertised output depth and every increment
        // stay under ten.
        assertEquals(12, pair(deepProcessor).getNumBidLevels());
        assertEquals(10, out.get(0, L2SnapshotMessage.class).getMaxMarketDepth());
        assertOutputDepthBelow(10);
    }

    /**
     * Each recorded increment must target a depth below the given one; snapshots are not checked
     * here.
     */
    void assertOutputDepthBelow(int depth) {
        for (InstrumentMessage msg : out.messages)
            if (msg instanceof Level2Message)
                assertTrue(((Level2Message) msg).getDepth() < depth);
    }

    /**
     * Tests a side marked full at three levels: inserts push the deepest level out rather than
     * growing the side.
     */
    @Test
    void fullSideDropsItsDeepestLevelForBookAndReceiver() {
        Level2Processor processor = new Level2Processor(config);
        L2SnapshotMessage bids = snapshot(1000, false, 100, 1, 99, 2, 98, 3);
        bids.setMaxMarketDepth((short) 3);
        processor.processMessage(bids);
        processor.processMessage(snapshot(1000, true, 101, 1));
        // Inserting 99.5 at level 1 pushes 98 off the end, leaving 100, 99.5, 99.
        processor.processMessage(increment(1001, false, INSERT, 1, 99.5, 4));
        processor.processMessage(increment(1002, false, INSERT, 3, 98.5, 4));   // below the deepest level

        BookPair pair = pair(processor);
        assertEquals(3, pair.getNumBidLevels());
        // Level 2 is still 99, so the insert at level 3 is expected to change nothing, and the
        // receiver must agree.
        assertEquals(99.0, pair.getBidPrice(2));
        assertTopLevels(pair, replay(), 10);
    }

    /**
     * Tests the L2Message form, which carries both sides in one list.
     */
    @Test
    void unifiedL2MessageRebuildsBothSidesThenApplies() {
        Level2Processor processor = new Level2Processor(config);
        // A snapshot-flagged message with bids 100 for 1 and 99 for 2 and one offer, 101 for 3.
        processor.processMessage(l2(EXCHANGE, true,
            action(INSERT, false, 0, 100, 1), action(INSERT, false, 1, 99, 2), action(INSERT, true, 0, 101, 3)));
        assertEquals(2, out.messages.size(), "a snapshot message goes out as two snapshots");

        // An edit batch: a new best offer, 100.5, and the removal of bid level 1 (99), which
        // leaves one bid and offers 100.5 and 101.
        processor.processMessage(l2(EXCHANGE, false, action(INSERT, true, 0, 100.5, 4), action(DELETE, false, 1, 99, 2)));
        BookPair pair = pair(processor);
        assertEquals(1, pair.getNumBidLevels());
        assertEquals(100.5, pair.getOfferPrice(0));
        assertEquals(2, pair.getNumOfferLevels());
        assertFalse(pair.isBooksInconsistent());
        // Output 2 is the batch's first increment, which is not its last.
        assertFalse(out.get(2, Level2Message.class).isLast(), "increments of a batch are not last");
        assertTopLevels(pair, replay(), 10);

        // A snapshot with only a bid action; the offer side must end up empty.
        processor.processMessage(l2(EXCHANGE, true, action(INSERT, false, 0, 50, 1)));
        assertEquals(0, pair.getNumOfferLevels(), "a snapshot message clears both sides");
    }

    /**
     * Each case runs on its own fresh book: bids 100..96 and offers 101..105.
     */
    @Test
    void refusesBadDataWithTheExceptionThatNamesIt() {
        // An offer snapshot at 99.5 sits below the best bid, 100; for this case assertRefused
        // loads no offer side first.
        assertRefused(CrossingException.class, p -> p.processMessage(snapshot(1000, true, 99.5, 1)));
        // Level 10 is outside the static range. With five offers (levels 0..4), an INSERT at 6
        // leaves a gap and an UPDATE at 5 names no level, so both are outside the current range.
        assertRefused(DepthOutOfStaticRangeException.class, p -> p.processMessage(increment(1001, true, INSERT, 10, 106, 1)));
        assertRefused(DepthOutOfCurrentRangeException.class, p -> p.processMessage(increment(1001, true, INSERT, 6, 106, 1)));
        assertRefused(DepthOutOfCurrentRangeException.class, p -> p.processMessage(increment(1001, true, UPDATE, 5, 106, 1)));
        // Refused cases: an infinite price, an insert of size 0, and an update with a NaN size.
        assertRefused(BadPriceException.class, p -> p.processMessage(increment(1001, true, INSERT, 0, Double.POSITIVE_INFINITY, 1)));
        assertRefused(BadSizeException.class, p -> p.processMessage(increment(1001, true, INSERT, 0, 100.5, 0)));
        assertRefused(BadSizeException.class, p -> p.processMessage(increment(1001, true, UPDATE, 0, 101, Double.NaN)));
        // 103.5 at level 1 would sit between 101 and 102, and bids rising from 100 to 100.5 are
        // out of order too.
        assertRefused(BadPriceOrderException.class, p -> p.processMessage(increment(1001, true, INSERT, 1, 103.5, 1)));
        assertRefused(BadPriceOrderException.class, p -> p.processMessage(snapshot(1001, false, 100, 1, 100.5, 1)));
        // Bid level 1 holds 99, so an UPDATE there naming 98 has the wrong price.
        assertRefused(WrongPriceException.class, p -> p.processMessage(increment(1001, false, UPDATE, 1, 98, 1)));
    }

    interface Step {
        void run(Level2Processor processor);
    }

    /**
     * Builds a fresh processor from the shared config for each case, so a refused step cannot
     * affect the next one.
     */
    void assertRefused(Class<? extends BookException> type, Step step) {
        Level2Processor processor = new Level2Processor(config);
        processor.processMessage(snapshot(1000, false, 100, 1, 99, 2, 98, 3, 97, 4, 96, 5));
        if (type != CrossingException.class)
            processor.processMessage(snapshot(1000, true, 101, 1, 102, 2, 103, 3, 104, 4, 105, 5));
        BookException x = assertThrows(type, () -> step.run(processor));
        // The exception must carry the very pair it was raised for.
        assertSame(pair(processor), x.books);
    }

    @Test
    void invalidSideDropsIncrementsUntilItsNextSnapshot() {
        Level2Processor processor = twoSidedBook();
        // A NaN price is refused; the test name and the next checks expect the offer side to
        // become invalid.
        assertThrows(BadPriceException.class, () -> processor.processMessage(increment(1001, true, INSERT, 0, Double.NaN, 1)));
        // This delete of the best offer is expected to be dropped while the side is invalid.
        processor.processMessage(increment(1002, true, DELETE, 0, 101, 1));
        BookPair pair = pair(processor);
        assertEquals(101.0, pair.getOfferPrice(0), "ignored while invalid");

        // A new offer snapshot makes the side valid again, so the delete after it empties the
        // side.
        processor.processMessage(snapshot(1003, true, 110, 1));
        processor.processMessage(increment(1004, true, DELETE, 0, 110, 1));
        assertEquals(0, pair.getNumOfferLevels());
    }

    @Test
    void deleteAugmentationChecksPriceAndSize() {
        // Tolerances of 0.01 on price and 0.5 on size against the level's 100 for 1: 100.005 and
        // 1.4 pass, while 100.02 and 1.6 are refused.
        config.setCheckDeleteAugmentation(0.01, 0.5);
        twoSidedBook().processMessage(increment(1001, false, DELETE, 0, 100.005, 1.4));
        assertRefused(WrongPriceException.class, p -> p.processMessage(increment(1001, false, DELETE, 0, 100.02, 1)));
        assertRefused(WrongDeleteSizeException.class, p -> p.processMessage(increment(1001, false, DELETE, 0, 100, 1.6)));

        // With bitwise equality, even 100.000001 no longer matches 100.
        config.setCheckDeleteAugmentation(Level2Config.CHECK_BITWISE_EQUALITY, Level2Config.CHECK_BITWISE_EQUALITY);
        twoSidedBook().processMessage(increment(1001, false, DELETE, 0, 100, 1));
        assertRefused(WrongPriceException.class, p -> p.processMessage(increment(1001, false, DELETE, 0, 100.000001, 1)));
    }

    @Test
    void snapshotOrderIsChecked() {
        // With order checks on, an offer snapshot must follow its bid snapshot.
        config.setCheckSnapshotOrder(true);
        Level2Processor processor = new Level2Processor(config);
        assertThrows(OfferSnapshotOutOfOrderException.class, () -> processor.processMessage(snapshot(1000, true, 101, 1)));
        processor.processMessage(snapshot(1001, false, 100, 1));
        // A second bid snapshot, and an increment, are both refused while the offer snapshot is
        // still missing.
        assertThrows(OfferSnapshotMissingException.class, () -> processor.processMessage(snapshot(1002, false, 100, 1)));
        assertThrows(OfferSnapshotMissingException.class, () -> processor.processMessage(increment(1004, false, UPDATE, 0, 100, 2)));
    }

    @Test
    void convertToL1SendsBestBidOffer() {
        config.setConvertToL1(true);
        Level2Processor processor = twoSidedBook();
        // An update at bid level 1 leaves the top unchanged, so nothing goes out for it.
        processor.processMessage(increment(1001, false, UPDATE, 1, 99, 5));
        processor.processMessage(increment(1002, true, DELETE, 0, 101, 1));

        // Outputs 0 and 1 come from the two snapshots, one side each; output 2 comes from deleting
        // the best offer, which leaves 102 for 2.
        assertEquals(3, out.messages.size(), "a change below the top sends nothing");
        BestBidOfferMessage bid = out.get(0, BestBidOfferMessage.class);
        assertEquals(100.0, bid.getBidPrice());
        assertEquals(1.0, bid.getBidSize());
        assertEquals(ExchangeCodec.codeToLong(EXCHANGE), bid.getBidExchangeId());
        assertEquals(Long.MIN_VALUE, bid.getOfferExchangeId(), "the other side is unchanged");
        assertTrue(Double.isNaN(bid.getOfferPrice()));
        BestBidOfferMessage offer = out.get(2, BestBidOfferMessage.class);
        assertEquals(102.0, offer.getOfferPrice());
        assertEquals(2.0, offer.getOfferSize());
        assertEquals(Long.MIN_VALUE, offer.getBidExchangeId());
    }

    @Test
    void fixDepthPlacesIncrementsByPrice() {
        config.setFixDepth(true);
        Level2Processor processor = twoSidedBook();
        // Depth 7 does not exist; the new price 99.5 is placed by price at bid level 1.
        processor.processMessage(increment(1001, false, UPDATE, 7, 99.5, 6));    // new price: insert
        processor.processMessage(increment(1002, true, INSERT, 0, 102, 9));      // known price: update
        processor.processMessage(increment(1003, true, UPDATE, 0, 101, 0));      // size 0: delete

        BookPair pair = pair(processor);
        assertEquals(99.5, pair.getBidPrice(1));
        assertEquals(6, pair.getNumBidLevels());
        assertEquals(102.0, pair.getOfferPrice(0));
        assertEquals(9.0, pair.getOfferSize(0));
        // The INSERT goes out with the depth found by price (1), not the 7 that was received.
        Level2Message insert = out.get(2, Level2Message.class);
        assertEquals(INSERT, insert.getAction());
        assertEquals(1, insert.getDepth());
        assertEquals(UPDATE, out.get(3, Level2Message.class).getAction());
        assertEquals(DELETE, out.get(4, Level2Message.class).getAction());
        assertTopLevels(pair, replay(), 10);

        // A five-level limit makes the book full already; 95 would become a sixth level below 96,
        // so it is not taken.
        config.setMaxNumLevels(5);
        Level2Processor full = twoSidedBook();
        full.processMessage(increment(1001, false, INSERT, 0, 95, 1));
        assertEquals(96.0, pair(full).getBidPrice(4), "a full side takes no price past its last level");
    }

    @Test
    void fixModeSendsPeriodicSnapshotsAndDiagnoseReportsLateOnes() {
        Level2Processor processor = twoSidedBook();
        // At 2000, 1000 ms after the snapshots, only the increment goes out. At 2001, two
        // snapshots follow it.
        processor.processMessage(increment(2000, false, UPDATE, 0, 100, 2));
        assertEquals(3, out.messages.size());
        processor.processMessage(increment(2001, false, UPDATE, 0, 100, 3));
        assertEquals(6, out.messages.size(), "an increment past the interval is followed by snapshots");
        assertTrue(out.messages.get(4) instanceof L2SnapshotMessage);

        // In DIAGNOSE mode the first late increment (2001) passes, and the next one throws,
        // reporting 2001 and the last snapshot time, 1000.
        config.setCheckSnapshotFrequency(CheckMode.DIAGNOSE);
        Level2Processor diagnosed = twoSidedBook();
        diagnosed.processMessage(increment(2001, false, UPDATE, 0, 100, 2));
        SnapshotFrequencyException x = assertThrows(SnapshotFrequencyException.class,
            () -> diagnosed.processMessage(increment(2002, false, UPDATE, 0, 100, 3)));
        assertEquals(2001, x.timestamp, "reported at the first late increment");
        assertEquals(1000, x.lastSnapshotTimestamp);
    }

    @Test
    void selfValidationPassesConsistentOutput() {
        config.setSelfValidationLevel(SelfValidationLevel.CHECK);
        config.setMaxOutputNumLevels(3);
        Level2Processor processor = twoSidedBook();
        processor.processMessage(increment(2500, false, DELETE, 0, 100, 1));     // late, brings level 3 into view
        assertFalse(out.get(2, Level2Message.class).isLast(), "the INSERT that follows closes the event");
        // Deleting 100 moves 97 into level 2 of the three-level window; it goes out as an INSERT
        // that closes the event.
        assertEquals(INSERT, out.get(3, Level2Message.class).getAction());
        assertTrue(out.get(3, Level2Message.class).isLast());
        assertTrue(out.messages.get(4) instanceof L2SnapshotMessage, "then the periodic snapshots");
        processor.processMessage(increment(2501, true, INSERT, 1, 101.5, 1));
        // The batch puts 100.5 on top of the offers and deletes bid level 1 (98), leaving bids 99,
        // 97, 96; self validation must accept all of it.
        processor.processMessage(l2(EXCHANGE, false, action(INSERT, true, 0, 100.5, 4), action(DELETE, false, 1, 98, 3)));
        processor.processMessage(increment(2502, false, UPDATE, 2, 96, 1));
        assertTopLevels(pair(processor), replay(), 3);
    }

    @Test
    void selfValidationRefusesInconsistentOutputWithAuditTrail() {
        config.setSelfValidationLevel(SelfValidationLevel.DEBUG);
        Level2Processor processor = twoSidedBook();
        pair(processor).clearBooks();                    // emptied without telling receivers
        int sent = out.messages.size();

        // Inserting 95 at level 0 fits the emptied book, but the receivers still hold bids from
        // 100 down, so the output is out of price order; that error is expected as the cause.
        SelfValidationException x = assertThrows(SelfValidationException.class,
            () -> processor.processMessage(increment(1001, false, INSERT, 0, 95, 1)));
        assertTrue(x.getCause() instanceof BadPriceOrderException);
        assertEquals(95.0, ((Level2Message) x.problem).getPrice());
        // The DEBUG log holds the refused increment in Level2Message text form.
        assertTrue(x.activityLog.contains("INSERT [0] 95.0/1.0"), x.activityLog);
        assertEquals(sent, out.messages.size(), "the refused message is not sent");
    }

    @Test
    void safeIncrementsAndBookStateControls() throws InterruptedException {
        Level2Processor processor = new Level2Processor(config);
        // An increment that arrives before any snapshot is expected to be dropped, not thrown.
        processor.processIncrementSafe(increment(999, false, INSERT, 0, 100, 1));
        BookPair pair = pair(processor);
        assertEquals(0, pair.getNumBidLevels(), "dropped before the first snapshot");

        processor.processMessage(snapshot(1000, false, 100, 1));
        processor.processMessage(snapshot(1000, true, 101, 1));
        // After the snapshots, the safe call applies the insert, giving bids 100 and 99.
        processor.processIncrementSafe(increment(1001, false, INSERT, 1, 99, 1));
        assertEquals(2, pair.getNumBidLevels());

        pair.setBooksInconsistent();
        int sent = out.messages.size();
        Level2Message notLast = increment(1002, false, DELETE, 1, 99, 1);
        notLast.setIsLast(false);
        processor.processMessage(notLast);
        assertEquals(sent, out.messages.size(), "nothing is sent while inconsistent");
        // Back to consistent: receivers are expected to get one snapshot per side.
        pair.setBooksConsistent();
        assertEquals(sent + 2, out.messages.size(), "consistency is announced with snapshots");

        // Holding the pair's monitor blocks the feeder until it is released; join(200) only waits
        // and does not fail.
        Thread feeder = new Thread(() -> processor.processMessage(increment(1003, false, INSERT, 1, 99, 1)));
        synchronized (pair) {
            feeder.start();
            feeder.join(200);
            assertEquals(1, pair.getNumBidLevels(), "an increment waits for the pair's lock");
        }
        feeder.join();
        assertEquals(2, pair.getNumBidLevels());

        // clearBooks empties the pair in place, while processor.clear drops the pair, so the next
        // lookup creates a new one.
        pair.clearBooks();
        assertEquals(0, pair.getNumBidLevels() + pair.getNumOfferLevels());
        processor.clear();
        assertNotSame(pair, pair(processor));
    }

    @Test
    void aggregatesSnapshotsAcrossExchanges() {
        AggregatedLevel2Processor processor = new AggregatedLevel2Processor(config);
        processor.processMessage(snapshot(1000, false, 100, 1, 99, 2));
        processor.processMessage(snapshot(1000, true, 101, 1));
        // ARCA bids of 99.5 for 4 and 99 for 3.
        L2SnapshotMessage other = snapshot(1000, false, 99.5, 4, 99, 3);
        other.setExchangeId(ExchangeCodec.codeToLong("ARCA"));
        processor.processMessage(other);
        // The same message is reused as ARCA's offer side: 101 for 4 and 102 for 3.
        other.setIsAsk(true);
        L2SnapshotHelper.setPrice(other, 0, 101);
        L2SnapshotHelper.setPrice(other, 1, 102);
        processor.processMessage(other);

        L2Message merged = processor.getOrCreateAggregatedBookPairs(SYMBOL, InstrumentType.EQUITY).getSnapshot();
        assertTrue(merged.isSnapshot());
        // Equal prices merge by summing sizes: bid 99 is 2 + 3 = 5 and ask 101 is 1 + 4 = 5.
        assertEquals("[bid INSERT [0] 100.0/1.0, bid INSERT [1] 99.5/4.0, bid INSERT [2] 99.0/5.0, " +
                     "ask INSERT [0] 101.0/5.0, ask INSERT [1] 102.0/3.0]", merged.getActions().toString());
        assertEquals(2, processor.getOrCreateAggregatedBookPairs(SYMBOL, InstrumentType.EQUITY).getSnapshot(1).getActions().size());
        // The aggregation adds no output of its own; the four messages are the two sides of each
        // exchange.
        assertEquals(4, out.messages.size(), "each exchange's book is re-published on its own");
    }

    @Test
    void fixedPointConversions() {
        // One unit is 1e-9: 1_500_000_000 units is 1.5 and 0.1 is 100_000_000 units, while LNAN
        // and NaN map to each other.
        assertEquals(1.5, Level2Config.n2d(1_500_000_000L));
        assertTrue(Double.isNaN(Level2Config.n2d(Level2Config.LNAN)));
        assertEquals(100_000_000L, Level2Config.d2n(0.1));
        // -2.5 units come out as -3, where Math.round would give -2.
        assertEquals(-3L, Level2Config.d2n(-2.5e-9));
        assertEquals(Level2Config.LNAN, Level2Config.d2n(Double.NaN));
        assertEquals(50L, Level2Config.decexp2n(5, 10));
    }
}
