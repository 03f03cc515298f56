/*
 * Copies an Approval's fields into a Jackson-friendly shape for one defect, renaming name and
 * contact, and Base64-encodes the signature bytes when a signature exists.
 */
package com.selretro.workforce.ndr.json;

import android.util.Base64;

import com.selretro.workforce.ndr.domain.Approval;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApprovalJSON {

    public String approvedBy;

    public String poRef;

    public BigDecimal value;

    public String contactName;

    public String contactDetails;

    public byte[] signatureBase64;

    public ApprovalJSON(Approval approval) {

        this.approvedBy = approval.approvedBy;
        this.poRef = approval.poRef;
        this.value = approval.value;
        this.contactName = approval.name;
        this.contactDetails = approval.contact;

        // With no signature the field stays null, so the NON_NULL rule drops it from the output.
        if (approval.signature != null) {
            this.signatureBase64 = Base64.encode(approval.signature,
                Base64.DEFAULT);
        }
    }

}
