/*
 * Builds small contests as XML in memory, starts them under ClientShell together with
 * StandingsGenerator, and checks the rankings, scores and last accepted run the generator
 * produces. party turns short run specs into party XML, and generator assembles the whole server
 * configuration from a scoring model, a clock status and the generator's two switches. aliases and
 * result read the ranking back. Every test builds its own generator from scratch, so no state
 * carries from one test to the next.
 */
package pcms2.standings.generator;

import junit.framework.TestCase;
import pcms2.TestFiles;
import pcms2.client.shell.ClientShell;
import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;

/**
 * The standings job: the contest stand-in and StandingsGenerator under ClientShell, on contest
 * data made here. The clock stands at one hour.
 */
public class StandingsGeneratorTest extends TestCase {
    /** Listed out of order; a5's only run is after the clock's time. */
    private static final String ICPC_PARTIES = party("a5", "A 2h yes")
            + party("a4", "A 1m no", "A 2m no")
            + party("a1", "A 30m yes", "A 35m no")
            + party("a0", "A 30m yes")
            + party("a2", "A 5m no", "A 10m yes")
            + party("a3", "A 20m yes", "B 40m yes");

    /**
     * Each run spec is "problem time yes|no [score]", split on single spaces. For example, "B 40m
     * yes -10" becomes problem='B' time='40m' accepted='true' score='-10'. Any word other than
     * "yes" gives false, and a missing score becomes "0". The session id is "s" followed by the
     * alias, and every password is "p".
     */
    private static String party(String alias, String... runs) {
        StringBuilder sb = new StringBuilder("<party login='" + alias + "' password='p' site='s' session='s" + alias
                + "' alias='" + alias + "' name='Team " + alias + "'>");
        for (int i = 0; i < runs.length; i++) {
            String[] run = runs[i].split(" ");
            sb.append("<run problem='" + run[0] + "' time='" + run[1] + "' accepted='" + run[2].equals("yes")
                    + "' score='" + (run.length > 3 ? run[3] : "0") + "'/>");
        }
        return sb.append("</party>").toString();
    }

    /**
     * The contest gets clock-time 1h and clock-length 5h, with clockStatus choosing the state.
     * Problems A and B both allow the single language "l". perContest and onlyActive become the
     * use-per-contest-run-retrieval and show-only-active-teams attributes of the standings
     * component.
     */
    private static StandingsGeneratorService generator(String model, int clockStatus, boolean perContest,
            boolean onlyActive, String parties) throws Exception {
        String xml = "<server><component name='contest' class='contest.ContestServer' contest-id='c' contest-name='Test'"
                + " scoring-model='pcms2.standings.generator.calc." + model + "' clock-status='" + clockStatus
                + "' clock-time='1h' clock-length='5h'><language id='l' name='L' sources-mask='*'/>"
                + "<problem id='pa' alias='A' name='Problem A' languages='l'/>"
                + "<problem id='pb' alias='B' name='Problem B' languages='l'/>" + parties + "</component>"
                + "<component name='standings' class='pcms2.standings.generator.StandingsGenerator'"
                + " use-per-contest-run-retrieval='" + perContest + "' show-only-active-teams='" + onlyActive + "'/></server>";
        // ClientShell is built from the file TestFiles.write makes of the XML, and the service is
        // looked up with a null first argument.
        return (StandingsGeneratorService) new ClientShell(TestFiles.write(xml)).lookupService(null, StandingsGeneratorService.class);
    }

    /**
     * Joins the row aliases in ranking order with single spaces, for example "a3 a2 a0".
     */
    private static String aliases(Standings standings) {
        StringBuilder sb = new StringBuilder();
        SessionStandings[] rows = standings.getStandings();
        for (int i = 0; i < rows.length; i++)
            sb.append(i == 0 ? "" : " ").append(rows[i].getSessionAlias());
        return sb.toString();
    }

    /**
     * Returns the total result of the row with the given alias. An alias with no row fails the
     * test with an AssertionError that names it.
     */
    private static CalculationResult result(Standings standings, String alias) {
        SessionStandings[] rows = standings.getStandings();
        for (int i = 0; i < rows.length; i++)
            if (rows[i].getSessionAlias().equals(alias))
                return rows[i].getCalculationResult();
        throw new AssertionError(alias);
    }

