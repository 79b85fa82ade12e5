/*
 * An XStream converter for MSCamera.MSItem that maps the element's id attribute and its text value
 * in both directions. canConvert matches only that exact class, so subclasses fall back to other
 * converters.
 */
package com.valbenex.entity;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class MSItemConverter implements Converter {

    @Override
    public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
        MSCamera.MSItem item = (MSCamera.MSItem) o;
        // The attribute is written before the value because an XStream writer needs attributes
        // added before the element's content.
        hierarchicalStreamWriter.addAttribute("id", item.getId());
        hierarchicalStreamWriter.setValue(item.getValue());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        MSCamera.MSItem item = new MSCamera.MSItem();
        // getAttribute returns null when the element has no id, so the item's id can be null.
        item.setId(hierarchicalStreamReader.getAttribute("id"));
        item.setValue(hierarchicalStreamReader.getValue());
        return item;
    }

    @Override
    public boolean canConvert(Class aClass) {
        return aClass.equals(MSCamera.MSItem.class);
    }
}
