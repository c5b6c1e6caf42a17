/*
 * Writes payment and receipt bill results back to their upstream source bills. execute picks a
 * path by input type: a List of maps goes to the batch path, and a HashMap goes to the refund and
 * red-note path. On the batch path, each entry is turned into a BillWriteBackParam, its source
 * bill id is locked with a distributed lock, and the work is sent by operation to an overridable
 * hook. Failures are collected by target pk into an OperationResult, and the first message is
 * thrown as a KDBizException. Subclasses supply the source bill, its currency and item collection,
 * and can save changes through the requires-new transaction helpers at the end of the file.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.mservice.impl.caswriteback.BussinessBillWriteBackService;

public abstract class AbstractPayBillWriteBackService implements BussinessBillWriteBackService {

    private static final Log logger = LogFactory.getLog(AbstractPayBillWriteBackService.class);

    /**
     * 单据反写处理逻辑
     *
     * @param params 处理参数
     */
    @Override
    public void execute(Object params) {
        // Only a List or a HashMap is handled; any other Map type, any other object and null fall
        // through and return without doing anything.
        if (params instanceof List) {
            doExecute((List<Map<String, Object>>) params);
        } else if (params instanceof HashMap) {
            doReFundOpEvents((HashMap<String, Object>) params);
        }

    }

    /**
     * Batch path: each map carries "operate" or "operation", plus either a loaded bill under
     * "info" or a pk under "targetpk" with an entity name to load it from.
     */
    protected void doExecute(List<Map<String, Object>> params) {
        logger.info("paybillwriteback start,params:{}", SerializationUtils.toJsonString(params));
        // An absent or empty list fails before any lock is taken or any bill is loaded.
        if (params == null || params.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("反写上游单据失败，获取传入参数失败。",
                    "AbstractPayBillWriteBackService_2", "pmgt-pmbs-mservice"));
        }
        // Shared across all iterations: once it turns false, later entries still take their lock
        // but skip the write-back hook, so one failure stops the write-back of every entry after
        // it.
        boolean isWbSuccess = true;
        // 错误信息
        Map<String, Object> errorCodeCollection = new HashMap<>();
        for (Map<String, Object> dataMap : params) {
            // "operate" takes priority; "operation" is read only when "operate" is absent.
            String operate = dataMap.get("operate") != null ? (String) dataMap.get("operate") : (String) dataMap.get("operation");
            BillWriteBackParam writeBackParam = new BillWriteBackParam();
            writeBackParam.setOperate(operate);
            BillWriteBackParam.BillInfo billInfo = new BillWriteBackParam.BillInfo();
            DynamicObject info = (DynamicObject) dataMap.get("info");
            Long targetPk = (Long) dataMap.get("targetpk");
            // Each entry must carry a bill object or a non-zero target pk; a null or 0 pk with no
            // "info" aborts the whole call, including entries not yet processed.
            if (info == null && (targetPk == null || targetPk == 0)) {
                throw new KDBizException(ResManager.loadKDString("反写上游单据失败，获取上游单据数据失败。",
                        "AbstractPayBillWriteBackService_1", "pmgt-pmbs-mservice"));
            }
            if (info == null) {
                // The entity name comes from "targetentity" and falls back to "targetbilltype",
                // mirroring the operate/operation fallback above.
                String targetEntity = dataMap.get("targetentity") != null ? (String) dataMap.get("targetentity") : (String) dataMap.get("targetbilltype");
                info = BusinessDataServiceHelper.loadSingle(targetPk, targetEntity);
            }
            // If loading returns no bill, the entry is skipped without recording an error, so it
            // does not affect isWbSuccess.
            if (info != null) {
                // Copies header fields of the target bill into BillInfo; the currency is stored by
                // its id, and the full target bill is kept for the hooks.
                billInfo.setBillId(info.getLong("id"))
                        .setBillNo(info.getString("billno"))
                        .setSourceBillId(info.getLong("sourcebillid"))
                        .setSourceBillType(info.getString("sourcebilltype"))
                        // 获取来源单据编号
                        .setSourceBillNumber(info.getString("sourcebillnumber"))
                        // 表头业务日期
                        .setBizDate(info.getDate("bizdate"))
                        .setCurrencypk(info.getDynamicObject("currency").getLong("id"))
                        // 获取目标单据
                        .setTargetBill(info);

                // The amount field depends on the source type: "pmct_incomeapply" reads actrecamt,
                // "pmct_paymentapply" reads actpayamt, and any other type leaves the amount unset.
                if (billInfo.getSourceBillType().equals("pmct_incomeapply")) {
                    // 收款申请
                    billInfo.setAmount(info.getBigDecimal("actrecamt"));
                } else if (billInfo.getSourceBillType().equals("pmct_paymentapply")) {
                    // 付款申请
                    billInfo.setAmount(info.getBigDecimal("actpayamt"));
                }

                writeBackParam.setBill(billInfo);
                // The lock is per source bill, not per target bill, so two payment bills from the
                // same source apply are written back one after another; for source id 1001 the key
                // is "fi_er_cas_writeback_1001".
                String billId = String.valueOf(billInfo.getSourceBillId());
                String lockKey = "fi_er_cas_writeback_" + billId;
                try (DLock dLock = DLock.create(lockKey)) {
                    // Waits up to 30000 ms for the lock; try-with-resources releases it when the
                    // block ends, whether the hook succeeds or throws.
                    if (dLock.tryLock(30000L)) {
                        // 锁定目标单条数据(获取源单id)并执行
                        try {
                            // Entries after an earlier failure hold the lock only briefly and run
                            // nothing.
                            if (isWbSuccess){
                                doExecute(writeBackParam);
                            }
                        } catch (Exception lockEx) {
                            // 打印详细日志
                            logger.error(lockEx.getMessage(), lockEx);
                            // An exception from the hook is logged and recorded instead of
                            // rethrown, so the loop goes on to the next entry.
                            isWbSuccess = false;
                            errorCodeCollection.put(String.valueOf(billInfo.getBillId()), lockEx.getMessage());
                        }
                    } else {
                        // A lock timeout counts as a failure just like a hook exception, so later
                        // entries are skipped too.
                        isWbSuccess = false;
                        // 如果没获取到锁定，返回消息提示一下
                        logger.error("获取锁失败： 目标单id: {}, 源单id: {}", targetPk, billId);
                        // The user message is built with the target bill's number as its %s
                        // argument.
                        String errorInfo = String.format(ResManager.getLocaleString(ResManager.loadKDString("多张付款单据同时反写上游单据：%s，网络繁忙，请稍后尝试或联系管理员。",
                                        "AbstractPayBillWriteBackService_3", "pmgt-pmbs-mservice"), "CasPayBillSynServiceImpl_0",
                                "fi-er-mservice").getLocaleValue(), info.getString("billno"));
                        errorCodeCollection.put(String.valueOf(billInfo.getBillId()), errorInfo);
                    }
                } catch (Exception ex) {
                    isWbSuccess = false;
                    // 捕获反写异常信息
                    logger.info("出纳反写异常,数据进行回滚处理：", ex);
                    errorCodeCollection.put(String.valueOf(billInfo.getBillId()), ex.getMessage());
                }
            }
        }

        // All entries have been tried before the result is built; errors are not reported one at a
        // time.
        OperationResult operationResult = getOperationResult(isWbSuccess, errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);
        // 校验提交结果
        if (!operationResult.isSuccess()) {
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            throw new KDBizException(validateErrors.get(0).getMessage());
        }
    }

    /**
     * 目标业务单据反写组装错误信息的辅助方法
     * 
     * @param isSuccess
     * @param errCollection
     */
    protected OperationResult getOperationResult(boolean isSuccess, Map<String, Object> errCollection) {
        // Turns the success flag and the pk-to-message map into an OperationResult; the errors are
        // added only when the flag is false and the map is not empty.
        ValidateResultCollection validateResults = new ValidateResultCollection();
        // With success, or with no messages, the result has an empty validation collection and
        // only its success flag set.
        if (!isSuccess && errCollection.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = errCollection.entrySet().iterator();
            ValidateResult validateResult = new ValidateResult();
            List<OperateErrorInfo> operateErrors = new ArrayList<>(2);
            // Holds the first non-empty message met while iterating; the order is the map's
            // iteration order, not the order of the input list.
            String firstError = "";
            while (iterator.hasNext()) {
                Map.Entry<String, Object> errEntry = iterator.next();
                // Example: for errors {"5": "", "7": "lock busy"}, the empty message for pk 5
                // leaves firstError empty, so "lock busy" becomes the summary message.
                if (StringUtils.isEmpty(firstError)) {
                    firstError = String.valueOf(errEntry.getValue());
                }
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // Keys are parsed back to Long, so every key must be a numeric pk string.
                operateErrorInfo.setPkValue(Long.valueOf(errEntry.getKey()));
                operateErrorInfo.setTitle(ResManager.loadKDString("反写上游单据失败", "AbstractPayBillWriteBackService_4", "pmgt-pmbs-mservice"));
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.valueOf(errEntry.getValue()));
                operateErrors.add(operateErrorInfo);
            }
            validateResult.setAllErrorInfo(operateErrors);
            validateResult.setSuccess(isSuccess);
            validateResult.setMessage(firstError);
            // All per-bill errors are grouped under a single ValidateResult with an empty key;
            // doExecute reads its message as the exception text.
            validateResults.addValidateError("", validateResult);
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setSuccess(isSuccess);
        return operationResult;
    }

    /**
     * 单据反写处理逻辑
     *
     * @param param 处理参数
     */
    protected void doExecute(BillWriteBackParam param) {
        // 获取源单据
        DynamicObject sourceBill = getSourceBill(param.getBill());
        // 通过BillWriteBackOperateEnum的枚举类型处理反写逻辑
        BillWriteBackOperateEnum operateEnum = BillWriteBackOperateEnum.getByValue(param.getOperate());
        // An operate value that matches no enum constant goes to doOtherExecute instead of
        // failing.
        if (operateEnum == null) {
            doOtherExecute(param, sourceBill);
        } else {
            // The source bill is loaded through the subclass before the switch, so every hook,
            // including the validation hooks, receives it.
            switch (operateEnum) {
                case SAVE:
                    doSaveExecute(param, sourceBill);
                    break;
                case SUBMIT:
                    doSubmitExecute(param, sourceBill);
                    break;
                case UNSUBMIT:
                    doUnSubmitExecute(param, sourceBill);
                    break;
                case AUDIT:
                    doAuditExecute(param, sourceBill);
                    break;
                case UNAUDIT:
                    doUnAuditExecute(param, sourceBill);
                    break;
                case PAY:
                    doPayExecute(param, sourceBill);
                    break;
                case CANCELPAY:
                    doCancelPayExecute(param, sourceBill);
                    break;
                case CHARGEBACK:
                    doChargebackExecute(param, sourceBill);
                    break;
                case DELETE:
                    doDeleteExecute(param, sourceBill);
                    break;
                case RECEIVE:
                    doReceiveExecute(param, sourceBill);
                    break;
                case CANCELRECEIVE:
                    doCancelReceiveExecute(param, sourceBill);
                    break;
                // Save validation and submit validation share one hook, so overriders must handle
                // both operations.
                case SAVEVALIDATE:
                case SUBMITVALIDATE:
                    doSaveAndSubmitValidateExecute(param, sourceBill);
                    break;
                case PAYVALIDATE:
                    doPayValidateExecute(param, sourceBill);
                    break;
                case CANCELPAYVALIDATE:
                    doCancelPayValidateExecute(param, sourceBill);
                    break;
                case RECEIVEVALIDATE:
                    doReceiveValidateExecute(param, sourceBill);
                    break;
                case CANCELRECEIVEVALIDATE:
                    doCancelReceiveValidateExecute(param, sourceBill);
                    break;
                // Enum constants with no case here, such as the refund and red-note operations,
                // also reach doOtherExecute on this path.
                default:
                    doOtherExecute(param, sourceBill);
                    break;
            }
        }
    }

    /**
     * Compares the operate value case-insensitively against the eight refund and red-note
     * operation values; the switch below then depends on getByValue resolving the same string.
     */
    private boolean isRefundOp(String operate) {
        return operate.equalsIgnoreCase(BillWriteBackOperateEnum.REFUND.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.RENOTE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELREFUND.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELRENOTE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.REFUNDVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.RENOTEVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue())
                || operate.equalsIgnoreCase(BillWriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue());
    }

    private void doReFundOpEvents(HashMap<String, Object> params) {

        // Refund path: the map is logged, then converted to JSON and parsed into
        // RefundRenoteOrCancelParam, so the map keys must match that type's field names.
        logger.info("refund paybillwriteback start,params:{}", SerializationUtils.toJsonString(params));
        String jsonStr = JSON.toJSONString(params);
        RefundRenoteOrCancelParam param = JSON.parseObject(jsonStr, RefundRenoteOrCancelParam.class);
        //付款单，退款单业务
        String operate = (String) params.get("operate");
        // Operations outside the refund and red-note set are ignored on this path without error.
        if (isRefundOp(operate)) {
            // 通过BillWriteBackOperateEnum的枚举类型处理反写逻辑
            BillWriteBackOperateEnum operateEnum = BillWriteBackOperateEnum.getByValue(operate);
            // If getByValue finds no match, the call returns quietly and records no error.
            if (operateEnum == null) {
                return;
            }
            // Unlike the batch path, no lock is taken and no source bill is loaded; each hook
            // works from the parsed parameter only.
            switch (operateEnum) {
                case REFUND:
                    doRefundExecute(param);
                    break;
                case RENOTE:
                    doRenoteExecute(param);
                    break;
                case CANCELREFUND:
                    doCancelRefundExecute(param);
                    break;
                case CANCELRENOTE:
                    doCancelRenoteExecute(param);
                    break;
                // Refund and red-note validation share one hook, and so do their two cancel
                // validations.
                case REFUNDVALIDATE:
                case RENOTEVALIDATE:
                    doRefundAndReNoteValidateExecute(param);
                    break;
                case CANCELREFUNDVALIDATE:
                case CANCELRENOTEVALIDATE:
                    doCancelRefundAndReNoteValidateExecute(param);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * 单据保存操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doSaveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 单据提交操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 单据撤销操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doUnSubmitExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 单据审核操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 单据反审核操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doUnAuditExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 已付款操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容
    }

    /**
     * 退票操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doChargebackExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容
    }

    /**
     * 取消已付款操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doCancelPayExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容

    }

    /**
     * 退款操作
     *
     * @param param
     */
    protected void doRefundExecute(RefundRenoteOrCancelParam param) {
    }

    /**
     * 红冲操作
     *
     * @param param
     */
    protected void doRenoteExecute(RefundRenoteOrCancelParam param) {
    }

    /**
     * 取消退款操作
     *
     * @param param
     */
    protected void doCancelRefundExecute(RefundRenoteOrCancelParam param) {
    }

    /**
     * 取消红冲操作
     *
     * @param param
     */
    protected void doCancelRenoteExecute(RefundRenoteOrCancelParam param) {

    }

    /**
     * 单据删除
     *
     * @param param
     * @param sourceBill
     */
    protected void doDeleteExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容
    }

    /**
     * 其他操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doOtherExecute(BillWriteBackParam param, DynamicObject sourceBill) {
        // 反写内容
    }

    /**
     * 保存操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doSaveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 提交操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 审核操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doAuditValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 保存与提交操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doSaveAndSubmitValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 已付款操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 撤销已付款操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doCancelPayValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 退款与红冲操作前反写校验
     *
     * @param param
     */
    protected void doRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
    }

    /**
     * 取消退款与取消红冲操作前反写校验
     *
     * @param param
     */
    protected void doCancelRefundAndReNoteValidateExecute(RefundRenoteOrCancelParam param) {
    }

    /**
     * 已到款操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 取消已到款操作
     *
     * @param param
     * @param sourceBill
     */
    protected void doCancelReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 已到款操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 取消已到款操作前反写校验
     *
     * @param param
     * @param sourceBill
     */
    protected void doCancelReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 收集分录本次占用
     *
     * @param sourceBill
     */
    protected abstract void collectItemBook(DynamicObject sourceBill);

    /**
     * 获取源单对象
     *
     * @param bill
     * @return
     */
    protected abstract DynamicObject getSourceBill(BillWriteBackParam.BillInfo bill);

    /**
     * 获取原单币别id
     *
     * @param sourceBill 源单据
     * @return 原单币别id
     */
    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    /**
     * 获取源单号
     *
     * @param sourceBill 源单据
     * @return 源单号
     */
    protected String getSourceBillNo(DynamicObject sourceBill) {
        // Default implementation reads the "billno" field of the source bill; subclasses may
        // override it.
        return sourceBill.getString("billno");
    }

    /**
     * 合同分录业务更新If为单一业务，使用独立的业务事务更新
     *
     * @param sourceBill 源单据
     */
    protected void DBTxBizUpdate(DynamicObject sourceBill) {
        // Saves the source bill in a new transaction, separate from the caller's; on failure it
        // marks rollback and rethrows, so the batch loop records the error for that target pk.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(sourceBill);
            } catch (Exception ex) {
                handle.markRollback();
                // Rethrowing after marking rollback is needed; if the exception were swallowed,
                // the caller would treat the write-back as successful.
                throw ex;
            }
        }
    }
    /**
     * 合同分录业务更新If为相互耦合业务，使用相同的业务事务更新
     *
     * @param sourceBill 源单据
     * @param contract 合同对象
     */
    protected void DBTxBizAndContractUpdate(DynamicObject sourceBill, DynamicObject[] contract) {
        // Saves the source bill and every adjusted contract in one new transaction, so a failure in
        // any one rolls back all.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(sourceBill);
                SaveServiceHelper.update(contract);
                // 重新收集分录占用金额
                collectItemBook(sourceBill);
            } catch (Exception ex) {
                handle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 合同分录业务批量更新If为相互耦合业务，使用相同的业务事务更新
     *
     * @param sourceBill
     * @param contract
     * @param payItem
     */
    protected void DBTxBizAndContractBatchUpdate(DynamicObject[] sourceBill, DynamicObject[] contract, DynamicObject[] payItem) {
        // Batch version: all three arrays are saved in one new transaction and roll back together;
        // unlike the single version, it does not call collectItemBook.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(sourceBill);
                SaveServiceHelper.update(contract);
                SaveServiceHelper.update(payItem);
            } catch (Exception ex) {
                handle.markRollback();
                throw ex;
            }
        }
    }

}
