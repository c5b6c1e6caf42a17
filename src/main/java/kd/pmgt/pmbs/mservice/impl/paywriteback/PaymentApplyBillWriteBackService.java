/*
 * Writes a payment bill's amounts back into its contract payment request bill and the request
 * bill's contract and project items, checking the resulting amounts before anything is saved. Each
 * pay-bill operation hook recomputes or adjusts lock, unlock, paid and unpaid amounts on the
 * request bill's entries, then calls amountValidate, then hands the changed objects to
 * DBTxBizUpdate or DBTxBizAndContractUpdate. The validate-only hooks run the same mutation and
 * check but save nothing. Refunds and renotes work in batches instead: setRefundAmountToSourceBill
 * adjusts every affected request bill in memory, batchUpdateContractEntity adjusts contract totals
 * from those same bills, and collectItemBook recomputes item paid amounts before one batch save.
 * Entries are matched through the pay bill entry field e_sourcebillentryid, and the multientrypush
 * parameter decides whether each entry gets its own payable amount or the whole pay bill amount.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.PaymentApplyHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.AbstractPayBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackOperateEnum;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackParam;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundEntryInfo;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundPayBillInfo;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.RefundRenoteOrCancelParam;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.SourceBillInfo;

/**
 * 合同支付请款单反写服务实现类
 */
