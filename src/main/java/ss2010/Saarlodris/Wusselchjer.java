package ss2010.Saarlodris;

import java.awt.Color;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

/**
 * The KI Saarodrist Wusselchjer is a robocode Team-Robot who used to strategys.
 * First strategy is to change his KI to a Passiv Shooter-Kl (only stand still
 * and shoot) for a big count of Enemys.
 * Otherwise a Shooter-Set that wiggles while shooting will be
 * activated. Against the last remaining enemy the Kl uses a strategy
 * made for the 1v1-bout.
 */
public class Wusselchjer extends TeamRobot {

	// Fields
	private int strategy = 0;
	private String rival;
	private int NumbersTeammates = 0;
	/**
	 * Turn offset in radians, added to the body turn while dodging.
	 */
	static final double dodgeDir = 1.0;
	private final double BASE_TURN = Math.PI/2;
	private long time; 
	private double lastRivalDistance;
	private double startNumberRival;
	private double movement;
	/**
	 * Static, so it is shared by every instance of this class and is not reset when a new instance
	 * is built. It holds the enemy energy seen at the previous 1v1 scan.
	 */
	static double lastEnergy;
	/**
	 * Counts down the scans left to dodge. It is static like lastEnergy.
	 */
	static int dodgeCount;

	/**
	 * Machine-Control of the robot Wusselchjer. It does switch
	 * rad-notes for maximum rival-tracking.
	 */
	public void run() {

		//set up colors for the Wusselchjer-KI
		setColors(Color.black, Color.yellow, Color.red);

		//start with an endless movement distance
		this.movement = Double.POSITIVE_INFINITY;

		//count teammates
		for (int i = 0; getTeammates().length > i; i++) {
			// Ends equal to getTeammates().length.
			NumbersTeammates++;
		}
		out.println(NumbersTeammates);

		//let the gun turn independently of the robot body
		setAdjustGunForRobotTurn(true);

		//remember the starting count of rivals
		startNumberRival = this.getOthers() - NumbersTeammates;

		//tracking mode: spin the radar endlessly
		this.setTurnRadarRight(Double.POSITIVE_INFINITY);

		//switching strategy
		switcher();

	} // Run

	/**
	 * Event, when a rival is found.
	 */
	public void onScannedRobot(ScannedRobotEvent e) {

		//selecting traking mode
		if (strategy == 2) {
			onScannedRobotActive(e);
		} else if (strategy == 1) {
			onScannedRobotPassive(e);
			// Only strategy 1 moves on each scan; strategy 0 moves only through the hit handlers.
			movementPassiv();
		} else {
			onScannedRobotPassive(e);
		}

	} // onScannedRobot

	/**
	 * Event, when a enemy robot hits the  robot with a bullet.
	 * If the Passiv-Kl are active, it moves to make dodge-shooting a bit more difficult there
	 */
	public void onHitByBullet(HitByBulletEvent event) {

		//when passiv mode is active
		if (strategy == 0) {
			//go dancing
			this.setAhead(Math.random() * 200);
			// Up to 200 pixels ahead and up to 180 degrees right, chosen at random on each hit.
			this.setTurnRight(Math.random() * 180);
		}

	} // onHitByBullet

	/**
	 * Event, when the robot hits a wall.
	 * If the Passiv-Kl are active, it moves to make dodge-shooting a bit more difficult there
	 */
	public void onHitWall(HitWallEvent event) {

		//when passiv mode is active
		if (strategy == 0) {
			//go dancing
			this.setAhead(Math.random() * 200);
			this.setTurnRight(Math.random() * 180);
		}

	} // onHitWall

	/**
	 * Event, when the robot hits another robot.
	 * If the Passiv-Kl are active, it moves to make dodge-shooting a bit more difficult there
	 */
	public void onHitRobot(HitRobotEvent event) {

		//when passiv mode is active
		if (strategy == 0) {
			//go dancing
			this.setAhead(Math.random() * 200);
			this.setTurnRight(Math.random() * 180);
		}

	} // onHitRobot

	/**
	 * Event, when a robot, not nessesarely the witch had target, die.
	 * If it was a teammate, the teammates count will be reduced by one.
	 * In any case a new strategy will be calculated.
	 */
	public void onRobotDeath(RobotDeathEvent event) {

		//when the dead robot is a teammate
		if (this.isTeammate(event.getName())) {
			// Decremented before switcher() so that getOthers() - NumbersTeammates leaves out the
			// dead teammate.
			NumbersTeammates--;
		}

		//re-set strategy
		this.switcher();

	} // onRobotDeath

