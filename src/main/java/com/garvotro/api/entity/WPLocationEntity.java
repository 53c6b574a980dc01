/*
 * Holds one position fix (x, y, floor, building and device MAC) and caches its squared distance
 * from the origin. The filters read that cached value through getValue to rank fixes. For (3, 4)
 * the cached value is 9 + 16 = 25.
 */
package com.garvotro.api.entity;

public class WPLocationEntity {
    public double x;
    public double y;
    public int build;
    public int floor;
    public String macAddress;
    //距离原点的平方，过滤器排序时使用
    private double squaredDistance;

    /**
     * Leaves every field at its default, so getValue returns 0. The filters create their result
     * objects this way and then add into x and y.
     */
    public WPLocationEntity() {
    }

    public WPLocationEntity(double x, double y) {
        this.x = x;
        this.y = y;
        this.floor = 0;
        this.squaredDistance = Math.pow(this.x, 2) + Math.pow(this.y, 2);
    }

    public WPLocationEntity(double x, double y, int floor, int build) {
        this.x = x;
        this.y = y;
        this.floor = floor;
        this.build = build;
        this.squaredDistance = Math.pow(this.x, 2) + Math.pow(this.y, 2);
    }

    public int getFloor() {
        return this.floor;
    }

    public double getValue() {
        return squaredDistance;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    /**
     * Neither these setters nor direct writes to x and y refresh the cached squared distance. Only
     * the two coordinate constructors set it.
     */
    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

}
