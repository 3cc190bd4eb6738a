/*
 * Lazily created singleton that fetches the command permissions an operator may use and answers
 * permission checks against them. init sets the logger's debug flag and rejects an empty secret
 * key or operator number with an error log. Otherwise it asks NetworkRequest.fetchPermissions for
 * a list of integer codes. The callback replaces the stored list on success and empties it on
 * failure, so hasPermission returns false for every command until a fetch succeeds.
 */
package com.cyraria.nbiot;

import android.text.TextUtils;

import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.log.LoggerFactory;
import com.cyraria.nbiot.http.NetworkRequest;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;

public class NBIotBle {

    private final List<Integer> permissionList = new ArrayList<>();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NBIotBle NBIotBleInstance = null;

    public static NBIotBle getInstance() {
        if (NBIotBleInstance == null) {
            synchronized (NBIotBle.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (NBIotBleInstance == null) {
                    NBIotBleInstance = new NBIotBle();
                }
            }
        }
        return NBIotBleInstance;
    }

    private final Logger logger = LoggerFactory.getLogger();

    /**
     * 初始化方法，用于设置日志开关和获取鉴权
     *
     * @param secretKey   密钥
     * @param operatorNum 运营商标识
     * @param debugEnabled    日志开关
     */
    public void init(String secretKey, String operatorNum, boolean debugEnabled) {
        // Applied before the argument checks, so the debug setting takes effect even when init
        // returns early.
        logger.setDebugEnabled(debugEnabled);

        if (TextUtils.isEmpty(secretKey)) {
            logger.error("NBBleSDK::", "secretKey can't be empty");
            return;
        }
        if (TextUtils.isEmpty(operatorNum)) {
            logger.error("NBBleSDK::", "operatorCode can't be empty");
            return;
        }
        // 通过网络请求，获取SDK使用的权限
        NetworkRequest.fetchPermissions(secretKey, operatorNum, new HttpRequestListener() {
            @Override
            public void requestSuccess(List<Integer> entityList) {
                permissionList.clear();
                // A null list is treated as a success that grants no permissions.
                if (entityList != null) {
                    permissionList.addAll(entityList);
                }
                logger.info("NBBleSDK::", "Code:" + CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getCode() +
                        "  Msg:" + CommandResultEnum.RESULT_SDK_INIT_SUCCESS.getMsg());
            }

            @Override
            public void requestFail(int errorCode, String errorMsg) {
                // Clearing on failure drops permissions granted by any earlier successful fetch.
                permissionList.clear();
                logger.error("NBBleSDK::", "Error Code:" + errorCode + "  Error Msg:" + errorMsg);
            }
        });
    }


    /**
     * 用于判断是否有对应权限
     *
     * @param enumValue 操作类型
     * @return 是否有对应的操作权限
     */
    public boolean hasPermission(CommandPermissionEnum enumValue) {
        boolean has = false;

        // A linear scan that stops at the first match, so duplicate codes in the list have no
        // effect.
        for (Integer valueType : permissionList) {
            if (valueType == enumValue.getCode()) {
                has = true;
                break;
            }
        }

        return has;
    }


}
