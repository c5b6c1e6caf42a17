/*
 * Payment request helpers: spreads a request entry's paid amount over its split rows.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 支付请款单工具类
 */
public class PaymentApplyHelper {

    /**
     * 按拆分行金额占本次应付含税金额的比例，分摊分录的已实付含税金额到各拆分行的已付金额，
     * 按合同币别精度取数，尾差计入最后一行；无拆分行时不处理
     *
     * @param entry 支付请款单分录
     */
    public static void setCurSpiltPayAmount(DynamicObject entry) {
        DynamicObjectCollection splitRows = entry.getDynamicObjectCollection("subentryentity");
        // A request entry without split rows keeps its paid amount only at entry level.
        if (splitRows.isEmpty()) {
            return;
        }
        BigDecimal paidAmount = entry.getBigDecimal("entrypaidamount");
        BigDecimal payableAmount = entry.getBigDecimal("thispayableamount");
        int precision = CurrencyHelper.getAmountAccuracy(entry.getDynamicObject("contcurrency"));
        BigDecimal spread = BigDecimal.ZERO;
        // The last row is left out of this loop. For example, 565 paid on 1130 payable with splits
        // of 500 and 630 gives the first row 250.00, and the last row gets 565 − 250 = 315. A
        // single row gets the whole paid amount.
        for (int i = 0; i < splitRows.size() - 1; i++) {
            DynamicObject row = splitRows.get(i);
            // A zero thispayableamount makes this divide throw ArithmeticException when there are
            // two or more rows.
            BigDecimal share = paidAmount.multiply(row.getBigDecimal("splitamount")).divide(payableAmount, precision, RoundingMode.HALF_UP);
            row.set("paidamount", share);
            spread = spread.add(share);
        }
        splitRows.get(splitRows.size() - 1).set("paidamount", paidAmount.subtract(spread));
    }
}
