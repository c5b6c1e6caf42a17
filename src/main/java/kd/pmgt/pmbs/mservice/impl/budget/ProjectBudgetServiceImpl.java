/*
 * Exposes budget validation, update, return and transmission for business documents. Each call
 * first resolves the document's control registration: registrations for the document's entity are
 * filtered by their condition formula, and exactly one must match. That registration's field
 * registrations and the operation's budget action then form a BudgetParam, which
 * BudgetBizServiceImpl acts on. Updates join an existing transaction, while return and
 * transmission always open a new one. Any exception marks the transaction for rollback and is
 * rethrown, and a document with no matching registration is treated as not budget controlled.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectCloudFunctionHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

/**
 * description: 外部接口,下游单据订阅接口
 */
public class ProjectBudgetServiceImpl implements ProjectBudgetService {

    private static final Log logger = LogFactory.getLog(ProjectBudgetServiceImpl.class);

    @Override
    public Object batchValidateBudget(List<DynamicObject> bills, String operation) {
        BudgetValidateResult result = new BudgetValidateResult();
        List<BudgetParam> budgetParamsList = new ArrayList<>();
        // Bills without a matching registration are dropped. The rest are validated together, so
        // one combined result covers all bills.
        for (DynamicObject bill : bills) {
            BudgetParam budgetParam = initBudgetParam(bill, operation);
            if (budgetParam != null) {
                budgetParamsList.add(budgetParam);
            }
        }
        // When no bill has a matching registration, both flags are set false and the budget
        // service is not called.
        if (budgetParamsList.isEmpty()) {
            result.setOutOfControl(false);
            result.setOutOfRemind(false);
            return result;
        }
        BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
        result = budgetService.batchValidateBudget(budgetParamsList);
        return result;
    }

    /**
     * 校验预算
     */
    @Override
    public Object validateBudget(DynamicObject bill, String operation) {
        BudgetValidateResult result = new BudgetValidateResult();
        BudgetParam budgetParam = initBudgetParam(bill, operation);
        // A null parameter means the bill has no matching registration or field registration, so
        // it passes with neither control nor reminder.
        if (budgetParam == null) {
            result.setOutOfControl(false);
            result.setOutOfRemind(false);
            return result;
        }
        BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
        result = budgetService.validateBudget(budgetParam);
        return result;
    }

