/*
 * Records the state at one scan as an expanding bullet circle from our position, with the bullet
 * speed of the chosen power. The robot tests it against each later enemy position with passed.
 * Once the wave reaches the enemy, the angle it turned from the original bearing becomes a guess
 * factor in [-1, 1]. The guess factor is scaled by the maximum escape angle and signed by the
 * direction the enemy was moving then.
 */
package altenex.Lajcsi2.utils;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

public class Wave {
  
  private double centerX, centerY;
  private long fireTime;
  private double enemyAbsBearing;
  private double firePower;
  private double bulletVelocity;
  private double enemyLateralVelocity;
  private double enemyDistance;
  private int enemyTangentialDirection;
  
  private boolean firing;
  private boolean alreadyPassed;
  private double maxEscapeAngle;
  private double gunHeadingWhenFired;
  
  public boolean isFiring() {
    return firing;
  }
  
  public double getDistance() {
    return enemyDistance;
  }
  
  public double getBFT() {
    // Bullet flight time at the distance seen when fired. The gun is segmented by this value.
    return enemyDistance / bulletVelocity;
  }
  
  public double getLateralVelocity() {
    return enemyLateralVelocity;
  }

  public Point2D getCenter() {
    return new Point2D.Double(centerX, centerY);
  }
  
  public double getEnemyAbsBearing() {
    return this.enemyAbsBearing;
  }
  
  public double getGunHeadingWhenFired() {
    return this.gunHeadingWhenFired;
  } 
  
  public boolean getAlreadyPassed() {
    return this.alreadyPassed;
  }
  
  public double maxEscapeAngle() {
    return maxEscapeAngle;
  }
  
  public void setFiring(boolean firing) {
    this.firing = firing;
  }
  
  public void setGunHeadingWhenFired(double gunHeadingWhenFired) {
    this.gunHeadingWhenFired = gunHeadingWhenFired;
  }
  
  public void setAlreadyPassed() {
    this.alreadyPassed = true;
  }

  public boolean passed(double targetX, double targetY, long currentTime) {
    // The radius grows by bulletVelocity each tick after fireTime, and the target counts as
    // reached once it is inside.
    return Point2D.distance(centerX, centerY, targetX, targetY) <= (currentTime - fireTime) * bulletVelocity;
  }
  
  public double calcAngleOffset(double atX, double atY) {
    // Angle from the fire-time bearing to the given point, normalised to [-π, π].
    return Utils.normalRelativeAngle(Math.atan2(atX - centerX, atY - centerY) - enemyAbsBearing);
  }

  public double calcGuessFactor(double withAngleOffset) {
    // Multiplying by direction makes a positive factor mean the enemy kept moving the way it was
    // going.
    return Math.max(-1, Math.min(1, withAngleOffset / maxEscapeAngle)) * enemyTangentialDirection;
  }

  
  public Wave(double centerX, double centerY, double myHeading,
      double enemyBearing, double firePower, int enemyDirection,
      long fireTime, double enemyLatVel, double distance, boolean firing) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.enemyAbsBearing = myHeading + enemyBearing;
    this.firePower = firePower;
    this.bulletVelocity = Lajcsi2Utils.bulletVelocity(firePower);
    this.enemyTangentialDirection = enemyDirection;
    this.fireTime = fireTime;
    this.enemyLateralVelocity = enemyLatVel;
    this.enemyDistance = distance;
    // Widest angle an enemy at full speed can cover before the bullet arrives. Example: at speed
    // 14 it is asin(8/14) ≈ 0.608 rad.
    this.maxEscapeAngle = Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
    this.firing = firing;
  }
}
