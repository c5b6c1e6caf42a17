/*
 * Writes receipt amounts from a receivable bill back to its source income-apply bill
 * (pmct_incomeapply), to the contracts its entries reference, and to the income items they use.
 * The receive and cancel-receive hooks first adjust the source entries in memory and return every
 * contract they adjusted, one object per contract. They then run amountValidate on the adjusted
 * figures, and only after that pass the bill and contracts to DBTxBizAndContractUpdate. The
 * validate-only hooks run the same in-memory adjustment and check but never persist. A multi-entry
 * push parameter decides whether each source entry gets its own target-entry amount or the whole
 * bill amount.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.AbstractPayBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackOperateEnum;
import kd.pmgt.pmbs.mservice.impl.paywriteback.base.BillWriteBackParam;

/**
 * 领款申请单回写
 */
public class ReceiveApplyBillWriteBackService extends AbstractPayBillWriteBackService {
	private static Log logger = LogFactory.getLog(ReceiveApplyBillWriteBackService.class);

	// 查找应收多条目下推参数配置
	protected boolean getMultiEntryPushSysParam() {
		boolean isMultiEntryPush = false;
		// The app id is matched as it stands. Only rows for this app with key multientrypush are
		// read.
		QFilter qFilter = new QFilter("appid", "=", "03PF22H/7KKW");
		qFilter.and("key", "=", "multientrypush");
		Map<Object, DynamicObject> customParamAppMap = BusinessDataServiceHelper.loadFromCache(
				"bos_customparam_app", "id,value", new QFilter[] { qFilter });
		// With no matching row the result stays false. With several rows, the last one holding
		// "true" or "false" (any case) wins. Any other value is ignored rather than parsed.
		if (!customParamAppMap.isEmpty()) {
			Set<Map.Entry<Object, DynamicObject>> customParamApps = customParamAppMap.entrySet();
			for (Map.Entry<Object, DynamicObject> customParamApp : customParamApps) {
				DynamicObject dyObj = customParamApp.getValue();
				Object value = dyObj.get("value");
				if (value != null
						&& (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false"))) {
					isMultiEntryPush = Boolean.parseBoolean(value.toString());
				}
			}
		}
		return isMultiEntryPush;
	}

	// 应收
	@Override
	protected void doReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
		// The update runs before the validation, so the checks see the amounts after this receipt.
		// The contracts are persisted only if no check throws.
		DynamicObject[] contract = updateIncomeApplyAddAmount(param, sourceBill);
		amountValidate(param, sourceBill);
		if (contract.length > 0) {
			DBTxBizAndContractUpdate(sourceBill, contract);
		}
	}

	// 撤销应收
	@Override
	protected void doCancelReceiveExecute(BillWriteBackParam param, DynamicObject sourceBill) {
		DynamicObject[] contract = updateIncomeApplySubtractAmount(param, sourceBill);
		amountValidate(param, sourceBill);
		if (contract.length > 0) {
			DBTxBizAndContractUpdate(sourceBill, contract);
		}
	}

