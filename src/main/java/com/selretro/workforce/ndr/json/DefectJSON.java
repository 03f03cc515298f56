/*
 * Builds the JSON for one evaluation (a defect) from its state, child records and line items. The
 * labour rate comes in from the caller, and the margin percentage is passed to every TMDetailJSON
 * to price its line. Work detail, site info and reason are emitted as the entity objects
 * themselves, while approval, T&M lines and photos are wrapped in their own JSON classes.
 */
package com.selretro.workforce.ndr.json;

import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;
import com.selretro.workforce.ndr.domain.Reason;
import com.selretro.workforce.ndr.domain.SiteInfo;
import com.selretro.workforce.ndr.domain.TMDetail;
import com.selretro.workforce.ndr.domain.WorkDetail;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DefectJSON {

    public String state;

    public BigDecimal labourRate;

    /**
     * Serialised directly from the entity, so WorkDetail's own Jackson annotations decide which
     * properties appear.
     */
    public WorkDetail workDetail;

    public SiteInfo siteInfo;

    public Reason reason;

    public ApprovalJSON approval;

    public List<TMDetailJSON> tmDetailList;

    public List<PhotoDetailJSON> photoDetailList;

    public BigDecimal inclusiveHours;

    public BigDecimal approvedValue;

    public DefectJSON(Evaluation evaluation, BigDecimal labourRate,
        BigDecimal marginPercentage) {

        // Written as the enum constant's name, so a null state throws NullPointerException here.
        this.state = evaluation.getState().name();
        this.labourRate = labourRate;

        if (evaluation.workDetail != null) {
            this.workDetail = evaluation.workDetail;
        }

        if (evaluation.siteInfo != null) {
            this.siteInfo = evaluation.siteInfo;
        }

        if (evaluation.reason != null) {
            this.reason = evaluation.reason;
        }

        if (evaluation.approval != null) {
            this.approval = new ApprovalJSON(evaluation.approval);
        }

        // Each list is created only when the evaluation has entries. Empty lists therefore stay
        // null and NON_NULL omits them, instead of emitting []. The getters must return a list
        // rather than null, or size() throws.
        if (evaluation.getTMDetailList().size() > 0) {
            this.tmDetailList = new ArrayList<TMDetailJSON>();

            for (TMDetail tmDetail : evaluation.getTMDetailList()) {
                // The same margin percentage prices every line; see TMDetailJSON for how it is
                // used.
                this.tmDetailList.add(new TMDetailJSON(tmDetail,
                    marginPercentage));
            }
        }

        if (evaluation.getPhotoDetailList().size() > 0) {
            this.photoDetailList = new ArrayList<PhotoDetailJSON>();

            for (PhotoDetail photoDetail : evaluation.getPhotoDetailList()) {
                this.photoDetailList.add(new PhotoDetailJSON(photoDetail));
            }
        }

        this.inclusiveHours = evaluation.inclusiveHours;
        this.approvedValue = evaluation.approvedValue;
    }
}
