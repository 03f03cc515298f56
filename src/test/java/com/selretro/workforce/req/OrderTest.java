/*
 * Drives one order through the real screens while Office acts as the back office. Each step works
 * a screen, runs TestSupport.exchange so queued messages travel both ways, then checks the XML the
 * office received or the notification it posted. uploadJob must run before makeOrder, because the
 * order is made for the job the upload brings in. update turns the app's own CREATE_REQUISITION
 * into the office's UPDATE_REQ replies. Screens are handed along as the flow moves between them,
 * and back resumes a screen once one it started has closed, so its resume shows what changed.
 */
package com.selretro.workforce.req;

import static com.selretro.workforce.req.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Orders, from the status list through items, submission, updates, sharing, messages and deliveries. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Built fresh for each test: setUp runs sendCodes on it before any screen opens, and tearDown
     * closes it.
     */
    private Office office;

    @Before
    public void setUp() throws Exception {
        office = new Office();
        office.sendCodes();
    }

    @After
    public void tearDown() {
        office.close();
    }

    /** The job upload from the status list's menu; the back office answers with the job. */
    private ReqStatusListActivity uploadJob() throws Exception {
        ReqStatusListActivity status = open(new Intent(TestSupport.app(), ReqStatusListActivity.class));
        menu(status, "Job Upload");
        ReqJobUploadActivity upload = next(status);
        type(upload, R.id.edtSub, "1");
        click(upload, R.id.btnUpload);
        // A sub number alone is refused with this toast and the screen stays open; a job number is
        // required.
        assertEquals("PLEASE ENTER JOB NUMBER", toast());
        assertFalse(upload.isFinishing());
        type(upload, R.id.edtJob, "123456");
        click(upload, R.id.btnUpload);
        assertTrue(upload.isFinishing());
        TestSupport.exchange();
        // The request joins the job number and the sub number widened to three digits, so 123456
        // and 1 give 123456001.
        assertTrue(office.lastXml("UPLOAD_JOB_REQUEST").contains("<jobNo>123456001</jobNo>"));

        // The office answers with the job, and notification id 4 then opens the job list; the test
        // reads id 4 again for the update and message notifications.
        office.sendUploadedJob();
        assertEquals(ReqJobListActivity.class.getName(), notified(4).getComponent().getClassName());
        return status;
    }

    /** Makes an order for the uploaded job and fills it; returns the order screen. */
    private ReqActivity makeOrder(ReqStatusListActivity status) throws Exception {
        menu(status, "Jobs");
        ReqJobListActivity jobs = next(status);
        assertEquals(1, rows(jobs, R.id.listView1));
        tapRow(jobs, R.id.listView1, 0);
        ReqJobActivity job = next(jobs);
        assertEquals("123456001R", text(job, R.id.tvJobNumber));
        job.findViewById(R.id.imgSubAction).performClick();
        ReqActivity order = next(job);
        // A new order shows ___000 until the office's update replaces it with R5001, as the update
        // method does.
        assertEquals("___000", text(order, R.id.txtReqId));

        // supplier from the lookup
        click(order, R.id.txtSupplier);
        SupplierCodeLookupActivity suppliers = next(order);
        type(suppliers, R.id.edtCodeStarts, "Plu");
        assertEquals(1, rows(suppliers, R.id.listView1));
        tapRow(suppliers, R.id.listView1, 0);
        assertTrue(suppliers.isFinishing());
        // The lookup finished itself after the tap, so the order is resumed to show the picked
        // supplier.
        back(order);
        assertEquals("Plumbline", text(order, R.id.txtSupplier));

        // two items from the product lookup, the first refused without a quantity
        click(order, R.id.txtItems);
        ReqItemListActivity items = next(order);
        // The refused entry adds no row, so the three rows counted below are CP15, EL22 and SP1.
        addProduct(items, "CP", "", null);
        assertEquals("PLEASE ENTER THE QUANTITY REQUIRED", toast());
        addProduct(items, "CP", "", "CP15");
        addProduct(items, "", "Elbow", "EL22");
        // one special item
        Spinner add = (Spinner) ((LinearLayout) items.findViewById(R.id.actionView)).getChildAt(1);
        add.setSelection(ReqItemListActivity.SPECIAL);
        idle();
        SpecialEditActivity special = next(items);
        type(special, R.id.edtCatNo, "SP1");
        type(special, R.id.edtDesc, "Brass plate");
        // A lone point is refused as a price; 12.5 is then accepted and the screen finishes.
        type(special, R.id.edtPrice, ".");
        type(special, R.id.edtQty, "1");
        click(special, R.id.button1);
        assertEquals("ENTER A VALID PRICE", toast());
        type(special, R.id.edtPrice, "12.5");
        click(special, R.id.button1);
        assertTrue(special.isFinishing());
        back(items);
        assertEquals(3, rows(items, R.id.listView1));
        // one item edited
        tapRow(items, R.id.listView1, 1);
        ReqItemEditActivity edit = next(items);
        assertEquals("EL22", text(edit, R.id.txtCode));
        type(edit, R.id.edtQty, "6");
        click(edit, R.id.btnSave);
        back(items);
        assertEquals("6.00", rowText(items, 1, R.id.txtRequired));
        back(order);
        assertEquals("Entries (3)", text(order, R.id.txtItems));
        return order;
    }

    /** Picks a product in the lookup and enters its quantity (null: the quantity left empty). */
    private void addProduct(ReqItemListActivity items, String code, String desc, String expected) throws Exception {
        // Only the first row of the filtered lookup is picked, so the code and description filters
        // must put the wanted product first.
        Spinner add = (Spinner) ((LinearLayout) items.findViewById(R.id.actionView)).getChildAt(1);
        add.setSelection(ReqItemListActivity.LOOKUP);
        idle();
        ProductCodeLookupActivity lookup = next(items);
        type(lookup, R.id.edtCodeStarts, code);
        type(lookup, R.id.edtDescContains, desc);
        click(lookup, R.id.btnGo);
        tapRow(lookup, R.id.listView1, 0);
        ReqItemEditActivity edit = next(lookup);
        // A non-null expected enters 3; null leaves the quantity empty, so the save is refused and
        // the edit screen stays open.
        type(edit, R.id.edtQty, expected == null ? "" : "3");
        click(edit, R.id.btnSave);
        if (expected != null) {
            assertEquals(expected, text(edit, R.id.txtCode));
            assertTrue(edit.isFinishing());
        } else {
            assertFalse(edit.isFinishing());
        }
        back(items);
    }

    /** The back office's update of the order it received: its own id, a status, ordered quantities. */
    private String update(String sent, int statusId, String orderNo) {
        // Each replace targets text the app wrote: the placeholder id, any status, the NOT SET
        // order number, and an ordered date inserted after the submitted date; with orderNo NOT
        // SET that replace leaves the text unchanged.
        String x = sent.replace("<reqId>___000</reqId>", "<reqId>R5001</reqId>")
                .replaceAll("<statusId>\\d+</statusId>", "<statusId>" + statusId + "</statusId>")
                .replace("<vixenOrderNumber>NOT SET</vixenOrderNumber>", "<vixenOrderNumber>" + orderNo + "</vixenOrderNumber>")
                .replace("</dateSubmitted>", "</dateSubmitted><dateOrdered>02052024 10:00:00.000</dateOrdered>");
        // The lazy DOTALL pattern runs from each itemDetailsList opening tag to the first quantity
        // after it, across line breaks, so each item is matched once.
        Matcher m = Pattern.compile("<itemDetailsList>(.*?)<quantity>(.*?)</quantity>", Pattern.DOTALL).matcher(x);
        StringBuffer sb = new StringBuffer();
        int line = 0;
        while (m.find()) {
            // Each item gains a lineNo counted from 1 in document order and an ordered element
            // copying its quantity; three items are numbered 1, 2 and 3.
            m.appendReplacement(sb, "<itemDetailsList><lineNo>" + (++line) + "</lineNo>$1<quantity>$2</quantity><ordered>$2</ordered>");
        }
        m.appendTail(sb);
        // Items whose quantity is 0.00 lose the ordered element just added, so the reply carries
        // ordered only for nonzero quantities.
        return sb.toString().replaceAll("<ordered>0\\.00</ordered>", "");
    }

    @Test
    public void orderMadeForUploadedJobSubmittedUpdatedSharedMessagedAndDelivered() throws Exception {
        ReqStatusListActivity status = uploadJob();
        ReqActivity order = makeOrder(status);
        // Share is not offered while the order has not been submitted.
        assertFalse(hasMenu(order, "Share"));

        // submitted with its delivery details amended
        click(order, R.id.btnSubmit);
        // Two confirmation dialogs are answered yes before the amend screen opens.
        yes();
        yes();
        ReqDetailsAmendActivity amend = next(order);
        assertEquals("1 Mill Lane", text(amend, R.id.edtDel1));
        type(amend, R.id.edtDel1, "Unit 4, Mill Lane");
        click(amend, R.id.btnSubmit);
        assertTrue(amend.isFinishing());
        // Robolectric does not pass a finished screen's result back by itself, so the amend result
        // is handed to the order here; only then does the order finish.
        shadowOf(order).receiveResult(amend.getIntent(), shadowOf(amend).getResultCode(), shadowOf(amend).getResultIntent());
        assertTrue(order.isFinishing());
        TestSupport.exchange();
        // The sent XML is kept as the base for the office's update replies below.
        String sent = office.lastXml("CREATE_REQUISITION");
        assertTrue(sent, sent.contains("<deliveryAddress1>Unit 4, Mill Lane</deliveryAddress1>"));
        assertTrue(sent, sent.contains("<itemcount>3</itemcount>"));
        assertTrue(sent, sent.contains("<catId>SP1</catId>"));

        // the back office takes it in and orders it: the update's notification opens the order
        office.queue("UPDATE_REQ", Office.xml(update(sent, 20, "NOT SET")));
        office.queue("UPDATE_REQ", Office.xml(update(sent, 60, "PO-77")));
        TestSupport.exchange();
        order = open(notified(4));
        assertEquals("R5001", text(order, R.id.txtReqId));
        assertEquals("PO-77", text(order, R.id.txtOrderNo));
        // The order's activity timeline holds two entries here; the delivery below adds a third.
        assertEquals(2, ((LinearLayout) order.findViewById(R.id.rlActivityHolder)).getChildCount());

        // its status lists it
        back(status);
        // The status list is taken to follow countStatus's order, with the description in column
        // 1. ordered is the index of the last row reading With supplier; it stays -1 if none does,
        // and rowText then fails.
        List<String[]> counts = ReqStatusCode.countStatus(TestSupport.helper());
        int ordered = -1;
        for (int i = 0; i < counts.size(); i++) if (counts.get(i)[1].equals("With supplier")) ordered = i;
        assertEquals("1", rowText(status, ordered, R.id.txtStatusCount));
        tapRow(status, R.id.listView1, ordered);
        ReqListActivity list = next(status);
        assertEquals(1, rows(list, R.id.listView1));
        assertEquals("PO-77", rowText(list, 0, R.id.txtOrderNo));
        tapRow(list, R.id.listView1, 0);
        order = next(list);
        assertEquals("R5001", text(order, R.id.txtReqId));

        // a message from the back office: its notification opens the order's messages; one is added
        office.queue("REQ_MESSAGE", Office.xml("<ReqMessage><from>buyer</from><message>Due Tuesday</message>"
                + "<companyNo>1</companyNo><reqId>R5001</reqId></ReqMessage>"));
        TestSupport.exchange();
        ReqMessagesActivity messages = open(notified(4));
        assertEquals("buyer", rowText(messages, 0, R.id.txtFrom));
        assertEquals("Due Tuesday", rowText(messages, 0, R.id.txtMessageIn));
        type(messages, R.id.edtMessage, "Thanks");
        click(messages, R.id.btnSend);
        // Sending adds the reply under the received message; it leaves the app in the next
        // exchange.
        assertEquals(2, rows(messages, R.id.listView1));
        assertEquals("Thanks", rowText(messages, 1, R.id.txtMessage));

        // shared with a user
        menu(order, "Share");
        ReqShareActivity share = next(order);
        assertEquals("Ann", rowText(share, 0, R.id.txtFirst));
        ((CheckBox) row(share, R.id.listView1, 0).findViewById(R.id.checkBox1)).setChecked(true);
        click(share, R.id.btnSubmit);
        assertTrue(share.isFinishing());
        TestSupport.exchange();
        assertTrue(office.lastXml("REALLOCATE_REQ").contains("<toEngId>ENG2</toEngId>"));
        // The same exchange carries the Thanks message typed earlier, counted once.
        assertEquals(1, office.count("NEW_REQ_MESSAGE"));

        // a delivery, every line complete but one
        menu(order, "Add Delivery");
        DeliveryActivity delivery = next(order);
        assertEquals(3, rows(delivery, R.id.listView1));
        // Complete fills the delivered quantities from the required ones, so the first line shows
        // 3.00.
        delivery.findViewById(R.id.layoutBtns).findViewById(R.id.btnComplete).performClick();
        assertEquals("3.00", rowText(delivery, 0, R.id.txtDelivery));
        tapRow(delivery, R.id.listView1, 1);
        DeliveryEditActivity line = next(delivery);
        assertEquals("6.00", text(line, R.id.edtQty));
        // The second line, required 6.00, is cut to 2, so this delivery is partial.
        type(line, R.id.edtQty, "2");
        click(line, R.id.btnSave);
        assertTrue(line.isFinishing());
        back(delivery);
        assertEquals("2.00", rowText(delivery, 1, R.id.txtDelivery));
        type(delivery, R.id.edtDelNote, "DN-9");
        click(delivery, R.id.btnDelivery);
        // Sending without a delivery date is refused with this toast.
        assertEquals("PLEASE ENTER A DELIVERY DATE", toast());
        click(delivery, R.id.txtDelDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 shows as the fifth month in the day/month/year
        // text.
        picker.updateDate(2024, 4, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("03/05/2024", text(delivery, R.id.txtDelDate));
        click(delivery, R.id.btnDelivery);
        assertTrue(delivery.isFinishing());
        TestSupport.exchange();
        String del = office.lastXml("CREATE_DELIVERY");
        assertTrue(del, del.contains("DN-9"));
        // Only the cut line's 2.00 is checked in the delivery XML.
        assertTrue(del, del.contains("<quantity>2.00</quantity>"));
        back(order);
        LinearLayout timeline = order.findViewById(R.id.rlActivityHolder);
        assertEquals(3, timeline.getChildCount());
        // The new third entry reads Partial Delivery, since the second line got 2 of its 6.
        assertEquals("Partial Delivery", ((TextView) timeline.getChildAt(2).findViewById(R.id.txtDesc)).getText().toString());
    }
}
