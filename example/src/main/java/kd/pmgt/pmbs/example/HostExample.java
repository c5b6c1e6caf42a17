/*
 * The example that does the host platform's part and no more: it seeds records through the
 * platform API (the in-memory stand-in in stubs/), then calls the services as the host would, and
 * prints what they computed from those records. Started by `mvn -q compile exec:java`.
 */
package kd.pmgt.pmbs.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;
import kd.pmgt.pmbs.mservice.impl.caswriteback.BussinessBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.PaymentApplyBillWriteBackService;
import kd.pmgt.pmbs.mservice.impl.paywriteback.ReceiveApplyBillWriteBackService;

/**
 * Holds three demo scenarios that share the public helpers record, set, save and operation. Each
 * scenario seeds the records it later reads, then calls one service the way the host would and
 * prints what was stored.
 */
public class HostExample {

    public static void main(String[] args) {
        // The scenarios run in this order. Each one saves its own currency, contracts and bills,
        // and does not reuse records created by another.
        budget();
        payment();
        receipt();
    }

    /**
     * A contract bill whose entry rows occupy a project budget entry of 1000, under strong control.
     */
    private static void budget() {
        // The operation key "submit" must match the operationkey in the rule set entry saved
        // below. It must also match the operation name passed to validateBudget and updateBudget.
        Map<String, Object> submit = new HashMap<>();
        submit.put("key", "submit");
        submit.put("name", new LinkedHashMap<>(Collections.singletonMap("zh_CN", "提交")));
        EntityMetadataCache.register("pmct_outcontract", "支出合同", Collections.singletonList(submit));

        // This project budget has one entry of 1000. When ProjectBudgetValidateServiceImpl
        // computes a balance, it reloads the budget by id and reads budgetamount from this entry.
        DynamicObject budget = record("pmbs_projectbudget", "billno", "PB-001");
        DynamicObject budgetEntry = budget.getDynamicObjectCollection("entryentity").addNew();
        budgetEntry.set("budgetamount", new BigDecimal("1000"));
        // The bill rows below reference this entry by its primary key.
        // ProjectBudgetValidateServiceImpl reloads the budget from storage to read the 1000, so it
        // is saved here first.
        save(budget);
        // A controlmode of "strong" is what makes an over-balance need count as out of control in
        // ProjectBudgetValidateServiceImpl. With "weak" it would only be out of remind.
        DynamicObject registration = save(record("pmbs_structofbill", "fieldtable", "pmct_outcontract",
                "formulajson", "", "controltarget", "budgetoccupy", "controlmode", "strong"));
        // Each pair is a field type and the bill's field key. The amount key names the entryentity
        // entry, so BudgetParam reads one value per entry row. budgetentry is read from the same
        // row, and probudget from the bill header because its key has no entry prefix.
        String[][] fields = {{"probudget", "probudget"}, {"budgetentry", "entryentity.budgetentry"}, {"amount", "entryentity.amount"}};
        for (String[] field : fields) {
            // bizunitid ties each field registration to the control registration by that
            // registration's primary key, so save must have run on it first.
            save(record("pmbs_bgcontrolbizreg", "fieldtable", "pmct_outcontract", "bizunitid", registration.getPkValue(),
                    "type", field[0], "fieldkey", field[1]));
        }
        // This binds the submit operation of pmct_outcontract to the requestProjectBudget rule
        // through an entry row whose operationkey is "submit".
        DynamicObject ruleSet = record("bos_opbizruleset", "objecttype", "pmct_outcontract", "opbizrule", "requestProjectBudget");
        ruleSet.getDynamicObjectCollection("entryentity").addNew().set("operationkey", "submit");
        save(ruleSet);

        ProjectBudgetService service = new ProjectBudgetServiceImpl();
        // Two bills, 300 and 800, draw on the same 1000 entry. Suppose the first bill's 300 is in
        // the journal on the side being checked. The second bill then sees 1000 − 300 = 700. Its
        // 800 is over, and under strong control it is not updated.
        for (String amount : new String[]{"300", "800"}) {
            // probudget is set as the whole budget record. BudgetParam reduces a reference field
            // to its primary key, while budgetentry on the row is already given as a key.
            DynamicObject bill = record("pmct_outcontract", "billno", "HT-" + amount, "probudget", budget);
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("budgetentry", budgetEntry.getPkValue());
            row.set("amount", new BigDecimal(amount));
            // The bill is saved before it is validated. The journal lines and the final query are
            // all keyed by this bill's primary key.
            save(bill);
            BudgetValidateResult result = (BudgetValidateResult) service.validateBudget(bill, "submit");
            System.out.printf("budget: bill %s validate outOfControl=%s outOfRemind=%s msg=%s%n", bill.getString("billno"),
                    result.isOutOfControl(), result.isOutOfRemind(), result.getMsg().trim());
            // Only a bill that stays within control reaches updateBudget and gets journal lines. A
            // bill that is out of control prints no journal lines in the loop below.
            if (!result.isOutOfControl()) {
                service.updateBudget(bill, "submit");
            }
            // Every journal line for this bill is loaded by billid, whatever its side, so both
            // occupy and execute lines are printed.
            for (DynamicObject line : BusinessDataServiceHelper.load("pmbs_budgetflow", "",
                    new QFilter[]{new QFilter("billid", "=", bill.getPkValue())})) {
                System.out.printf("budget: bill %s journal side=%s status=%s amount=%s%n", bill.getString("billno"),
                        line.getString("side"), line.getString("status"), line.getBigDecimal("amount"));
            }
        }
    }

