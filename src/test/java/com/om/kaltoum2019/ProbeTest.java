package com.om.kaltoum2019;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        System.out.println("A"); System.out.flush();
        org.robolectric.android.controller.ActivityController<Audio538218> c = Robolectric.buildActivity(Audio538218.class);
        System.out.println("B"); System.out.flush();
        c.create();
        System.out.println("C"); System.out.flush();
        c.start();
        System.out.println("D"); System.out.flush();
        c.postCreate(null).resume().visible();
        System.out.println("E"); System.out.flush();
    }
}