	// 应收校验
	@Override
	protected void doReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
		// The adjusted bill and contracts are not saved here. The returned contracts are discarded,
		// so only the validation outcome matters.
		updateIncomeApplyAddAmount(param, sourceBill);
		amountValidate(param, sourceBill);
	}

	// 撤销应收校验
	@Override
	protected void doCancelReceiveValidateExecute(BillWriteBackParam param, DynamicObject sourceBill) {
		updateIncomeApplySubtractAmount(param, sourceBill);
		amountValidate(param, sourceBill);
	}

	// 应收/撤销应收 金额校验
	private void amountValidate(BillWriteBackParam param, DynamicObject sourceBill) {
		BillWriteBackParam.BillInfo payBill = param.getBill();
		DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
		// Keyed by the source entry id each target entry points to. Collectors.toMap throws
		// IllegalStateException on a duplicate source entry id and NullPointerException on a null
		// amount.
		Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(
				obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_receivableamt")));
		DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
		StringBuilder stringBuilder = new StringBuilder();
		boolean isError = false;
		// A validate-only operation is checked by the rules of the operation it validates.
		String opKey = param.getOperate().replaceFirst("validate$", "");
		// Only source entries referenced by the target bill are checked. Messages from every
		// failing entry are collected so a single exception reports them all. Operations other
		// than receive, cancel-receive and their validations are never checked.
		for (DynamicObject sourceEntity : sourceEntities) {
			if (map.containsKey(sourceEntity.getLong("id"))) {
				BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount");
				BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount");
				BigDecimal payAbleAmount = sourceEntity.getBigDecimal("applyoftaxamount");
				BigDecimal lockAmount = sourceEntity.getBigDecimal("entrylockamount");
				BigDecimal unlockAmount = sourceEntity.getBigDecimal("entryunlockamount");
				if (opKey.equals(BillWriteBackOperateEnum.RECEIVE.getValue())) {
					// 应收操作
					isError |= receiveAmountValidate(hasReceiveAmount, unReceiveAmount, payAbleAmount, lockAmount,
							unlockAmount, stringBuilder);
				} else if (opKey.equals(BillWriteBackOperateEnum.CANCELRECEIVE.getValue())) {
					// 撤销应收操作
					isError |= cancelReceiveAmountValidate(hasReceiveAmount, unReceiveAmount, payAbleAmount, lockAmount,
							unlockAmount, stringBuilder);
				}
			}
		}
		if (isError) {
			throw new KDBizException(stringBuilder.toString());
		}
	}

	// 应收操作，更新单据标准领款申请单，增加应收
	protected DynamicObject[] updateIncomeApplyAddAmount(BillWriteBackParam param, DynamicObject sourceBill) {
		BillWriteBackParam.BillInfo payBill = param.getBill();
		DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
		// 本次调整的合同 <合同ID,合同>
		Map<Object, DynamicObject> contractMap = new HashMap<>(10);
		// When false, every matched entry receives the full payBill amount. For example, two
		// matched entries with a bill amount of 50 each get 50.
		boolean isMultiEntryPush = getMultiEntryPushSysParam();
		// <源单分录ID,应收条目金额>
		Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(
				obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_receivableamt")));
		DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
		BigDecimal headRecamount = BigDecimal.ZERO;
		for (DynamicObject sourceEntity : sourceEntities) {
			long entryId = sourceEntity.getLong("id");
			if (map.containsKey(entryId)) {
				// In multi-entry mode map.get cannot be null here, because containsKey passed and
				// toMap rejects null values.
				BigDecimal entryRecAmount = isMultiEntryPush ? map.get(entryId) : payBill.getAmount();
				BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount");
				if (isMultiEntryPush) {
					// 开启多条目下推参数，过滤超出应收金额的源单条目
					BigDecimal payAbleAmount = sourceEntity.getBigDecimal("applyoftaxamount");
					// An entry is skipped only if it already has some receipt and adding this
					// amount would exceed its payable amount. Its existing receipt still counts
					// toward the header total. An entry at zero is always updated, even when this
					// amount alone exceeds the payable amount.
					if (hasReceiveAmount.add(entryRecAmount).compareTo(payAbleAmount) > 0
							&& hasReceiveAmount.compareTo(BigDecimal.ZERO) > 0) {
						headRecamount = headRecamount.add(hasReceiveAmount);
						continue;
					}
				}
				// 更新源单分录上:已收金额,未收金额
				BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount");
				sourceEntity.set("entryunrecamount", unReceiveAmount.subtract(entryRecAmount));
				hasReceiveAmount = hasReceiveAmount.add(entryRecAmount);
				sourceEntity.set("entryrecamount", hasReceiveAmount);
				// 计算不含税金额
				BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
				DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
				// The tax-exclusive amount is the cumulative received amount divided by (1 +
				// rate/100), scaled to the currency's amount precision and rounded half-up. For
				// example, 113 received at 13% with precision 2 gives 113 / 1.13 = 100.00.
				sourceEntity.set("entryrecnotaxamount",
						hasReceiveAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))),
								CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
				BigDecimal payAbleAmount = sourceEntity.getBigDecimal("applyoftaxamount");
				if (payAbleAmount.compareTo(hasReceiveAmount) <= 0) {
					sourceEntity.set("isentryallrec", true);
				}
				// Entries on one contract add up on the same object in contractMap.
				updateContractEntity(sourceEntity, true, entryRecAmount, contractMap);
			}
			// The header total is the sum of every entry's cumulative received amount.
			headRecamount = headRecamount.add(sourceEntity.getBigDecimal("entryrecamount"));
		}
		// 标题行处理
		boolean isBillReceive = true;
		// The header counts as fully received only when every entry is flagged, including entries
		// this bill did not touch.
		for (DynamicObject sourceEntity : sourceEntities) {
			if (!sourceEntity.getBoolean("isentryallrec")) {
				isBillReceive = false;
			}
		}
		sourceBill.set("isbillreceive", isBillReceive);
		sourceBill.set("recamount", headRecamount);
		return contractMap.values().toArray(new DynamicObject[0]);
	}

	// 撤销应收操作，更新单据标准领款申请单，减少应收
	protected DynamicObject[] updateIncomeApplySubtractAmount(BillWriteBackParam param, DynamicObject sourceBill) {
		BillWriteBackParam.BillInfo payBill = param.getBill();
		DynamicObjectCollection targetBillEntry = payBill.getTargetBill().getDynamicObjectCollection("entry");
		Map<Object, DynamicObject> contractMap = new HashMap<>(10);
		boolean isMultiEntryPush = getMultiEntryPushSysParam();
		Map<Long, BigDecimal> map = targetBillEntry.stream().collect(Collectors.toMap(
				obj -> obj.getLong("e_sourcebillentryid"), obj -> obj.getBigDecimal("e_receivableamt")));
		DynamicObjectCollection sourceEntities = sourceBill.getDynamicObjectCollection("entryentity");
		BigDecimal headRecamount = BigDecimal.ZERO;
		for (DynamicObject sourceEntity : sourceEntities) {
			long entryId = sourceEntity.getLong("id");
			if (map.containsKey(entryId)) {
				BigDecimal entryRecAmount = isMultiEntryPush ? map.get(entryId) : payBill.getAmount();
				BigDecimal hasReceiveAmount = sourceEntity.getBigDecimal("entryrecamount");
				// In multi-entry mode, an entry whose received amount would go below zero is
				// skipped and left unchanged; its received amount still counts toward the header.
				if (isMultiEntryPush && hasReceiveAmount.subtract(entryRecAmount).compareTo(BigDecimal.ZERO) < 0) {
					headRecamount = headRecamount.add(hasReceiveAmount);
					continue;
				}
				BigDecimal unReceiveAmount = sourceEntity.getBigDecimal("entryunrecamount");
				sourceEntity.set("entryunrecamount", unReceiveAmount.add(entryRecAmount));
				hasReceiveAmount = hasReceiveAmount.subtract(entryRecAmount);
				sourceEntity.set("entryrecamount", hasReceiveAmount);
				BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
				DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
				sourceEntity.set("entryrecnotaxamount",
						hasReceiveAmount.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))),
								CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP));
				BigDecimal payAbleAmount = sourceEntity.getBigDecimal("applyoftaxamount");
				// The flags are only ever cleared here, never set. The isbillreceive flags of
				// untouched entries are left as they are.
				if (payAbleAmount.compareTo(hasReceiveAmount) > 0) {
					sourceEntity.set("isentryallrec", false);
					sourceBill.set("isbillreceive", false);
				}
				updateContractEntity(sourceEntity, false, entryRecAmount, contractMap);
			}
			// The header total is the sum of every entry's cumulative received amount.
			headRecamount = headRecamount.add(sourceEntity.getBigDecimal("entryrecamount"));
		}
		sourceBill.set("recamount", headRecamount);
		return contractMap.values().toArray(new DynamicObject[0]);
	}

	// 应收操作金额校验
	protected boolean receiveAmountValidate(BigDecimal hasReceiveAmount, BigDecimal unReceiveAmount,
			BigDecimal needReceiveAmount, BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
		boolean isError = false;
		// 按应收金额正负分别校验已收、未收、锁定金额
		if (needReceiveAmount.compareTo(BigDecimal.ZERO) >= 0) {
			// 正数校验
			if (hasReceiveAmount.compareTo(needReceiveAmount) > 0 || unReceiveAmount.compareTo(BigDecimal.ZERO) < 0
					|| lockAmount.compareTo(BigDecimal.ZERO) < 0) {
				isError = true;
				stringBuilder.append(
						ResManager.loadKDString("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。", "ReceiveApplyBillWriteBackService_5", "pmgt-pmbs-mservice"));
			}
		} else if (needReceiveAmount.compareTo(BigDecimal.ZERO) < 0) {
			// 负数校验
			if (hasReceiveAmount.compareTo(needReceiveAmount) < 0 || unReceiveAmount.compareTo(BigDecimal.ZERO) > 0
					|| lockAmount.compareTo(BigDecimal.ZERO) > 0) {
				isError = true;
				stringBuilder.append(
						ResManager.loadKDString("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。", "ReceiveApplyBillWriteBackService_5", "pmgt-pmbs-mservice"));
			}
		}
		return isError;
	}

	// 撤销应收操作金额校验
	protected boolean cancelReceiveAmountValidate(BigDecimal hasReceiveAmount, BigDecimal unReceiveAmount,
			BigDecimal needReceiveAmount, BigDecimal lockAmount, BigDecimal unlockAmount, StringBuilder stringBuilder) {
		boolean isError = false;
		// 按应收金额正负分别校验未收、已收、锁定金额
		if (needReceiveAmount.compareTo(BigDecimal.ZERO) >= 0) {
			// 正数校验
			if (unReceiveAmount.compareTo(needReceiveAmount) > 0 || hasReceiveAmount.compareTo(BigDecimal.ZERO) < 0
					|| lockAmount.compareTo(needReceiveAmount) > 0) {
				isError = true;
				stringBuilder.append(
						ResManager.loadKDString("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。", "ReceiveApplyBillWriteBackService_5", "pmgt-pmbs-mservice"));
			}
		} else if (needReceiveAmount.compareTo(BigDecimal.ZERO) < 0) {
			// 负数校验
			if (unReceiveAmount.compareTo(needReceiveAmount) < 0 || hasReceiveAmount.compareTo(BigDecimal.ZERO) > 0
					|| lockAmount.compareTo(needReceiveAmount) < 0) {
				isError = true;
				stringBuilder.append(
						ResManager.loadKDString("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。", "ReceiveApplyBillWriteBackService_5", "pmgt-pmbs-mservice"));
			}
		}
		return isError;
	}

	// 更新领款申请单分录对应合同的已收金额
	protected DynamicObject updateContractEntity(DynamicObject sourceEntity, boolean isAdd, BigDecimal payAmount,
			Map<Object, DynamicObject> contractMap) {
		// An entry without a contract aborts the whole write-back with a business exception.
		DynamicObject contract = sourceEntity.getDynamicObject("entrycontract");
		if (contract != null) {
			// The full pmct_incontract record is loaded by primary key for the first entry on it and
			// kept in contractMap, so the next entry on it starts from the updated totals. Only the
			// caller persists it.
			contract = contractMap.computeIfAbsent(contract.getPkValue(),
					pk -> BusinessDataServiceHelper.loadSingle(pk, "pmct_incontract"));
			DynamicObject contCurrency = sourceEntity.getDynamicObject("contcurrency");
			BigDecimal contractTaxRate = sourceEntity.getBigDecimal("conttaxrate");
			// The tax-exclusive share uses the entry's own contract rate and currency precision.
			// For example, 226 at 13% with precision 2 becomes 200.00.
			BigDecimal payNoTaxAmount = payAmount
					.divide(BigDecimal.ONE.add(contractTaxRate.divide(BigDecimal.valueOf(100L))),
							CurrencyHelper.getAmountAccuracy(contCurrency), RoundingMode.HALF_UP);
			// isAdd adds both the tax-inclusive and the tax-exclusive totals, and false subtracts
			// them. Both totals always move by the same pair of values.
			if (isAdd) {
				// 更新合同已收金额含税
				contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").add(payAmount));
				// 更新合同已收金额不含税
				contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").add(payNoTaxAmount));
			} else {
				contract.set("totalrealoftaxamount", contract.getBigDecimal("totalrealoftaxamount").subtract(payAmount));
				// 更新合同已收金额不含税
				contract.set("totalrealamount", contract.getBigDecimal("totalrealamount").subtract(payNoTaxAmount));
			}

		} else {
			throw new KDBizException(
					ResManager.loadKDString("合同为空，反写数据异常，请检查反写的付款申请单分录的合同数据。", "ReceiveApplyBillWriteBackService_3", "pmgt-pmbs-mservice"));
		}
		return contract;
	}

	/**
	 * The source bill is loaded as pmct_incomeapply from the source bill id carried by the
	 * write-back info.
	 */
	@Override
	protected DynamicObject getSourceBill(BillWriteBackParam.BillInfo payBillInfo) {
		return BusinessDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "pmct_incomeapply");
	}

	/**
	 * Reads the header currency reference. A bill without a currency would make getLong fail with
	 * a NullPointerException.
	 */
	@Override
	protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
		return sourceBill.getDynamicObject("currency").getLong("id");
	}

	@Override
	protected void collectItemBook(DynamicObject sourceBill) {
		List<DynamicObject> itemList = new ArrayList<>();
		Object pkValue = sourceBill.getPkValue();
		// The bill is reloaded from the database, so the totals come from stored data rather than
		// from the in-memory sourceBill.
		DynamicObject incomeApply = BusinessDataServiceHelper.loadSingle(pkValue, "pmct_incomeapply");
		DynamicObjectCollection entryEntity = incomeApply.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			DynamicObject incomeItem = entry.getDynamicObject("incomeitem");
			if (incomeItem == null) {
				continue;
			}
			// paidamount is replaced with a full recount across all checked bills, not adjusted by
			// this receipt. The result therefore stays the same however often this runs.
			BigDecimal recAmount = getIncomeApplyPaidAmountByItemId(incomeItem.getLong("id"));
			incomeItem.set("paidamount", recAmount);
			itemList.add(incomeItem);
		}
		// All collected items are saved in one call. Entries without an income item are skipped.
		SaveServiceHelper.save(itemList.toArray(new DynamicObject[0]));
	}

	private BigDecimal getIncomeApplyPaidAmountByItemId(Long itemId) {
		QFilter itemIdFilter = new QFilter("entryentity.incomeitem", "=", itemId);
		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		// This is a two-step load. A light query finds the ids of checked bills with any entry on
		// this item, then those bills are loaded in full to read their entries.
		DynamicObject[] list = QueryDataServiceUtils.loadDyn("pmct_incomeapply", "id",
				new QFilter[] { itemIdFilter, statusFilter });
		Object[] pkArray = Arrays.stream(list).map(dyn -> dyn.get("id")).toArray();
		DynamicObject[] incomeApplyList = QueryDataServiceUtils.loadDyn(pkArray,
				EntityMetadataCache.getDataEntityType("pmct_incomeapply"));
		BigDecimal recAmount = BigDecimal.ZERO;
		for (DynamicObject apply : incomeApplyList) {
			DynamicObjectCollection entryEntity = apply.getDynamicObjectCollection("entryentity");
			for (DynamicObject info : entryEntity) {
				DynamicObject incomeItem = info.getDynamicObject("incomeitem");
				// A matched bill can also hold entries for other items, so only entries whose item
				// id equals itemId are summed. == compares the unboxed long value.
				if (incomeItem != null && incomeItem.getLong("id") == itemId) {
					recAmount = recAmount.add(info.getBigDecimal("entryrecamount"));
				}
			}
		}
		return recAmount;

	}

}
