/*
 * Currency helpers of the project.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别工具类
 */
public class CurrencyHelper {

    /**
     * 获取币别的金额精度
     *
     * @param currency 币别
     * @return 金额精度
     */
    public static int getAmountAccuracy(DynamicObject currency) {
        return (int) currency.getLong("amtprecision");
    }
}
