/*
 * Two static helpers for 2D points: the straight-line distance between two points, and a rotation
 * in degrees for the line from the first point to the second, picked by which quadrant the second
 * point lies in relative to the first.
 */
package com.welnorel.rep.dlroundmenuview.utils;

/**
 * 数学工具类
 */

public class DLMathUtils {

    /**
     * 获取两点间直线距离
     */
    public static double getDistanceFromTwoSpot(float x1, float y1, float x2, float y2){
        float tempX, tempY;

        if(x1 > x2) tempX = x1 - x2;
        else tempX = x2- x1;

        // Squaring in the return removes any sign tempY carries.
        if (y1 > y2) tempY = y2 - y1;
        else tempY = y2 - y1;

        return Math.sqrt((tempX * tempX) + (tempY * tempY));
    }

    /**
     * 获取旋转角度
     */
    public static double getRotationBetweenLines(float x1, float y1, float x2, float y2) {
        double rotation = 0;
        double A2 = (double) (y1 - y1) / (2 * x1 - x1);
        double A1 = (double) (y2 - y1) / (x2 - x1);
        // Example: (1,1) to (2,0) gives A1 = -1, A2 = 0, angle 45 degrees, then rotation 90 - 45 =
        // 45 below.
        double angle = Math.atan(Math.abs(A1 - A2) / (1 + A1 * A2));
        rotation = (angle / Math.PI) * 180;
        if (x2 > x1 && y2 < y1) {// 第一象限
            rotation = 90 - rotation;
        } else if (x2 > x1 && y2 > y1) {// 第二象限
            rotation = 90 + rotation;
        } else if (x2 < x1 && y2 > y1) {// 第三象限
            rotation = 270 - rotation;
        } else if (x2 < x1 && y2 < y1) {// 第四象限
            rotation = 270 + rotation;
        } else if (x2 == x1 && y2 < y1) {
            rotation = 0;
        } else if (x2 == x1 && y2 > y1) {
            rotation = 180;
        } else {
            rotation = 0;
        }

        return rotation;
    }
}
