/*
 * Robocode robot that locks its radar on one enemy, aims with guess-factor statistics and orbits
 * the enemy at random. Each scan first resolves older waves against the enemy's new position, then
 * adds a wave from our current spot and aims the gun. A resolved wave updates the bins for its
 * bullet-time and lateral-velocity segment, and the gun turns toward the strongest bin of the
 * current segment. The bin array is static, so it survives across rounds, while the wave list is
 * rebuilt at the start of each round.
 */
package altenex.Lajcsi2;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

import altenex.Lajcsi2.utils.Lajcsi2Utils;
import altenex.Lajcsi2.utils.Wave;

public class Lajcsi2sm extends AdvancedRobot {

  // -------- constants -------- 
  final static int BINS = 49;
  /**
   * Middle bin index, 24, stands for guess factor 0. Bins 0 and 48 stand for -1 and +1.
   */
  final static int BINS_MIDDLE = (BINS - 1) / 2;
  /** number of "time of flight" segments */
  final static int BTIME_SEGMENTS = 5;
  /** number of "latvel" segments */
  final static int LATVEL_SEGMENTS = 8;
  /**
   * Ticks a wave is kept after it has passed the enemy, so it is not counted twice.
   */
  final static int INACTIVE_WAVE_REMOVE_OFFSET = 5;
  /**
   * Inside this distance the gun aims straight at the enemy and skips the bins.
   */
  final static double DISTANCE_HOT = 50;
  
  // -------- movement constants -------- 
  private static final double CHANGE_DIR_RND_FACTOR = 0.05;
  /**
   * Length of the probe that wall smoothing checks against the field rectangle.
   */
  private static final double WALL_STICK = 130;
  
  // -------- global arrays --------
  static double[][][] btimeLatvel_GuessFactors;
  /**
   * The field inset by 18 on every side, half of a 36-pixel robot.
   */
  private static Rectangle2D.Double fieldRect = new Rectangle2D.Double(18, 18, 764, 564);
  
  /** list of all current bullet waves */
  ArrayList waves;
  
  // -------- global non final variables --------
  int enemyDirection;
  double enemyEnergy;
  boolean isTC;
  int moveDirection;

  public Lajcsi2sm() {
    // Directions start at 1. The constructor runs once per round, so this resets them.
    init();
  }

  public void run() {
    waves = new ArrayList();

    ////////// GLOBAL ARRAYS //////////
    if (btimeLatvel_GuessFactors == null) {
      // Created only once, so the learned statistics carry over from round to round.
      btimeLatvel_GuessFactors = new double[BTIME_SEGMENTS][LATVEL_SEGMENTS][BINS];
    }
    
    setColors(Color.red, Color.black, Color.red);
    setAdjustGunForRobotTurn(true);
    setAdjustRadarForGunTurn(true);

    //scan continuously
    while (true) {
      turnRadarRightRadians(Double.POSITIVE_INFINITY);
    }

  } 

  public void onScannedRobot(ScannedRobotEvent e) {
    //normalize radar direction
    setTurnRadarRightRadians(Utils.normalRelativeAngle(getHeadingRadians() + e.getBearingRadians() - getRadarHeadingRadians()) * 2);
    enemyEnergy = e.getEnergy();

    ////////// GUNNING //////////
    double firePower = calcFirePower(e);
    Point2D myLocation = new Point2D.Double(getX(), getY()); 
    double distance = e.getDistance();
    double absBearing = getHeadingRadians() + e.getBearingRadians();
    Point2D enemyLocation = Lajcsi2Utils.project(myLocation,  absBearing, distance);
    double latVel = Lajcsi2Utils.calcLateralVelocity(e.getVelocity(), e.getHeadingRadians(), e.getBearingRadians(), getHeadingRadians());
    double bulletTravelTime = distance / Lajcsi2Utils.bulletVelocity(firePower);
    int btimeSegment = segmentOnBTime(bulletTravelTime);
    int latvelSegment = segmentOnLatVel(latVel);
    
    // Resolve the old waves before adding a new one, so the new wave is not tested on the scan
    // that created it.
    updateWaves(enemyLocation.getX(), enemyLocation.getY(), getTime());
    
    //update wave direction
    if (e.getVelocity() != 0) {
      if (latVel < 0) {
        enemyDirection = -1;
      } else {
        enemyDirection = 1;
      }
    }

    // A wave is stored on every scan, fired or not, so the bins learn from each tick.
    Wave currentWave = new Wave(getX(), getY(), getHeadingRadians(), e.getBearingRadians(), firePower, enemyDirection, getTime(), latVel, distance, false);
    waves.add(currentWave);

    // recalibrate gun
    if (waves.size() > 0) {
      double gunTurn = absBearing;
      // Near-dead or close enemies are shot head-on.
      if (enemyEnergy > 0.0001 && distance > Lajcsi2sm.DISTANCE_HOT) { 
        gunTurn += calcNewGunOffset(btimeLatvel_GuessFactors[btimeSegment][latvelSegment]);
      } 
      
      setTurnGunRightRadians(Utils.normalRelativeAngle(gunTurn - getGunHeadingRadians()));
    }
    
    //try to fire
    if (Math.abs(getGunTurnRemainingRadians()) < Lajcsi2Utils.botWidthAimAngle(distance) / 2) {
      if (setFireBullet(firePower) != null) {
        currentWave.setFiring(true);
        currentWave.setGunHeadingWhenFired(getGunHeadingRadians());
      }
    }
    
    ////////// MOVING //////////
    // angle from the enemy towards us, used as the base for orbiting
    double orbitAngle = Math.atan2(myLocation.getX() - enemyLocation.getX(), myLocation.getY() - enemyLocation.getY()) ;
    if (Math.random() < CHANGE_DIR_RND_FACTOR) {
      moveDirection *= -1;
    }
    // Adds 0.7 of a right angle to the line from the enemy to us, so the orbit drifts slightly
    // outward.
    double smoothedMove = wallSmoothing(myLocation, orbitAngle + moveDirection * 0.7 * Math.PI / 2, moveDirection);
    setTurnRightRadians(Utils.normalRelativeAngle(smoothedMove - getHeadingRadians()));
    setAhead(Double.POSITIVE_INFINITY);
  }
  