	/**
	 * Method to test if a enemy robot name is froom a team-mate or from
	 * a enemy-dice robot.
	 * @param enemyName The name of the robot to check
	 * @return If the enemy is a team-mate then true, folse otherwise
	 */
	public boolean isTeammate(String enemyName) {

		//loop, to test every Teammate-name if there are a match with the team-mate name
		for (int i = 0; getTeammates().length > i; i++) {
			String teammateName = getTeammates()[i];
			// A teammate name with a trailing "*" also counts as that teammate.
			String teammateTrackerName = getTeammates()[i] + "*";
			if (teammateName.equals(enemyName)
					|| teammateTrackerName.equals(enemyName)) {
				return true;
			}
		}

		//no match, return false
		return false;

	} // isTeammate

	/**
	 * This method is used to decide which strategy, to select to make life ease. 
	 * It makes use of different strategys for 1v1-fights (strategy = 2),
	 * fights against many enemys (strategy = 0) and all other fights (strategy = 1).
	 */
	private void switcher() {

		//fight-mode: 1v1 or 1 Enemy alive
		if (getOthers() - NumbersTeammates == 1) { 
			// Exactly one enemy left, however many teammates remain.
			strategy = 2;
		}

		//fight-mode: 6+ Enemys and at least ¾ of Enemys alive
		else if (getOthers() - NumbersTeammates >= 6 
				&& !((getOthers() - NumbersTeammates) < (startNumberRival * 3.0 / 4.0))) {
			// Needs at least 6 enemies and no fewer than three quarters of the starting count.
			// Example: starting with 10, 8 alive keeps strategy 0, while 7 alive (below 7.5) falls
			// to strategy 1.
			strategy = 0;
		}

		//all other fights
		else {
			strategy = 1;
		}

	} // switcher 

	/**
	 * This method is used only, if there are no 1v1-Fights.
	 * It selects the nearest scanned enemy as rival and shoots on him.
	 * @param event ScannedRobotEvent of the scanned robot
	 */
	private void onScannedRobotPassive(ScannedRobotEvent event) {

		//when the scaned robot is not a team mate
		if (!isTeammate(event.getName())) {

			//when no rival is selected, it shots on one
			if (rival == null) {

				//remember rival
				rival = event.getName();
				//shoots a first a bullet
				aimAndShootPassive(event);

			}

			//when the scanned robot is closer than the last rival, it becomes the rival
			else if (lastRivalDistance > event.getDistance() || event.getName().equals(rival)) {
				// lastRivalDistance is updated only when firing, so a robot counts as closer
				// against the distance at the last shot.
				aimAndShootPassive(event);
				rival = event.getName();
			}

			//when the rival was not shot on for more than 5 turns,
			//rival get deleted to select a neu rival
			else if (!event.getName().equals(rival) && this.getTime() > time + 5) {
				// time marks the last shot. A different robot seen more than 5 ticks later clears
				// the rival, so the next scan picks a new one.
				rival = null;
			}
		}

	} // onScannedRobotPassive

