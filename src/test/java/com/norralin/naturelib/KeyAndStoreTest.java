/*
 * Tests the licence key check of ShituLocationLoader and the store-list path through
 * ShituStoreDatas and StoreListCallback. The replies come from a server process started in the
 * test, or from ApiResponse objects built by the test itself. The key check finishes after the
 * loader is created, so the key tests poll valid() until it leaves 8 and then assert the value it
 * settles on. Store replies reach a registered OnGetStoreDataListener either through fetchDatas or
 * by passing a reply straight to StoreListCallback.onResponse. Accepted stores are then serialized
 * and turned into ShituLocationParameters to check the floor data they carry.
 */
package com.norralin.naturelib;

import static com.norralin.naturelib.NatureTestSupport.app;
import static com.norralin.naturelib.NatureTestSupport.newLoader;
import static com.norralin.naturelib.NatureTestSupport.startStandIn;
import static com.norralin.naturelib.NatureTestSupport.stopStandIn;
import static com.norralin.naturelib.NatureTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyAndStoreTest {

    @Test
    public void keyCheckIsRefusedByTheLicenceServer() throws Exception {
        startStandIn();
        try {
            ShituLocationLoader loader = newLoader(app());
            // Passing null as the last argument runs nothing between polls, so each poll only
            // idles the main looper and sleeps until the check settles.
            waitFor("the refusal", () -> loader.valid() != 8, null);
            // With the server process answering, the check settles on 1. The next test shows the
            // same loader settling on 4 when nothing answers.
            assertEquals(1, loader.valid());
        } finally {
            stopStandIn();
        }
    }

    @Test
    public void keyCheckFailsWithNoServer() throws Exception {
        // No server process is started here, so the check's request has nothing to reach.
        ShituLocationLoader loader = newLoader(app());
        waitFor("the failure", () -> loader.valid() != 8, null);
        assertEquals(4, loader.valid());
    }

    @Test
    public void storeListIsRefusedByTheLicenceServer() throws Exception {
        // A copy-on-write list is used because the listener may add to it on another thread while
        // the test thread reads it.
        List<Exception> failures = new CopyOnWriteArrayList<>();
        ShituStoreDatas datas = new ShituStoreDatas(app());
        datas.addOnGetSHTStoreDataListener(new OnGetStoreDataListener() {
            @Override
            public void onGetDatas(List<ShituStore> dataList) {
                // Any acceptance fails the test, because every store list in this test must end in
                // onFailed.
                throw new AssertionError("the licence server never accepts");
            }

            @Override
            public void onFailed(Exception e) {
                failures.add(e);
            }
        });
        startStandIn();
        try {
            // fetchDatas returns before the reply arrives, so the refusal is awaited through the
            // failures list.
            datas.fetchDatas();
            waitFor("the refusal", () -> !failures.isEmpty(), null);
            assertTrue(failures.get(0) instanceof IllegalStateException);

            // A non-200 status handed straight to the callback, with no network call, must be
            // reported as a second onFailed.
            ApiResponse unavailable = new ApiResponse();
            unavailable.setStatus(503);
            new StoreListCallback(datas).onResponse(unavailable);
            assertEquals(2, failures.size());
        } finally {
            stopStandIn();
        }
    }

    /** Behind the licence check: an accepted reply, handed in by the test itself. */
    @Test
    public void acceptedStoreListBuildsStoresForLocating() throws Exception {
        List<ShituStore> stores = new CopyOnWriteArrayList<>();
        ShituStoreDatas datas = new ShituStoreDatas(app());
        datas.addOnGetSHTStoreDataListener(new OnGetStoreDataListener() {
            @Override
            public void onGetDatas(List<ShituStore> dataList) {
                stores.addAll(dataList);
            }

            @Override
            public void onFailed(Exception e) {
                throw new AssertionError(e);
            }
        });
        // The reply holds two stores, and only the first has a floors array; the second store
        // therefore ends up with getFloorNum() of 0.
        ApiResponse reply = new ApiResponse();
        reply.setStatus(200);
        reply.setBody("{\"auth\":\"OK\",\"json\":[{\"mall_id\":42,\"lat\":31.2,\"lng\":121.5,\"name\":\"North\","
                + "\"floors\":[{\"floor\":1,\"floor_angle\":30,\"scale\":20.5},{\"floor\":2,\"floor_angle\":-15,\"scale\":18}]},"
                + "{\"mall_id\":43,\"lat\":31.3,\"lng\":121.6,\"name\":\"South\"}]}");
        new StoreListCallback(datas).onResponse(reply);

        assertEquals(2, stores.size());
        assertEquals(0, stores.get(1).getFloorNum());
        // A store with no floors can't give parameters for floor 1, so the constructor throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ShituLocationParameters(stores.get(1), 1, ShituLocationManager.LOC_MAG_ONLY));

        // a store handed on between screens is serialized, and keeps its floors
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(stores.get(0));
        }
        // Reading the store back from its bytes shows the name and both floors survive
        // serialization.
        ShituStore store = (ShituStore) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("North", store.getName());
        assertEquals(2, store.getFloorNum());

        ShituLocationParameters parameters = new ShituLocationParameters(store, 2, ShituLocationManager.LOC_MAG_WIFI);
        assertEquals(42, parameters.getStoreId());
        assertEquals(2, parameters.getInitFloor());
        // The angle offset is the negated floor_angle: 30 becomes -30 and -15 becomes 15. The
        // scale of 18 is taken as it is.
        assertEquals(-30, parameters.getFloorParameters(1).angleOffset);
        assertEquals(15, parameters.getFloorParameters(2).angleOffset);
        assertEquals(18f, parameters.getFloorParameters(2).scale, 0f);

        // Floor 99 is not in the store, so the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new ShituLocationParameters(store, 99, ShituLocationManager.LOC_MAG_ONLY));
        // Floor 1 exists, yet the LOC_MAG_IBEACON mode is refused for this store, so the
        // constructor checks the mode as well as the floor.
        assertThrows(IllegalArgumentException.class, () -> new ShituLocationParameters(store, 1, ShituLocationManager.LOC_MAG_IBEACON));
    }

    @Test
    public void sdkVersionEndsInThePort() {
        // The version string is compared exactly, so any change to its format or to its trailing
        // number fails this test.
        assertEquals("v0.16.alpha.debug.16", ShituLocationManager.SDKVersion());
    }
}