    /**
     * 在事务中增减预算
     */
    @Override
    public Object updateBudget(DynamicObject bill, String operation) {

        // TX.required joins an active transaction or starts one. Marking rollback before
        // rethrowing undoes the budget changes made under it.
        try (TXHandle h = TX.required()) {
            try {
                // 初始化预算数据
                BudgetParam budgetUpdateParam = this.initBudgetParam(bill, operation);
                if (budgetUpdateParam == null) {
                    // Returning inside the try-with-resources still closes the handle, without
                    // marking rollback.
                    return null;
                }
                // 查询出合同信息与预算数据，增减金额
                BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
                budgetService.updateBudget(budgetUpdateParam);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }

        return null;
    }

    @Override
    public Object updateBudgetBatch(List<DynamicObject> bills, String operation) {
        // All bills share one transaction, so a failure on any bill also rolls back the changes
        // already made for earlier bills. Bills without a matching registration are skipped.
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject bill : bills) {
                    // 初始化预算数据
                    BudgetParam budgetUpdateParam = this.initBudgetParam(bill, operation);
                    if (budgetUpdateParam == null) {
                        continue;
                    }
                    // 查询出成本预算与合同信息，增减金额
                    BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
                    budgetService.updateBudget(budgetUpdateParam);
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        return null;
    }

    /**
     * 退回预算
     *
     * @param bill 退回单据
     */
    @Override
    public Object returnBudget(DynamicObject bill, Long projectId, Long proBudgetId, Long entryId, BigDecimal amount, Date period) {
        // TX.requiresNew runs the return in its own transaction, so it commits or rolls back
        // independently of any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 退回项目预算金额
                Map<String, Object> budgetUpdateParam = new HashMap<>();

                String entityNumber = bill.getDataEntityType().getName();

                // 查找当前单据的控制单据注册
                QFilter filter = new QFilter("fieldtable", "=", entityNumber);
                DynamicObject[] regBillData = QueryDataServiceUtils.loadDyn("pmbs_structofbill", "", new QFilter[]{filter});
                if (regBillData == null || regBillData.length == 0) {
                    return null;
                }

                // 按启动条件匹配控制单据注册
                ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
                // The registrations found by the field-table filter are reloaded by primary key
                // with the full pmbs_structofbill type before their fields are read.
                DynamicObject[] regBillDataInfo = QueryDataServiceUtils.loadDyn(Arrays.stream(regBillData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_structofbill"));
                DynamicObject regBillInfo = null;
                int matchCount = 0;
                // A blank formula matches unconditionally; otherwise the condition is evaluated
                // against the bill. Each match overwrites regBillInfo, so the count decides
                // validity: two blank-formula registrations give matchCount 2 and an error.
                for (DynamicObject reg : regBillDataInfo) {
                    String formulaJson = reg.getString("formulajson");
                    if (StringUtils.isNotBlank(formulaJson)) {
                        Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson, bill);
                        if (result) {
                            regBillInfo = reg;
                            matchCount++;
                        }
                    } else {
                        regBillInfo = reg;
                        matchCount++;
                    }
                }
                if (regBillInfo == null) {
                    return null;
                }
                if (matchCount > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，在控制单据注册中存在多个符合准入条件的配置。", "ProjectBudgetServiceImpl_3", "pmgt-pmbs-mservice"), bill.getDynamicObjectType().getDisplayName().getLocaleValue()));
                }
                // The matched registration's controltarget becomes budgetTarget. The other entries
                // come straight from the arguments, and the handler reads them from the map by
                // these keys.
                String budgetTarget = regBillInfo.getString("controltarget");
                budgetUpdateParam.put("budgetTarget", budgetTarget);
                budgetUpdateParam.put("bill", bill);
                budgetUpdateParam.put("projectId", projectId);
                budgetUpdateParam.put("proBudgetId", proBudgetId);
                budgetUpdateParam.put("entryId", entryId);
                budgetUpdateParam.put("amount", amount);
                budgetUpdateParam.put("period", period);
                BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
                budgetService.returnBudget(budgetUpdateParam);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }

        return null;
    }

    /**
     * 传递变更
     *
     * @param curBill       传递单据
     * @param budgetAction  当前业务操作的预算操作
     * @param sourceBillId  传递源单id
     * @param projectId     传递项目
     * @param proBudgetId   传递项目预算
     * @param entryAmt      传递源单分录id与金额
     * @param sourceEntryId 传递源单分录id
     */
    @Override
    public Object transmissionBudget(DynamicObject curBill, String budgetAction, Long sourceBillId, Long projectId, Long proBudgetId,
                                     Map<Long, BigDecimal> entryAmt, Long sourceEntryId, BigDecimal billAmt, Boolean isCancel) {
        // Like the return path, transmission runs in its own new transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {

                Map<String, Object> budgetUpdateParam = new HashMap<>();
                String entityNumber = curBill.getDataEntityType().getName();
                // The passed bill is replaced by a fresh load by primary key, so the handler sees
                // the stored state of the bill rather than the caller's object.
                curBill = BusinessDataServiceHelper.loadSingle(curBill.getPkValue(), entityNumber);
                budgetUpdateParam.put("bill", curBill);
                budgetUpdateParam.put("projectId", projectId);
                budgetUpdateParam.put("proBudgetId", proBudgetId);
                // 传递原单分录id 金额
                budgetUpdateParam.put("entryAmt", entryAmt);
                budgetUpdateParam.put("billAmt", billAmt);
                // 传递源单id
                budgetUpdateParam.put("sourceBillId", sourceBillId);
                budgetUpdateParam.put("sourceEntryId", sourceEntryId);
                budgetUpdateParam.put("budgetAction", budgetAction);
                budgetUpdateParam.put("isCancel", isCancel);
                BudgetBizServiceImpl budgetService = new BudgetBizServiceImpl();
                budgetService.transmissionBudget(budgetUpdateParam);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        return null;
    }

    /**
     * 根据单据的预算注册配置构造预算参数
     */
    public BudgetParam initBudgetParam(DynamicObject entity, String operationKey) {
        // The entity name is the key for finding registrations in both pmbs_structofbill and
        // pmbs_bgcontrolbizreg.
        String entityNumber = entity.getDataEntityType().getName();

        //1. 查询当前单据的预算注册启动条件
        QFilter filter = new QFilter("fieldtable", "=", entityNumber);
        DynamicObject[] regBillData = QueryDataServiceUtils.loadDyn("pmbs_structofbill", "", new QFilter[]{filter});
        // No registration for this entity means the bill is not budget controlled, which is
        // signalled by returning null.
        if (regBillData == null || regBillData.length == 0) {
            return null;
        }
        ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
        DynamicObject[] regBillDataInfo = QueryDataServiceUtils.loadDyn(Arrays.stream(regBillData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_structofbill"));
        DynamicObject regBillInfo = null;
        int matchCount = 0;
        for (DynamicObject reg : regBillDataInfo) {
            String formulaJson = reg.getString("formulajson");
            if (StringUtils.isNotBlank(formulaJson)) {
                // A condition using GetSrcEntityNumber() is evaluated only after the bill exists
                // in the database. An unsaved bill raises an error before the formula runs.
                if (formulaJson.contains("GetSrcEntityNumber()")) {
                    String formId = entity.getDynamicObjectType().getName();
                    if (!QueryServiceHelper.exists(formId, entity.getPkValue())) {
                        throw new KDBizException(ResManager.loadKDString("当前单据的预算注册启动条件存在“获取源单实体标识”，需先保存。", "ProjectBudgetServiceImpl_5","pmgt-pmbs-mservice"));
                    }
                }
                Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson, entity);
                if (result) {
                    regBillInfo = reg;
                    matchCount++;
                }
            } else {
                regBillInfo = reg;
                matchCount++;
            }
        }
        if (regBillInfo == null) {
            return null;
        }
        // More than one matching registration is ambiguous and raises an error naming the bill
        // type. Zero matches already returned null above.
        if (matchCount > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，在控制单据注册中存在多个符合准入条件的配置。", "ProjectBudgetServiceImpl_3", "pmgt-pmbs-mservice"), entity.getDynamicObjectType().getDisplayName().getLocaleValue()));
        }

        //2. 查询项目预算注册分录
        List<BillFieldTypeEnum> fieldTypeEnums = BillFieldTypeEnum.getEnumsByType("field");
        // Loads only the field registrations under the matched registration (bizunitid) whose type
        // belongs to the "field" category. If there are none, the method returns null and the bill
        // is not controlled.
        filter = new QFilter("fieldtable", "=", entityNumber)
                // 按匹配到的单据结构过滤
                .and("bizunitid", "=", regBillInfo.getPkValue())
                .and("type", "in", fieldTypeEnums.stream().map(BillFieldTypeEnum::getNumber).collect(Collectors.toSet()));
        DynamicObject[] regData = QueryDataServiceUtils.loadDyn("pmbs_bgcontrolbizreg", "", new QFilter[]{filter});
        if (regData == null || regData.length == 0) {
            return null;
        }
        DynamicObject[] bgControlBizRegArray = QueryDataServiceUtils.loadDyn(Arrays.stream(regData).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
        // Orders field registrations by the position of their type in the enum list. Types outside
        // the list come after, in string order, and a null type counts as an empty string. For
        // example, with list order [b, a] and types a, z, b, c, the result is b, a, c, z.
        bgControlBizRegArray = Arrays.stream(bgControlBizRegArray).sorted(new Comparator<DynamicObject>() {
            private final List<String> customOrder = fieldTypeEnums.stream().map(BillFieldTypeEnum::getNumber).collect(Collectors.toList());

            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                String o1Str = (o1.getString("type") == null ? "" : o1.getString("type"));
                String o2Str = (o2.getString("type") == null ? "" : o2.getString("type"));

                int o1Index = customOrder.indexOf(o1Str);
                int o2Index = customOrder.indexOf(o2Str);

                if (o1Index == -1 && o2Index == -1) {
                    // 如果两个元素都不在自定义顺序列表中，按字典序排序
                    return o1Str.compareTo(o2Str);
                } else if (o1Index == -1) {
                    // o2在自定义顺序列表中，o1不在，o2排在o1之前
                    return 1;
                } else if (o2Index == -1) {
                    // o1在自定义顺序列表中，o2不在，o1排在o2之前
                    return -1;
                } else {
                    // 两个元素都在自定义顺序列表中，按照列表中的顺序排序
                    return Integer.compare(o1Index, o2Index);
                }
            }
        }).toArray(DynamicObject[]::new);

        // Operation metadata is looked up only for a non-null key; otherwise the BudgetParam gets
        // a null operation.
        Operation entityOperation = null;
        if (operationKey != null) {
            entityOperation = getEntityOperation(entity, operationKey);
        }

        // 获取预算行为
        String budgetAction = getBudgetAction(entityNumber, operationKey);

        return new BudgetParam(regBillInfo,
                bgControlBizRegArray, entity, entityOperation, budgetAction);
    }

    /**
     * Scans the entity's operation metadata for the first entry whose key equals operationKey,
     * ignoring case, and copies its key and multilingual name into a new Operation. If nothing
     * matches, the Operation comes back without a key or name.
     */
    private Operation getEntityOperation(DynamicObject entity, String operationKey) {
        Operation op = new Operation();
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entity.getDynamicObjectType().getName());
        for (Map<String, Object> item : dataEntityOperate) {
            String opKey = item.get("key").toString();
            if (!operationKey.equalsIgnoreCase(opKey)) {
                continue;
            }
            LocaleString opName = new LocaleString();
            Object name = item.get("name");
            // Only a LinkedHashMap name is copied, one entry per language; any other form leaves
            // the name empty.
            if (name instanceof LinkedHashMap) {
                LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) name;
                //遍历LinkedHashMap，将多语言设置值
                for (Map.Entry<String, String> it : nameMap.entrySet()) {
                    String langKey = it.getKey();
                    opName.setItem(langKey, it.getValue());
                }
            }
            op.setKey(opKey);
            op.setName(opName);
            break;
        }
        return op;
    }

