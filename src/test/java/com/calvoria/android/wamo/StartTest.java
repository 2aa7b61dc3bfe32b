package com.calvoria.android.wamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvoria.android.wamo.services.UserService;
import com.calvoria.android.wamo.services.interfaces.IUserService;

import com.parse.ParseReset;

import org.junit.Test;

import roboguice.RoboGuice;

/** Y1: the application start. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartStoresTheAppStateRowAndTheNextStartReadsItBack() throws Exception {
        assertSame(app(), WamoApplication.instance());
        assertNotNull(new DatabaseHelper(app()).getWamoApplicationDao().queryForId(1));

        WamoApplication.instance().setInfoShown(true);
        ParseReset.reset();
        app().onCreate();

        assertTrue(WamoApplication.instance() != app());
        assertTrue(WamoApplication.instance().isInfoShown());
        assertTrue(RoboGuice.getInjector(app()).getInstance(IUserService.class) instanceof UserService);
    }
}
