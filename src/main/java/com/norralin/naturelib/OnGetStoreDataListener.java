/*
 * Reports either the loaded ShituStore list or the exception that stopped loading.
 */
package com.norralin.naturelib;

import java.util.List;

public interface OnGetStoreDataListener {
    public void onGetDatas(List<ShituStore> dataList);
    
    public void onFailed(Exception e);
}
