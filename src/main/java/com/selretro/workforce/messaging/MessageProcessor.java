package com.selretro.workforce.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.selretro.workforce.messaging.handler.CalloutCreateFailedMessageHandler;
import com.selretro.workforce.messaging.handler.CalloutCreateNotMatchedMessageHandler;
import com.selretro.workforce.messaging.handler.CheckStockLevelHandler;
import com.selretro.workforce.messaging.handler.EnableProductUpdateHandler;
import com.selretro.workforce.messaging.handler.FormReceiptHandler;
import com.selretro.workforce.messaging.handler.JobForReqHandler;
import com.selretro.workforce.messaging.handler.OLDJobMessageHandler;
import com.selretro.workforce.messaging.handler.OldJobPlantUpdateHandler;
import com.selretro.workforce.messaging.handler.OldSitePlantUpdateHandler;
import com.selretro.workforce.messaging.handler.ProjectMessageHandler;
import com.selretro.workforce.messaging.handler.ReallocationMessageHandler;
import com.selretro.workforce.messaging.handler.RecallJobMessageHandler;
import com.selretro.workforce.messaging.handler.ReqDeleteHandler;
import com.selretro.workforce.messaging.handler.ReqMessageHandler;
import com.selretro.workforce.messaging.handler.ReqUpdateHandler;
import com.selretro.workforce.messaging.handler.SiteHistoryUpdateHandler;
import com.selretro.workforce.messaging.handler.SitePlantUpdateHandler;
import com.selretro.workforce.messaging.handler.UpdateCompletionCodes;
import com.selretro.workforce.messaging.handler.UpdateConditionCodes;
import com.selretro.workforce.messaging.handler.UpdateExpenseCodes;
import com.selretro.workforce.messaging.handler.UpdateFormDetailCodes;
import com.selretro.workforce.messaging.handler.UpdateFormTriggerCodes;
import com.selretro.workforce.messaging.handler.UpdateFrequentSORS;
import com.selretro.workforce.messaging.handler.UpdateHealthCodes;
import com.selretro.workforce.messaging.handler.UpdateIndirectJobCodes;
import com.selretro.workforce.messaging.handler.UpdateJobPropertyCodes;
import com.selretro.workforce.messaging.handler.UpdateJobStageCodes;
import com.selretro.workforce.messaging.handler.UpdateJobStatusCodes;
import com.selretro.workforce.messaging.handler.UpdateNDRPriceList;
import com.selretro.workforce.messaging.handler.UpdateOffSiteCodes;
import com.selretro.workforce.messaging.handler.UpdatePayCodes;
import com.selretro.workforce.messaging.handler.UpdatePlantActionCodes;
import com.selretro.workforce.messaging.handler.UpdatePlantLocation;
import com.selretro.workforce.messaging.handler.UpdatePlantManufacturer;
import com.selretro.workforce.messaging.handler.UpdatePlantProblemCodes;
import com.selretro.workforce.messaging.handler.UpdatePlantType;
import com.selretro.workforce.messaging.handler.UpdateProductCodes;
import com.selretro.workforce.messaging.handler.UpdateRefuseCodes;
import com.selretro.workforce.messaging.handler.UpdateReqStatusCodes;
import com.selretro.workforce.messaging.handler.UpdateReqUserCodes;
import com.selretro.workforce.messaging.handler.UpdateShortCodes;
import com.selretro.workforce.messaging.handler.UpdateSingleFormDetailCode;
import com.selretro.workforce.messaging.handler.UpdateSingleFormDetailCode2;
import com.selretro.workforce.messaging.handler.UpdateSingleScreenConfig;
import com.selretro.workforce.messaging.handler.UpdateSpecificCodes;
import com.selretro.workforce.messaging.handler.UpdateStatusProgressCodes;
import com.selretro.workforce.messaging.handler.UpdateSupplierCodes;
import com.selretro.workforce.messaging.handler.UpdateSystemCodes;
import com.selretro.workforce.messaging.handler.UpdateTimesheetUserCode;
import com.selretro.workforce.messaging.handler.UpdateVanstockCodes;
import com.selretro.workforce.messaging.handler.MessageHandler;
import com.selretro.workforce.messaging.handler.ServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each message from the gateway to the handler in messaging/handler whose NAME is the
 * message's type. A handler that fails is logged and its message is not handed on again.
 */
public class MessageProcessor {

    private static final String TAG = "MessageProcessor";

    private static final Map<String, Class<? extends MessageHandler>> HANDLERS = new HashMap<>();

