/*
 * Round-trip tests for what goes over the wire: each test writes values with the writing side,
 * reads them back with the matching reader and compares them field by field. The tests cover
 * packed integers and arrays of ICPCAndIOICalculationResult. They also cover full Standings from a
 * server started on a free port and wrapped in SerializableStandings, and LoginData wrapped in
 * ClientConnectionServer.LoginDataEx, both carried by Communicator.toByteArray and fromByteArray.
 * assertSameResult and CATEGORIES are shared by the result and standings checks.
 */
package pcms2.local.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;
import pcms2.TestFiles;
import pcms2.local.clock.ExportedClock;
import pcms2.local.site.LoginDataImpl;
import pcms2.services.client.LanguageInformation;
import pcms2.services.client.LoginData;
import pcms2.services.client.ProblemInformation;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.standings.generator.calc.ICPCAndIOICalculationResult;

/**
 * What the server writes, the client reads back equal.
 */
public class WireFormatTest extends TestCase {
    /**
     * The six categories assertSameResult compares on every result. Each result class passed to it
     * must answer all six without throwing, including categories a test never set.
     */
    private static final String[] CATEGORIES = {"solved", "penalty", "time", "accepted", "attempts", "score"};

    public void testPackedIntsRoundTrip() throws Exception {
        // The values sit on both sides of signed power-of-two ranges: -64..63 fits 7 bits,
        // -8192..8191 fits 14 bits, and -(2^55)..2^55-1 fits 56 bits. The int and long limits are
        // added to these, so each size step and the sign handling are tested in both directions.
        long[] values = {0, 1, -1, 63, -64, 64, -65, 8191, -8192, 8192, -8193, 100000, -100000, Integer.MAX_VALUE,
                Integer.MIN_VALUE, 1L << 40, (1L << 55) - 1, -(1L << 55), 1L << 55, Long.MAX_VALUE, Long.MIN_VALUE};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        for (int i = 0; i < values.length; i++)
            ICPCAndIOICalculationResult.writePackedInt(out, values[i]);
        // Closing flushes the object stream's buffer into the byte array before the array is read.
        out.close();
        // No count is written, so the read loop must make exactly as many reads as there were
        // writes, and in the same order.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], ICPCAndIOICalculationResult.readPackedInt(in));
    }

