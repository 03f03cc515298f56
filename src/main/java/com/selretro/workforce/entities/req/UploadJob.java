/*
 * XML request carrying a company number and job number, paired with a fixed message name.
 */
package com.selretro.workforce.entities.req;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class UploadJob {

    @Element
    public Integer companyNo;

    @Element
    public String jobNo;

    public final static String NAME = "UPLOAD_JOB_REQUEST";
}
