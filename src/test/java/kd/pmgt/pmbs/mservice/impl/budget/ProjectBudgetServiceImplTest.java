/*
 * Tests of the budget jobs through ProjectBudgetServiceImpl, as the calling modules use it, on
 * records seeded into the platform stand-in: one test a job, then the rules they rest on.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import static kd.pmgt.pmbs.example.HostExample.record;
import static kd.pmgt.pmbs.example.HostExample.save;
import static kd.pmgt.pmbs.example.HostExample.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

/**
 * Each test starts from one project budget whose single entry allows 1000, adds control
 * registrations and operation rules as records, then drives the service and reads back either the
 * BudgetValidateResult or the bill's lines in pmbs_budgetflow. Every balance asserted below
 * derives from that 1000, e.g. 1000 less 300 already occupied gives the 700 in the first message.
 */
class ProjectBudgetServiceImplTest {

    /**
     * CONTRACT gets entity metadata with a display name in seedBudget, which the
     * several-registrations message quotes; SETTLE serves only as a second bill type.
     */
    private static final String CONTRACT = "pmct_outcontract";
    private static final String SETTLE = "pmct_contractsettle";

    /**
     * Typed as the interface, whose methods return Object, so the tests cast validation results to
     * BudgetValidateResult.
     */
    private final ProjectBudgetService service = new ProjectBudgetServiceImpl();
    /**
     * Both are rebuilt before every test; entryId is the key of the budget's one entry, which
     * every bill row points at through budgetentry and which the expected messages print.
     */
    private DynamicObject budget;
    private Object entryId;

    @BeforeEach
    void seedBudget() {
        // Clearing the store first keeps registrations, rules and journal lines of one test from
        // changing the balances and matches of the next.
        MemoryStore.clear();
        // Gives the contract entity its name, so messages naming the bill type, like the
        // several-registrations refusal, can show it.
        EntityMetadataCache.register(CONTRACT, "支出合同", Collections.emptyList());
        budget = record("pmbs_projectbudget");
        DynamicObject entry = budget.getDynamicObjectCollection("entryentity").addNew();
        // The only budget amount in the store; each balance the tests assert is this 1000 less
        // what earlier bills took.
        entry.set("budgetamount", new BigDecimal("1000"));
        save(budget);
        // Read after the budget is saved, so the key is the one the stored entry carries.
        entryId = entry.getPkValue();
    }

    @Test
    void validateOneBill() {
        // Occupancy target with strong control on entry-level fields, so an overrun sets
        // outOfControl rather than outOfRemind.
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        // Submitting 300 under the request action occupies it, leaving 1000 - 300 = 700 for later
        // checks.
        service.updateBudget(bill(CONTRACT, "300"), "submit");

        // 800 is above the 700 balance; this bill is saved but never updated, so it takes nothing
        // itself.
        DynamicObject over = bill(CONTRACT, "800");
        BudgetValidateResult result = validate(over);
        assertTrue(result.isOutOfControl());
        assertFalse(result.isOutOfRemind());
        // The message names the entry, what this bill needs and what is left, ends in \r\n, and
        // uses the occupancy wording for the balance.
        assertEquals("项目预算分录：" + entryId + "，占用余额不足，本次需 800，余额 700。\r\n", result.getMsg());
        // Only the failing bill's key, as a string, lands in getBillIds.
        assertEquals(Collections.singleton(over.getPkValue().toString()), result.getBillIds());
        // A need equal to the balance, 700 against 700, passes.
        assertFalse(validate(bill(CONTRACT, "700")).isOutOfControl());
    }

