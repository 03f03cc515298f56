/*
 * Converts booleans to and from Y/N XML text; on read, anything but an exact Y, including null,
 * gives false.
 */
package com.selretro.workforce.entities.req;

import org.simpleframework.xml.transform.Transform;

public class BooleanAdapter implements Transform<Boolean> {

    @Override
    public Boolean read(String s) throws Exception {
        return s != null ? s.equals("Y") : false;
    }

    @Override
    public String write(Boolean aBoolean) throws Exception {
        return aBoolean ? "Y" : "N";
    }
}