    public void testCalculationResultsRoundTrip() throws Exception {
        // The same field pattern is run at two array sizes, 33 and 64 results.
        int[] counts = {33, 64};
        for (int c = 0; c < counts.length; c++) {
            ICPCAndIOICalculationResult[] results = new ICPCAndIOICalculationResult[counts[c]];
            for (int i = 0; i < results.length; i++) {
                results[i] = new ICPCAndIOICalculationResult();
                // Fields vary with the index: "accepted" is 1 for every third result, "solved"
                // cycles through 0 to 4, and "penalty" and "time" grow linearly. For the last
                // entry of 64, time is 63 * 12345678 = 777777714, which still fits in an int. Only
                // result 7 has a nonzero score, Integer.MAX_VALUE.
                results[i].setCategoryScore("accepted", i % 3 == 0 ? 1 : 0);
                results[i].setCategoryScore("solved", i % 5);
                results[i].setCategoryScore("penalty", i * 1000);
                results[i].setCategoryScore("time", i * 12345678);
                results[i].setCategoryScore("score", i == 7 ? Integer.MAX_VALUE : 0);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            ICPCAndIOICalculationResult.writeCalculationResults(out, results);
            out.close();
            ICPCAndIOICalculationResult[] read = ICPCAndIOICalculationResult.readCalculationResults(
                    new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(results.length, read.length);
            for (int i = 0; i < results.length; i++)
                assertSameResult(results[i], read[i]);
        }
    }

    /**
     * Compares the categories one at a time and puts the category name in the failure message, so
     * a failure shows which field differed.
     */
    private static void assertSameResult(CalculationResult expected, CalculationResult actual) {
        for (int k = 0; k < CATEGORIES.length; k++)
            assertEquals(CATEGORIES[k], expected.getCategoryScore(CATEGORIES[k]), actual.getCategoryScore(CATEGORIES[k]));
    }

    /**
     * A real server is started through TestFiles on a free port, and its StandingsGeneratorService
     * is asked for contest "sample". The standings are wrapped in SerializableStandings before
     * Communicator turns them into bytes and back.
     */
    public void testStandingsRoundTrip() throws Exception {
        Standings standings = ((StandingsGeneratorService) TestFiles.startServer(TestFiles.freePort())
                .lookupService(null, StandingsGeneratorService.class)).getStandings("sample");
        Standings read = (Standings) Communicator.fromByteArray(Communicator.toByteArray(new SerializableStandings(standings)));

        // Each field is compared either with the original standings or with a fixed value of the
        // "sample" contest, such as clock status 2, two problems and four rows.
        assertEquals(standings.getScoringModelURI(), read.getScoringModelURI());
        assertEquals("Sample Contest", read.getContestName());
        assertEquals(standings.getClock().getTime(), read.getClock().getTime());
        assertEquals(2, read.getClock().getStatus());
        assertEquals(standings.getClock().getLength(), read.getClock().getLength());
        assertEquals(2, read.getProblems().length);
        assertEquals("B", read.getProblems()[1].getAlias());
        assertEquals("Shortest Path", read.getProblems()[1].getName());
        SessionStandings[] rows = standings.getStandings();
        SessionStandings[] readRows = read.getStandings();
        assertEquals(4, readRows.length);
        // Rows are compared by position, so the serialized form must keep the ranking order. For
        // each row, the total result and the per-problem results for A and B must all match.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i].getSessionAlias(), readRows[i].getSessionAlias());
            assertEquals(rows[i].getPartyName(), readRows[i].getPartyName());
            assertSameResult(rows[i].getCalculationResult(), readRows[i].getCalculationResult());
            assertSameResult(rows[i].getCalculationResultProblem("A"), readRows[i].getCalculationResultProblem("A"));
            assertSameResult(rows[i].getCalculationResultProblem("B"), readRows[i].getCalculationResultProblem("B"));
        }
        assertEquals(standings.getLastAcceptedRun().getSessionAlias(), read.getLastAcceptedRun().getSessionAlias());
        assertEquals("A", read.getLastAcceptedRun().getProblemAlias());
        // 25 * 60 * 1000 = 1500000 ms, an acceptance 25 minutes into the contest.
        assertEquals(25 * 60 * 1000, read.getLastAcceptedRun().getTime());
        // The RunDescription is also sent alone, so it must round-trip by itself and not only
        // inside the standings.
        RunDescription run = (RunDescription) Communicator.fromByteArray(
                Communicator.toByteArray(standings.getLastAcceptedRun()));
        assertEquals(25 * 60 * 1000, run.getTime());
    }

    public void testLoginDataRoundTrip() throws Exception {
        LanguageInformation delphi = new LanguageInformation("delphi", "Delphi", "*.dpr");
        LanguageInformation java = new LanguageInformation("java", "Java", "*.java");
        ProblemInformation[] problems = {
                new ProblemInformation("A", "pa", "First", 1, new LanguageInformation[] {delphi, java}, null),
                new ProblemInformation("B", "pb", "Second", 2, new LanguageInformation[] {java}, null)};
        // The clock arguments are read back as status 3, time 1234 and length 5678, so the
        // constructor takes id, status, time and length in that order.
        LoginData data = new LoginDataImpl("hall", "01", "s01", "Team", new ExportedClock("c", 3, 1234, 5678),
                problems, "contest", "Contest");
        // The refresh period of 60000 travels alongside the login data and is read back from the
        // public refreshPeriod field.
        ClientConnectionServer.LoginDataEx read = (ClientConnectionServer.LoginDataEx) Communicator.fromByteArray(
                Communicator.toByteArray(new ClientConnectionServer.LoginDataEx(data, 60000)));

        assertEquals(60000, read.refreshPeriod);
        assertEquals("hall", read.getSite());
        assertEquals("01", read.getLogin());
        assertEquals("s01", read.getSessionId());
        assertEquals("Team", read.getPartyName());
        assertEquals("contest", read.getDefaultContestId());
        assertEquals("Contest", read.getContestName());
        assertEquals(3, read.getClock().getStatus());
        assertEquals(1234, read.getClock().getTime());
        assertEquals(5678, read.getClock().getLength());
        ProblemInformation[] readProblems = read.getProblems();
        assertEquals(2, readProblems.length);
        for (int i = 0; i < problems.length; i++) {
            assertEquals(problems[i].alias, readProblems[i].alias);
            assertEquals(problems[i].id, readProblems[i].id);
            assertEquals(problems[i].name, readProblems[i].name);
            assertEquals(problems[i].submitMethod, readProblems[i].submitMethod);
            assertEquals(problems[i].languages.length, readProblems[i].languages.length);
            for (int j = 0; j < problems[i].languages.length; j++)
                assertEquals(problems[i].languages[j], readProblems[i].languages[j]);
        }
        // Only the protocol's own classes are read back.
        try {
            // java.io.File is Serializable, so it can be written, yet reading it back must fail
            // with InvalidClassException, rejected by class before any object is built.
            Communicator.fromByteArray(Communicator.toByteArray(new File("01")));
            fail();
        } catch (InvalidClassException e) {
        }
    }
}
