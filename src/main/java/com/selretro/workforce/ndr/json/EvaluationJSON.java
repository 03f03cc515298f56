/*
 * Builds the top-level JSON for an evaluation by flattening the evaluation's site fields and the
 * job's client and NDR details into one object. Account, short-code, engineer and contract
 * identifiers are prefixed with the company number zero-padded to two digits. The engineer's
 * display name is derived from a login-style name by hackName. The constructor leaves defectList
 * as an empty list ready for DefectJSON entries.
 */
package com.selretro.workforce.ndr.json;

import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.ndr.domain.Evaluation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EvaluationJSON {

    public BigDecimal calloutCharge;

    public String clientName;

    public String contact;

    public String email;

    public String phone;

    public String jobNo;

    public List<DefectJSON> defectList;

    public int companyNo;

    public BigDecimal marginPercentage;

    public String siteName;

    public String address1;

    public String address2;

    public String address3;

    public String address4;

    public String postcode;

    public String siteAccount;

    public String sector;

    public String shortCode;

    public String engineer;

    public String engineerName;

    public BigDecimal spendLimit;

    public String masterClient;

    public String contract;

    public EvaluationJSON(Evaluation evaluation, JobDetails jobDetails,
        String simpleName) {

        this.address1 = evaluation.address1;
        this.address2 = evaluation.address2;
        this.address3 = evaluation.address3;
        this.address4 = evaluation.address4;
        // Walks jobDetails.siteDetails.clientDetails without null checks, so each link must be
        // present.
        this.clientName = jobDetails.siteDetails.clientDetails.name;
        this.contact = jobDetails.siteDetails.clientDetails.contact;
        this.email = jobDetails.siteDetails.clientDetails.email;
        this.phone = jobDetails.phone + ','
                + jobDetails.siteDetails.clientDetails.phone;
        this.companyNo = evaluation.companyNo;
        this.email = jobDetails.siteDetails.clientDetails.email;
        this.jobNo = evaluation.jobDetails.jobNo;
        this.marginPercentage = evaluation.marginPerc;
        this.phone = jobDetails.siteDetails.clientDetails.phone;
        this.postcode = evaluation.postcode;
        this.siteName = evaluation.name;
        // "%02d" pads the company number to at least two digits. For example, company 5 and
        // account "A12" give "05A12", while company 123 gives "123A12".
        this.siteAccount = String.format("%02d%s", evaluation.companyNo,
            jobDetails.siteDetails.accountNo);
        this.sector = jobDetails.getNDRDetails().sector;
        this.shortCode = String.format("%02d%s", evaluation.companyNo,
            evaluation.shortCode.code);
        // The spend limit is worked out by the NDR details, which receive the whole job.
        this.spendLimit = jobDetails.getNDRDetails().getSpendLimit(jobDetails);

        // Starts empty rather than null, so the serialised object always carries a defectList key.
        this.defectList = new ArrayList<DefectJSON>();
        this.engineer = String.format("%02d%s", evaluation.companyNo,
            jobDetails.engCode);
        this.engineerName = hackName(simpleName);
        this.contract = String.format("%02d%s", evaluation.companyNo,
            jobDetails.getNDRDetails().contract);
        // Non-callout jobs report a callout charge of zero, not null.
        this.calloutCharge = jobDetails.isCallout()
                ? jobDetails.getNDRDetails().calloutCharge : BigDecimal.ZERO;
        this.masterClient = jobDetails.getNDRDetails().masterClient;
    }

    // Turns the local part of an e-mail address into a capitalised name
    private String hackName(String simpleName) {
        try {
            // Input without an '@' is returned unchanged.
            int indexOf = simpleName.indexOf("@");

            if (indexOf != -1) {
                simpleName = simpleName.substring(0, indexOf);
                // split takes a regex, so the dot is escaped to split on literal dots. For
                // example, "ab.cd@host" keeps "ab.cd", splits into "ab" and "cd", and gives "Ab Cd
                // " with a trailing space, since a space follows every part.
                String[] split = simpleName.split("\\.");
                StringBuilder nameBuilder = new StringBuilder();

                for (int i = 0; i < split.length; i++) {
                    // An empty part, as in "ab..cd@host", makes charAt(0) throw. The catch below
                    // then returns the local part without its domain, because simpleName was
                    // already cut before the loop.
                    nameBuilder.append(Character.toUpperCase(split[i].charAt(
                        0))).append(split[i].substring(1)).append(" ");
                }

                simpleName = nameBuilder.toString();
            }
        } catch (Exception e) {
            // Any failure, including a null input, is only logged, and the method returns whatever
            // simpleName holds at that point.
            e.printStackTrace();
        }

        return simpleName;
    }
}
