/*
 * XML record of a job for a requisition. created and error report the outcome, and the other
 * fields carry the job's number, company, site, description, addresses, postcode, client account
 * and eight text lines.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.xml.EmptyStringConvertor;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
public class JobForReq {

    @Element
    public boolean created = false;

    /**
     * error is the only optional element. When it is absent, the field keeps its empty-string
     * default, just as created starts as false.
     */
    @Element(required = false)
    public String error = "";

    /**
     * jobNo has no converter, unlike the other text fields, and is read as plain required element
     * text.
     */
    @Element
    public String jobNo;

    @Element
    public int companyNo;

    /**
     * siteAccount and each text field after it pass through EmptyStringConvertor on read and
     * write.
     */
    @Element
    @Convert(EmptyStringConvertor.class)
    public String siteAccount;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String description;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String address1;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String address2;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String address3;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String address4;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String postcode;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String clientAccount;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText1;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText2;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText3;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText4;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText5;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText6;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText7;

    @Element
    @Convert(EmptyStringConvertor.class)
    public String jobText8;

}