    @Test
    void validateBatchCountsEarlierBillsAsTaken() {
        // Usage target with weak control, so an overrun only reminds.
        register(CONTRACT, "", "budgetuse", "weak", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        DynamicObject first = bill(CONTRACT, "600");
        // Neither bill has been updated, so only the batch itself can take from the 1000.
        DynamicObject second = bill(CONTRACT, "500");

        // Within one batch the first bill's 600 counts as taken: the second then sees 1000 - 600 =
        // 400 against its 500 and is the only one flagged.
        BudgetValidateResult result = (BudgetValidateResult) service.batchValidateBudget(Arrays.asList(first, second), "submit");
        assertFalse(result.isOutOfControl());
        assertTrue(result.isOutOfRemind());
        // The usage target words the balance differently from the occupancy message in
        // validateOneBill.
        assertEquals("项目预算分录：" + entryId + "，可用余额不足，本次需 500，余额 400。\r\n", result.getMsg());
        assertEquals(Collections.singleton(second.getPkValue().toString()), result.getBillIds());
    }

    @Test
    void updateOneBillFromHeaderFields() {
        // onEntry false points the amount and budget entry at header fields, so the bill below
        // carries them on its header and has no entry rows.
        register(CONTRACT, "", "budgetoccupy", "strong", false);
        rule(CONTRACT, "requestProjectBudget", "submit");
        DynamicObject bill = save(record(CONTRACT, "probudget", budget, "budgetentry", entryId, "amount", new BigDecimal("300")));

        service.updateBudget(bill, "submit");
        // Found by billid alone, since this bill writes a single line.
        DynamicObject line = BusinessDataServiceHelper.loadSingle("pmbs_budgetflow", "", new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        assertEquals("occupy:occupy/300", journal(bill));
        // A header-level line has no bill entry, so billentryid reads 0.
        assertEquals(0L, line.getLong("billentryid"));
        // budgetentry and probudget on the line copy the bill's header values.
        assertEquals(entryId, line.get("budgetentry"));
        assertEquals(budget.getPkValue(), line.get("probudget"));
    }

    @Test
    void updateBatchUndoesEveryBillWhenOneFails() {
        // Only the contract gets a rule; the settlement is registered without one, so updating it
        // throws.
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        register(SETTLE, "", "budgetoccupy", "strong", true);
        DynamicObject first = bill(CONTRACT, "100");
        DynamicObject second = bill(CONTRACT, "200");
        // A successful batch writes one occupancy line per bill.
        service.updateBudgetBatch(Arrays.asList(first, second), "submit");
        assertEquals("occupy:occupy/100", journal(first));
        assertEquals("occupy:occupy/200", journal(second));

        DynamicObject third = bill(CONTRACT, "300");
        // This batch mixes a good contract bill with a settlement that has no rule, and the whole
        // call throws the missing-rule message.
        KDBizException error = assertThrows(KDBizException.class,
                () -> service.updateBudgetBatch(Arrays.asList(third, bill(SETTLE, "400")), "submit"));
        assertEquals("未配置预算扣减操作。", error.getMessage());
        // No line is left for third even though its own update could succeed, while first's line
        // from the earlier batch stays: a failing batch undoes only its own bills.
        assertEquals("", journal(third));
        assertEquals("occupy:occupy/100", journal(first));
    }

    @Test
    void returnBudgetLowersBothSidesOfTheCombinedTarget() {
        // The combined target writes one line per side for each row.
        register(CONTRACT, "", "budgetoccupyanduse", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        DynamicObject bill = bill(CONTRACT, "300");
        service.updateBudget(bill, "submit");
        // Under the combined target the request action leaves the execute side at status occupy
        // and the occupy side at status effect, both 300.
        assertEquals("execute:occupy/300 occupy:effect/300", journal(bill));

        // Lowering by 100 with only the budget and entry keys given, project and period null,
        // takes 100 off both lines: 300 - 100 = 200.
        service.returnBudget(bill, null, (Long) budget.getPkValue(), (Long) entryId, new BigDecimal("100"), null);
        assertEquals("execute:occupy/200 occupy:effect/200", journal(bill));
    }

    @Test
    void transmissionLowersTheSourceBillsOccupancyAndCancelAddsItBack() {
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        // Two rows, 300 and 200, each get their own occupancy line.
        DynamicObject contract = bill(CONTRACT, "300", "200");
        service.updateBudget(contract, "submit");
        Long contractId = (Long) contract.getPkValue();
        Long firstRow = (Long) contract.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        Long secondRow = (Long) contract.getDynamicObjectCollection("entryentity").get(1).getPkValue();
        // The settlement names the contract as its source through sourcebilltype and sourcebillid.
        DynamicObject settle = save(record(SETTLE, "sourcebilltype", CONTRACT, "sourcebillid", contractId));

        // A map of contract row to amount lowers that row's occupancy: the first row goes 300 -
        // 100 = 200, so both lines now read 200.
        service.transmissionBudget(settle, "execProjectBudget", contractId, null, (Long) budget.getPkValue(),
                Collections.singletonMap(firstRow, new BigDecimal("100")), null, null, false);
        assertEquals("occupy:occupy/200 occupy:occupy/200", journal(contract));
        // With isCancel true, an empty map, one source row and billAmt 50, the second row's line
        // goes back up 200 + 50 = 250.
        service.transmissionBudget(settle, "execProjectBudget", contractId, null, (Long) budget.getPkValue(),
                Collections.emptyMap(), secondRow, new BigDecimal("50"), true);
        assertEquals("occupy:occupy/200 occupy:occupy/250", journal(contract));
    }

    @Test
    void registrationIsMatchedByFormulaAndNoMatchPasses() {
        // Two registrations on one entity told apart by a formula on billstatus: "C" is strong,
        // "A" weak.
        register(CONTRACT, "[{\"field\":\"billstatus\",\"value\":\"C\"}]", "budgetoccupy", "strong", true);
        register(CONTRACT, "[{\"field\":\"billstatus\",\"value\":\"A\"}]", "budgetoccupy", "weak", true);
        rule(CONTRACT, "requestProjectBudget", "submit");

        // 1200 exceeds the 1000 budget in all three cases, so the flags show only which
        // registration matched.
        BudgetValidateResult audited = validate(set(bill(CONTRACT, "1200"), "billstatus", "C"));
        assertTrue(audited.isOutOfControl() && !audited.isOutOfRemind());
        BudgetValidateResult saved = validate(set(bill(CONTRACT, "1200"), "billstatus", "A"));
        assertTrue(!saved.isOutOfControl() && saved.isOutOfRemind());
        // A status neither formula accepts matches nothing, and the check passes with both flags
        // false.
        BudgetValidateResult unmatched = validate(set(bill(CONTRACT, "1200"), "billstatus", "B"));
        assertTrue(!unmatched.isOutOfControl() && !unmatched.isOutOfRemind());
    }

    @Test
    void sourceEntityConditionNeedsASavedBill() {
        // The start condition reads the bill's source entity through GetSrcEntityNumber().
        register(SETTLE, "[{\"field\":\"GetSrcEntityNumber()\",\"value\":\"" + CONTRACT + "\"}]", "budgetoccupy", "strong", true);
        rule(SETTLE, "requestProjectBudget", "submit");
        DynamicObject unsaved = record(SETTLE, "probudget", budget);
        set(unsaved.getDynamicObjectCollection("entryentity").addNew(), "budgetentry", entryId, "amount", new BigDecimal("1200"));
        // An unsaved bill is refused outright with a message asking for a save first, whatever its
        // amount.
        KDBizException error = assertThrows(KDBizException.class, () -> validate(unsaved));
        assertEquals("当前单据的预算注册启动条件存在“获取源单实体标识”，需先保存。", error.getMessage());

        // Once saved with a contract as source the condition holds, and 1200 against 1000 is a
        // strong overrun.
        DynamicObject pushed = save(set(unsaved, "sourcebilltype", CONTRACT, "sourcebillid", 1L));
        assertTrue(validate(pushed).isOutOfControl());
        // A saved settlement with no source fails the condition, so no registration applies and it
        // passes.
        assertFalse(validate(bill(SETTLE, "1200")).isOutOfControl());
    }

    @Test
    void severalMatchingRegistrationsAreRefused() {
        // Both registrations have empty formulas, so both accept every contract bill.
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        register(CONTRACT, "", "budgetuse", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        DynamicObject bill = bill(CONTRACT, "100");
        String expected = "单据：支出合同，在控制单据注册中存在多个符合准入条件的配置。";

        // Validation and returnBudget refuse alike, quoting the entity's display name.
        assertEquals(expected, assertThrows(KDBizException.class, () -> validate(bill)).getMessage());
        assertEquals(expected, assertThrows(KDBizException.class,
                () -> service.returnBudget(bill, null, (Long) budget.getPkValue(), (Long) entryId, BigDecimal.ONE, null)).getMessage());
    }

    @Test
    void operationWithoutRuleIsRefusedAndBudgetQueryNeedsARuleSet() {
        // Registered, but no rule names any operation yet.
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        DynamicObject bill = bill(CONTRACT, "1200");
        // Updating needs a rule for the operation; without one the call throws.
        assertEquals("未配置预算扣减操作。", assertThrows(KDBizException.class, () -> service.updateBudget(bill, "submit")).getMessage());
        // The query action is refused while the entity has no rule set at all.
        assertEquals("此单据未进行预算注册配置，无法进行预算查看。请联系系统管理员进行配置。",
                assertThrows(KDBizException.class, () -> service.validateBudget(bill, "queryProjectBudget")).getMessage());

        // A rule for another operation, audit, is enough for the query to run, and it returns
        // outOfControl false even at 1200.
        rule(CONTRACT, "requestProjectBudget", "audit");
        assertFalse(((BudgetValidateResult) service.validateBudget(bill, "queryProjectBudget")).isOutOfControl());
    }

    /**
     * The bill (200) starts with both journal lines at effect/300; each target and action leaves
     * the lines shown.
     */
    @ParameterizedTest
    @CsvSource({
            "budgetoccupy, requestProjectBudget, execute:effect/300 occupy:occupy/200",
            "budgetoccupy, execProjectBudget, execute:effect/300 occupy:effect/200",
            "budgetoccupy, returnProjectBudget, execute:effect/300 occupy:occupy/300",
            "budgetoccupy, clearProjectBudget, execute:effect/300 occupy:effect/0",
            "budgetoccupy, requestAndExecProjectBudget, execute:effect/300 occupy:effect/200",
            "budgetoccupy, returnAndClearProjectBudget, execute:effect/300 occupy:occupy/0",
            "budgetuse, requestProjectBudget, execute:occupy/200 occupy:effect/300",
            "budgetuse, execProjectBudget, execute:effect/200 occupy:effect/300",
            "budgetuse, returnProjectBudget, execute:occupy/300 occupy:effect/300",
            "budgetuse, clearProjectBudget, execute:effect/0 occupy:effect/300",
            "budgetuse, requestAndExecProjectBudget, execute:effect/200 occupy:effect/300",
            "budgetuse, returnAndClearProjectBudget, execute:occupy/0 occupy:effect/300",
            "budgetoccupyanduse, requestProjectBudget, execute:occupy/200 occupy:effect/200",
            "budgetoccupyanduse, execProjectBudget, execute:effect/200 occupy:effect/300",
            "budgetoccupyanduse, returnProjectBudget, execute:occupy/300 occupy:effect/300",
            "budgetoccupyanduse, clearProjectBudget, execute:effect/0 occupy:occupy/0",
            "budgetoccupyanduse, requestAndExecProjectBudget, execute:effect/200 occupy:effect/200",
            "budgetoccupyanduse, returnAndClearProjectBudget, execute:occupy/0 occupy:occupy/0",
    })
    void eachControlTargetDispatchesTheSixActions(String target, String action, String expected) {
        // Every combination uses strong control on entry fields; only the journal is checked here.
        register(CONTRACT, "", target, "strong", true);
        rule(CONTRACT, action, "submit");
        DynamicObject bill = bill(CONTRACT, "200");
        // Seeded lines carry this row's key as billentryid, so they are this row's existing lines.
        Object rowId = bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // Both sides start at status effect with 300, the state the expected strings are measured
        // from.
        for (String side : new String[]{"occupy", "execute"}) {
            save(record("pmbs_budgetflow", "billid", bill.getPkValue(), "billentryid", rowId, "side", side, "status", "effect",
                    "probudget", budget.getPkValue(), "budgetentry", entryId, "amount", new BigDecimal("300")));
        }
        // For example budgetoccupy with requestProjectBudget rewrites only the occupy line, to
        // status occupy with the bill's 200, and leaves execute:effect/300 as seeded; the clear
        // actions take amounts to 0.
        service.updateBudget(bill, "submit");
        assertEquals(expected, journal(bill));
    }

    @Test
    void strongControlWinsOverWeakInTheResult() {
        // Contract strong and settlement weak, both with rules; both bills ask 1200 of the 1000.
        register(CONTRACT, "", "budgetoccupy", "strong", true);
        rule(CONTRACT, "requestProjectBudget", "submit");
        register(SETTLE, "", "budgetoccupy", "weak", true);
        rule(SETTLE, "requestProjectBudget", "submit");
        DynamicObject strong = bill(CONTRACT, "1200");

        BudgetValidateResult result = (BudgetValidateResult) service.batchValidateBudget(Arrays.asList(strong, bill(SETTLE, "1200")), "submit");
        // Both flags are set when one batch holds both kinds of overrun.
        assertTrue(result.isOutOfControl());
        assertTrue(result.isOutOfRemind());
        // Only the strong overrun's line reaches the message and only its bill reaches getBillIds;
        // the weak bill appears in neither.
        assertEquals("项目预算分录：" + entryId + "，占用余额不足，本次需 1200，余额 1000。\r\n", result.getMsg());
        assertEquals(Collections.singleton(strong.getPkValue().toString()), result.getBillIds());
    }

    /**
     * Single-bill validations here run as the submit operation.
     */
    private BudgetValidateResult validate(DynamicObject bill) {
        return (BudgetValidateResult) service.validateBudget(bill, "submit");
    }

    /**
     * A control registration with its three field registrations, on entry rows or on the header.
     */
    private void register(String entity, String formula, String target, String mode, boolean onEntry) {
        // fieldtable names the bill entity, formulajson holds start conditions (an empty one
        // accepted every bill in these tests), and controltarget and controlmode choose what is
        // controlled and how strongly.
        DynamicObject registration = save(record("pmbs_structofbill", "fieldtable", entity, "formulajson", formula,
                "controltarget", target, "controlmode", mode));
        // Entry-level keys get the entryentity. prefix; probudget stays a header field either way.
        String prefix = onEntry ? "entryentity." : "";
        String[][] fields = {{"probudget", "probudget"}, {"budgetentry", prefix + "budgetentry"}, {"amount", prefix + "amount"}};
        for (String[] field : fields) {
            // Each field registration points back at the control registration through bizunitid
            // and maps one field type to its key.
            save(record("pmbs_bgcontrolbizreg", "fieldtable", entity, "bizunitid", registration.getPkValue(),
                    "type", field[0], "fieldkey", field[1]));
        }
    }

    private void rule(String entity, String budgetAction, String operationKey) {
        // objecttype names the entity and opbizrule holds the budget action.
        DynamicObject ruleSet = record("bos_opbizruleset", "objecttype", entity, "opbizrule", budgetAction);
        // The entry row's operationkey is the bill operation that fires the action, such as
        // submit.
        ruleSet.getDynamicObjectCollection("entryentity").addNew().set("operationkey", operationKey);
        save(ruleSet);
    }

    /**
     * A saved bill with one entry row on the budget entry per amount.
     */
    private DynamicObject bill(String entity, String... amounts) {
        // probudget on the header holds the budget record itself.
        DynamicObject bill = record(entity, "probudget", budget);
        for (String amount : amounts) {
            set(bill.getDynamicObjectCollection("entryentity").addNew(), "budgetentry", entryId, "amount", new BigDecimal(amount));
        }
        // Saved so the bill and its rows have the keys that journal lines and getBillIds use.
        return save(bill);
    }

    /**
     * The bill's journal lines as "side:status/amount", in order.
     */
    private static String journal(DynamicObject bill) {
        // Loads every journal line carrying this bill's id, whatever its row.
        DynamicObject[] lines = BusinessDataServiceHelper.load("pmbs_budgetflow", "", new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // Sorting makes the string independent of load order, and toPlainString keeps amounts out
        // of exponent form.
        return Stream.of(lines).map(line -> line.getString("side") + ":" + line.getString("status") + "/"
                + line.getBigDecimal("amount").toPlainString()).sorted().collect(Collectors.joining(" "));
    }
}
