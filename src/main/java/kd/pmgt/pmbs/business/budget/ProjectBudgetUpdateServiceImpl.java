/*
 * Keeps the budget journal (pmbs_budgetflow): one line per bill, bill entry and side ("occupy" for
 * the occupancy side, "execute" for the usage side), with its project budget, budget entry, amount
 * and status ("occupy" or "effect"). Occupy writes the amount with status occupy, effect writes it
 * with status effect, return sets the status back to occupy and release sets the amount to 0.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;

/**
 * 项目预算增减服务实现
 */
public class ProjectBudgetUpdateServiceImpl implements ProjectBudgetUpdateService {

    /**
     * Every lookup, new line and save in this class targets this journal entity.
     */
    private static final String BUDGET_FLOW = "pmbs_budgetflow";
    /**
     * 占用方向，也是占用状态
     */
    private static final String OCCUPY = "occupy";
    /**
     * 使用方向
     */
    private static final String EXECUTE = "execute";
    /**
     * 生效状态
     */
    private static final String EFFECT = "effect";

    @Override
    public void occupyOccupy(BudgetParam budgetParam) {
        // A repeated occupy overwrites the line rather than adding to it. Occupying 300 and then
        // 500 for the same bill entry leaves one line of 500.
        writeLines(budgetParam, OCCUPY, OCCUPY);
    }

    @Override
    public void occupyEffect(BudgetParam budgetParam) {
        // Effect creates the line if occupy never ran. The amount is rewritten from the current
        // values, and the status becomes effect.
        writeLines(budgetParam, OCCUPY, EFFECT);
    }

    @Override
    public void occupyReturn(BudgetParam budgetParam) {
        // Return only touches lines that already exist. It sets their status back to occupy and
        // leaves the amount as it was.
        changeLines(budgetParam, OCCUPY, line -> line.set("status", OCCUPY));
    }

    @Override
    public void occupyRelease(BudgetParam budgetParam) {
        // Release keeps the line with amount 0 instead of removing it. A later occupy or effect
        // therefore finds and reuses that same line.
        changeLines(budgetParam, OCCUPY, line -> line.set("amount", BigDecimal.ZERO));
    }

    @Override
    public void executeOccupy(BudgetParam budgetParam) {
        // The execute-side methods mirror the occupy-side ones exactly, on lines whose side is
        // "execute". Lines on the other side are never changed.
        writeLines(budgetParam, EXECUTE, OCCUPY);
    }

    @Override
    public void executeEffect(BudgetParam budgetParam) {
        writeLines(budgetParam, EXECUTE, EFFECT);
    }

    @Override
    public void executeReturn(BudgetParam budgetParam) {
        changeLines(budgetParam, EXECUTE, line -> line.set("status", OCCUPY));
    }

    @Override
    public void executeRelease(BudgetParam budgetParam) {
        changeLines(budgetParam, EXECUTE, line -> line.set("amount", BigDecimal.ZERO));
    }

    @Override
    public void executeReturnOccupyBudget(Map<String, Object> budgetUpdateParam) {
        returnAmount(budgetUpdateParam, OCCUPY);
    }

    @Override
    public void executeReturnUsageBudget(Map<String, Object> budgetUpdateParam) {
        returnAmount(budgetUpdateParam, EXECUTE);
    }

