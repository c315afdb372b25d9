/*
 * Geometry and bullet helpers that use Robocode's convention, where angle 0 points north and x
 * grows with sin and y with cos.
 */
package altenex.Lajcsi2.utils;

import java.awt.geom.Point2D;

public final class Lajcsi2Utils {

  public static final double calcLateralVelocity(double velocity, double botHeading, double bearing, double myHeading) {
    // The enemy's speed across our line of sight. Its sign gives the side it is moving toward.
    return velocity * Math.sin(botHeading - myHeading - bearing);
  } 

  public static final double bulletVelocity(double firePower) {
    // Example: power 3 gives 11 and power 1 gives 17.
    return 20d - (3.0 * firePower);
  }

  public static final Point2D project(Point2D sourceLocation, double angle, double length) {
    return new Point2D.Double(sourceLocation.getX() + Math.sin(angle) * length,
        sourceLocation.getY() + Math.cos(angle) * length);
  }

  /**
   * "Naka aim angle" - approximate angle covered by half a bot width at the given distance
   */
  public static final double botWidthAimAngle(double distance) {
    return Math.abs(18.0 / distance);
  }

}
