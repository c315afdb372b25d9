/*
 * Runs one real Robocode battle of 20 rounds between Lajcsi2sm and SpinBot before any test,
 * recording per-turn statistics into static fields through a battle listener. Each test then only
 * reads those fields, so the battle must finish before the first assertion. Bullets are tracked by
 * id so each shot and hit is counted once, radar and wall ratios count only turns where both
 * robots are alive, and the winner comes from the final sorted results.
 */
package altenex.Lajcsi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/** The jobs, read from the snapshots of one real Robocode battle of 20 rounds against SpinBot. */
public class Lajcsi2smBattleTest {

  /**
   * Our robot's snapshot from the first ended turn; the tests read its name and colours.
   */
  static IRobotSnapshot firstSeen;
  static String winner;
  /**
   * Only turns with both robots alive are counted; radarOnEnemy and hitWall are tallied over those
   * same turns.
   */
  static int turns, radarOnEnemy, hitWall;
  /**
   * Sets of bullet ids, so a bullet seen in flight or in HIT_VICTIM over several turns still
   * counts once.
   */
  static Set<Integer> shots = new HashSet<Integer>(), hits = new HashSet<Integer>();
  static double maxPower, maxPowerUnder10;

  @BeforeClass
  public static void fight() {
    // Robocode's working folder as the build lays it: the robot comes from the development path.
    RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
    engine.addBattleListener(new BattleAdaptor() {
      // Starts at a robot's starting energy, so the first turn's bullets are judged against 100.
      double energyBefore = 100;

      public void onTurnEnded(TurnEndedEvent e) {
        // Index 0 is taken to be Lajcsi2sm, the first name in the repository list below.
        IRobotSnapshot me = e.getTurnSnapshot().getRobots()[0], enemy = e.getTurnSnapshot().getRobots()[1];
        if (firstSeen == null) {
          firstSeen = me;
        }
        for (IBulletSnapshot b : e.getTurnSnapshot().getBullets()) {
          // add returns true only the first time an id appears, so power is read once per bullet.
          if (b.getOwnerIndex() == 0 && shots.add(b.getBulletId())) {
            // the power was chosen with the energy of the turn before
            maxPower = Math.max(maxPower, b.getPower());
            // A shot fired above 10 energy contributes 0, which can never raise this maximum.
            maxPowerUnder10 = Math.max(maxPowerUnder10, energyBefore < 10 ? b.getPower() : 0);
          }
          if (b.getOwnerIndex() == 0 && b.getState() == BulletState.HIT_VICTIM) {
            hits.add(b.getBulletId());
          }
        }
        // Updated after the bullet loop, so the next turn's new bullets see this turn's energy.
        energyBefore = me.getEnergy();
        if (me.getState() != RobotState.DEAD && enemy.getState() != RobotState.DEAD) {
          turns++;
          // atan2(dx, dy) gives Robocode's bearing, 0 north and clockwise: an enemy due east has
          // dx > 0, dy = 0, giving PI/2.
          double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
          // The difference is folded into [-PI, PI), so a bearing of 0.1 and a radar heading of
          // 6.2 differ by about 0.18 and count as on the enemy; the limit is 45 degrees either
          // side.
          radarOnEnemy += Math.abs(Utils.normalRelativeAngle(bearing - me.getRadarHeading())) < Math.PI / 4 ? 1 : 0;
          hitWall += me.getState() == RobotState.HIT_WALL ? 1 : 0;
        }
      }

      public void onBattleCompleted(BattleCompletedEvent e) {
        // The first sorted result is the robot with the highest total score.
        winner = e.getSortedResults()[0].getTeamLeaderName();
      }
    });
    // true makes runBattle wait until all rounds end, so the statics are complete before close and
    // the tests.
    engine.runBattle(new BattleSpecification(20, new BattlefieldSpecification(800, 600),
        engine.getLocalRepository("altenex.Lajcsi2.Lajcsi2sm*,sample.SpinBot")), true);
    engine.close();
  }

  @Test
  public void startsInRobocodeInItsColours() {
    assertEquals("altenex.Lajcsi2.Lajcsi2sm*", firstSeen.getName());
    assertEquals(Color.red.getRGB(), firstSeen.getBodyColor());
    assertEquals(Color.black.getRGB(), firstSeen.getGunColor());
    assertEquals(Color.red.getRGB(), firstSeen.getRadarColor());
  }

  @Test
  public void radarStaysOnTheEnemy() {
    assertTrue(radarOnEnemy + " of " + turns, radarOnEnemy >= 0.98 * turns);
  }

  @Test
  public void guessFactorGunHitsSpinBotAndWins() {
    // learned aim hits 0.40 to 0.50 of its shots here, head-on aim 0.26 to 0.32
    assertTrue(hits.size() + " of " + shots.size(), hits.size() > 0.37 * shots.size());
    assertEquals("altenex.Lajcsi2.Lajcsi2sm*", winner);
  }

  @Test
  public void firePowerKeepsItsCaps() {
    // Without at least one shot, the cap checks below would pass on their zero defaults.
    assertTrue(shots.size() > 0);
    assertTrue("" + maxPower, maxPower <= 2);
    assertTrue("" + maxPowerUnder10, maxPowerUnder10 <= 1);
  }

  @Test
  public void wallSmoothingKeepsItOffTheWalls() {
    // 0.10 to 0.15 of its turns here; with no smoothing 0.65 to 0.85
    assertTrue(hitWall + " of " + turns, hitWall < 0.35 * turns);
  }
}
