/*
 * Reads the app's own signing certificate, hashes it with SHA-1 and formats the digest as
 * colon-separated uppercase hex. It joins the result to the package name as "package;SHA1" in
 * mSignature and reads the "ShituKey" manifest meta-data value into mKey. Both fields are filled
 * only in the constructor and stay null if the package lookup or the digest fails.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 
 * <p>签名SHA1和Package获取类</p>
 * 
 */
class AppSignature {
    /**
     * 包名与签名sha1，以";"分隔
     */
    protected String mSignature;
    
    /**
     * 开发者账号Key
     */
    protected String mKey;
    
    /**
     * 获取SHA1、Package&Key
     * @param context 上下文
     */
    AppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first certificate in the signing set is hashed; any further signers are
            // ignored.
            byte[] cert = signatures[0].toByteArray();
        
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA1");
                md.update(cert);
                String sha1 = bytesToHexString(md.digest());
                String packageStr = context.getPackageName();
                // The 20-byte digest becomes 40 hex characters here, then 59 characters once
                // handleSHA1 inserts 19 colons.
                sha1 = handleSHA1(sha1);
                this.mSignature = packageStr + ";" + sha1;
                // mKey is read last, so if getMetaData rethrows NameNotFoundException the outer
                // catch leaves mKey null while mSignature is already set.
                this.mKey = getMetaData(context, "ShituKey");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * bytes to hex string
     * @param src 要转换的byte[]
     * @return hex string
     */
    private static String bytesToHexString(byte[] src){   
        StringBuilder stringBuilder = new StringBuilder("");   
        if (src == null || src.length <= 0) {   
            return null;   
        }   
        for (int i = 0; i < src.length; i++) {   
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and prints as "FF".
            int v = src[i] & 0xFF;   
            String hv = Integer.toHexString(v).toUpperCase(Locale.ENGLISH);
            // Values below 16 get a leading zero, e.g. 0x0A gives "A" and is written as "0A",
            // keeping every byte two characters wide.
            if (hv.length() < 2) {   
                stringBuilder.append(0);   
            }   
            stringBuilder.append(hv);   
        }   
        return stringBuilder.toString();   
    }
    
    /**
     * 加冒号分割已转换成hex string的SHA1
     * @param code 要处理的SHA1
     * @return SHA1:XXXXX:XXXXX
     */
    private static String handleSHA1(String code) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // A colon goes before each even index except index 0 and the last character, so
            // "ABCDEF" becomes "AB:CD:EF".
            if (i % 2 == 0 && i > 0 && i < code.length() - 1) {
                sb.append(":");
            }
            sb.append(c);
        }

        return sb.toString();
    }
    
    /**
     * 从AndroidManifest中获取开发者账号Key
     * @param context 上下文
     * @param key 要获取的Key名称
     * @return String Key对应Key名称的值
     * @throws NameNotFoundException 
     */
    private static String getMetaData(Context context, String key) throws NameNotFoundException {
        String result = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                // The value is cast to String; a missing key yields null.
                result = (String) appInfo.metaData.get(key);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }
}