    /**
     * A payment request entry of 1130 at 13% on a contract, paid 565 by a pay bill.
     */
    private static void payment() {
        // The request entry's contcurrency points at this currency. PaymentApplyHelper passes it
        // to CurrencyHelper.getAmountAccuracy when rounding split shares.
        DynamicObject currency = save(record("bd_currency", "number", "CNY", "amtprecision", 2L));
        DynamicObject contract = save(record("pmct_outcontract", "billno", "HT-PAY"));
        DynamicObject request = record("pmct_paymentapply", "billno", "QK-001", "billstatus", "C", "currency", currency);
        // At 13% tax, 1130 is 1000 plus 130 of tax. The 565 paid below is half of it: 500 plus 65.
        DynamicObject entry = request.getDynamicObjectCollection("entryentity").addNew();
        set(entry, "thispayableamount", new BigDecimal("1130"), "entryunpayamount", new BigDecimal("1130"),
                "conttaxrate", new BigDecimal("13"), "contcurrency", currency, "entrycontract", contract);
        save(request);
        // The pay bill points back to the request through sourcebilltype and sourcebillid. Its
        // entry row points to the request entry through e_sourcebillentryid, which is why the
        // request was saved first.
        DynamicObject payBill = record("cas_paybill", "billno", "FK-001", "billstatus", "D", "currency", currency,
                "sourcebilltype", "pmct_paymentapply", "sourcebillid", request.getPkValue(), "actpayamt", new BigDecimal("565"));
        set(payBill.getDynamicObjectCollection("entry").addNew(), "e_sourcebillentryid", entry.getPkValue(),
                "e_payableamt", new BigDecimal("565"), "e_actamt", new BigDecimal("565"));
        save(payBill);

        BussinessBillWriteBackService service = new PaymentApplyBillWriteBackService();
        // Only the pay bill's primary key and entity name reach the service, so the pay bill must
        // already be saved.
        service.execute(operation("pay", payBill));

        // The request and contract are reloaded from storage. This shows what the write-back
        // persisted, not the in-memory objects seeded above.
        DynamicObject storedEntry = BusinessDataServiceHelper.loadSingle(request.getPkValue(), "pmct_paymentapply")
                .getDynamicObjectCollection("entryentity").get(0);
        DynamicObject storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        System.out.printf("pay: request entry paid=%s unpaid=%s; contract totalrealoftaxamount=%s totalrealamount=%s%n",
                storedEntry.getBigDecimal("entrypaidamount"), storedEntry.getBigDecimal("entryunpayamount"),
                storedContract.getBigDecimal("totalrealoftaxamount"), storedContract.getBigDecimal("totalrealamount"));
    }