	/**
	 * Turns the gun towards the predicted position of the scanned robot
	 * and shoots with full power.
	 * @param event ScannedRobotEvent to get the right coordinates
	 */
	private void aimAndShootPassive(ScannedRobotEvent event) {

		//GunTurn
		double absBearing = getHeadingRadians() + event.getBearingRadians();
		// Linear lead: the enemy's sideways speed divided by 11, the speed of a power-3 bullet (20
		// - 3 * 3). Example: velocity 8 straight across adds about 0.73 rad.
		setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - 
				getGunHeadingRadians() + event.getVelocity() * 
				Math.sin(event.getHeadingRadians() - absBearing) / 11));

		//Effizients Feuern
		setFire(3);

		//Daten-Feedback
		time = getTime();
		lastRivalDistance = event.getDistance();

	} // aimAndShootPassive

	/**
	 * When the bot has reached the end of its movement, it reverses
	 * its direction and turns, so that shooting on it is a bit more painfull.
	 */
	private void movementPassiv() {

		//prüfen ob man an einem punkt angelantt ist
		if (this.getDistanceRemaining() == 0) {
			// The first call finds no movement pending and starts backwards. Each later reversal
			// flips the sign of the infinite distance, so a new leg starts only once pending
			// movement has dropped to zero.
			this.setAhead((this.movement = -this.movement));
			// Quarter turn right on each reversal.
			this.setTurnRightRadians(BASE_TURN);
		}

	} // movementPassiv

	/**
	 * 1v1 mode: keeps shooting on the first selected rival.
	 * @param event ScannedRobotEvent of the scanned robot
	 */
	private void onScannedRobotActive(ScannedRobotEvent event) {

		//when the scaned robot is not a team mate
		if (!isTeammate(event.getName())) {

			//when no rival is selected, it shots on one
			if (rival == null) {

				//remember rival
				rival = event.getName();
				//shoots a first a bullet
				aimAndShootActive(event);

			}

			//the selectetd rival continuet to get shoot
			else if (event.getName().equals(rival)) {
				// Only the chosen rival is fired on; others are ignored until the rival times out.
				aimAndShootActive(event);
			}

			//when the rival was not shot on for more than 5 turns,
			//rival get deleted to select a neu rival
			else if (!event.getName().equals(rival) && (time + 5) < this.getTime()) {
				rival = null;
			}

		}

	} // onScannedRobotActive

	/**
	 * Shooting tactic in fight 1v1.
	 * @param event 1 vs 1 ScannedRobotEvent
	 */
	private void aimAndShootActive(ScannedRobotEvent event) {

		// A non-negative cosine means the enemy is in the front half, so drive forward 100;
		// otherwise back 100.
		int movingDirektion = (Math.cos(event.getBearingRadians()) >= 0) ? 
				100 : -100;

		/*
		 * absolute bearing to the enemy and the angle
		 * to lead the gun towards the enemy movement
		 */
		double absBearing = event.getBearingRadians() + this.getHeadingRadians();
		double offset = 0;
		double bulletPower;
		// v / 11 stays inside the asin domain because robot speed is at most 8. Example: v = 8
		// gives asin(0.727) ≈ 0.81 rad, scaled by the sine of the enemy heading relative to the
		// bearing.
		double turnAngle = Math.asin(event.getVelocity() / 11) * Math.sin(event.getHeadingRadians() - absBearing);

		/*
		 * an energy drop of the enemy means a fired bullet
		 */
		if (Wusselchjer.lastEnergy > (Wusselchjer.lastEnergy = event.getEnergy())) {
			// The comparison above stores the new energy as it tests, so lastEnergy is current
			// after every call. Drops within 170 pixels start no dodge.
			if (event.getDistance() > 170.0) {
				/*
				 *  dodge for the next turns
				 */
				Wusselchjer.dodgeCount = 7;
			}
		}

		/*
		 * quering dodging
		 */
		if (Wusselchjer.dodgeCount > 0) {
			Wusselchjer.dodgeCount--;
			// For 7 scans after a detected drop, the body turns an extra 1 rad.
			offset = Wusselchjer.dodgeDir;
		}

		/*
		 * the robot evasive move
		 */
		this.setTurnRightRadians(Utils.normalRelativeAngle(offset + event.getBearingRadians() + turnAngle));
		// 220 pixels gives power 3 and 660 gives 1; nearer targets ask for more than 3.
		bulletPower = 660 / event.getDistance();

		// Fires only once the previous gun turn has finished. The new aim is set afterwards and
		// used on a later tick.
		if (this.getGunTurnRemaining() == 0) {
			this.setFire(bulletPower);
		}

		this.setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing 
				- this.getGunHeadingRadians() + turnAngle));

		/*
		 * approach to the enemy, moving backwards
		 * when the enemy is behind
		 */
		this.setAhead(movingDirektion);
		// Stops while a turn of over 1 rad is pending within 200 pixels; otherwise full speed 8.
		this.setMaxVelocity(
				((Math.abs(this.getTurnRemainingRadians()) > 1.0) 
						&& (event.getDistance() < 200.0)) ? 0 : 8);

		/* radar synchronization */
		this.setTurnRadarLeft(this.getRadarTurnRemaining());

		//for the timer
		time = getTime();

	} // aimAndShootActive

	/**
	 * The main method of the KI team Control is for develop/test-promises
	 * when copile the program.
	 */
	public static void main(String[] args) {
		// Prints a message when run as a plain Java program. The robot itself starts in run().
		System.out.println("Wusselchjer ist gebaut");
	}

}
