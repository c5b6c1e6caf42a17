/*
 * Tests of the receipt write-back through BussinessBillWriteBackService.execute, as the cashier
 * module calls it, on income applications, receipt bills, contracts and items seeded into the
 * platform stand-in.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import static kd.pmgt.pmbs.example.HostExample.operation;
import static kd.pmgt.pmbs.example.HostExample.record;
import static kd.pmgt.pmbs.example.HostExample.save;
import static kd.pmgt.pmbs.example.HostExample.set;
import static kd.pmgt.pmbs.mservice.impl.paywriteback.PaymentApplyBillWriteBackServiceTest.assertAmounts;
import static kd.pmgt.pmbs.mservice.impl.paywriteback.PaymentApplyBillWriteBackServiceTest.entry;
import static kd.pmgt.pmbs.mservice.impl.paywriteback.PaymentApplyBillWriteBackServiceTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.pmgt.pmbs.mservice.impl.caswriteback.BussinessBillWriteBackService;

/**
 * Each test seeds income applications, receipt bills, contracts and items into MemoryStore, runs
 * one or more operations through execute, and checks the amounts read back from the store.
 */
class ReceiveApplyBillWriteBackServiceTest {

    /**
     * Typed as the base class, so every call goes through the shared execute entry point that
     * dispatches on the operation name.
     */
    private final BussinessBillWriteBackService service = new ReceiveApplyBillWriteBackService();
    private DynamicObject currency;
    private DynamicObject contract;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        // Clearing first keeps records and the multientrypush parameter saved by one test from
        // changing another test's results.
        MemoryStore.clear();
        // The untaxed figures asserted below carry two decimals, such as 500.00, which matches the
        // amtprecision of 2 seeded here.
        currency = save(record("bd_currency", "amtprecision", 2L));
        contract = save(record("pmct_incontract", "billno", "SR-001"));
        item = save(record("pmct_incomeitem", "number", "ITEM-001"));
    }

    @Test
    void receiveAddsToTheApplicationTheContractAndTheItem() {
        // The first entry is owed 1060 with nothing received; the second entry, added next, is
        // owed 500, has 200 received and has no income item.
        DynamicObject apply = apply("1060", "0");
        set(addEntry(apply, "500", "200"), "incomeitem", null);
        save(apply);

        // Receiving 530 on the first entry leaves it 1060 - 530 = 530 unreceived and 530 / 1.06 =
        // 500.00 untaxed. The header comes to 530 + 200 = 730, and only the first entry's item
        // gains 530.
        service.execute(operation("receive", recBill(apply, "530")));
        DynamicObject stored = stored(apply);
        DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
        assertAmounts(entry, "entryrecamount", "530", "entryunrecamount", "530", "entryrecnotaxamount", "500.00");
        assertFalse(entry.getBoolean("isentryallrec"));
        assertAmounts(stored, "recamount", "730");
        assertFalse(stored.getBoolean("isbillreceive"));
        assertAmounts(stored(contract), "totalrealoftaxamount", "530", "totalrealamount", "500.00");
        assertAmounts(stored(item), "paidamount", "530");
    }

    @Test
    void cancelReceiveSubtractsFromTheApplicationAndTheContract() {
        DynamicObject apply = apply("1060", "530");
        set(addEntry(apply, "500", "200"), "incomeitem", null);
        // The header and contract are pre-set to the totals the receive test produced, so the
        // cancel can be checked as an exact reversal.
        save(set(apply, "recamount", new BigDecimal("730")));
        save(set(contract, "totalrealoftaxamount", new BigDecimal("530"), "totalrealamount", new BigDecimal("500.00")));
        save(set(item, "paidamount", new BigDecimal("530")));

        // Cancelling 530 returns the entry to 1060 unreceived and the header to the second entry's
        // 200.
        service.execute(operation("cancelreceive", recBill(apply, "530")));
        assertAmounts(entry(apply), "entryrecamount", "0", "entryunrecamount", "1060", "entryrecnotaxamount", "0.00");
        assertAmounts(stored(apply), "recamount", "200");
        assertAmounts(stored(contract), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
        assertAmounts(stored(item), "paidamount", "0");
    }

    @Test
    void validateOnlyOperationsSaveNothing() {
        // The application is saved before the bill is built, because recBill reads its id and its
        // entry ids.
        DynamicObject apply = save(apply("1060", "0"));
        // The bill receives 1500 against 1060 owed, so both validate operations are refused. The
        // checks that follow show that nothing was written.
        DynamicObject recBill = recBill(apply, "1500");
        for (String operate : new String[]{"receivevalidate", "cancelreceivevalidate"}) {
            assertEquals("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。",
                    assertThrows(KDBizException.class, () -> service.execute(operation(operate, recBill))).getMessage());
        }
        assertAmounts(entry(apply), "entryrecamount", "0", "entryunrecamount", "1060");
        assertAmounts(stored(contract), "totalrealoftaxamount", "0");
    }

    /**
     * An application entry of the payable and received amounts, and a receipt of the amount on it;
     * whether the operation is refused.
     */
    @ParameterizedTest
    @CsvSource({
            "receive, 1000, 900, 200, true",
            "receive, -1000, -900, -200, true",
            "receive, -1000, -500, -200, false",
            "cancelreceive, 1000, 100, 200, true",
            "cancelreceive, -1000, -100, -200, true",
            "cancelreceive, -1000, -500, -200, false",
    })
    void amountChecksOfEachOperationForBothSigns(String operate, String payable, String received, String amount, boolean refused) {
        // Checks from the cases above: receiving 900 + 200 = 1100 overruns 1000 and is refused.
        // Cancelling 200 from 100 received goes below zero and is refused. With negative signs,
        // -500 - 200 = -700 stays within -1000, so that receipt goes through.
        DynamicObject recBill = recBill(save(apply(payable, received)), amount);
        if (refused) {
            assertEquals("上游合同应收单的已锁定含税金额/已实收含税金额超出本次合同应收含税金额。",
                    assertThrows(KDBizException.class, () -> service.execute(operation(operate, recBill))).getMessage());
        } else {
            service.execute(operation(operate, recBill));
        }
    }

    /**
     * Without the parameter, each entry is credited the bill's whole 300, so the header reads 600.
     * With it, the entries get their own 100 and 200, so the header reads 300.
     */
    @Test
    void multiEntryPushGivesEachEntryItsOwnAmount() {
        DynamicObject apply = apply("1000", "0");
        addEntry(apply, "1000", "0");
        save(apply);
        service.execute(operation("receive", recBill(apply, "100", "200")));
        assertAmounts(stored(apply), "recamount", "600");

        // The parameter stays in the store for the rest of this test, so the split receipt below
        // is also applied per entry.
        save(record("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "multientrypush", "value", "TRUE"));
        DynamicObject pushed = apply("1000", "0");
        addEntry(pushed, "1000", "0");
        save(pushed);
        service.execute(operation("receive", recBill(pushed, "100", "200")));
        assertAmounts(entry(pushed), "entryrecamount", "100");
        assertAmounts(stored(pushed), "recamount", "300");

        DynamicObject first = save(record("pmct_incontract", "billno", "SR-9"));
        DynamicObject second = save(record("pmct_incontract", "billno", "SR-8"));
        // The first contract is credited 1090 at 9% and 1060 at 6%, both 1000 untaxed, giving 2150
        // and 2000.00. The second contract is credited 1130 at 13%, which is 1000.00 untaxed.
        DynamicObject split = apply("1090", "0");
        set(split.getDynamicObjectCollection("entryentity").get(0), "conttaxrate", new BigDecimal("9"), "entrycontract", first);
        set(addEntry(split, "2120", "0"), "entrycontract", first);
        set(addEntry(split, "1130", "0"), "conttaxrate", new BigDecimal("13"), "entrycontract", second);
        DynamicObject splitRec = recBill(save(split), "1090", "1060", "1130");
        service.execute(operation("receive", splitRec));
        assertAmounts(stored(first), "totalrealoftaxamount", "2150", "totalrealamount", "2000.00");
        assertAmounts(stored(second), "totalrealoftaxamount", "1130", "totalrealamount", "1000.00");
        // Cancelling the same bill takes both contracts back to zero. This shows that the reversal
        // is also split by each entry's contract and rate.
        service.execute(operation("cancelreceive", splitRec));
        assertAmounts(stored(first), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
        assertAmounts(stored(second), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
    }

    /**
     * An audited application with one entry at 6% on the contract and item, not yet saved.
     */
    private DynamicObject apply(String payable, String received) {
        // Status C and the seeded currency are set on every application, so each test varies only
        // the entry amounts.
        DynamicObject apply = record("pmct_incomeapply", "billstatus", "C", "currency", currency);
        addEntry(apply, payable, received);
        return apply;
    }

    private DynamicObject addEntry(DynamicObject apply, String payable, String received) {
        BigDecimal payableAmount = new BigDecimal(payable);
        BigDecimal receivedAmount = new BigDecimal(received);
        // The unreceived amount starts consistent with the others, for example 1060 - 0 = 1060,
        // which is the baseline the refusal checks compare against.
        return set(apply.getDynamicObjectCollection("entryentity").addNew(), "applyoftaxamount", payableAmount,
                "entryrecamount", receivedAmount, "entryunrecamount", payableAmount.subtract(receivedAmount),
                "conttaxrate", new BigDecimal("6"), "contcurrency", currency, "entrycontract", contract, "incomeitem", item);
    }

    /**
     * A saved receipt bill on the application, its n-th entry receiving the n-th amount on the n-th
     * application entry.
     */
    private DynamicObject recBill(DynamicObject apply, String... amounts) {
        // The source type and id link the receipt to the application; each receipt entry is linked
        // to an application entry by position. Passing more amounts than there are application
        // entries fails in get(i).
        DynamicObject recBill = record("cas_recbill", "billno", "SKD-001", "currency", currency,
                "sourcebilltype", "pmct_incomeapply", "sourcebillid", apply.getPkValue());
        // The bill's actrecamt is the sum of its entries, for example 100 + 200 = 300. It is this
        // total, not the entry amounts, that the run without the parameter credits to every entry.
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < amounts.length; i++) {
            set(recBill.getDynamicObjectCollection("entry").addNew(), "e_sourcebillentryid",
                    apply.getDynamicObjectCollection("entryentity").get(i).getPkValue(), "e_receivableamt", new BigDecimal(amounts[i]));
            total = total.add(new BigDecimal(amounts[i]));
        }
        // The bill is saved so that it has an id and the service can read it back from the store.
        return save(set(recBill, "actrecamt", total));
    }
}
