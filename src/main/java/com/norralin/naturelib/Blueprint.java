/*
 * Holds one beacon reading: minor and major identify the beacon, level holds the RSSI, plus a
 * timestamp and UUID. Equality and hashing use only minor and major, compareTo ranks differing
 * beacons by level, and two encoders pack the ids and level into 23-byte arrays.
 */
package com.norralin.naturelib;

import java.util.Arrays;

/**
 * <p> 烙印实体类，包含Minor、Major、RSSI及收集时间戳等信息，可以将其和传感器已知的烙印minor、major对应
 * 用来进行判断。</p>
 * 
 */
public class Blueprint implements Cloneable, Comparable<Blueprint> {
    /**
     * minor值，与scanner内已知的sensor对应
     */
    public int minor;
    
    /**
     * major值，与scanner内已知的sensor对应
     */
    public int major;
    
    /**
     * rssi值
     */
    public int level;
    
    /**
     * 时间戳
     */
    public long timestamp;

    public String UUID;
    
    /**
     * 构造方法，创建实例并赋值minor和major
     * @param minor 要赋值的minor
     * @param major 要赋值的major
     */
    public Blueprint(int minor, int major) {
        this.minor = minor;
        this.major = major;
    }
    
    /**
     * 空构造方法，当无minor和major时
     */
    public Blueprint() {
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        
        // Example: minor 3, major 5 gives (0*37+3)*37+5 = 116; level, timestamp and UUID do not
        // affect the hash, matching equals.
        result = result * 37 + this.minor;
        result = result * 37 + this.major;
        
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Blueprint) {
            Blueprint tmp = (Blueprint)obj;
            if (tmp.major == this.major && tmp.minor == this.minor) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * 比较烙印大小，minor、major相同时相等，否则按level比较
     * @param other 要比较的烙印
     * @return 0相等，否则为level差值，level相同时为1
     */
    @Override
    public int compareTo(Blueprint other) {
        // Example: levels -60 and -70 give 10, so the stronger reading sorts after the weaker one.
        if (other.minor == this.minor && other.major == this.major) {
            // 相等
            return 0;
        } else if (this.level - other.level != 0) {
            // 按信号强度比较
            return this.level - other.level;
        }

        return 1;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("minor=").append(this.minor).append(", ")
            .append("major=").append(this.major).append(", ")
            .append("level=").append(this.level).append(", ")
            .append("timestamp=").append(this.timestamp).append("]");
        
        return sb.toString();
    }
    
    /**
     * 从当前Blueprint构造字节数组，minor与major的各位数字按数值保存
     * @return byte[]
     */
    public byte[] getBytes() {
        byte[] info = new byte[23];
        
        // The decimal digits of minor and major are concatenated, e.g. minor 12 and major 345 give
        // "12345", and right-aligned to end at index 21.
        byte[] digits = (this.minor + "" + this.major).getBytes();
        
        int i = 0;
        for (int j = 22 - digits.length; j < 22; j++) {
            // Subtracting 48, the code of '0', stores each digit's numeric value, so "12345" puts
            // 1, 2, 3, 4, 5 at indexes 17 to 21 and leaves 0 to 16 as zero.
            info[j] = (byte)(digits[i++] - 48);
        }

        // The last byte holds the negated RSSI, so level -70 is stored as 70.
        info[22] = (byte)-(this.level);

        return info;
    }
    
    /**
     * 从当前Blueprint构造采集用的字节数组，minor与major的各位数字按字符保存
     * @return byte[]
     */
    public byte[] getCollectByte() {
        byte[] info = new byte[23];
        
        byte[] digits = (this.minor + "" + this.major).getBytes();
        
        // 初始化全部为"0"
        Arrays.fill(info, (byte)48);
        
        int i = 0;
        for (int j = 22 - digits.length; j < 22; j++) {
            info[j] = digits[i++];
        }
        
        info[22] = (byte)-(this.level);

        return info;
    }

    @Override
    protected Blueprint clone() {
        // A new instance is built field by field instead of through super.clone, copying all five
        // fields.
        Blueprint res = new Blueprint();
        res.UUID = this.UUID;
        res.major = this.major;
        res.minor = this.minor;
        res.level = this.level;
        res.timestamp = this.timestamp;

        return res;
    }
}