    /**
     * 源单的占用流水按传递金额扣减（取消传递时加回）：按源单分录id与金额，无分录金额时按源单分录id与单据金额
     */
    @Override
    public void transmissionBudget(Map<String, Object> budgetUpdateParam) {
        // entryAmt maps a source entry id to the amount passed on. When it is absent or empty, one
        // pair is built from sourceEntryId and billAmt instead.
        Map<Long, BigDecimal> entryAmt = (Map<Long, BigDecimal>) budgetUpdateParam.get("entryAmt");
        if (entryAmt == null || entryAmt.isEmpty()) {
            entryAmt = Collections.singletonMap((Long) budgetUpdateParam.get("sourceEntryId"), (BigDecimal) budgetUpdateParam.get("billAmt"));
        }
        // Only a Boolean TRUE cancels. A missing or any other value deducts.
        boolean isCancel = Boolean.TRUE.equals(budgetUpdateParam.get("isCancel"));
        for (Map.Entry<Long, BigDecimal> sourceEntry : entryAmt.entrySet()) {
            // Only the source bill's occupy-side line for that entry and project budget is
            // adjusted, so execute-side lines stay as they are.
            QFilter filter = new QFilter("billid", "=", budgetUpdateParam.get("sourceBillId"))
                    .and("billentryid", "=", sourceEntry.getKey())
                    .and("probudget", "=", budgetUpdateParam.get("proBudgetId"))
                    .and("side", "=", OCCUPY);
            DynamicObject line = BusinessDataServiceHelper.loadSingle(BUDGET_FLOW, "", new QFilter[]{filter});
            if (line != null) {
                BigDecimal amount = line.getBigDecimal("amount");
                // For example, a line of 1000 with 300 passed on becomes 700, and cancelling adds
                // the 300 back to give 1000. A missing line is skipped with no error.
                line.set("amount", isCancel ? amount.add(sourceEntry.getValue()) : amount.subtract(sourceEntry.getValue()));
                SaveServiceHelper.save(new DynamicObject[]{line});
            }
        }
    }

    /**
     * 单据在该预算分录上的流水按退回金额扣减
     */
    private void returnAmount(Map<String, Object> budgetUpdateParam, String side) {
        DynamicObject bill = (DynamicObject) budgetUpdateParam.get("bill");
        // This matches on budgetentry rather than billentryid, unlike findLine. A returned amount
        // is therefore taken from the bill's line on that budget entry, whichever bill entry wrote
        // it.
        QFilter filter = new QFilter("billid", "=", bill.getPkValue())
                .and("probudget", "=", budgetUpdateParam.get("proBudgetId"))
                .and("budgetentry", "=", budgetUpdateParam.get("entryId"))
                .and("side", "=", side);
        DynamicObject line = BusinessDataServiceHelper.loadSingle(BUDGET_FLOW, "", new QFilter[]{filter});
        if (line != null) {
            // Only the amount drops. For example, 800 with 200 returned becomes 600, and the
            // status is left unchanged.
            line.set("amount", line.getBigDecimal("amount").subtract((BigDecimal) budgetUpdateParam.get("amount")));
            SaveServiceHelper.save(new DynamicObject[]{line});
        }
    }

    /**
     * This is find-or-create. billid, billentryid and side form the line's key and are set only
     * when a new line is made. Project budget, budget entry, amount and status are overwritten
     * every time. Each value is saved on its own.
     */
    private void writeLines(BudgetParam budgetParam, String side, String status) {
        for (BudgetRegValue regValue : budgetParam.getBudgetRegValues()) {
            DynamicObject line = findLine(regValue, side);
            if (line == null) {
                line = BusinessDataServiceHelper.newDynamicObject(BUDGET_FLOW);
                line.set("billid", regValue.getBillId());
                line.set("billentryid", regValue.getBillEntryId());
                line.set("side", side);
            }
            line.set("probudget", regValue.getProBudgetId());
            line.set("budgetentry", regValue.getBudgetEntryId());
            line.set("amount", regValue.getAmount());
            line.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{line});
        }
    }

    private void changeLines(BudgetParam budgetParam, String side, Consumer<DynamicObject> change) {
        for (BudgetRegValue regValue : budgetParam.getBudgetRegValues()) {
            DynamicObject line = findLine(regValue, side);
            if (line != null) {
                change.accept(line);
                SaveServiceHelper.save(new DynamicObject[]{line});
            }
        }
    }

    /**
     * The project budget is not part of the key. A bill entry moved to another budget reuses its
     * old line, and writeLines then rewrites probudget. Header-level values use bill entry id 0,
     * so a bill has one such line per side.
     */
    private DynamicObject findLine(BudgetRegValue regValue, String side) {
        QFilter filter = new QFilter("billid", "=", regValue.getBillId())
                .and("billentryid", "=", regValue.getBillEntryId())
                .and("side", "=", side);
        return BusinessDataServiceHelper.loadSingle(BUDGET_FLOW, "", new QFilter[]{filter});
    }
}
