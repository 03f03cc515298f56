/*
 * Builds a map from message type to handler class once, when the class is first loaded, and then
 * sends each incoming message through that map. The map is filled by reflection: each listed
 * simple name is resolved in the handler package and keyed by the value of its public static NAME
 * field. onMessage looks up the type, creates a fresh handler for the message, and passes it the
 * shared ServiceHelper and the system NotificationManager. Unknown types, refused messages and
 * exceptions only produce log lines.
 */
package com.selretro.workforce.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.selretro.workforce.messaging.handler.MessageHandler;
import com.selretro.workforce.messaging.handler.ServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each message from the gateway to the handler in messaging/handler whose NAME is the
 * message's type. The handlers are loaded by class name, each registered under its own NAME. A
 * handler that fails is logged and its message is not handed on again.
 */
public class MessageProcessor {

    private static final String TAG = "MessageProcessor";

    /**
     * Entries are simple class names in the package of MessageHandler. A new handler must be added
     * here and must declare a public static String NAME, or its type never reaches it.
     */
    private static final String[] HANDLER_CLASSES = {
            "CalloutCreateFailedMessageHandler",
            "CalloutCreateNotMatchedMessageHandler",
            "CheckStockLevelHandler",
            "EnableProductUpdateHandler",
            "FormReceiptHandler",
            "InlineJobMessageHandler",
            "JobForReqHandler",
            "OLDJobMessageHandler",
            "OldJobPlantUpdateHandler",
            "OldSitePlantUpdateHandler",
            "ProjectMessageHandler",
            "ReallocationMessageHandler",
            "RecallJobMessageHandler",
            "ReqDeleteHandler",
            "ReqMessageHandler",
            "ReqUpdateHandler",
            "SiteHistoryUpdateHandler",
            "SitePlantUpdateHandler",
            "UpdateCompletionCodes",
            "UpdateConditionCodes",
            "UpdateExpenseCodes",
            "UpdateFormDetailCodes",
            "UpdateFormTriggerCodes",
            "UpdateFrequentSORS",
            "UpdateHealthCodes",
            "UpdateIndirectJobCodes",
            "UpdateJobPropertyCodes",
            "UpdateJobStageCodes",
            "UpdateJobStatusCodes",
            "UpdateNDRPriceList",
            "UpdateOffSiteCodes",
            "UpdatePayCodes",
            "UpdatePlantActionCodes",
            "UpdatePlantLocation",
            "UpdatePlantManufacturer",
            "UpdatePlantProblemCodes",
            "UpdatePlantType",
            "UpdateProductCodes",
            "UpdateRefuseCodes",
            "UpdateReqStatusCodes",
            "UpdateReqUserCodes",
            "UpdateShortCodes",
            "UpdateSingleFormDetailCode",
            "UpdateSingleFormDetailCode2",
            "UpdateSingleScreenConfig",
            "UpdateSpecificCodes",
            "UpdateStatusProgressCodes",
            "UpdateSupplierCodes",
            "UpdateSystemCodes",
            "UpdateTimesheetUserCode",
            "UpdateVanstockCodes"
    };

    private static final Map<String, Class<? extends MessageHandler>> HANDLERS = new HashMap<>();

    static {
        String pkg = MessageHandler.class.getPackage().getName();
        for (String name : HANDLER_CLASSES) {
            try {
                Class<? extends MessageHandler> handler = Class.forName(pkg + "." + name).asSubclass(MessageHandler.class);
                // Keys come from NAME, not from the class name, so if two classes share a NAME,
                // only the one later in the list stays registered.
                HANDLERS.put((String) handler.getField("NAME").get(null), handler);
            } catch (ReflectiveOperationException e) {
                // A class that is missing or has no public NAME field is logged and skipped, and
                // the others still load.
                Log.e(TAG, "Handler " + name + " not available", e);
            }
        }
    }

    private final ServiceHelper mServiceHelper;

    public MessageProcessor(ServiceHelper serviceHelper) {
        mServiceHelper = serviceHelper;
    }

    public void onMessage(MessageImpl message) {
        // A type with no registered handler is logged and dropped without touching the helper.
        Class<? extends MessageHandler> handlerClass = HANDLERS.get(message.getType());
        if (handlerClass == null) {
            Log.w(TAG, "No handler for message type " + message.getType());
            return;
        }
        NotificationManager notificationManager = (NotificationManager) mServiceHelper
                .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A new instance is made for each message, so handlers keep no state between messages.
            // This needs a public no-argument constructor; a class without one fails here and is
            // logged below.
            MessageHandler handler = handlerClass.newInstance();
            if (!handler.onMessage(message, mServiceHelper, notificationManager)) {
                Log.w(TAG, message.getType() + " " + message.getMessageID() + " was not applied");
            }
        } catch (Exception e) {
            Log.e(TAG, "Handling " + message.getType() + " " + message.getMessageID() + " failed", e);
        }
    }
}