    public void testICPCOrderPenaltyAndLastAcceptedRun() throws Exception {
        Standings standings = generator("ICPCScoringModel", 2, false, false, ICPC_PARTIES).getStandings("c");
        // Solved, then penalty, then last acceptance time, then alias.
        assertEquals("a3 a2 a0 a1 a4 a5", aliases(standings));
        // a3 solves A at 20 and B at 40, giving a penalty of 20 + 40 = 60. a2 has one rejected try
        // before A at 10 and gets 30, so a rejected try costs 20 here. a0 and a1 tie on one
        // solved, a penalty of 30 and acceptance at 30, so the alias puts a0 first. a4 has only
        // rejected runs and no penalty. a5's 2h run is past the 1h clock and counts for nothing.
        assertEquals(2, result(standings, "a3").getCategoryScore("solved"));
        assertEquals(60, result(standings, "a3").getCategoryScore("penalty"));
        assertEquals(30, result(standings, "a2").getCategoryScore("penalty"));
        assertEquals(0, result(standings, "a4").getCategoryScore("penalty"));
        assertEquals(0, result(standings, "a5").getCategoryScore("solved"));
        // Index 3 is a1 by the order above. Its rejected run at 35m comes after the acceptance, so
        // A counts 1 attempt while both runs are still listed.
        SessionStandings a1 = standings.getStandings()[3];
        assertEquals(1, a1.getCalculationResultProblem("A").getCategoryScore("attempts"));
        assertEquals(2, a1.getRuns("A").length);
        assertEquals("Test", standings.getContestName());
        assertEquals(2, standings.getProblems().length);
        assertNotNull(standings.getScoringModelURI());
        // The last accepted run is a3's B at 40 minutes (2400000 ms). a5's later run at 2h does
        // not count.
        assertEquals("a3", standings.getLastAcceptedRun().getSessionAlias());
        assertEquals("B", standings.getLastAcceptedRun().getProblemAlias());
        assertEquals(40 * 60 * 1000, standings.getLastAcceptedRun().getTime());
    }

    public void testFilterLeavesRunsOut() throws Exception {
        // Only runs at 15 minutes or earlier pass the filter, leaving a4's two rejected runs and
        // a2's runs at 5m and 10m. a2 solves A and ranks first. Everyone else ties at zero and
        // falls into alias order.
        Standings standings = generator("ICPCScoringModel", 2, false, false, ICPC_PARTIES).getStandings("c",
                new StandingsFilter() {
                    public boolean accept(Run run) {
                        return run.getTime() <= 15 * 60 * 1000;
                    }
                });
        assertEquals("a2 a0 a1 a3 a4 a5", aliases(standings));
        assertEquals(0, result(standings, "a3").getCategoryScore("solved"));
        assertEquals("a2", standings.getLastAcceptedRun().getSessionAlias());
    }

    /**
     * The same contest is built twice, once with runs fetched session by session and once with all
     * of the contest's runs fetched at once. Both must give the same order and the same penalty
     * for every party.
     */
    public void testPerContestRetrievalGivesTheSameStandings() throws Exception {
        Standings perSession = generator("ICPCScoringModel", 2, false, false, ICPC_PARTIES).getStandings("c");
        Standings perContest = generator("ICPCScoringModel", 2, true, false, ICPC_PARTIES).getStandings("c");
        assertEquals(aliases(perSession), aliases(perContest));
        String[] all = {"a0", "a1", "a2", "a3", "a4", "a5"};
        for (int i = 0; i < all.length; i++)
            assertEquals(result(perSession, all[i]).getCategoryScore("penalty"), result(perContest, all[i]).getCategoryScore("penalty"));
    }

    public void testShowOnlyActiveTeams() throws Exception {
        // With show-only-active-teams on, a5 drops out because its only run is after the clock's
        // time. a4 stays even though all its runs were rejected.
        Standings standings = generator("ICPCScoringModel", 2, false, true, ICPC_PARTIES).getStandings("c");
        assertEquals("a3 a2 a0 a1 a4", aliases(standings));
    }

    public void testProblemsHiddenBeforeTheStart() throws Exception {
        // With clock status 1, no problems are listed, yet all six parties still get rows, no one
        // has anything solved, and the status is passed through.
        Standings standings = generator("ICPCScoringModel", 1, false, false, ICPC_PARTIES).getStandings("c");
        assertEquals(0, standings.getProblems().length);
        assertEquals(6, standings.getStandings().length);
        assertEquals(0, result(standings, "a3").getCategoryScore("solved"));
        assertEquals(1, standings.getClock().getStatus());
    }

    public void testIOIOrderByScore() throws Exception {
        // i1's last accepted run counts; i3's negative score counts as 0.
        Standings standings = generator("IOIScoringModel", 2, false, false,
                party("i4", "B 5m yes 30") + party("i3", "A 10m no 90", "B 40m yes -10")
                + party("i1", "A 10m yes 50", "A 20m yes 30") + party("i2", "A 10m yes 40", "B 30m yes 20"))
                .getStandings("c");
        // i2 scores 40 + 20 = 60. i1 and i4 tie at 30, and i1 comes first. i3's rejected 90 on A
        // adds nothing.
        assertEquals("i2 i1 i4 i3", aliases(standings));
        assertEquals(60, result(standings, "i2").getCategoryScore("score"));
        assertEquals(30, result(standings, "i1").getCategoryScore("score"));
        assertEquals(0, result(standings, "i3").getCategoryScore("score"));
    }
}
