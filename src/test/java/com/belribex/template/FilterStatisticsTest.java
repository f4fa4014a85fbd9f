package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belribex.server.StubServer;
import com.belribex.templateandroid.entity.TemplateBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterStatisticsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty(BelribexApi.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(BelribexApi.BASE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void reportUseReachesServerStats() throws Exception {
        TemplateBean template = new TemplateBean();
        template.setTemplateId("t03");
        FilterStatistics.reportUse(RuntimeEnvironment.getApplication(), template);
        FilterStatistics.reportUse(RuntimeEnvironment.getApplication(), new TemplateBean());

        long end = System.currentTimeMillis() + 10000;
        while (server.stats().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("[{\"optype\":\"use\",\"rtype\":\"" + template.getStatType() + "\",\"rid\":\"t03\"}]",
                server.stats().toString());
    }
}
