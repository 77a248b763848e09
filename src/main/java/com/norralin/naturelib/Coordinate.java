/*
 * Holds a longitude and latitude tagged with the map source they belong to, either BAIDU or
 * GOOGLE.
 */
package com.norralin.naturelib;

import java.io.Serializable;

/**
 * <p>坐标点</p>
 * <p>定义了坐标源网站类型（百度或谷歌）、经度、纬度</p>
 * 
 */
public class Coordinate implements Serializable {
    /**
     * 百度坐标
     */
    public static final int BAIDU = 1;
    /**
     * 谷歌坐标
     */
    public static final int GOOGLE = 2;
    
    /**
     * 经度
     */
    private double mLongtitude;
    /**
     * 纬度
     */
    private double mLatitude;
    /**
     * 坐标源网站
     */
    private int mType;
    
    /**
     * <p>构造并初始化内部参数为指定值</p>
     * @param longtitude 要赋值的经度
     * @param latitude 要赋值的纬度
     * @param type 要赋值的坐标源网站(值为Coordinate.BAIDU或Coordinate.GOOGLE)
     */
    public Coordinate(double longtitude, double latitude, int type) {
        this.mLongtitude = longtitude;
        this.mLatitude = latitude;
        
        // Any other type throws IllegalArgumentException, so every constructed instance carries
        // one of the two constants.
        if (type != Coordinate.BAIDU && type != Coordinate.GOOGLE) {
            throw new IllegalArgumentException("Type must be one of Coordinate.BAIDU and Coordinate.GOOGLE");
        }
        
        this.mType = type;
    }
    
    /**
     * <p>获取经度</p>
     * @return double 经度
     */
    public double longtitude() {
        return mLongtitude;
    }
    
    /**
     * <p>获取纬度</p>
     * @return double 纬度
     */
    public double latitude() {
        return mLatitude;
    }
    
    /**
     * <p>获取所属源座标类型</p>
     * @return int 所属源座标类型
     */
    public int getType() {
        return mType;
    }
    
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        // The type is left out of the text, so coordinates from the two sources print alike.
        sBuilder.append("longtitude=").append(mLongtitude)
        .append(",latitude=").append(mLatitude);
        return sBuilder.toString();
    }
}