  double calcFirePower(ScannedRobotEvent e) {
    if (isTC) {
      return 3;
    }
    
    double maxPower;
    double myEnergy = getEnergy();
    if (myEnergy < 10) {
      maxPower = 1;
    } else {
      maxPower = 2;
    }
    
    // Example: enemy 7 energy, us 50: min(2, 1.4) = 1.4. The result is then capped by our own
    // energy.
    double powerBasedOnEnergy = (enemyEnergy < 0.0001) ? 1 : Math.min(maxPower, enemyEnergy / 5);
    
    return Math.min(powerBasedOnEnergy, myEnergy);
  }

  /**
   * @return segment [0, BTIME_SEGMENTS) for the supplied bullet-time
   */
  int segmentOnBTime(double btime) {
    // Example: a bullet time of 45.5 ticks gives (int)(45.5*5/91) = 2. Longer times are capped at
    // segment 4.
    return Math.min(4, (int)(btime * BTIME_SEGMENTS / 91.0));
  }

  /**
   * @return segment [0, LATVEL_SEGMENTS) for the supplied lateral velocity
   */
  int segmentOnLatVel(double latVel) {
    // The -8..8 range is shifted to 0..16. Example: -8 gives 0, and 8 gives (int)(7.95) = 7.
    return Math.min(7, (int)((latVel + Rules.MAX_VELOCITY) * LATVEL_SEGMENTS / 16.1));
  }

  void updateWaves(double targetX, double targetY, long time) {
    for (int i = 0; i < waves.size(); i++) {
      Wave currentWave = (Wave) waves.get(i);
      if (currentWave.getAlreadyPassed()) {
        // A passed wave is removed once it was already past 5 ticks ago. i-- keeps the loop from
        // skipping the next element.
        if (currentWave.passed(targetX, targetY, time - INACTIVE_WAVE_REMOVE_OFFSET)) {
          waves.remove(i);
          i--;
        }
      } else if (currentWave.passed(targetX, targetY, time)) {
        // Marked first, so each wave is registered only once.
        currentWave.setAlreadyPassed();
        registerWaveHit(targetX, targetY, currentWave);
      }
    }
  }

  void registerWaveHit(double targetX, double targetY, Wave hitWave) {
    int btimeSegment = segmentOnBTime(hitWave.getBFT());
    int latvelSegment = segmentOnLatVel(hitWave.getLateralVelocity());
    double botWidthAngle = Lajcsi2Utils.botWidthAimAngle(hitWave.getDistance());
    double hittingOffset = hitWave.calcAngleOffset(targetX, targetY);
    adjustBin(btimeSegment, latvelSegment, hitWave.calcGuessFactor(hittingOffset));
    // also credit the offsets one bot width to either side
    adjustBin(btimeSegment, latvelSegment, hitWave.calcGuessFactor(hittingOffset + botWidthAngle));
    adjustBin(btimeSegment, latvelSegment, hitWave.calcGuessFactor(hittingOffset - botWidthAngle));
  }

  void adjustBin(int btimeSegment, int latvelSegment, double guessFactor) {
    // Guess factor -1 maps to bin 0, 0 to 24 and 1 to 48.
    int currentBin = (int) Math.round(BINS_MIDDLE * (guessFactor + 1));

    // The weight to apply to an adjustment.
    final int adjustWeight = 1;

    // decay all bins and smear the hit over the neighbouring ones
    for (int i = 0; i < BINS; i++) {
      // Each bin keeps 500/501 of its value and gains 1/(d²+1)/501, where d is its distance from
      // the hit bin.
      btimeLatvel_GuessFactors[btimeSegment][latvelSegment][i] = (500 * btimeLatvel_GuessFactors[btimeSegment][latvelSegment][i] + (adjustWeight / (Math.pow(i - currentBin, 2) + 1))) / 501;
    }
    // update the gun stats based on the current bin
    btimeLatvel_GuessFactors[btimeSegment][latvelSegment][currentBin] += 1;
  }

  double calcNewGunOffset(double[] bins) {
    // The newest wave is the one just added in onScannedRobot, so the list is not empty here.
    Wave newestWave = (Wave) waves.get(waves.size() - 1);
    
    int bestStatsIndex = BINS_MIDDLE;
    for (int i = 0; i < BINS; i++) {
      // Only a strictly higher value replaces the best, so with equal bins the middle (guess
      // factor 0) wins.
      if (bins[bestStatsIndex] < bins[i]) {
        bestStatsIndex = i;
      }
    }
    
    // turn the best bin into a guess factor and scale it by the max escape angle
    return enemyDirection * (((double)bestStatsIndex - BINS_MIDDLE) / BINS_MIDDLE) * newestWave.maxEscapeAngle();
  }
  
  private static final double wallSmoothing(Point2D botLocation, double angle, int orientation) {
    // Turn by 0.05 rad steps in the orbit direction until a point 130 ahead lies inside the field.
    while (!fieldRect.contains(Lajcsi2Utils.project(botLocation, angle, WALL_STICK))) {
      angle += orientation * CHANGE_DIR_RND_FACTOR;
    }
    return angle;
  }
  
  private final void init() {
    enemyDirection = 1;
    moveDirection = 1;
  }
}
