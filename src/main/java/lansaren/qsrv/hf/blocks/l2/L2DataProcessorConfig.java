/*
 * Settings read by the books during processing: whether to send BBO messages, where to send them,
 * and which timestamp becomes a book's last update time.
 */
package lansaren.qsrv.hf.blocks.l2;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class L2DataProcessorConfig {
    /**
     * Default for processors built without a config: L1 output is off and the channel discards
     * every message.
     */
    public static final L2DataProcessorConfig NULL = new L2DataProcessorConfig(false, new MessageChannel<InstrumentMessage>() {
        @Override
        public void send(InstrumentMessage msg) {
        }

        @Override
        public void close() {
        }
    });

    private boolean useOriginalTimestampAsLast;
    private boolean produceL1;
    private MessageChannel<InstrumentMessage> outputChannel;

    /**
     * Leaves both flags false and the channel null; a null channel makes the books skip sending.
     */
    public L2DataProcessorConfig() {
    }

    public L2DataProcessorConfig(boolean produceL1, MessageChannel<InstrumentMessage> outputChannel) {
        this.produceL1 = produceL1;
        this.outputChannel = outputChannel;
    }

    public boolean isUseOriginalTimestampAsLast() {
        return useOriginalTimestampAsLast;
    }

    public void setUseOriginalTimestampAsLast(boolean useOriginalTimestampAsLast) {
        this.useOriginalTimestampAsLast = useOriginalTimestampAsLast;
    }

    public boolean isProduceL1() {
        return produceL1;
    }

    public void setProduceL1(boolean produceL1) {
        this.produceL1 = produceL1;
    }

    public MessageChannel<InstrumentMessage> getOutputChannel() {
        return outputChannel;
    }

    public void setOutputChannel(MessageChannel<InstrumentMessage> outputChannel) {
        this.outputChannel = outputChannel;
    }
}
