/*
 * Checks Lajcsi2sm's segmenting, bin updates, gun aiming, wave handling and fire power with
 * hand-built inputs and no battle. A subclass overrides getEnergy so each test sets our energy
 * directly. The static guess-factor array and the wave list are replaced before every test,
 * because the statistics are shared across instances.
 */
package altenex.Lajcsi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import altenex.Lajcsi2.utils.Wave;

/** The rules that the jobs rest on, outside a battle. */
public class Lajcsi2smTest {

  /**
   * Maximum escape angle for a power-2 bullet: speed 20 - 3 * 2 = 14 against a top robot speed of
   * 8, about 0.61 rad.
   */
  static final double MEA_POWER_2 = Math.asin(8 / 14.0);

  double myEnergy = 50;
  Lajcsi2sm bot = new Lajcsi2sm() {
    public double getEnergy() {
      return myEnergy;
    }
  };

  @Before
  public void emptyStats() {
    // 5 bullet-time segments by 8 lateral-velocity segments by 49 bins; the middle bin, 24, is
    // guess factor 0.
    Lajcsi2sm.btimeLatvel_GuessFactors = new double[5][8][49];
    bot.waves = new ArrayList();
  }

  @Test
  public void segmentsAtTheirEdges() {
    // The first bullet-time edge lies between 18.1 and 18.2, and large times clamp to the last
    // segment.
    assertEquals(0, bot.segmentOnBTime(18.1));
    assertEquals(1, bot.segmentOnBTime(18.2));
    assertEquals(4, bot.segmentOnBTime(500));
    assertEquals(0, bot.segmentOnLatVel(-8));
    assertEquals(3, bot.segmentOnLatVel(0));
    assertEquals(7, bot.segmentOnLatVel(8));
  }

  @Test
  public void adjustBinDecaysSmearsAndAddsOne() {
    // An alias into the static array, so the changes adjustBin makes show here.
    double[] bins = Lajcsi2sm.btimeLatvel_GuessFactors[2][5];
    bins[0] = 501;
    // Guess factor 0.5 maps to bin 24 + 0.5 * 24 = 36; old values scale by 500/501, and neighbours
    // get smaller shares.
    bot.adjustBin(2, 5, 0.5);
    assertEquals(500, bins[0], 1e-3);
    assertEquals(1 + 1 / 501.0, bins[36], 1e-9);
    assertEquals(0.5 / 501, bins[35], 1e-9);
    assertEquals(0.2 / 501, bins[38], 1e-9);
    assertEquals(0, Lajcsi2sm.btimeLatvel_GuessFactors[2][4][36], 0);
  }

  @Test
  public void gunAimsAtTheBestBinSignedByDirection() {
    bot.waves.add(new Wave(0, 0, 0, 0, 2, 1, 0, 0, 300, false));
    double[] bins = new double[49];
    assertEquals(0, bot.calcNewGunOffset(bins), 0);
    bins[10] = 1;
    bins[24] = 1;
    // With bins 10 and 24 tied, the centre bin's zero offset is returned.
    assertEquals(0, bot.calcNewGunOffset(bins), 0);
    bins[36] = 2;
    bins[40] = 2;
    bot.enemyDirection = -1;
    // Bin 36 is guess factor 0.5, times the escape angle, negated by enemyDirection -1.
    assertEquals(-0.5 * MEA_POWER_2, bot.calcNewGunOffset(bins), 1e-9);
  }

  @Test
  public void passingWaveIsCreditedOnceAndDroppedFiveTicksLater() {
    // power 2 flies 14 px a tick, so these two reach 140 px north at tick 10
    bot.waves.add(new Wave(0, 0, 0, 0, 2, 1, 0, 0, 140, false));
    bot.waves.add(new Wave(0, 0, 0, 0, 2, 1, 0, 0, 140, false));
    double[] bins = Lajcsi2sm.btimeLatvel_GuessFactors[0][3];
    // At tick 9 the waves have flown 126 px, short of 140.
    bot.updateWaves(0, 140, 9);
    assertEquals(0, bins[24], 0);
    bot.updateWaves(0, 140, 10);
    double credited = bins[24];
    assertTrue(credited > 0.99);
    // half a bot width either side: 18 / 140 rad is guess factor 0.21, bins 19 and 29
    assertTrue(bins[19] > 0.99 && bins[29] > 0.99 && bins[23] < 0.01);
    // Later ticks before the drop leave the bins unchanged.
    bot.updateWaves(0, 140, 14);
    assertEquals(credited, bins[24], 0);
    assertEquals(2, bot.waves.size());
    bot.updateWaves(0, 140, 15);
    assertEquals(0, bot.waves.size());
  }

  @Test
  public void waveOffsetAndGuessFactor() {
    // our heading PI plus a bearing of PI/2: the enemy was west of us
    Wave wave = new Wave(100, 100, Math.PI, Math.PI / 2, 2, -1, 0, 0, 100, false);
    // The target is 100 px away: 7 * 14 = 98 falls short, 8 * 14 = 112 reaches it.
    assertTrue(wave.passed(100, 200, 8) && !wave.passed(100, 200, 7));
    // Heading PI plus bearing PI/2 points west; north is +PI/2 from west and south is -PI/2.
    assertEquals(Math.PI / 2, wave.calcAngleOffset(100, 200), 1e-9);
    assertEquals(-Math.PI / 2, wave.calcAngleOffset(100, 0), 1e-9);
    assertEquals(-0.5, wave.calcGuessFactor(0.5 * MEA_POWER_2), 1e-9);
    // Offsets beyond the escape angle clamp to ±1, with the sign flipped by direction -1.
    assertEquals(-1, wave.calcGuessFactor(2), 0);
    assertEquals(1, wave.calcGuessFactor(-2), 0);
  }

  @Test
  public void firePowerBranches() {
    bot.enemyEnergy = 50;
    // Enemy and us at 50 give the cap of 2; below 10 energy it drops to 1, and at 0.5 it equals
    // our energy; isTC gives 3.
    assertEquals(2, bot.calcFirePower(null), 0);
    myEnergy = 5;
    assertEquals(1, bot.calcFirePower(null), 0);
    myEnergy = 0.5;
    assertEquals(0.5, bot.calcFirePower(null), 0);
    bot.isTC = true;
    assertEquals(3, bot.calcFirePower(null), 0);
    bot.isTC = false;
    myEnergy = 50;
    bot.enemyEnergy = 7.5;
    assertEquals(1.5, bot.calcFirePower(null), 1e-9);
    bot.enemyEnergy = 0;
    assertEquals(1, bot.calcFirePower(null), 0);
  }
}
