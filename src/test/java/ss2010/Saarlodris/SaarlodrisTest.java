package ss2010.Saarlodris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs the team in real Robocode battles and checks, from the turn snapshots,
 * what each job of the robots shows.
 */
public class SaarlodrisTest {

	static final String TEAM = "ss2010.Saarlodris.Saarlodris*";
	static final String[] MEMBERS = {"ss2010.Saarlodris.Maeckesjer*", "ss2010.Saarlodris.Wusselchjer*"};
	static RobocodeEngine engine;
	//the team against six SittingDucks, watched by several tests
	static Watch ducks;

	@BeforeClass
	public static void startEngine() throws Exception {
		//a team with a teammate that cannot fight back, for the teammate death
		Files.writeString(Path.of(System.getProperty("ROBOTPATH"), "ss2010", "Saarlodris", "WithDuck.team"),
				"team.members=ss2010.Saarlodris.Maeckesjer,ss2010.Saarlodris.Wusselchjer,sample.SittingDuck\n");
		engine = new RobocodeEngine(new File("."));
		ducks = fight(3, TEAM + "," + ducks(6));
	} // startEngine

	@AfterClass
	public static void closeEngine() {
		engine.close();
	} // closeEngine

	/**
	 * Jobs 3 and 4: both robots start as the team, in their colours, count their teammate and fire.
	 */
	@Test
	public void bothRobotsStartAsTheTeam() {
		for (String name : MEMBERS) {
			IRobotSnapshot robot = ducks.seen.get(name);
			assertEquals(name, Color.black.getRGB(), robot.getBodyColor());
			assertEquals(name, Color.yellow.getRGB(), robot.getGunColor());
			assertEquals(name, Color.red.getRGB(), robot.getRadarColor());
			assertTrue(name + ": " + ducks.console.get(name), ducks.console.get(name).toString().matches("(?s)(.*\n)?1\r?\n.*"));
			assertTrue(name, ducks.fired.getOrDefault(name, 0) > 0);
		}
		assertTrue(ducks.results[0].getTeamLeaderName(), ducks.results[0].getTeamLeaderName().startsWith("ss2010.Saarlodris.Saarlodris"));
	} // bothRobotsStartAsTheTeam

	/**
	 * Job 5: while all six enemies live, the team stands still, but for the odd step when a stray
	 * bullet of the teammate hits, and fires with power 3.
	 */
	@Test
	public void standsStillWhileSixEnemiesLive() {
		double share = ducks.movingShare(6, 6);
		assertTrue("moving share " + share, share < 0.25);
		assertEquals(Collections.singletonList(3.0), ducks.powers(6, 6));
	} // standsStillWhileSixEnemiesLive

	/**
	 * Job 6: from five enemies down to two, the team drives, still with power 3.
	 */
	@Test
	public void drivesWhileTwoToFiveEnemiesLive() {
		double share = ducks.movingShare(2, 5);
		assertTrue("moving share " + share, share > 0.6);
		assertEquals(Collections.singletonList(3.0), ducks.powers(2, 5));
	} // drivesWhileTwoToFiveEnemiesLive

	/**
	 * Job 7: with one enemy left, the power follows the distance, 660 / distance, and drops under 3.
	 */
	@Test
	public void firesWithPowerFromTheDistanceAgainstTheLastEnemy() {
		List<double[]> shots = ducks.shots.stream().filter(shot -> shot[0] == 1 && shot[2] < 3 && shot[3] > 0).toList();
		assertFalse("no shot under power 3", shots.isEmpty());
		for (double[] shot : shots) {
			//the distance is the one of the turn the bullet is first seen, a turn after the aim
			assertEquals(660 / shot[4], shot[2], 0.1 * shot[2]);
		}
	} // firesWithPowerFromTheDistanceAgainstTheLastEnemy

