package support;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that start with alice and bob connected to fresh stand-ins; closed after each test. */
public abstract class TwoUsers {

    protected StandIns h;
    protected Device alice;
    protected Device bob;

    @Before
    public void connectAliceAndBob() throws Exception {
        h = new StandIns();
        alice = h.connect("alice");
        bob = h.connect("bob");
    }

    @After
    public void closeStandIns() {
        h.close();
    }
}
