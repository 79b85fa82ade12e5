package com.valbenex.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.valbenex.entity.MSItemConverter;

/**
 * Reads the recorder's XML (file listings, cammenu.xml) into the annotated entities.
 */
public class ParseUtil {
    private static volatile ParseUtil instance;

    private final XStream xStream;

    private ParseUtil() {
        xStream = new XStream(new DomDriver());
        // XStream's security framework refuses every type it is not told about.
        xStream.allowTypesByWildcard(new String[]{"com.valbenex.entity.**"});
        xStream.ignoreUnknownElements();
        xStream.registerConverter(new MSItemConverter());
    }

    public static ParseUtil getInstance() {
        if (instance == null) {
            synchronized (ParseUtil.class) {
                if (instance == null) {
                    instance = new ParseUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Throws an XStreamException for text that is no XML, and ClassCastException when the root
     * element belongs to another type. Synchronized because the album pages parse on io threads
     * while annotations are being registered.
     */
    public synchronized <T> T parse(String xml, Class<T> type) {
        xStream.processAnnotations(type);
        return type.cast(xStream.fromXML(xml));
    }
}