	/**
	 * Job 8: six or more enemies keep the team still only while three quarters of those at the start live:
	 * against ten, still with eight, moving with seven and six. Two rounds, as a round may stall where the
	 * robots keep firing before their guns have turned and no enemy dies.
	 */
	@Test
	public void standsStillOnlyWhileThreeQuartersLive() {
		Watch ten = fight(2, TEAM + "," + ducks(10));
		double still = ten.movingShare(8, 10);
		//seven alone may last only a few turns
		double moving = ten.movingShare(6, 7);
		assertTrue("moving share " + still + " with eight to ten", still < 0.25);
		assertTrue("moving share " + moving + " with six and seven", moving > 0.6);
	} // standsStillOnlyWhileThreeQuartersLive

	/**
	 * Job 8: a dead teammate leaves the enemy count as it is, so two enemies are no 1v1.
	 * Two TrackFires lock on to the SittingDuck of the team, right between them, and kill it first;
	 * the robots start far off, where the 1v1 power (660 / distance) would be under 3.
	 */
	@Test
	public void deadTeammateLeavesTheEnemyCount() {
		Watch watch = fight(1, "ss2010.Saarlodris.WithDuck*,sample.TrackFire,sample.TrackFire",
				new RobotSetup(700.0, 500.0, 270.0), new RobotSetup(700.0, 100.0, 270.0), new RobotSetup(100.0, 300.0, 0.0),
				new RobotSetup(100.0, 400.0, 180.0), new RobotSetup(100.0, 200.0, 0.0));
		List<Double> powers = new ArrayList<>();
		for (double[] shot : watch.shots) {
			if (shot[0] == 2 && shot[1] == 1 && shot[3] > 0) {
				powers.add(shot[2]);
			}
		}
		assertFalse("no shot after the teammate died", powers.isEmpty());
		assertEquals(Collections.singletonList(3.0), powers.stream().distinct().toList());
	} // deadTeammateLeavesTheEnemyCount

	/**
	 * Job 9: the robots pick no teammate as rival, even when their radars find the teammate first.
	 */
	@Test
	public void neverAimsAtATeammate() {
		//the radar of each robot, turning right from where it faces, finds the teammate first;
		//the robots close in on the enemy from two sides at a right angle
		Watch watch = fight(1, TEAM + ",sample.SittingDuck",
				new RobotSetup(200.0, 100.0, 25.0), new RobotSetup(600.0, 500.0, 205.0), new RobotSetup(200.0, 500.0, 0.0));
		assertTrue(watch.mateHits + " of " + watch.hits, watch.hits > 0 && watch.mateHits * 5 < watch.hits);
	} // neverAimsAtATeammate

