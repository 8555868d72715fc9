/*
 * Each case writes a client configuration with one faulty component and runs it in a child
 * process. The output must contain "FTL" and the case's expected text.
 */
package pcms2.client.shell;

import junit.framework.TestCase;
import pcms2.SwingDriver;
import pcms2.TestFiles;

/**
 * The start job: what cannot be started is logged as fatal, and the process ends.
 */
public class ClientShellTest extends TestCase {
    public void testWhatCannotStartIsFatal() throws Exception {
        // Each case has a configuration fragment and the text its error must contain. The last
        // case starts ClientLogin without any component that provides LoginService.
        String[][] cases = {
                {"<component name='x' class='no.such.Component'/>", "Class no.such.Component is not found"},
                {"<component name='x'/>", "Component 0 has no class attribute"},
                {"<component class='pcms2.client.counter.ClientStatistics'/>", "has no name attribute"},
                {"<component name='login' class='pcms2.client.login.ClientLogin'/>", "LoginService is not registered"}};
        for (int i = 0; i < cases.length; i++) {
            String output = SwingDriver.runChild(TestFiles.write("<client>" + cases[i][0] + "</client>"));
            assertTrue(output, output.indexOf("FTL") != -1 && output.indexOf(cases[i][1]) != -1);
        }
    }
}