    static {
        register(CalloutCreateFailedMessageHandler.NAME, CalloutCreateFailedMessageHandler.class);
        register(CalloutCreateNotMatchedMessageHandler.NAME, CalloutCreateNotMatchedMessageHandler.class);
        register(CheckStockLevelHandler.NAME, CheckStockLevelHandler.class);
        register(EnableProductUpdateHandler.NAME, EnableProductUpdateHandler.class);
        register(FormReceiptHandler.NAME, FormReceiptHandler.class);
        register(JobForReqHandler.NAME, JobForReqHandler.class);
        register(OLDJobMessageHandler.NAME, OLDJobMessageHandler.class);
        register(OldJobPlantUpdateHandler.NAME, OldJobPlantUpdateHandler.class);
        register(OldSitePlantUpdateHandler.NAME, OldSitePlantUpdateHandler.class);
        register(ProjectMessageHandler.NAME, ProjectMessageHandler.class);
        register(ReallocationMessageHandler.NAME, ReallocationMessageHandler.class);
        register(RecallJobMessageHandler.NAME, RecallJobMessageHandler.class);
        register(ReqDeleteHandler.NAME, ReqDeleteHandler.class);
        register(ReqMessageHandler.NAME, ReqMessageHandler.class);
        register(ReqUpdateHandler.NAME, ReqUpdateHandler.class);
        register(SiteHistoryUpdateHandler.NAME, SiteHistoryUpdateHandler.class);
        register(SitePlantUpdateHandler.NAME, SitePlantUpdateHandler.class);
        register(UpdateCompletionCodes.NAME, UpdateCompletionCodes.class);
        register(UpdateConditionCodes.NAME, UpdateConditionCodes.class);
        register(UpdateExpenseCodes.NAME, UpdateExpenseCodes.class);
        register(UpdateFormDetailCodes.NAME, UpdateFormDetailCodes.class);
        register(UpdateFormTriggerCodes.NAME, UpdateFormTriggerCodes.class);
        register(UpdateFrequentSORS.NAME, UpdateFrequentSORS.class);
        register(UpdateHealthCodes.NAME, UpdateHealthCodes.class);
        register(UpdateIndirectJobCodes.NAME, UpdateIndirectJobCodes.class);
        register(UpdateJobPropertyCodes.NAME, UpdateJobPropertyCodes.class);
        register(UpdateJobStageCodes.NAME, UpdateJobStageCodes.class);
        register(UpdateJobStatusCodes.NAME, UpdateJobStatusCodes.class);
        register(UpdateNDRPriceList.NAME, UpdateNDRPriceList.class);
        register(UpdateOffSiteCodes.NAME, UpdateOffSiteCodes.class);
        register(UpdatePayCodes.NAME, UpdatePayCodes.class);
        register(UpdatePlantActionCodes.NAME, UpdatePlantActionCodes.class);
        register(UpdatePlantLocation.NAME, UpdatePlantLocation.class);
        register(UpdatePlantManufacturer.NAME, UpdatePlantManufacturer.class);
        register(UpdatePlantProblemCodes.NAME, UpdatePlantProblemCodes.class);
        register(UpdatePlantType.NAME, UpdatePlantType.class);
        register(UpdateProductCodes.NAME, UpdateProductCodes.class);
        register(UpdateRefuseCodes.NAME, UpdateRefuseCodes.class);
        register(UpdateReqStatusCodes.NAME, UpdateReqStatusCodes.class);
        register(UpdateReqUserCodes.NAME, UpdateReqUserCodes.class);
        register(UpdateShortCodes.NAME, UpdateShortCodes.class);
        register(UpdateSingleFormDetailCode.NAME, UpdateSingleFormDetailCode.class);
        register(UpdateSingleFormDetailCode2.NAME, UpdateSingleFormDetailCode2.class);
        register(UpdateSingleScreenConfig.NAME, UpdateSingleScreenConfig.class);
        register(UpdateSpecificCodes.NAME, UpdateSpecificCodes.class);
        register(UpdateStatusProgressCodes.NAME, UpdateStatusProgressCodes.class);
        register(UpdateSupplierCodes.NAME, UpdateSupplierCodes.class);
        register(UpdateSystemCodes.NAME, UpdateSystemCodes.class);
        register(UpdateTimesheetUserCode.NAME, UpdateTimesheetUserCode.class);
        register(UpdateVanstockCodes.NAME, UpdateVanstockCodes.class);
    }

    private static void register(String name, Class<? extends MessageHandler> handler) {
        HANDLERS.put(name, handler);
    }

    private final ServiceHelper mServiceHelper;

    public MessageProcessor(ServiceHelper serviceHelper) {
        mServiceHelper = serviceHelper;
    }

    public void onMessage(MessageImpl message) {
        Class<? extends MessageHandler> handlerClass = HANDLERS.get(message.getType());
        if (handlerClass == null) {
            Log.w(TAG, "No handler for message type " + message.getType());
            return;
        }
        NotificationManager notificationManager = (NotificationManager) mServiceHelper
                .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            MessageHandler handler = handlerClass.newInstance();
            if (!handler.onMessage(message, mServiceHelper, notificationManager)) {
                Log.w(TAG, message.getType() + " " + message.getMessageID() + " was not applied");
            }
        } catch (Exception e) {
            Log.e(TAG, "Handling " + message.getType() + " " + message.getMessageID() + " failed", e);
        }
    }
}