    /**
     * 获取预算行为
     */
    protected String getBudgetAction(String entityNumber, String operationKey) {
        // 预算查看只校验配置存在后直接返回
        if ("queryProjectBudget".equalsIgnoreCase(operationKey)) {
            // For budget viewing, any rule set for the entity is enough. The operation key itself
            // is returned as the action, not a configured rule.
            QFilter objectTypeFilter = new QFilter("objecttype", "=", entityNumber);
            DynamicObject opBizRuleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", "", new QFilter[]{objectTypeFilter});
            if (opBizRuleSet == null) {
                throw new KDBizException(ResManager.loadKDString("此单据未进行预算注册配置，无法进行预算查看。请联系系统管理员进行配置。", "ProjectBudgetServiceImpl_2","pmgt-pmbs-mservice"));
            }
            return operationKey;
        }
        // Otherwise a rule set for this entity must list the operation key in its entries and
        // carry one of the six project budget rules; that rule is the action. For example, an
        // operation configured with execProjectBudget yields "execProjectBudget". If no such rule
        // set exists, an error is raised, so initBudgetParam fails instead of returning null.
        QFilter objectTypeFilter = new QFilter("objecttype", "=", entityNumber);
        QFilter operationFilter = new QFilter("entryentity.operationkey", "=", operationKey);
        QFilter opBizRuleFilter = new QFilter("opbizrule", "in", Arrays.asList("requestProjectBudget", "execProjectBudget", "returnProjectBudget", "clearProjectBudget", "returnAndClearProjectBudget", "requestAndExecProjectBudget"));
        DynamicObject opBizRuleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", "opbizrule", new QFilter[]{objectTypeFilter, operationFilter, opBizRuleFilter});
        if (opBizRuleSet == null) {
            throw new KDBizException(ResManager.loadKDString("未配置预算扣减操作。", "ProjectBudgetServiceImpl_1","pmgt-pmbs-mservice"));
        }
        return opBizRuleSet.getString("opbizrule");
    }
}
