package com.dorderio.adchoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {
    /**
     * Returns the code of the VastException the constructor throws. Parsing without one fails the
     * test.
     */
    private static int vastError(String vast) throws Exception {
        try {
            new XmlParser(new StringReader(vast));
        } catch (XmlParser.VastException e) {
            return e.getCode();
        }
        fail("no VAST error");
        // Never reached, since fail throws; the compiler needs a return.
        return 0;
    }

    @Test
    public void aDocumentWithoutAnAdALinearCreativeOrAMediaFileIsAVastError() throws Exception {
        // In the order of the test's name: no Ad gives 303, no Linear creative 101, and a Linear
        // with no MediaFile 403.
        assertEquals(303, vastError("<VAST version=\"3.0\"/>"));
        assertEquals(101, vastError("<VAST><Ad><InLine><Creatives/></InLine></Ad></VAST>"));
        assertEquals(403, vastError("<VAST><Ad><InLine><Creatives><Creative><Linear/></Creative></Creatives></InLine></Ad></VAST>"));
    }

    @Test(expected = XmlParser.InvalidVastXML.class)
    public void aDocumentThatIsNotVastIsInvalid() throws Exception {
        new XmlParser(new StringReader("<html/>"));
    }

    @Test
    public void vastTimesAreReadInMilliseconds() {
        assertEquals(5000, VpaidLayout.parseTime("00:00:05"));
        // 1 h 2 min 5.5 s is 3600000 + 120000 + 5500 = 3725500 ms.
        assertEquals(3725500, VpaidLayout.parseTime("01:02:05.500"));
    }
}
