/*
 * Runs the locate-stock screen against a back office serving HTTPS, with the telematics settings
 * pointing at its port and the JVM-wide default HTTPS socket factory set to trust its certificate.
 * The test gives a GPS fix and waits for two engineer markers on the map. It then reads the stock
 * check the device sent and answers it with stock levels. Finally it checks the marker titles, the
 * engineer list and the details fragment. tearDown puts the saved socket factory back, because it
 * is shared by the whole JVM.
 */
package com.selretro.workforce.vanstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.timesheet.Screens;
import com.selretro.workforce.timesheet.StubOffice;
import com.selretro.workforce.vanstock.fragment.CheckStockLevels;
import com.selretro.workforce.vanstock.fragment.Engineer;
import com.selretro.workforce.vanstock.fragment.LocateFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import backoffice.BackOffice;

/**
 * Locate stock: the telematics API of the stub back office (reached through the settings
 * telematics.host and telematics.port) names the engineers near the device, the map marks them,
 * and the stock level check's reply colours them and fills the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
    private BackOffice office;
    private final Screens screens = new Screens();
    /**
     * Saved when the test object is built, so tearDown can restore it and later tests do not keep
     * the office's trust setting.
     */
    private final SSLSocketFactory deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        // The HTTPS port is read back later with httpsPort(), so the settings follow the port the
        // office actually uses.
        office = BackOffice.start(0, 0, Paths.get("stubs/server/data"), null);
        // the device is told to trust the stand-in's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(office.trustingSocketFactory());
        // Settings are passed as key/value pairs; host and port route telematics calls to this
        // office.
        StubOffice.start(office, "telematics.host", "127.0.0.1", "telematics.port", String.valueOf(office.httpsPort()),
                "telematics.username", "YOUR_USERNAME", "telematics.password", "YOUR_PASSWORD");
        // Both location permissions are granted so the screen may request location updates.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric hands a fix to a listener once per provider it listens to, even after the
        // listener was removed by the first: the fix comes from GPS alone here.
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() {
        screens.closeAll();
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        StubOffice.stop(office);
    }

    @Test
    public void theNearestEngineersAreMarkedAndTheirStockChecked() throws Exception {
        // Asks for 2 of "P100 "; the stock check later carries "P100", so the trailing space is
        // removed.
        LocateFragmentActivity locate = screens.start(LocateFragmentActivity.class, new Intent()
                .putExtra("com.selretro.workforce.intent.extra.VANSTOCK_QTY", 2)
                .putExtra("com.selretro.workforce.intent.extra.VANSTOCK_CODE", "P100 "));
        // A one-element array lets the callback lambda store the map.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) locate.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling runs the getMapAsync callback, which fills map[0].
        Screens.idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) locate.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The markers come from a network call, so the loop idles the main looper and sleeps until
        // two markers appear or 20 seconds pass; the next assertion reports any timeout.
        for (long end = System.currentTimeMillis() + 20000; map[0].getMarkers().size() < 2 && System.currentTimeMillis() < end; ) {
            Screens.idle();
            Thread.sleep(20);
        }
        // the two vans within 16 km of the device's position; Birmingham is too far
        assertEquals("[Van 01, Van 02]", sorted(titles(map[0])));

        // the stock check went to the back office; its reply (UPDATE_STOCK_LEVELS) gives levels
        TestSupport.exchange();
        BackOffice.Received check = null;
        // Keeps the last stock check message received.
        for (BackOffice.Received r : office.received()) if (r.type.equals(CheckStockLevels.MSG_NAME)) check = r;
        assertNotNull(check);
        // The received text is parsed back into a CheckStockLevels object.
        CheckStockLevels levels = CheckStockLevels.loadJSON(StubOffice.sizedText(check).getBytes(StandardCharsets.UTF_8));
        assertEquals("P100", levels.productCode);
        assertEquals(2, levels.qty);
        // VAN01 is given 3 and every other engineer 1, so VAN01 alone has at least the 2
        // requested.
        for (Engineer e : levels.engineerList) e.stockLevel = e.assetId.equals("VAN01") ? 3 : 1;
        // The edited object goes back as the UPDATE_STOCK_LEVELS reply, and the next exchange
        // delivers it.
        office.queue("eng1", "UPDATE_STOCK_LEVELS", StubOffice.sized(new ObjectMapper().writeValueAsString(levels)));
        TestSupport.exchange();

        // After the reply, the markers are titled with engineer names instead of van names.
        assertEquals("[Alex Green, Sam Brown]", sorted(titles(map[0])));
        Fragment listFragment = locate.getSupportFragmentManager().findFragmentById(R.id.fragmentList);
        assertTrue(listFragment.isVisible());
        ListView engineers = listFragment.getView().findViewById(android.R.id.list);
        assertEquals(2, engineers.getAdapter().getCount());
        // The first row is Alex Green, whose details below show 3, matching VAN01's level.
        assertEquals("Alex Green", ((Engineer) engineers.getAdapter().getItem(0)).engName);

        // the nearest engineer chosen from the list: their details replace the list
        engineers.performItemClick(null, 0, 0);
        Screens.idle();
        Fragment details = locate.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(details.isVisible() && !listFragment.isVisible());
        assertEquals("Alex Green", ((TextView) details.getView().findViewById(R.id.txt)).getText().toString());
        // The distance is "0 miles" from the device's fix.
        assertEquals("0 miles", ((TextView) details.getView().findViewById(R.id.tvDist)).getText().toString());
        assertEquals("3", ((TextView) details.getView().findViewById(R.id.tvQty)).getText().toString());
    }

    /**
     * Marker order is not fixed, which is why callers compare sorted titles.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private static String sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy.toString();
    }
}