public class PaymentApplyBillWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * Used only by amountValidate, which logs each checked entry's amounts before the
     * operation-specific check runs.
     */
    private static final Log logger = LogFactory.getLog(PaymentApplyBillWriteBackService.class);

    /**
     * Bill status codes excluded by getOtherPayAmountByEntryId; pay bills in either status do not
     * count toward another entry's lock amount.
     */
    private static final String[] UnBillstatus = new String[]{"G", "H"};

    /**
     * 读取应用参数 multientrypush（多分录下推开关）
     *
     * @return 参数值为 true 时返回 true，否则返回 false
     */
    protected boolean getMultiEntryPushSysParam() {
        // Stays false when no parameter row exists or its value is not a literal true or false.
        boolean isMultiEntryPush = false;
        // The parameter is looked up by a fixed app id together with the key multientrypush.
        QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW");
        qFilter.and("key", "=", "multientrypush");
        // The result is keyed by primary key; an empty map leaves the default false.
        Map<Object, DynamicObject> customParamApps = BusinessDataServiceHelper.loadFromCache("bos_customparam_app", "id,value", new QFilter[]{qFilter});
        if (!customParamApps.isEmpty()) {
            Set<Map.Entry<Object, DynamicObject>> customParamAppSet = customParamApps.entrySet();
            for (Map.Entry<Object, DynamicObject> customParamApp : customParamAppSet) {
                DynamicObject dyObj = customParamApp.getValue();
                Object value = dyObj.get("value");
                // Only "true" or "false", in any letter case, is accepted; any other value leaves
                // the flag as it was, and with several rows the last row visited decides.
                if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
                    isMultiEntryPush = Boolean.parseBoolean(value.toString());
                }
            }
        }
        // Every lock and pay method calls this on each write-back, so a changed parameter takes
        // effect on the next operation without a restart.
        return isMultiEntryPush;
    }

    /**
     * 付款单保存：重算支付请款单锁定金额；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doSaveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The order matters: the lock amounts are recomputed first so amountValidate sees the new
        // values, and a KDBizException from the check stops the method before DBTxBizUpdate
        // persists anything.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单撤销提交：重算支付请款单锁定金额；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doUnSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Like save, unsubmit recomputes the lock from scratch through setApplyLockAddAmount
        // rather than subtracting, so the current pay bill's amount is still counted in the new
        // lock amount.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单撤销审核：重算支付请款单锁定金额；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doUnAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Unaudit also recomputes the lock through setApplyLockAddAmount, and amountValidate
        // checks it with the same rules it applies to save.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单提交：重算支付请款单锁定金额；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Submit follows the same recompute, validate, save sequence as save; amountValidate puts
        // submit in the save rule group.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单审核：只做审核校验，不保存
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The lock recomputation done inside doAuditValidateExecute changes only the in-memory
        // request bill; nothing is written back on audit.
        doAuditValidateExecute(param, sourceBill);
    }

    /**
     * 付款单付款：已实付金额加、未实付金额减、付款状态 已付款、已实付含税金额加、合同累计已实付含税金额加、合同累计已实付不含税金额加；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The returned contracts have already had their cumulative paid totals raised, so the
        // request bill and contracts are saved together after validation passes.
        DynamicObject[] contract = setApplyPayAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        // No contract comes back only when no request entry matched a pay bill entry; then neither
        // the request bill nor a contract is saved.
        if (contract.length > 0) {
            DBTxBizAndContractUpdate(sourceBill, contract);
        }
    }

    /**
     * 付款单取消付款：已实付金额减、未实付金额加、付款状态 部分付款、已实付含税金额减、合同累计已实付含税金额减、合同累计已实付不含税金额减；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doCancelPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Mirrors doPayExecute with subtraction; the contracts returned already have their
        // cumulative paid totals lowered.
        DynamicObject[] contract = setApplyPaySubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        if (contract.length > 0) {
            DBTxBizAndContractUpdate(sourceBill, contract);
        }
    }

    /**
     * 付款单删除：锁定金额减；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doDeleteExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Delete takes the current pay bill's amount off the stored lock amount instead of
        // recomputing the lock from the other bills.
        setApplyLockSubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单核销：锁定金额减；
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doChargebackExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Chargeback uses the same subtraction as delete, and amountValidate checks both with
        // delAndChargeBackAmountValidate.
        setApplyLockSubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
        DBTxBizUpdate(sourceBill);
    }

    /**
     * 付款单退单：支付请款单（已实付金额减，未实付金额加，锁定金额减，解锁金额加）
     * 合同(累计实际付款金额减，累计实际付款不含税金额减)
     *
     * @param param 反写参数信息
     */
    @Override
    protected void doRefundExecute(RefundRenoteOrCancelParam param) {
        // The request bills are adjusted and validated first; contracts and items are then derived
        // from the same adjusted objects, and all three arrays go into one batch update call.
        List<DynamicObject> sourceBillList = refundToApplyBill(param);
        // isAdd false lowers the contracts' cumulative paid totals by the absolute refund amounts.
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, false);
        // Must run after refundToApplyBill because item paid amounts are summed using the
        // adjusted, still unsaved entry paid amounts.
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]), contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 付款单撤销退单：支付请款单（已实付金额加，未实付金额减，锁定金额加，解锁金额减）
     * 合同(累计实际付款金额加，累计实际付款不含税金额加)
     *
     * @param param 反写参数信息
     */
    @Override
    protected void doCancelRefundExecute(RefundRenoteOrCancelParam param) {
        // Cancelling a refund passes isAdd true, so contract totals go back up by the refund
        // amounts removed earlier.
        List<DynamicObject> sourceBillList = cancelRefundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, true);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]), contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 付款单重开单：
     * 支付请款单（已实付金额减，未实付金额加，锁定金额减，解锁金额加）
     * 合同(累计实际付款金额减，累计实际付款不含税金额减)
     *
     * @param param 反写参数信息
     */
    @Override
    protected void doRenoteExecute(RefundRenoteOrCancelParam param) {
        // A renote writes back exactly as a refund does.
        List<DynamicObject> sourceBillList = refundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, false);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]), contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 付款单撤销重开单
     * 支付请款单（已实付金额加，未实付金额减，锁定金额加，解锁金额减）
     * 合同(累计实际付款金额加，累计实际付款不含税金额加)
     *
     * @param param 反写参数信息
     */
    @Override
    protected void doCancelRenoteExecute(RefundRenoteOrCancelParam param) {
        // Cancelling a renote writes back exactly as cancelling a refund does.
        List<DynamicObject> sourceBillList = cancelRefundToApplyBill(param);
        List<DynamicObject> contract = batchUpdateContractEntity(param, sourceBillList, true);
        Set<DynamicObject> payItem = collectItemBook(sourceBillList);
        DBTxBizAndContractBatchUpdate(sourceBillList.toArray(new DynamicObject[0]), contract.toArray(new DynamicObject[0]), payItem.toArray(new DynamicObject[0]));
    }

    /**
     * 支付请款单退款 反写支付请款单
     *
     * @param param 反写参数
     * @return 反写后的支付请款单
     */
    protected List<DynamicObject> refundToApplyBill(RefundRenoteOrCancelParam param) {
        // The adjusted bills are fresh loads kept only in memory; a failed check throws before any
        // caller saves them.
        List<DynamicObject> sourceBillList = setRefundAmountToSourceBill(param, true);
        reFundAndReNoteAmountValidate(param, sourceBillList);
        return sourceBillList;
    }

    /**
     * 支付请款单取消退款 反写支付请款单
     *
     * @param param 反写参数
     * @return 反写后的支付请款单
     */
    protected List<DynamicObject> cancelRefundToApplyBill(RefundRenoteOrCancelParam param) {
        // false selects sourceEntryCancelRefund, which adds the refund amounts back onto the paid
        // figures.
        List<DynamicObject> sourceBillList = setRefundAmountToSourceBill(param, false);
        cancelReFundAndReNoteAmountValidate(param, sourceBillList);
        return sourceBillList;
    }

    /**
     * 保存提交校验：支付请款单（重算锁定金额）
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doSaveAndSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Mutates only the in-memory request bill so amountValidate can see the amounts that would
        // result; nothing is saved here.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 提交校验：支付请款单金额校验
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Checks the request bill's current stored amounts with no recomputation first.
        amountValidate(param, sourceBill);
    }

    /**
     * 审核校验：支付请款单（重算锁定金额）
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doAuditValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // Same in-memory recomputation as save, used so audit can reject amounts that would exceed
        // the payable amount.
        setApplyLockAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 付款校验：
     * 支付请款单（已实付金额加、未实付金额减、付款状态 已付款、已实付含税金额加、合同累计已实付含税金额加、合同累计已实付不含税金额加）
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The returned contracts are discarded, although updateContractEntity still loads them and
        // changes their totals in memory.
        setApplyPayAddAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 取消付款校验：
     * 支付请款单（已实付金额减、未实付金额加、付款状态 部分付款、已实付含税金额减、合同累计已实付含税金额减、合同累计已实付不含税金额减）
     *
     * @param param      反写参数信息
     * @param sourceBill 支付请款单
     */
    @Override
    protected void doCancelPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // The returned contracts are discarded; only whether amountValidate throws matters here.
        setApplyPaySubtractAmount(param, sourceBill);
        amountValidate(param, sourceBill);
    }

    /**
     * 退款/重开单校验 支付请款单
     *
     * @param param 反写参数
     */
    @Override
    protected void doRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
        // The returned list is discarded; this call only matters for whether the validation inside
        // refundToApplyBill throws.
        refundToApplyBill(param);
    }

    /**
     * 取消退款/取消重开单校验 支付请款单
     *
     * @param param 反写参数
     */
    @Override
    protected void doCancelRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
        // Runs the cancel adjustments in memory only so cancelReFundAndReNoteAmountValidate can
        // throw before the real operation.
        cancelRefundToApplyBill(param);
    }

    /**
     * 重算支付请款单分录的锁定金额和解锁金额
     *
     * @param param      反写参数
     * @param sourceBill 支付请款单
     */
    protected void setApplyLockAddAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        // Recomputes the lock from the database instead of incrementing it, so repeating save or
        // submit on the same pay bill does not count its amount twice.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // The map below is built with Collectors.toMap, which throws IllegalStateException when
        // two pay bill entries reference the same request entry and NullPointerException when an
        // e_payableamt is null.
        boolean isMultiEntryPush = getMultiEntryPushSysParam();
        // 源单分录行id 本次应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        // Request entries that no pay bill entry references are left unchanged.
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            // 支付请款单分录行
            long entryId = sourceEntity.getLong("id");
            // Keys are boxed Long values, and looking them up with the autoboxed entryId matches
            // by value.
            if (map.containsKey(entryId)) {
                // 本次应付含税金额
                BigDecimal thisPayAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // 多分录下推取分录应付金额，否则取付款单金额
                BigDecimal entryPayAmount = isMultiEntryPush ? map.get(entryId) : payBill.getAmount();
                // 同一支付请款单分录下其它付款单及支付确认单的金额
                BigDecimal otherPayAmount = getOtherPayAmountByEntryId(entryId, payBill.getBillId(), sourceBill.getPkValue());
                // 新锁定金额=其它单据金额+当前付款单金额
                BigDecimal lockAmount = otherPayAmount.add(entryPayAmount);
                // Example: payable 1000, other bills 300, current pay bill 200 gives lock 500, and
                // the line below sets unlock to 1000 - 500 = 500.
                sourceEntity.set("entrylockamount", lockAmount);
                // 解锁金额=本次应付含税金额-锁定金额
                sourceEntity.set("entryunlockamount", thisPayAbleAmount.subtract(lockAmount));
            }
        }
    }

    /**
     * 获取非本次付款单的金额
     *
     * @param entryId       支付请款单的 行id
     * @param targetId      付款单的 id
     * @param sourcePkValue 支付请款单的 id
     * @return 其它付款单实付金额与支付确认单金额之和
     */
    protected BigDecimal getOtherPayAmountByEntryId(long entryId, long targetId, Object sourcePkValue) {
        // 查询除自身的其它付款单
        QFilter qFilter = new QFilter("entry.e_sourcebillentryid", "=", entryId);
        // Excludes the pay bill being written back, because setApplyLockAddAmount adds its amount
        // separately.
        qFilter.and(new QFilter("id", "!=", targetId));
        // 排除指定单据状态
        qFilter.and(new QFilter("billstatus", "not in", UnBillstatus));

        // 其它付款单的实付金额减退款金额 sum
        DynamicObjectCollection casBills = QueryServiceHelper.query("cas_paybill", "id,entry.e_actamt,entry.e_refundamt", new QFilter[]{qFilter});
        // Each row contributes its actual amount minus its refund amount, and no rows gives zero;
        // for example, rows of 300 - 0 and 200 - 50 sum to 450.
        BigDecimal casAmount = casBills.stream().map(dyn -> dyn.getBigDecimal("entry.e_actamt").subtract(dyn.getBigDecimal("entry.e_refundamt"))).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        // Looks up bills generated downstream of this request bill; the cast means the request
        // bill's primary key must be a Long.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pmct_paymentapply", new Long[]{(Long) sourcePkValue});
        // 支付请款单下推的支付确认单
        HashSet<Long> targetPks = targetBills.getOrDefault("pmct_paymentregister", new HashSet<>());
        // 支付确认单上的金额
        BigDecimal paymentAmount = BigDecimal.ZERO;
        // Registers are loaded only when the request bill has downstream payment register bills.
        if (!targetPks.isEmpty()) {
            // 支付确认单，累加关联当前支付请款单分录的本次付款含税金额
            DynamicObject[] paymentBills = QueryDataServiceUtils.loadDyn("pmct_paymentregister", "id,entryentity,entryentity.thispaymentoftaxamount,entryentity.payapplyno", new QFilter[]{new QFilter("id", "in", targetPks.toArray())});
            for (DynamicObject paymentBill : paymentBills) {
                DynamicObjectCollection entries = paymentBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    // A register entry counts only when payapplyno references this same request
                    // entry; entries that reference other entries of the same request bill are
                    // skipped.
                    DynamicObject applyEntry = entry.getDynamicObject("payapplyno");
                    // 关联的是当前支付请款单分录
                    if (applyEntry != null && applyEntry.getPkValue().equals(entryId)) {
                        // Summed across every matching entry of every register, so a register with
                        // two rows for this entry adds both amounts.
                        paymentAmount = paymentAmount.add(entry.getBigDecimal("thispaymentoftaxamount"));
                    }
                }
            }
        }
        // 支付确认单上的金额 + 其它付款单的金额
        return casAmount.add(paymentAmount);
    }

    /**
     * 付款单删除/核销：支付请款单锁定金额减，解锁金额加
     *
     * @param param      反写参数
     * @param sourceBill 支付请款单
     */
    protected void setApplyLockSubtractAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        // Unlike setApplyLockAddAmount, this adjusts the stored values step by step: lock 500 and
        // unlock 500 with a current amount of 200 become lock 300 and unlock 700.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // Must give the same amount that was added when the lock was set, or the lock and unlock
        // amounts drift apart.
        boolean isMultiEntryPush = getMultiEntryPushSysParam();
        // 源单分录行id 本次应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject sourceEntity : sourceEntities) {
            // Only entries referenced by the pay bill are changed; the same duplicate-key rule
            // from toMap applies to the map above.
            if (!map.containsKey(sourceEntity.getLong("id")))
                continue;
            // 多分录下推取分录应付金额，否则取付款单金额
            BigDecimal entryPayAmount = isMultiEntryPush ? map.get(sourceEntity.getLong("id")) : payBill.getAmount();
            // 解锁金额
            BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
            // 锁定金额
            BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
            // 新锁定金额=原锁定金额-当前付款单金额
            sourceEntity.set("entrylockamount", lockAmount.subtract(entryPayAmount));
            // 解锁金额=原解锁金额+当前付款单金额
            sourceEntity.set("entryunlockamount", unlockAmount.add(entryPayAmount));
        }
    }

    /**
     * 付款单付款：反写支付请款单已付金额
     *
     * @param param      反写参数
     * @param sourceBill 支付请款单
     * @return 更新后的合同
     */
    protected DynamicObject[] setApplyPayAddAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        // Raises each matched entry's paid amount, lowers its unpaid amount, updates the
        // tax-exclusive paid amount and payoff flag, and adjusts the contract, then recomputes the
        // bill totals.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        // 本次付款金额 --- 源单分录行id：应付金额
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // Keeps each adjusted contract by primary key, so entries on one contract add up on one
        // object; stays empty when no entry matched.
        Map<Object, DynamicObject> contractMap = new HashMap<>(10);
        boolean isMultiEntryPush = getMultiEntryPushSysParam();
        // 源单分录行id 本次应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        // Adds up the paid amount of every entry, matched or not, to give the bill's
        // allpaidamount.
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            // 支付请款单分录行
            long entryId = sourceEntity.getLong("id");
            if (map.containsKey(entryId)) {
                // 多分录下推取分录应付金额，否则取付款单金额
                BigDecimal entryPayAmount = isMultiEntryPush ? map.get(entryId) : payBill.getAmount();
                // 未实付金额
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                // 已实付含税金额
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");

                // In multi-entry mode an entry that already has a payment and would go above its
                // payable amount is skipped: payable 1000, paid 800 and this 300 give 1100 > 1000,
                // so the entry is not changed. An entry with zero paid is still updated even if it
                // exceeds.
                if (isMultiEntryPush) {
                    // 本次应付含税金额
                    BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                    // 已有付款且加上本次金额将超出本次应付含税金额时，跳过该行
                    if (hasPayAmount.add(entryPayAmount).compareTo(payAbleAmount) > 0 && hasPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // Added here because continue skips the shared accumulation at the end of
                        // the loop body.
                        allPayAmount = allPayAmount.add(hasPayAmount);
                        continue;
                    }
                }
                // 新未实付金额=原未实付金额-本次付款单金额
                sourceEntity.set("entryunpayamount", unPayAmount.subtract(entryPayAmount));
                // 新实际已付款含税本位币= 原实际已付款含税本位币+本次付款单金额
                hasPayAmount = hasPayAmount.add(entryPayAmount);
                // Outside multi-entry mode entryPayAmount is the whole pay bill amount, added to
                // every matched entry.
                sourceEntity.set("entrypaidamount", hasPayAmount);
                // 不含税金额=新实际已付款含税本位币/(1+合同当前税率)
                DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
                BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
                // The entry's current tax rate reference wins; conttaxrate is used only when that
                // reference is empty, and the rate is a percentage.
                BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // Rounded half-up at the currency's amount scale; for example, 113 at 13% gives
                // 113 / 1.13 = 100 at that scale.
                sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
                // 已付金额达到本次应付含税金额时，设置付清标记为true
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Sets the flag only once paid reaches payable; this method never clears it.
                if (payAbleAmount.compareTo(hasPayAmount) <= 0)
                    sourceEntity.set("payoff", true);
                // Each matched entry adjusts its own contract by the same entryPayAmount added to
                // the entry.
                updateContractEntity(sourceEntity, true, entryPayAmount, contractMap);
                // Runs after the entry's paid fields are final, so the helper receives the updated
                // entry.
                PaymentApplyHelper.setCurSpiltPayAmount(sourceEntity);
            }
            // 累计已付（已实付）金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // 支付请款单 累计已付金额
        sourceBill.set("allpaidamount", allPayAmount);
        // 支付请款单：整张单据是否已付清
        boolean isBillPayOff = sourceEntities.stream().allMatch(obj -> obj.getBoolean("payoff"));
        // True only when every entry is flagged paid off; a bill with no entries also counts as
        // paid off because allMatch is true on an empty stream.
        sourceBill.set("billpayoff", isBillPayOff);
        return contractMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 修改上游合同的“累计实际已付款含税金额”、“累计实际已付款不含税金额”字段的值。
     * 累计实际付款不含税金额按 付款金额/（1+合同当前税率）计算。当前税率取支付请款单分录中的合同当前税率，
     * 如果此字段值为空取合同税率
     *
     * @param sourceEntity 支付请款单行
     * @param isAdd        true（增加）、false（减少）
     * @param payAmount    本次付款金额
     * @param contractMap  本次已调整的合同（主键：合同）
     * @return 上游合同 （pmct_outcontract）
     */
    protected DynamicObject updateContractEntity(DynamicObject sourceEntity, boolean isAdd, BigDecimal payAmount, Map<Object, DynamicObject> contractMap) {
        // Only the reference on the entry is used; the full contract is loaded next so the totals
        // start from stored values.
        DynamicObject contract = sourceEntity.getDynamicObject("entrycontract");
        if (contract != null) {
            // Loaded only for the first entry on the contract and kept in contractMap, so the next
            // entry on it starts from the updated totals.
            contract = contractMap.computeIfAbsent(contract.getPkValue(), pk -> BusinessDataServiceHelper.loadSingle(pk, "pmct_outcontract"));
            DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
            // 合同当前税率
            DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
            // 合同税率
            BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
            // 取支付请款单分录中的合同当前税率，如果此字段值为空取合同税率
            BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
            // 不含税金额.本次付款金额/(1+合同当前税率)
            BigDecimal payNoTaxAmount = payAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP);
            // Example: paying 113 at a 13% rate adds 113 to totalrealoftaxamount and 100 to
            // totalrealamount; isAdd false subtracts the same amounts.
            if (isAdd) {
                // 累计实际已付款含税金额 = 累计实际已付款含税金额 + 本次付款金额
                contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(payAmount));
                // 累计实际已付款不含税金额=累计实际已付款不含税金额 +不含税
                contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(payNoTaxAmount));
            } else {
                // 累计实际已付款含税金额 = 累计实际已付款含税金额 - 本次付款金额
                contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(payAmount));
                // 累计实际已付款不含税金额=累计实际已付款不含税金额 -不含税
                contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(payNoTaxAmount));
            }
        } else {
            // An entry without a contract stops the whole write-back with this message.
            throw new KDBizException(ResManager.loadKDString("合同为空，反写数据异常，请检查反写的合同支付请款单分录的合同数据。",
                    "PaymentApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
        }
        return contract;
    }

    /**
     * 付款单取消付款：反写支付请款单已付金额
     *
     * @param param      反写参数
     * @param sourceBill 支付请款单
     * @return 更新后的合同
     */
    protected DynamicObject[] setApplyPaySubtractAmount(BillWriteBackParam param, DynamicObject sourceBill) {
        // Reverses setApplyPayAddAmount for each matched entry: paid down, unpaid up, payoff
        // cleared when below payable, contract totals lowered.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        Map<Object, DynamicObject> contractMap = new HashMap<>(10);
        boolean isMultiEntryPush = getMultiEntryPushSysParam();
        // 源单分录行id 本次应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            // 支付请款单分录行
            long entryId = sourceEntity.getLong("id");
            if (map.containsKey(entryId)) {
                // 多分录下推取分录应付金额，否则取付款单金额
                BigDecimal entryPayAmount = isMultiEntryPush ? map.get(entryId) : payBill.getAmount();
                // 未实付金额
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                // 已实付含税金额
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");

                // In multi-entry mode an entry whose paid amount would become negative is skipped:
                // paid 100 and this 200 leave the entry unchanged.
                if (isMultiEntryPush) {
                    // 扣减后已付金额为负时，跳过该行
                    if (hasPayAmount.subtract(entryPayAmount).compareTo(BigDecimal.ZERO) < 0) {
                        // Added here because continue skips the shared accumulation at the end of
                        // the loop.
                        allPayAmount = allPayAmount.add(hasPayAmount);
                        continue;
                    }
                }

                // 新未实付金额=原未实付金额+本次付款单金额
                sourceEntity.set("entryunpayamount", unPayAmount.add(entryPayAmount));
                // 新实际已付款含税本位币= 原实际已付款含税本位币-本次付款单金额
                hasPayAmount = hasPayAmount.subtract(entryPayAmount);
                // Outside multi-entry mode the paid amount can go negative here; amountValidate
                // then decides whether the operation fails.
                sourceEntity.set("entrypaidamount", hasPayAmount);
                // 不含税金额=新实际已付款含税本位币/(1+合同当前税率)
                if (hasPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
                    BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
                    BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
                    DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                    sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
                } else {
                    // A zero or negative paid amount gets a tax-exclusive amount of exactly zero
                    // instead of being divided.
                    sourceEntity.set("entrypaidexcltaxamount", BigDecimal.ZERO);
                }
                // 已付金额小于本次应付含税金额时，取消付清标记
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Clears both the entry and the bill flag when paid falls below payable; this
                // method never sets either flag to true.
                if (payAbleAmount.compareTo(hasPayAmount) > 0) {
                    sourceEntity.set("payoff", false);
                    sourceBill.set("billpayoff", false);
                }
                // Here the helper runs before the contract update, whereas in setApplyPayAddAmount
                // it runs after; both see the final entry amounts.
                PaymentApplyHelper.setCurSpiltPayAmount(sourceEntity);
                updateContractEntity(sourceEntity, false, entryPayAmount, contractMap);
            }
            // 累计已付（已实付）金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // 支付请款单 累计已付金额
        sourceBill.set("allpaidamount", allPayAmount);
        // Every contract adjusted by a matched entry, or none when nothing matched.
        return contractMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 按操作类型校验支付请款单分录金额
     *
     * @param param      反写参数
     * @param sourceBill 支付请款单
     */
    protected void amountValidate(BillWriteBackParam param, DynamicObject sourceBill) {
        // Picks the rule set by operation key and checks every request entry referenced by the pay
        // bill, gathering messages before throwing once.
        BillWriteBackParam.BillInfo payBill = param.getBill();
        DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
        // 源单分录行id：应付金额
        Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_payableamt")));
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        StringBuilder stringBuilder = new StringBuilder();
        boolean isError = false;
        // Compared as literal strings for save, audit, unaudit, unsubmit and submit, and through
        // BillWriteBackOperateEnum values for the other operations. A validate-only operation is
        // checked by the rules of the operation it validates.
        String opKey = param.getOperate().replaceFirst("validate$", "");
        for (DynamicObject sourceEntity : sourceEntities) {
            // Entries not referenced by the pay bill are not checked.
            if (!map.containsKey(sourceEntity.getLong("id")))
                continue;
            // 已实付含税金额
            BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
            // 未实付金额
            BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
            // 本次应付含税金额
            BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
            // 锁定金额
            BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
            // 解锁金额
            BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");

            // The amounts logged are the values after the caller's mutation, which helps trace why
            // a check failed.
            logger.info("amountValidate entryId={}, opKey={}, hasPayAmount={}, unPayAmount={}, payAbleAmount={}, lockAmount={}, unlockAmount={}", sourceEntity.getLong("id"), opKey, hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount);
            // Any operation key not listed below is not checked by any rule set here.
            if (opKey.equals("save") || opKey.equals("audit") || opKey.equals("unaudit") || opKey.equals("unsubmit") || opKey.equals("submit")) {
                isError |= saveAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder);
            } else if (opKey.equals(BillWriteBackOperateEnum.PAY.getValue())) {
                isError |= payAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder);
            } else if (opKey.equals(BillWriteBackOperateEnum.CANCELPAY.getValue())) {
                isError |= cancelPayAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder);
            } else if (opKey.equals(BillWriteBackOperateEnum.DELETE.getValue()) || opKey.equals(BillWriteBackOperateEnum.CHARGEBACK.getValue())) {
                isError |= delAndChargeBackAmountValidate(hasPayAmount, unPayAmount, payAbleAmount, lockAmount, unlockAmount, stringBuilder);
            }
        }
        // One message is appended for each failing entry, so the thrown text can repeat the same
        // sentence.
        if (isError)
            throw new KDBizException(stringBuilder.toString());
    }

    /**
     * 支付请款单 保存、提交、撤销提交、撤审的 金额校验
     * <p>
     * 已实付含税金额等于本次应付金额或未实付金额为0时不校验；
     * 否则锁定金额、已实付含税金额不能超出本次应付金额，解锁金额、未实付金额不能小于0（本次应付金额为负时方向相反）
     *
     * @param hasPayAmount   已实付含税金额
     * @param unPayAmount    未实付金额
     * @param needPayAmount  本次应付金额
     * @param lockAmount     锁定金额
     * @param unlockAmount   解锁金额
     * @param stringBuilder  提示信息
     * @return 是否校验不通过
     */
    protected boolean saveAmountValidate(BigDecimal hasPayAmount, BigDecimal unPayAmount,
                                         BigDecimal needPayAmount, BigDecimal lockAmount,
                                         BigDecimal unlockAmount, StringBuilder stringBuilder) {
        // Returns true when the check fails, and the caller then throws.
        boolean isError = false;
        // Passes without further checks when paid equals payable or unpaid is zero; for example,
        // payable 1000 and paid 1000 passes even when lock exceeds 1000.
        if (hasPayAmount.compareTo(needPayAmount) == 0 || unPayAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            if (lockAmount.compareTo(needPayAmount) > 0 || unlockAmount.compareTo(BigDecimal.ZERO) < 0
                    || hasPayAmount.compareTo(needPayAmount) > 0 || unPayAmount.compareTo(BigDecimal.ZERO) < 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
            // A negative payable is a reverse entry, so every comparison is flipped: for payable
            // -500, lock -600 fails because it is below -500.
            if (lockAmount.compareTo(needPayAmount) < 0 || unlockAmount.compareTo(BigDecimal.ZERO) > 0
                    || hasPayAmount.compareTo(needPayAmount) < 0 || unPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        }
        return isError;
    }

    /**
     * 支付请款单付款 金额校验
     *
     * @param hasPayAmount   已实付含税金额
     * @param unPayAmount    未实付金额
     * @param needPayAmount  本次应付金额
     * @param lockAmount     锁定金额
     * @param unlockAmount   解锁金额
     * @param stringBuilder  提示信息
     * @return 是否校验不通过
     */
    protected boolean payAmountValidate(BigDecimal hasPayAmount, BigDecimal unPayAmount, BigDecimal needPayAmount,
                                        BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        // Only paid, unpaid and lock are compared here; the unlock amount is not part of this
        // check.
        boolean isError = false;
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            // Example: payable 1000 with paid 1100 after the pay step, or unpaid -100, fails.
            if (hasPayAmount.compareTo(needPayAmount) > 0 || unPayAmount.compareTo(BigDecimal.ZERO) < 0 || lockAmount.compareTo(BigDecimal.ZERO) < 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
            // Mirrored for negative payable: paid below payable, positive unpaid or positive lock
            // fails.
            if (hasPayAmount.compareTo(needPayAmount) < 0 || unPayAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(BigDecimal.ZERO) > 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        }
        return isError;
    }

    /**
     * 支付请款单取消付款 金额校验
     *
     * @param hasPayAmount   已实付含税金额
     * @param unPayAmount    未实付金额
     * @param needPayAmount  本次应付金额
     * @param lockAmount     锁定金额
     * @param unlockAmount   解锁金额
     * @param stringBuilder  提示信息
     * @return 是否校验不通过
     */
    protected boolean cancelPayAmountValidate(BigDecimal hasPayAmount, BigDecimal unPayAmount, BigDecimal needPayAmount, BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
        boolean isError = false;
        // After a cancel the unpaid amount may not exceed payable, paid may not go negative, and
        // lock may not exceed payable.
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            if (unPayAmount.compareTo(needPayAmount) > 0 || hasPayAmount.compareTo(BigDecimal.ZERO) < 0 || (lockAmount.compareTo(needPayAmount) > 0)) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
            // Mirrored for negative payable amounts.
            if (unPayAmount.compareTo(needPayAmount) < 0 || hasPayAmount.compareTo(BigDecimal.ZERO) > 0 || lockAmount.compareTo(needPayAmount) < 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }

        }
        return isError;
    }

    /**
     * 支付请款单删除、核销 金额校验
     *
     * @param hasPayAmount   已实付含税金额
     * @param unPayAmount    未实付金额
     * @param needPayAmount  本次应付金额
     * @param lockAmount     锁定金额
     * @param unlockAmount   解锁金额
     * @param stringBuilder  提示信息
     * @return 是否校验不通过
     */
    protected boolean delAndChargeBackAmountValidate(BigDecimal hasPayAmount, BigDecimal unPayAmount,
                                                     BigDecimal needPayAmount, BigDecimal lockAmount,
                                                     BigDecimal unlockAmount, StringBuilder stringBuilder) {
        // After delete or chargeback the lock may not go negative and unlock may not exceed
        // payable.
        boolean isError = false;
        if (needPayAmount.compareTo(BigDecimal.ZERO) >= 0) {
            if (lockAmount.compareTo(BigDecimal.ZERO) < 0 || unlockAmount.compareTo(needPayAmount) > 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        } else if (needPayAmount.compareTo(BigDecimal.ZERO) < 0) {
            // For negative payable this checks paid and unpaid instead of lock and unlock.
            if (hasPayAmount.compareTo(BigDecimal.ZERO) > 0 || unPayAmount.compareTo(needPayAmount) < 0) {
                isError = true;
                stringBuilder.append(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
            }
        }
        return isError;
    }

    /**
     * 支付请款单 付款单退单、重开单 金额校验
     *
     * @param param          反写信息
     * @param sourceBillList 反写后的源单
     */
    protected void reFundAndReNoteAmountValidate(RefundRenoteOrCancelParam param, List<DynamicObject> sourceBillList) {
        // Rebuilds, for each refunded pay bill, a map from request entry id to refund amount and
        // checks every adjusted entry it names, throwing on the first failure.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                // Stays 0 when no source info is of pmct_paymentapply type, so that refund entry
                // is keyed under 0.
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        // findFirst().get() throws NoSuchElementException when the source entry pk
                        // list is empty; only the first pk is used.
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                // The key is a boxed Long, so it matches entry primary keys that are Long values.
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    // refundAmountMap的key 与 sourceEntity.getPkValue() 类型是Object, 故使用Object作为key
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        // 已实付含税金额
                        BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                        // 未实付金额
                        BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                        // 本次应付含税金额
                        BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                        // 解锁金额
                        BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                        // The first block acts only for non-negative payable amounts: unlock over
                        // payable, negative paid or unpaid over payable fails.
                        if (!(payAbleAmount.compareTo(BigDecimal.ZERO) >= 0)) {
                        } else if (unlockAmount.compareTo(payAbleAmount) > 0 || hasPayAmount.compareTo(BigDecimal.ZERO) < 0
                                || unPayAmount.compareTo(payAbleAmount)>0) {
                            // Throws at the first failing entry instead of collecting messages as
                            // amountValidate does.
                            throw new KDBizException(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
                        }
                        // The second block acts only for negative payable amounts, with every
                        // comparison reversed.
                        if (payAbleAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        } else if (unlockAmount.compareTo(payAbleAmount) < 0
                                || hasPayAmount.compareTo(BigDecimal.ZERO) > 0 || unPayAmount.compareTo(payAbleAmount)<0) {
                            throw new KDBizException(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
                        }
                    }
                }
            }
        }

    }

    /**
     * 支付请款单 付款单取消退单、取消重开单 金额校验
     *
     * @param param            反写信息
     * @param sourceBillList 反写后的源单
     */
    protected void cancelReFundAndReNoteAmountValidate(RefundRenoteOrCancelParam param, List<DynamicObject> sourceBillList) {
        // Same map building as the refund check, but applied to amounts after the refund has been
        // added back.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        // 已实付含税金额
                        BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                        // 未实付金额
                        BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                        // 本次应付含税金额
                        BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                        // 解锁金额
                        BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                        // For non-negative payable, negative unlock, negative unpaid or paid over
                        // payable fails.
                        if (payAbleAmount.compareTo(BigDecimal.ZERO) >= 0) {
                            if (unlockAmount.compareTo(BigDecimal.ZERO) < 0 || unPayAmount.compareTo(BigDecimal.ZERO) < 0 || hasPayAmount.compareTo(payAbleAmount) > 0) {
                                throw new KDBizException(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                        "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
                            }
                        }
                        // For negative payable, the mirrored comparisons fail.
                        if (payAbleAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        } else if (unlockAmount.compareTo(BigDecimal.ZERO) > 0 || unPayAmount.compareTo(BigDecimal.ZERO) > 0 || hasPayAmount.compareTo(payAbleAmount) < 0) {
                            throw new KDBizException(ResManager.loadKDString("上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。",
                                    "PaymentApplyBillWriteBackService_6", "pmgt-pmbs-mservice"));
                        }
                    }
                }
            }
        }

    }

    /**
     * 付款单退单、重开单及其撤销 反写支付请款单
     *
     * @param param    反写参数
     * @param isRefund true（退单/重开单）、false（撤销）
     * @return 反写后的支付请款单
     */
    protected List<DynamicObject> setRefundAmountToSourceBill(RefundRenoteOrCancelParam param, boolean isRefund) {
        // Groups adjustments by request bill primary key so several refund entries against the
        // same bill all land on one object.
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        Map<Object, DynamicObject> sourceBillMap = new HashMap<>(10);
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            // Refund infos for any other target bill type are ignored.
            if ("cas_paybill".equals(refundPayBillInfo.getTargetBillType())) {
                List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
                // Collectors.toMap throws IllegalStateException if two refund entries carry the
                // same target entry primary key.
                Map<Object, BigDecimal> refundAmountMap = refundEntryInfoList.stream().collect(Collectors.toMap(RefundEntryInfo::getTargetEntryPk, RefundEntryInfo::getRefundAmt));
                // Maps each pay entry primary key to its loaded request bill; when no request bill
                // is found the whole refund info is skipped.
                Map<Long, DynamicObject> sourceEntityMap = getRefundSourceBillInfo(refundPayBillInfo);
                if (sourceEntityMap.isEmpty()) {
                    continue;
                }
                for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                    List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                    // Refund entries without source info have no request entry to adjust.
                    if (sourceBillInfos == null || sourceBillInfos.size() == 0) {
                        continue;
                    }
                    Long entryPKValue = refundEntryInfo.getTargetEntryPk();
                    // Pay entries with no request bill in the map are skipped.
                    DynamicObject sourceBill = sourceEntityMap.get(entryPKValue);
                    if (sourceBill == null) {
                        continue;
                    }
                    long sourceEntryId = 0L;
                    // When several pmct_paymentapply sources are listed, the last one sets
                    // sourceEntryId.
                    for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                        if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                            sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                        }
                    }
                    // Reuses the already adjusted copy; without this, a second refund on the same
                    // bill would start from a fresh load and overwrite the first adjustment.
                    if (sourceBillMap.containsKey(sourceBill.getPkValue())) {
                        sourceBill = sourceBillMap.get(sourceBill.getPkValue());
                    }
                    if (isRefund) {
                        sourceEntryRefund(sourceBill, refundAmountMap.get(entryPKValue), sourceEntryId);
                    } else {
                        sourceEntryCancelRefund(sourceBill, refundAmountMap.get(entryPKValue), sourceEntryId);
                    }
                    // The stored object is the one just adjusted, so later refund entries for the
                    // bill build on it.
                    sourceBillMap.put(sourceBill.getPkValue(), sourceBill);
                }

            }
        }
        // The returned order follows HashMap iteration, not input order.
        return new ArrayList<>(sourceBillMap.values());
    }

    /**
     * 分录退款，退单，重开单
     *
     * @param sourceBill   支付请款单
     * @param refundAmount 退款金额
     * @param sourceEntryId  支付请款单分录id
     */
    protected void sourceEntryRefund(DynamicObject sourceBill, BigDecimal refundAmount, Long sourceEntryId) {
        // Uses the refund amount's absolute value, so a refund of -300 or 300 gives the same
        // result: lock 500 becomes 200, unlock 500 becomes 800, unpaid 200 becomes 500 and paid
        // 800 becomes 500.
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            // Compares Long with Long by value; an id of 0 from a refund without a request source
            // matches no normal entry, so then only allpaidamount is recomputed.
            if (sourceEntryId.equals(sourceEntity.getLong("id"))) {
                // 未实付金额
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                // 已实付含税金额
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                // 锁定金额
                BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
                // 解锁金额
                BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                // 锁定金额减退款金额
                sourceEntity.set("entrylockamount", lockAmount.subtract(refundAmount.abs()));
                // 解锁金额加退款金额
                sourceEntity.set("entryunlockamount", unlockAmount.add(refundAmount.abs()));
                // 未实付金额加退款金额
                sourceEntity.set("entryunpayamount", unPayAmount.add(refundAmount.abs()));
                // 已实付金额减退款金额
                hasPayAmount = hasPayAmount.subtract(refundAmount.abs());
                // The new paid amount drives both the tax-exclusive amount and the payoff check
                // below.
                sourceEntity.set("entrypaidamount", hasPayAmount);
                // 不含税金额=新实际已付款含税本位币/(1+合同当前税率)
                if (hasPayAmount.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
                    BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
                    BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
                    DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                    sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
                } else {
                    sourceEntity.set("entrypaidexcltaxamount", BigDecimal.ZERO);
                }
                // 已付金额小于本次应付含税金额时，取消付清标记
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Clears both the entry and bill paid-off flags once paid drops below payable;
                // refunds never set them.
                if (payAbleAmount.compareTo(hasPayAmount) > 0) {
                    sourceEntity.set("payoff", false);
                    sourceBill.set("billpayoff", false);
                }
                // Runs after all paid fields are updated, so the helper sees the post-refund
                // entry.
                PaymentApplyHelper.setCurSpiltPayAmount(sourceEntity);
            }
            // 支付请款单累计已付含税本位币
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // Recomputed from every entry, not just the refunded one, so it always matches the current
        // entry values.
        sourceBill.set("allpaidamount", allPayAmount);
    }

    /**
     * 分录取消退款，取消退单，取消重开单
     *
     * @param sourceBill   支付请款单
     * @param refundAmount 退款金额
     * @param sourceEntryId  支付请款单分录id
     */
    protected void sourceEntryCancelRefund(DynamicObject sourceBill, BigDecimal refundAmount, Long sourceEntryId) {
        // Undoes sourceEntryRefund for one entry by applying the absolute refund amount in the
        // opposite direction to lock, unlock, unpaid and paid.
        DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
        BigDecimal allPayAmount = BigDecimal.ZERO;
        for (DynamicObject sourceEntity : sourceEntities) {
            if (sourceEntryId.equals(sourceEntity.getLong("id"))) {
                // 未实付金额
                BigDecimal unPayAmount = sourceEntity.getBigDecimal("entryunpayamount");
                // 已实付金额
                BigDecimal hasPayAmount = sourceEntity.getBigDecimal("entrypaidamount");
                // 锁定含税金额
                BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
                // 解锁含税金额
                BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
                // 锁定含税金额加退款金额
                sourceEntity.set("entrylockamount", lockAmount.add(refundAmount.abs()));
                // 解锁含税金额减退款金额
                sourceEntity.set("entryunlockamount", unlockAmount.subtract(refundAmount.abs()));
                // 未实付金额减退款金额
                sourceEntity.set("entryunpayamount", unPayAmount.subtract(refundAmount.abs()));
                // 已实付含税本位币加退款金额
                hasPayAmount = hasPayAmount.add(refundAmount.abs());
                // Example: paid 500 plus refund 300 gives 800, which then sets the tax-exclusive
                // amount and, when it reaches payable, the payoff flag.
                sourceEntity.set("entrypaidamount", hasPayAmount);

                // 不含税金额=新实际已付款含税本位币/(1+合同当前税率)
                DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
                BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
                BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
                DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                // There is no zero guard here as in the refund path; zero paid simply divides to
                // zero.
                sourceEntity.set("entrypaidexcltaxamount", hasPayAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
                // 已付金额达到本次应付含税金额时，设置付清标记为true
                BigDecimal payAbleAmount = sourceEntity.getBigDecimal("thispayableamount");
                // Sets the flag only; a cancel never clears it.
                if (payAbleAmount.compareTo(hasPayAmount) <= 0)
                    sourceEntity.set("payoff", true);
                PaymentApplyHelper.setCurSpiltPayAmount(sourceEntity);
            }
            // 累计已付（已实付）金额
            allPayAmount = allPayAmount.add(sourceEntity.getBigDecimal("entrypaidamount"));
        }
        // 支付请款单累计已付含税本位币
        sourceBill.set("allpaidamount", allPayAmount);
        // 支付请款单是否全部付款完毕
        boolean isBillPayOff = sourceEntities.stream().allMatch(obj -> obj.getBoolean("payoff"));
        // Recomputed from all entries, so the bill flag becomes true only when every entry is paid
        // off.
        sourceBill.set("billpayoff", isBillPayOff);
    }

    /**
     * 按付款单分录id获取其来源的支付请款单
     *
     * @param refundPayBillInfo 退单付款单信息
     * @return 付款单分录id：支付请款单
     */
    protected Map<Long, DynamicObject> getRefundSourceBillInfo(RefundPayBillInfo refundPayBillInfo) {
        // Resolves the request bills behind a refund's pay entries and keys each loaded bill by
        // the pay entry primary key that referenced it.
        Map<Long, DynamicObject> resultMap = new HashMap<>(10);
        List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
        Map<Long, Long> pkIdMap = new HashMap<>(10);
        for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
            Long targetEntryPk = refundEntryInfo.getTargetEntryPk();
            List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
            for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                    // Keyed by pay entry primary key, so pay entries that share a request bill
                    // each keep it.
                    pkIdMap.put(targetEntryPk, sourceBillInfo.getSourcePk());
                }
            }
        }
        if (!pkIdMap.isEmpty()) {
            // The distinct request bills are loaded in one call using their full entity type.
            DynamicObject[] payApplyBills = QueryDataServiceUtils.loadDyn(new HashSet<>(pkIdMap.values()).toArray(), EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
            for (DynamicObject payApplyBill : payApplyBills) {
                // Gives each pay entry key that setRefundAmountToSourceBill looks up its request
                // bill.
                pkIdMap.forEach((targetEntryPk, sourcePk) -> {
                    if (sourcePk.equals(payApplyBill.getPkValue())) {
                        resultMap.put(targetEntryPk, payApplyBill);
                    }
                });
            }
        }
        return resultMap;

    }

    /**
     * 批量修改合同累计实际付款金额
     *
     * @param param          反写参数
     * @param sourceBillList 支付请款单
     * @param isAdd          true（增加）、false（减少）
     * @return 更新后的合同
     */
    protected List<DynamicObject> batchUpdateContractEntity(RefundRenoteOrCancelParam param, List<DynamicObject> sourceBillList, boolean isAdd) {
        // Adjusts contract cumulative paid totals for every refunded request entry, keeping one
        // contract object per contract primary key.
        Map<Object, DynamicObject> contractMap = new HashMap<>(10);
        Set<Object> contractIds = new HashSet<>();
        for (DynamicObject sourceBill : sourceBillList) {
            DynamicObjectCollection sourceBillEntry = sourceBill.getDynamicObjectCollection("entryentity");
            if (sourceBillEntry.size() > 0) {
                // Every entry of every adjusted bill must reference a contract here; a null
                // reference causes a NullPointerException.
                contractIds.addAll(sourceBillEntry.stream().map(obj -> obj.getDynamicObject("entrycontract").getPkValue()).collect(Collectors.toSet()));
            }
        }
        // Contracts are loaded in one batch, so all adjustments below start from stored totals.
        DynamicObject[] contracts = QueryDataServiceUtils.loadDyn(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        // With no contracts loaded an empty list is returned and no contract totals change.
        if (contracts.length == 0) {
            return new ArrayList<>(10);
        }
        // Collectors.toMap needs unique primary keys, which a load by distinct ids provides.
        Map<Object, DynamicObject> contractObjMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, obj -> obj));
        List<RefundPayBillInfo> refundPayBillInfoList = param.getRefundPayInfos();
        for (RefundPayBillInfo refundPayBillInfo : refundPayBillInfoList) {
            List<RefundEntryInfo> refundEntryInfoList = refundPayBillInfo.getEntryInfos();
            Map<Object, BigDecimal> refundAmountMap = new HashMap<>(10);
            for (RefundEntryInfo refundEntryInfo : refundEntryInfoList) {
                List<SourceBillInfo> sourceBillInfos = refundEntryInfo.getSourceInfos();
                long sourceEntryId = 0L;
                for (SourceBillInfo sourceBillInfo : sourceBillInfos) {
                    if ("pmct_paymentapply".equals(sourceBillInfo.getSourceEntity())) {
                        // Same first-pk rule as the validators; without a pmct_paymentapply source
                        // the refund is keyed under 0.
                        sourceEntryId = sourceBillInfo.getSourceEntryPks().stream().findFirst().get();
                    }
                }
                refundAmountMap.put(sourceEntryId, refundEntryInfo.getRefundAmt());
            }
            for (DynamicObject source : sourceBillList) {
                DynamicObjectCollection sourceEntities = source.getDynamicObjectCollection("entryentity");
                for (DynamicObject sourceEntity : sourceEntities) {
                    // refundAmountMap的key 与 sourceEntity.getPkValue() 类型是Object, 故使用Object作为key
                    if (refundAmountMap.containsKey(sourceEntity.getPkValue())) {
                        // 获取该支付请款单分录对应的合同
                        DynamicObject contract = contractObjMap.get(sourceEntity.getDynamicObject("entrycontract").getPkValue());
                        if (contract != null) {
                            // Continues from the already adjusted contract so several entries on
                            // one contract accumulate.
                            if (contractMap.containsKey(contract.getPkValue())) {
                                contract = contractMap.get(contract.getPkValue());
                            }
                            // 合同币种
                            DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
                            // 合同当前税率
                            DynamicObject newRate = sourceEntity.getDynamicObject("taxrate");
                            // 合同税率
                            BigDecimal oldRate = sourceEntity.getBigDecimal("conttaxrate");
                            // 取支付请款单分录中的合同当前税率，如果此字段值为空取合同税率
                            BigDecimal contractTaxRate = newRate != null ? newRate.getBigDecimal("taxrate") : oldRate;
                            // 退款金额的绝对值
                            BigDecimal payAmount = refundAmountMap.get(sourceEntity.getPkValue()).abs();
                            // Example: refund -113 at 13% becomes 113 with a tax-exclusive part of
                            // 100, which is added to or subtracted from the contract totals.
                            BigDecimal payNoTaxAmount = payAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100))), CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP);
                            if (isAdd) {
                                // 累计实际已付款含税金额 = 累计实际已付款含税金额 + 退款金额
                                contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(payAmount));
                                // 累计实际已付款不含税金额=累计实际已付款不含税金额 +不含税
                                contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(payNoTaxAmount));
                            } else {
                                contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(payAmount));
                                // 累计实际已付款不含税金额=累计实际已付款不含税金额 -不含税
                                contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(payNoTaxAmount));
                            }
                            // Stored back so the next entry on this contract starts from the
                            // updated totals.
                            contractMap.put(contract.getPkValue(), contract);
                        } else {
                            // A contract referenced by an entry but not found by the batch load
                            // stops the write-back.
                            throw new KDBizException(ResManager.loadKDString("合同为空，反写数据异常，请检查反写的合同支付请款单分录的合同数据。",
                                    "PaymentApplyBillWriteBackService_4", "pmgt-pmbs-mservice"));
                        }
                    }
                }
            }
        }
        // Only contracts that were actually adjusted are returned for saving.
        return new ArrayList<>(contractMap.values());
    }

    /**
     * 获取支付请款单
     *
     * @param payBillInfo 付款单信息
     * @return 支付请款单
     */
    @Override
    protected DynamicObject getSourceBill(BillWriteBackParam.BillInfo payBillInfo) {
        // Loads the full request bill named by the pay bill info, so write-backs start from its
        // stored values.
        return BusinessDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "pmct_paymentapply");
    }

    /**
     * 获取支付请款单的币种ID
     *
     * @param sourceBill 支付请款单
     * @return 币种ID
     */
    @Override
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // The request bill must have a currency; a missing one causes a NullPointerException.
        return sourceBill.getDynamicObject("currency").getLong("id");
    }

    /**
     * 更新项目台账
     *
     * @param sourceBill 支付请款单
     */
    @Override
    protected void collectItemBook(DynamicObject sourceBill) {
        // Recomputes each referenced project item's paid amount from the database and saves the
        // items immediately.
        List<DynamicObject> itemList = new ArrayList<>(10);
        // 获取支付请款单所有分录
        DynamicObjectCollection entryEntity = sourceBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            // 获取到分录中的支出合同项目
            DynamicObject payItem = entry.getDynamicObject("payitem");
            // Entries without a project item are skipped.
            if (payItem == null) continue;
            // 获取项目的已付金额
            BigDecimal paidAmount = getPaymentApplyPaidAmountByItemId(payItem.getLong("id"));
            // The total comes only from audited request bills, so in-memory changes not yet saved
            // are not included.
            payItem.set("paidamount", paidAmount);
            // An item shared by several entries is added and saved once per entry, each time with
            // the same recomputed total.
            itemList.add(payItem);
        }
        // 直接保存项目
        SaveServiceHelper.save(itemList.toArray(new DynamicObject[0]));
    }

    /**
     * 收集支付请款单分录的项目，并重算项目已付金额
     *
     * @param sourceBillList 支付请款单
     * @return 项目集合
     */
    protected Set<DynamicObject> collectItemBook(List<DynamicObject> sourceBillList) {
        // Unlike the single-bill version, this uses the in-memory entry paid amounts so unsaved
        // refund adjustments are counted.
        Set<DynamicObject> itemSet = new HashSet<>(10);
        Map<Object, BigDecimal> sourceEntryAmtMap = new HashMap<>(10);
        for (DynamicObject paymentApply : sourceBillList) {
            // 获取支付请款单所有分录
            DynamicObjectCollection entryEntity = paymentApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // 获取到分录中的支出合同项目
                DynamicObject payItem = entry.getDynamicObject("payitem");
                if (payItem != null) {
                    // Keeps the entry's adjusted paid amount under its primary key for
                    // setItemPaidAmountByItemId to prefer over stored values.
                    itemSet.add(payItem);
                    // 获取已支付含税金额
                    sourceEntryAmtMap.put(entry.getPkValue(), entry.getBigDecimal("entrypaidamount"));
                }
            }
        }
        // Sets paidamount on the collected item objects; the caller saves them as part of its
        // batch update.
        setItemPaidAmountByItemId(itemSet, sourceEntryAmtMap);
        return itemSet;
    }

    /**
     * 根据支出合同项目获取已付金额
     *
     * @param itemId 支出合同项目id
     * @return 已付金额
     */
    protected BigDecimal getPaymentApplyPaidAmountByItemId(Long itemId) {
        // 支出合同项目：itemId 状态：已审核
        QFilter itemIdFilter = new QFilter("entryentity.payitem", "=", itemId);
        // Only audited request bills count toward an item's paid amount.
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // This first query gets ids only; the full bills are loaded next to read every entry.
        DynamicObject[] list = QueryDataServiceUtils.loadDyn("pmct_paymentapply", "id", new QFilter[]{itemIdFilter, statusFilter});
        // 所有查询出来的支付请款单id
        Object[] pkArray = Arrays.stream(list).map(dyn -> dyn.get("id")).toArray();
        // 所有支付请款单dyn集合
        DynamicObject[] paymentApplyList = QueryDataServiceUtils.loadDyn(pkArray, EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        BigDecimal paidAmount = BigDecimal.ZERO;
        // 累加该项目所在分录的已付金额
        for (DynamicObject apply : paymentApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject payItem = info.getDynamicObject("payitem");
                // The long id is compared with the unboxed Long itemId, so the match is by value.
                if (payItem != null && payItem.getLong("id") == itemId) {
                    paidAmount = paidAmount.add(info.getBigDecimal("entrypaidamount"));
                }
            }
        }
        // Zero when no audited request bill references the item.
        return paidAmount;
    }

    /**
     * 设置分录-项目中带出来的-已付金额
     *
     * @param itemSet           项目集合
     * @param sourceEntryAmtMap 当前操作的支付请款单分录的已支付含税金额
     */
    protected void setItemPaidAmountByItemId(Set<DynamicObject> itemSet, Map<Object, BigDecimal> sourceEntryAmtMap) {
        // Sums paid amounts per item over all audited request bills, using the adjusted amount for
        // entries currently being written back.
        Map<Object, BigDecimal> payItemMap = new HashMap<>(10);
        Set<Object> pkValues = itemSet.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 支出合同项目：itemId 状态：已审核
        QFilter itemIdFilter = new QFilter("entryentity.payitem", "in", pkValues);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // A request bill that is not audited is not queried, so its entries contribute nothing
        // even if they appear in sourceEntryAmtMap.
        DynamicObjectCollection list = QueryServiceHelper.query("pmct_paymentapply", "id", new QFilter[]{itemIdFilter, statusFilter});
        // 所有查询出来的支付请款单id
        Object[] pkArray = list.stream().map(dyn -> dyn.get("id")).toArray();
        // 所有支付请款单dyn集合
        DynamicObject[] paymentApplyList = QueryDataServiceUtils.loadDyn(pkArray, EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
        // 按项目累加分录的已付金额
        for (DynamicObject apply : paymentApplyList) {
            DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
            for (DynamicObject info : entryEntity) {
                DynamicObject payItem = info.getDynamicObject("payitem");
                BigDecimal paidAmount = info.getBigDecimal("entrypaidamount");
                // 如果该行信息是当前需要操作的支付请款单行，那么使用操作之后的已付金额
                if (sourceEntryAmtMap.containsKey(info.getPkValue())) {
                    paidAmount = sourceEntryAmtMap.get(info.getPkValue());
                }
                // Entries without an item are ignored, even after their amount has been looked up.
                if (payItem != null) {
                    if (payItemMap.containsKey(payItem.getPkValue())) {
                        payItemMap.put(payItem.getPkValue(), payItemMap.get(payItem.getPkValue()).add(paidAmount));
                    } else {
                        payItemMap.put(payItem.getPkValue(), paidAmount);
                    }
                }
            }
        }
        // Items with no audited request bill keep their previous paidamount rather than being set
        // to zero.
        for (DynamicObject item : itemSet) {
            if (payItemMap.containsKey(item.getPkValue())) {
                item.set("paidamount", payItemMap.get(item.getPkValue()));
            }
        }
    }
}
