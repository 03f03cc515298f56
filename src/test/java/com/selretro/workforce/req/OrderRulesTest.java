/*
 * Robolectric tests of three order rules: a product picked twice amends one line, ticked orders
 * are submitted together, and a delivery needs a note and becomes read-only once sent. Each test
 * starts a stub Office, sends the codes and the uploaded job, and finds job 123456001R of company
 * 1, closing the stub afterwards. orderWithItem writes orders straight to the database to skip the
 * screens, while jobOrders and pickProduct drive the screens through the Ui helpers.
 */
package com.selretro.workforce.req;

import static com.selretro.workforce.req.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** The rules orders rest on: one line per product, submitting from the list, a delivery's checks. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    private Office office;
    private JobDetails job;

    @Before
    public void setUp() throws Exception {
        office = new Office();
        office.sendCodes();
        office.sendUploadedJob();
        // The job the back office's answer created, found by company 1 and job number 123456001R.
        job = JobDetails.findForCompanyAndJob(TestSupport.helper(), 1, "123456001R");
    }

    @After
    public void tearDown() {
        office.close();
    }

    /** The job's orders, as the job screen's orders entry opens them. */
    private ReqListActivity jobOrders() throws Exception {
        Intent i = new Intent(TestSupport.app(), ReqListActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        return open(i);
    }

    private static ReqDetails orderWithItem(String cat) throws Exception {
        // Each order gets one line for the given product, with quantity 2.00 and not special.
        DatabaseHelper h = TestSupport.helper();
        ReqDetails order = ReqDetails.createNew(h, JobDetails.findForCompanyAndJob(h, 1, "123456001R"));
        ReqItemDetails item = new ReqItemDetails();
        item.reqDetails = order;
        item.catId = cat;
        item.description = "Part " + cat;
        item.quantity = new BigDecimal("2.00");
        item.special = false;
        item.create(h);
        return order;
    }

    private ProductCodeLookupActivity pickProduct(ReqItemListActivity items, String code) throws Exception {
        ((Spinner) ((LinearLayout) items.findViewById(R.id.actionView)).getChildAt(1)).setSelection(ReqItemListActivity.LOOKUP);
        idle();
        ProductCodeLookupActivity lookup = next(items);
        type(lookup, R.id.edtCodeStarts, code);
        click(lookup, R.id.btnGo);
        // Picks the first result for the typed code.
        tapRow(lookup, R.id.listView1, 0);
        return lookup;
    }

    @Test
    public void aProductAlreadyOnTheOrderHasItsQuantityAmendedNotASecondLine() throws Exception {
        ReqListActivity orders = jobOrders();
        // The sub-action button starts a new order for the job.
        orders.findViewById(R.id.imgSubAction).performClick();
        ReqActivity order = next(orders);
        click(order, R.id.txtItems);
        ReqItemListActivity items = next(order);
        ReqItemEditActivity edit = next(pickProduct(items, "CP15"));
        type(edit, R.id.edtQty, "3");
        click(edit, R.id.btnSave);
        back(items);

        // CP15 is already on the order, so a dialog appears; yes opens the existing line, still at
        // 3.00, instead of a new one.
        ProductCodeLookupActivity lookup = pickProduct(items, "CP15");
        yes();
        edit = next(lookup);
        assertEquals("3.00", text(edit, R.id.edtQty));
        type(edit, R.id.edtQty, "5");
        click(edit, R.id.btnSave);
        back(items);
        // The quantity is replaced, not added: 3 then 5 leaves one line at 5.00, not 8.00.
        assertEquals(1, rows(items, R.id.listView1));
        assertEquals("5.00", rowText(items, 0, R.id.txtRequired));
    }

    @Test
    public void ordersTickedInTheListAreSubmittedTogether() throws Exception {
        orderWithItem("CP15");
        orderWithItem("EL22");
        ReqListActivity orders = jobOrders();
        assertEquals(2, rows(orders, R.id.listView1));
        for (int i = 0; i < 2; i++) {
            ((CheckBox) row(orders, R.id.listView1, i).findViewById(R.id.checkBox1)).setChecked(true);
        }
        // The button's label counts the ticked rows, here two.
        assertEquals("Submit (2)", text(orders, R.id.btnSubmit));
        click(orders, R.id.btnSubmit);
        assertEquals("SUBMITTED 2 REQUISITIONS", toast());
        // Submission only queues; the exchange then sends one CREATE_REQUISITION per order.
        TestSupport.exchange();
        assertEquals(2, office.count("CREATE_REQUISITION"));
        View row = row(orders, R.id.listView1, 0);
        // A submitted order can no longer be ticked or deleted from the list.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void aDeliveryNeedsItsNoteAndOnceSentCannotBeChanged() throws Exception {
        // an order as the back office's update leaves it: ordered, its line numbered
        ReqDetails ordered = ReqDetails.findForId(TestSupport.helper(), orderWithItem("VA10").id);
        // An ORDERED status and a line with an ordered quantity and line number are what make Add
        // Delivery available on the order screen.
        ordered.reqStatusCode = ReqStatusCode.find(TestSupport.helper(), ReqStatus.ORDERED);
        ordered.update(TestSupport.helper());
        ReqItemDetails item = ordered.refreshItems(TestSupport.helper()).get(0);
        item.ordered = new BigDecimal("2.00");
        item.lineNo = 1;
        item.update(TestSupport.helper());
        Intent i = new Intent(TestSupport.app(), ReqActivity.class);
        i.putExtra("com.selretro.workforce.intent.extra.REQ_ID", ordered.id);
        ReqActivity order = open(i);

        menu(order, "Add Delivery");
        DeliveryActivity delivery = next(order);
        // Sending without a delivery note is refused with a toast, and the delivery stays unsent.
        click(delivery, R.id.btnDelivery);
        assertEquals("PLEASE ENTER A DELIVERY NOTE NUMBER", toast());
        menu(order, "Add Delivery");
        // A second Add Delivery reopens the unsent delivery, so the order still has only one.
        assertEquals("UNSENT DELIVERY ALREADY EXISTS. OPENING EXISTING.", toast());
        DeliveryActivity again = next(order);
        assertEquals(1, DelDetails.findForReq(TestSupport.helper(), ordered).size());

        click(again, R.id.txtDelDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's positive button sets the date; idle lets its callback run before the note
        // is typed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(again, R.id.edtDelNote, "DN-1");
        again.findViewById(R.id.layoutBtns).findViewById(R.id.btnComplete).performClick();
        click(again, R.id.btnDelivery);
        // Complete, then the delivery button sends it, and the screen finishes.
        assertTrue(again.isFinishing());

        back(order);
        // Once the delivery is sent, Add Delivery is no longer offered.
        assertFalse(hasMenu(order, "Add Delivery"));
        menu(order, "Deliveries");
        DeliveryListActivity list = next(order);
        View row = row(list, R.id.listView1, 0);
        assertEquals("DN-1", rowText(list, 0, R.id.txtDeliveryNo));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageStatus).getVisibility());
        // A sent delivery shows its status image and can no longer be ticked or deleted.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.checkBox1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
        tapRow(list, R.id.listView1, 0);
        DeliveryActivity sent = next(list);
        // The reopened sent delivery hides its buttons and locks the note.
        assertEquals(View.GONE, sent.findViewById(R.id.layoutBtns).getVisibility());
        assertFalse(sent.findViewById(R.id.edtDelNote).isFocusable());
        tapRow(sent, R.id.listView1, 0);
        // Tapping its line opens nothing, so the sent lines cannot be edited.
        assertNull(shadowOf(sent).getNextStartedActivity());
    }
}
