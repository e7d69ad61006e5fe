package lansaren.qsrv.hf.pub;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter for FeedFilter.
 * Rebuilds the array of type filters after unmarshalling.
 */
class FeedFilterXmlAdapter extends XmlAdapter<FeedFilter, FeedFilter> {
    @Override
    public FeedFilter unmarshal(FeedFilter feedFilter) throws Exception {
        // JAXB assigns the public selector fields, but typeFilters still holds the objects created
        // by the constructor. This realigns the array before the filter is used.
        feedFilter.updateArray();
        return feedFilter;
    }

    @Override
    public FeedFilter marshal(FeedFilter feedFilter) throws Exception {
        // Marshalling reads the public fields directly, so no conversion is needed.
        return feedFilter;
    }
}
