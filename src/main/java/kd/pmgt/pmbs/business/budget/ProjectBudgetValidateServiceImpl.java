/*
 * Checks each bill's need on every budget entry it touches against that entry's balance: the
 * budget amount of the project budget (pmbs_projectbudget) less the journal amounts of other bills
 * on one side (occupancy balance: "occupy"; available balance: "execute"). In a batch, the needs of
 * bills earlier in the list count as taken. One bean per bill and budget entry; control is on when
 * the registration's controlmode is strong or weak, and a need over the balance is out of that
 * control, with a message.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 项目预算校验服务实现
 */
public class ProjectBudgetValidateServiceImpl implements ProjectBudgetValidateService {

    @Override
    public List<BudgetValidateBean> checkOccupyBalance(BudgetParam budgetParam) {
        // A single check is a batch of one, so it follows the same rules, including excluding the
        // bill's own journal lines.
        return batchCheckOccupyBalance(Collections.singletonList(budgetParam));
    }

    @Override
    public List<BudgetValidateBean> checkAvailableBalance(BudgetParam budgetParam) {
        return batchCheckAvailableBalance(Collections.singletonList(budgetParam));
    }

    @Override
    public List<BudgetValidateBean> batchCheckOccupyBalance(List<BudgetParam> budgetParams) {
        // The side picks which journal lines reduce the balance. balanceName only labels the
        // message.
        return checkBalance(budgetParams, "occupy", ResManager.loadKDString("占用余额", "ProjectBudgetValidateServiceImpl_0", "pmgt-pmbs-business"));
    }

    @Override
    public List<BudgetValidateBean> batchCheckAvailableBalance(List<BudgetParam> budgetParams) {
        return checkBalance(budgetParams, "execute", ResManager.loadKDString("可用余额", "ProjectBudgetValidateServiceImpl_1", "pmgt-pmbs-business"));
    }

    private List<BudgetValidateBean> checkBalance(List<BudgetParam> budgetParams, String side, String balanceName) {
        List<BudgetValidateBean> beans = new ArrayList<>();
        // 批量中前序单据已计入的金额：预算分录id → 金额
        Map<Long, BigDecimal> takenAmounts = new HashMap<>();
        // The current bill is added before its needs are checked. Its own lines, and those of
        // every earlier bill in the batch, are left out of the journal sum. Earlier bills count
        // through takenAmounts instead, so nothing is counted twice.
        Set<Object> checkedBillIds = new HashSet<>();
        for (BudgetParam budgetParam : budgetParams) {
            // Any controlmode other than strong or weak turns control off. Beans are still
            // produced, but they are neither out of control nor out of remind.
            String controlMode = budgetParam.regBillInfo.getString("controlmode");
            boolean strong = "strong".equals(controlMode);
            boolean weak = "weak".equals(controlMode);
            checkedBillIds.add(budgetParam.bill.getPkValue());
            // 本单各预算分录的需求金额与所属项目预算
            Map<Long, BigDecimal> needAmounts = new LinkedHashMap<>();
            Map<Long, Long> proBudgetIds = new HashMap<>();
            for (BudgetRegValue regValue : budgetParam.getBudgetRegValues()) {
                // Rows on the same budget entry are summed. For example, rows of 300 and 200 on
                // one entry make a single need of 500, checked once. If rows name different
                // project budgets, the last row's budget wins.
                needAmounts.merge(regValue.getBudgetEntryId(), regValue.getAmount(), BigDecimal::add);
                proBudgetIds.put(regValue.getBudgetEntryId(), regValue.getProBudgetId());
            }
            for (Map.Entry<Long, BigDecimal> need : needAmounts.entrySet()) {
                Long entryId = need.getKey();
                Long proBudgetId = proBudgetIds.get(entryId);
                // For example: budget 1000, minus 300 from other bills' journal lines, minus 0
                // taken earlier in the batch, gives 700. A need of 800 is then over.
                BigDecimal balance = getBudgetAmount(proBudgetId, entryId)
                        .subtract(getJournalAmount(proBudgetId, entryId, side, checkedBillIds))
                        .subtract(takenAmounts.getOrDefault(entryId, BigDecimal.ZERO));
                // A need exactly equal to the balance is not over.
                boolean over = need.getValue().compareTo(balance) > 0;
                String msg = over ? String.format(ResManager.loadKDString("项目预算分录：%s，%s不足，本次需 %s，余额 %s。",
                        "ProjectBudgetValidateServiceImpl_2", "pmgt-pmbs-business"), entryId, balanceName, need.getValue(), balance) : null;
                // An over need sets only the strong flag under strong control and only the weak
                // flag under weak control, never both. The message is null when the need is not
                // over.
                beans.add(new BudgetValidateBean(strong || weak, over && strong, over && weak, msg,
                        String.valueOf(budgetParam.bill.getPkValue())));
                // The need counts as taken even when it was over. Later bills in the batch see
                // less balance whether or not this bill goes through.
                takenAmounts.merge(entryId, need.getValue(), BigDecimal::add);
            }
        }
        return beans;
    }

    private BigDecimal getBudgetAmount(Long proBudgetId, Long entryId) {
        // A null or missing project budget, or an entry id that is not found, gives 0. The balance
        // is then just minus the journal amounts.
        DynamicObject proBudget = proBudgetId == null ? null : BusinessDataServiceHelper.loadSingle(proBudgetId, "pmbs_projectbudget");
        if (proBudget != null) {
            for (DynamicObject entry : proBudget.getDynamicObjectCollection("entryentity")) {
                // entryId is null-checked first because comparing it with the long id unboxes it.
                if (entryId != null && entry.getLong("id") == entryId) {
                    return entry.getBigDecimal("budgetamount");
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 其它单据在该预算分录该方向上的流水金额
     */
    private BigDecimal getJournalAmount(Long proBudgetId, Long entryId, String side, Set<Object> excludedBillIds) {
        QFilter filter = new QFilter("probudget", "=", proBudgetId)
                .and("budgetentry", "=", entryId)
                .and("side", "=", side)
                .and("billid", "not in", excludedBillIds);
        // Summing an empty result gives zero, so an entry with no journal lines keeps its full
        // budget amount.
        return QueryServiceHelper.query("pmbs_budgetflow", "billid,amount", new QFilter[]{filter}).stream()
                .map(line -> line.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
