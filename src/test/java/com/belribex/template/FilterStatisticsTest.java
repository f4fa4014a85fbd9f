/*
 * Checks which FilterStatistics reports reach the stub server's stats list, and in what form. Each
 * test waits for the first entry, then compares the whole list as a JSON string.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;

import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.WorkSpace;
import com.belribex.testing.StubBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterStatisticsTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void reportUseReachesServerStats() throws Exception {
        TemplateBean template = new TemplateBean();
        template.setTemplateId("t03");
        FilterStatistics.reportUse(RuntimeEnvironment.getApplication(), template);
        // A bean with no template id is also reported, but the expected list holds one entry, so
        // this report must send nothing.
        FilterStatistics.reportUse(RuntimeEnvironment.getApplication(), new TemplateBean());

        StubBackend.waitFor(() -> !backend.server().stats().isEmpty());
        // rtype comes from the bean's own getStatType, so the expected string follows whatever
        // that method returns.
        assertEquals("[{\"optype\":\"use\",\"rtype\":\"" + template.getStatType() + "\",\"rid\":\"t03\"}]",
                backend.server().stats().toString());
    }

    @Test
    public void theOriginalFilterIsNotReportedAsASavedFilter() throws Exception {
        WorkSpace workSpace = new WorkSpace();
        // With filter id "origin", only the template save may appear, with no filter entry.
        workSpace.setFilterId("origin");
        workSpace.setTemplateId("t03");
        FilterStatistics.reportWorkSpace(RuntimeEnvironment.getApplication(), workSpace);

        StubBackend.waitFor(() -> !backend.server().stats().isEmpty());
        assertEquals("[{\"optype\":\"save\",\"rtype\":\"template\",\"rid\":\"t03\"}]",
                backend.server().stats().toString());
    }
}