    /**
     * An income application entry of 1060 at 6% on a contract, received 530 by a receipt bill.
     */
    private static void receipt() {
        DynamicObject currency = save(record("bd_currency", "number", "CNY", "amtprecision", 2L));
        DynamicObject contract = save(record("pmct_incontract", "billno", "SR-001"));
        // At 6% tax, 1060 is 1000 plus 60 of tax. The 530 received below is half of it: 500 plus
        // 30.
        DynamicObject apply = record("pmct_incomeapply", "billno", "SK-001", "billstatus", "C", "currency", currency);
        DynamicObject entry = apply.getDynamicObjectCollection("entryentity").addNew();
        set(entry, "applyoftaxamount", new BigDecimal("1060"), "entryunrecamount", new BigDecimal("1060"),
                "conttaxrate", new BigDecimal("6"), "contcurrency", currency, "entrycontract", contract);
        save(apply);
        // This receipt bill links back to the application the same way the pay bill does: by
        // header source type and id, and by its entry row's e_sourcebillentryid.
        DynamicObject recBill = record("cas_recbill", "billno", "SKD-001", "currency", currency,
                "sourcebilltype", "pmct_incomeapply", "sourcebillid", apply.getPkValue(), "actrecamt", new BigDecimal("530"));
        set(recBill.getDynamicObjectCollection("entry").addNew(), "e_sourcebillentryid", entry.getPkValue(),
                "e_receivableamt", new BigDecimal("530"));
        save(recBill);

        BussinessBillWriteBackService service = new ReceiveApplyBillWriteBackService();
        // Only the receipt bill's key and entity name are handed over, so it was saved just above.
        service.execute(operation("receive", recBill));

        // The application header is kept as well as its entry, because both the header recamount
        // and the entry's received and unreceived amounts are printed.
        DynamicObject storedApply = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), "pmct_incomeapply");
        DynamicObject storedEntry = storedApply.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject storedContract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        System.out.printf("receive: application recamount=%s entry received=%s unreceived=%s; contract totalrealoftaxamount=%s totalrealamount=%s%n",
                storedApply.getBigDecimal("recamount"), storedEntry.getBigDecimal("entryrecamount"), storedEntry.getBigDecimal("entryunrecamount"),
                storedContract.getBigDecimal("totalrealoftaxamount"), storedContract.getBigDecimal("totalrealamount"));
    }

    /**
     * What the cashier hands over: the operation and each target bill by its id (also used by the
     * tests).
     */
    public static List<Map<String, Object>> operation(String operate, DynamicObject... targetBills) {
        // One map is built per target bill, and every map carries the same operate value. Passing
        // no bills gives an empty list.
        List<Map<String, Object>> params = new ArrayList<>();
        for (DynamicObject targetBill : targetBills) {
            Map<String, Object> param = new HashMap<>();
            param.put("operate", operate);
            param.put("targetpk", targetBill.getPkValue());
            // The entity name comes from the bill's data entity type. A receiver can then load the
            // bill by targetpk without knowing its type in advance.
            param.put("targetentity", targetBill.getDataEntityType().getName());
            params.add(param);
        }
        return params;
    }

    /**
     * A new record of the entity with the given fields set (seeding, also used by the tests).
     */
    public static DynamicObject record(String entity, Object... fieldsAndValues) {
        // The new record is not saved here. Callers pass it to save when it must be found by later
        // loads.
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues);
    }

    /**
     * The arguments alternate between field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
     * ClassCastException. Setting the same name twice keeps the later value.
     */
    public static DynamicObject set(DynamicObject record, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return record;
    }

    /**
     * Returns the same record so calls can chain. For example, save(record(...)).getPkValue() is
     * how the registration's key is taken in budget().
     */
    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