	/**
	 * Job 10: main of each class prints its line.
	 */
	@Test
	public void mainPrintsItsLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Maeckesjer.main(new String[0]);
			Wusselchjer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(String.format("Maeckesjer ist gebaut%nWusselchjer ist gebaut%n"), printed.toString());
	} // mainPrintsItsLine

	/**
	 * Job 2: the battle file names the team and six sample robots that Robocode finds and runs.
	 */
	@Test
	public void battleFileRunsTheTeamAgainstSixSamples() throws Exception {
		Properties battle = new Properties();
		try (FileReader reader = new FileReader("../battles/Saarlodris.battle")) {
			battle.load(reader);
		}
		Watch watch = new Watch();
		engine.addBattleListener(watch);
		RobotSpecification[] robots = engine.getLocalRepository(battle.getProperty("robocode.battle.selectedRobots"));
		engine.runBattle(new BattleSpecification(1, new BattlefieldSpecification(800, 600), robots), true);
		engine.removeBattleListener(watch);
		assertEquals(8, robots.length);
		assertEquals(7, watch.results.length);
		for (BattleResults result : watch.results) {
			if (result.getTeamLeaderName().startsWith("ss2010.Saarlodris.Saarlodris")) {
				return;
			}
		}
		throw new AssertionError("the team is not in the results");
	} // battleFileRunsTheTeamAgainstSixSamples

	static String ducks(int count) {
		return String.join(",", Collections.nCopies(count, "sample.SittingDuck"));
	} // ducks

	/**
	 * Runs a battle on 800x600 and returns what it showed.
	 */
	static Watch fight(int rounds, String robots, RobotSetup... setups) {
		Watch watch = new Watch();
		engine.addBattleListener(watch);
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 100, false,
				engine.getLocalRepository(robots), setups.length == 0 ? null : setups), true);
		engine.removeBattleListener(watch);
		return watch;
	} // fight

	/**
	 * Watches a battle: what the Saarlodris robots do each turn, against how many living enemies.
	 */
	static class Watch extends BattleAdaptor {

		//per turn and living Saarlodris robot: {enemies alive, speed}
		final List<double[]> moves = new ArrayList<>();
		//per bullet of a Saarlodris robot: {enemies alive, teammates dead, power, energy left, distance to the nearest enemy}
		final List<double[]> shots = new ArrayList<>();
		final Map<String, IRobotSnapshot> seen = new HashMap<>();
		final Map<String, StringBuilder> console = new HashMap<>();
		final Map<String, Integer> fired = new HashMap<>();
		//the bullets seen, and those seen hitting a robot, by round and id
		final Set<String> bullets = new HashSet<>();
		final Set<String> victims = new HashSet<>();
		int hits;
		int mateHits;
		BattleResults[] results;

		public void onTurnEnded(TurnEndedEvent event) {
			IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
			int team = -1;
			int enemies = 0;
			int matesDead = 0;
			for (IRobotSnapshot robot : robots) {
				if (ours(robot)) {
					team = robot.getContestantIndex();
				}
			}
			for (IRobotSnapshot robot : robots) {
				if (robot.getContestantIndex() != team && !robot.getState().isDead()) {
					enemies++;
				} else if (robot.getContestantIndex() == team && robot.getState().isDead()) {
					matesDead++;
				}
			}
			for (IRobotSnapshot robot : robots) {
				if (ours(robot)) {
					seen.put(robot.getName(), robot);
					console.computeIfAbsent(robot.getName(), name -> new StringBuilder()).append(robot.getOutputStreamSnapshot());
					if (!robot.getState().isDead()) {
						moves.add(new double[] {enemies, Math.abs(robot.getVelocity())});
					}
				}
			}
			for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()) {
				IRobotSnapshot owner = robots[bullet.getOwnerIndex()];
				if (!ours(owner)) {
					continue;
				}
				String id = event.getTurnSnapshot().getRound() + "/" + bullet.getBulletId();
				if (bullets.add(id)) {
					double distance = Double.POSITIVE_INFINITY;
					for (IRobotSnapshot robot : robots) {
						if (robot.getContestantIndex() != team && !robot.getState().isDead()) {
							distance = Math.min(distance, Math.hypot(robot.getX() - owner.getX(), robot.getY() - owner.getY()));
						}
					}
					shots.add(new double[] {enemies, matesDead, bullet.getPower(), owner.getEnergy(), distance});
					fired.merge(owner.getName(), 1, Integer::sum);
				}
				if (bullet.getState() == BulletState.HIT_VICTIM && victims.add(id)) {
					hits++;
					if (robots[bullet.getVictimIndex()].getContestantIndex() == team) {
						mateHits++;
					}
				}
			}
		} // onTurnEnded

		public void onBattleCompleted(BattleCompletedEvent event) {
			results = event.getSortedResults();
		} // onBattleCompleted

		static boolean ours(IRobotSnapshot robot) {
			return robot.getName().startsWith("ss2010.Saarlodris.");
		} // ours

		/**
		 * The share of turns the robots moved in, while min to max enemies lived.
		 */
		double movingShare(int min, int max) {
			long turns = moves.stream().filter(move -> move[0] >= min && move[0] <= max).count();
			long moving = moves.stream().filter(move -> move[0] >= min && move[0] <= max && move[1] > 0).count();
			assertTrue("no turn with " + min + " to " + max + " enemies", turns > 0);
			return (double) moving / turns;
		} // movingShare

		/**
		 * The powers fired with, while min to max enemies lived, leaving out the last shots
		 * that Robocode cut down to the energy a robot had left.
		 */
		List<Double> powers(int min, int max) {
			List<Double> powers = shots.stream().filter(shot -> shot[0] >= min && shot[0] <= max && shot[3] > 0)
					.map(shot -> shot[2]).distinct().toList();
			assertFalse("no shot with " + min + " to " + max + " enemies", powers.isEmpty());
			return powers;
		} // powers

	} // Watch

}
