package com.selretro.workforce.entities.xml;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads an empty element, e.g. {@code <desc2/>}, as "" rather than null, so the not-null columns
 * it is stored in accept it.
 */
public class EmptyStringConvertor implements Converter<String> {

    @Override
    public String read(InputNode node) throws Exception {
        // An empty element has no value and gives null here.
        String value = node.getValue();
        return (value == null) ? "" : value;
    }

    @Override
    public void write(OutputNode node, String value) throws Exception {
        // Null is written as an empty element, so reading it back gives "" rather than null.
        node.setValue(value == null ? "" : value);
    }
}
