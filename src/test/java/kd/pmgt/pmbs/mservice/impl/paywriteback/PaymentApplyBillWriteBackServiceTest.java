/*
 * Tests of the payment write-back through BussinessBillWriteBackService.execute, as the cashier
 * module calls it, on payment requests, pay bills, contracts and items seeded into the platform
 * stand-in: one test a job, then the rules they rest on.
 */
package kd.pmgt.pmbs.mservice.impl.paywriteback;

import static kd.pmgt.pmbs.example.HostExample.operation;
import static kd.pmgt.pmbs.example.HostExample.record;
import static kd.pmgt.pmbs.example.HostExample.save;
import static kd.pmgt.pmbs.example.HostExample.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.mservice.impl.caswriteback.BussinessBillWriteBackService;

/**
 * Each test seeds a currency with amount precision 2, one contract and one pay item, builds
 * payment requests (pmct_paymentapply) whose entries point at them at 13% tax and pay bills
 * (cas_paybill) sourced from a request, then calls execute and reads the stored records back.
 * Refund, renote and their cancels go in as a nested map, every other operation as an
 * operation(...) list. Excluding-tax amounts divide by 1 plus the rate at scale 2, e.g. 565 / 1.13
 * = 500.00.
 */
class PaymentApplyBillWriteBackServiceTest {

    /**
     * The one message every refused amount check in these tests yields, whatever the operation or
     * sign.
     */
    private static final String OVER = "上游合同支付请款单的已锁定含税金额/已实付含税金额将超出本次应付含税金额。";

    /**
     * Held through the cashier-facing interface, so each call goes through execute with an untyped
     * parameter.
     */
    private final BussinessBillWriteBackService service = new PaymentApplyBillWriteBackService();
    /**
     * The currency's amtprecision of 2 sets the scale of derived excluding-tax amounts, which is
     * why they read 500.00 and not 500.
     */
    private DynamicObject currency;
    private DynamicObject contract;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        // A fresh store each time, so amounts written by one test never feed the next.
        MemoryStore.clear();
        currency = save(record("bd_currency", "amtprecision", 2L));
        contract = save(record("pmct_outcontract", "billno", "HT-001"));
        item = save(record("pmct_payitem", "number", "ITEM-001"));
    }

    @Test
    void saveSubmitUnsubmitAndUnauditRecomputeTheLock() {
        // Payable 1000 with nothing paid or locked yet.
        DynamicObject request = request("1000", "0", "0");
        // An audited pay bill of 350 with 50 refunded on its line, worth 300 toward the lock.
        DynamicObject other = payBill(request, "C", "350");
        set(other.getDynamicObjectCollection("entry").get(0), "e_refundamt", amount("50"));
        save(other);
        // A pay bill in status G; the expected lock leaves its 500 out.
        payBill(request, "G", "500");
        // A payment register sourced from the request puts 100 on the same request entry.
        DynamicObject register = record("pmct_paymentregister", "sourcebilltype", "pmct_paymentapply", "sourcebillid", request.getPkValue());
        set(register.getDynamicObjectCollection("entryentity").addNew(), "thispaymentoftaxamount", amount("100"),
                "payapplyno", request.getDynamicObjectCollection("entryentity").get(0));
        save(register);
        // The bill under operation, still in status A, adds its 200.
        DynamicObject current = payBill(request, "A", "200");

        for (String operate : new String[]{"save", "submit", "unsubmit", "unaudit"}) {
            // Saving the in-memory request puts the stored entry back at lock 0 before each
            // operation, so every pass starts alike.
            save(request);
            service.execute(operation(operate, current));
            // Each operation arrives at the same lock: 300 + 100 + 200 = 600, leaving 1000 - 600 =
            // 400 unlocked.
            assertAmounts(entry(request), "entrylockamount", "600", "entryunlockamount", "400");
        }
    }

    @Test
    void auditChecksWithoutSaving() {
        DynamicObject request = request("1000", "0", "0");
        DynamicObject payBill = payBill(request, "A", "1200");
        // Audit runs the amount check, 1200 against 1000 payable, and throws.
        assertEquals(OVER, assertThrows(KDBizException.class, () -> service.execute(operation("audit", payBill))).getMessage());
        // The lock keeps its seeded 0 and 1000: audit checks without writing.
        assertAmounts(entry(request), "entrylockamount", "0", "entryunlockamount", "1000");
    }

    @Test
    void payAddsToTheRequestItsSplitRowsTheContractAndTheItem() {
        // Built by hand so the request entry can carry split rows.
        DynamicObject request = record("pmct_paymentapply", "billstatus", "C", "currency", currency);
        // The entry is returned so split rows of 600 and 400 can hang under it; a payment is
        // shared by each row's part of the 1000.
        DynamicObject requestEntry = addEntry(request, "1000", "0", "0");
        set(requestEntry.getDynamicObjectCollection("subentryentity").addNew(), "splitamount", amount("600"));
        set(requestEntry.getDynamicObjectCollection("subentryentity").addNew(), "splitamount", amount("400"));
        save(request);

        // Pays 565 of the 1000 payable.
        service.execute(operation("pay", payBill(request, "A", "565")));
        DynamicObject entry = entry(request);
        // Unpaid 1000 - 565 = 435; excluding tax 565 / 1.13 = 500.00.
        assertAmounts(entry, "entrypaidamount", "565", "entryunpayamount", "435", "entrypaidexcltaxamount", "500.00");
        // 565 * 600 / 1000 = 339.00, and the second row gets 565 * 400 / 1000 = 226.00.
        assertAmounts(entry.getDynamicObjectCollection("subentryentity").get(0), "paidamount", "339.00");
        assertAmounts(entry.getDynamicObjectCollection("subentryentity").get(1), "paidamount", "226.00");
        assertAmounts(stored(request), "allpaidamount", "565");
        // payoff stays false while 435 is unpaid.
        assertFalse(entry.getBoolean("payoff"));
        // The contract's paid totals and the item's paid amount rise by the same 565 and 500.00.
        assertAmounts(stored(contract), "totalrealoftaxamount", "565", "totalrealamount", "500.00");
        assertAmounts(stored(item), "paidamount", "565");

        // The remaining 435 brings paid to 1000, so the entry and the bill header are both marked
        // paid off.
        service.execute(operation("pay", payBill(request, "A", "435")));
        assertTrue(entry(request).getBoolean("payoff"));
        assertTrue(stored(request).getBoolean("billpayoff"));
    }

    @Test
    void cancelPaySubtractsFromTheRequestAndTheContract() {
        // Request already paid 565; contract and item are set to match before the cancel.
        DynamicObject request = request("1000", "565", "565");
        save(set(contract, "totalrealoftaxamount", amount("565"), "totalrealamount", amount("500.00")));
        save(set(item, "paidamount", amount("565")));

        // Cancelling the 565 payment takes every total back to 0; the contract's excluding-tax
        // total keeps scale 2.
        service.execute(operation("cancelpay", payBill(request, "A", "565")));
        assertAmounts(entry(request), "entrypaidamount", "0", "entryunpayamount", "1000", "entrypaidexcltaxamount", "0");
        assertAmounts(stored(contract), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
        assertAmounts(stored(item), "paidamount", "0");
    }

    @Test
    void deleteAndChargebackReleaseTheLock() {
        // Lock 600 of 1000, of which the pay bill held 200.
        DynamicObject request = request("1000", "0", "600");
        DynamicObject payBill = payBill(request, "A", "200");
        // Both operations release the bill's 200: lock 600 - 200 = 400, unlocked 1000 - 400 = 600;
        // saving the request first resets it for the second pass.
        for (String operate : new String[]{"delete", "chargeback"}) {
            save(request);
            service.execute(operation(operate, payBill));
            assertAmounts(entry(request), "entrylockamount", "400", "entryunlockamount", "600");
        }
    }

    @Test
    void refundAndRenoteTakeThePaymentBack() {
        // First entry paid and locked 565; a second entry of 530 fully paid and locked.
        DynamicObject request = request("1000", "565", "565");
        addEntry(request, "530", "530", "530");
        // An audited pay bill covering both entries, 565 and 530.
        DynamicObject payBill = payBill(save(request), "C", "565", "530");
        for (String operate : new String[]{"refund", "renote"}) {
            save(request);
            // Contract totals reset each pass to both payments: 565 + 530 = 1095 and 500.00 +
            // 469.03 = 969.03.
            save(set(contract, "totalrealoftaxamount", amount("1095"), "totalrealamount", amount("969.03")));
            // Refund amounts go in negative: -113 takes 113 off the first entry and -106 off the
            // second.
            refund(operate, request, payBill, "-113", "-106");
            // 565 - 113 = 452 paid and locked, 1000 - 452 = 548 left, and 452 / 1.13 = 400.00
            // excluding tax.
            assertAmounts(entry(request), "entrypaidamount", "452", "entryunpayamount", "548", "entrylockamount", "452",
                    "entryunlockamount", "548", "entrypaidexcltaxamount", "400.00");
            assertAmounts(stored(request).getDynamicObjectCollection("entryentity").get(1), "entrypaidamount", "424");
            // Header total 452 + 424 = 876.
            assertAmounts(stored(request), "allpaidamount", "876");
            // Excluding tax falls by 100.00 and 106 / 1.13 = 93.81: 969.03 - 193.81 = 775.22.
            assertAmounts(stored(contract), "totalrealoftaxamount", "876", "totalrealamount", "775.22");
            // The item, never reset in the loop, reads 876 after both passes, the sum of the two
            // entries' paid amounts.
            assertAmounts(stored(item), "paidamount", "876");
        }
    }

    @Test
    void cancelRefundAndCancelRenoteGiveThePaymentBack() {
        // Paid and locked 452, as after a 113 refund of a 565 payment.
        DynamicObject request = request("1000", "452", "452");
        DynamicObject payBill = payBill(request, "C", "565");
        for (String operate : new String[]{"cancelrefund", "cancelrenote"}) {
            save(request);
            save(set(contract, "totalrealoftaxamount", amount("452"), "totalrealamount", amount("400.00")));
            // The cancel also passes -113, and it adds 113 back: 452 + 113 = 565.
            refund(operate, request, payBill, "-113");
            // Unpaid and unlocked 1000 - 565 = 435; excluding tax 565 / 1.13 = 500.00.
            assertAmounts(entry(request), "entrypaidamount", "565", "entryunpayamount", "435", "entrylockamount", "565",
                    "entryunlockamount", "435", "entrypaidexcltaxamount", "500.00");
            assertAmounts(stored(contract), "totalrealoftaxamount", "565", "totalrealamount", "500.00");
            assertAmounts(stored(item), "paidamount", "565");
        }
    }

    @Test
    void validateOnlyOperationsSaveNothing() {
        // Paid 500, nothing locked.
        DynamicObject request = request("1000", "500", "0");
        DynamicObject payBill = payBill(request, "A", "200");
        String[] operates = {"savevalidate", "submitvalidate", "payvalidate", "cancelpayvalidate"};
        // A 200 pay bill passes all four checks.
        for (String operate : operates) {
            service.execute(operation(operate, payBill));
        }
        DynamicObject over = payBill(request, "A", "1200");
        // A 1200 pay bill fails each of them with the same message.
        for (String operate : operates) {
            assertEquals(OVER, assertThrows(KDBizException.class, () -> service.execute(operation(operate, over))).getMessage());
        }
        // The refund family's validate operations take the refund map: cancelrefundvalidate
        // accepts 200 and refundvalidate refuses it.
        refund("cancelrefundvalidate", request, payBill, "200");
        assertEquals(OVER, assertThrows(KDBizException.class, () -> refund("refundvalidate", request, payBill, "200")).getMessage());

        // None of the runs above wrote anything: request and contract keep their seeded amounts.
        assertAmounts(entry(request), "entrypaidamount", "500", "entryunpayamount", "500", "entrylockamount", "0");
        assertAmounts(stored(contract), "totalrealoftaxamount", "0");
    }

    /**
     * A request entry of the payable amount, paid and lock amounts (unpaid and unlock follow), and
     * a pay bill of the amount on it; whether the operation is refused.
     */
    @ParameterizedTest
    @CsvSource({
            "save, 1000, 0, 0, 1200, true",
            "save, -1000, 0, 0, -1200, true",
            "save, -1000, 0, 0, -500, false",
            "pay, 1000, 900, 0, 200, true",
            "pay, -1000, -900, 0, -200, true",
            "pay, -1000, -500, 0, -200, false",
            "cancelpay, 1000, 100, 0, 200, true",
            "cancelpay, -1000, -100, 0, -200, true",
            "cancelpay, -1000, -500, 0, -200, false",
            "delete, 1000, 0, 100, 200, true",
            "delete, -1000, 100, 0, -200, true",
            "delete, -1000, -100, -300, -200, false",
            "refund, 1000, 100, 100, 200, true",
            "refund, -1000, 100, 0, 50, true",
            "refund, -1000, -500, -500, 100, false",
            "cancelrefund, 1000, 900, 900, 200, true",
            "cancelrefund, -1000, -1000, -1500, 200, true",
            "cancelrefund, -1000, -1000, 0, 200, false",
            "cancelrefund, -1000, -1000, -600, 200, false",
    })
    void amountChecksOfEachOperationForBothSigns(String operate, String payable, String paid, String lock, String amount, boolean refused) {
        DynamicObject request = request(payable, paid, lock);
        DynamicObject payBill = payBill(request, "A", amount);
        // Names ending in refund, that is refund and cancelrefund, go through the refund map; the
        // rest go through operation(...).
        Runnable call = operate.endsWith("refund") ? () -> refund(operate, request, payBill, amount)
                : () -> service.execute(operation(operate, payBill));
        // For example pay with 900 paid plus 200 would pass the 1000 payable and is refused, while
        // the negative request with -500 paid and -200 stays within -1000 and passes.
        if (refused) {
            assertEquals(OVER, assertThrows(KDBizException.class, call::run).getMessage());
        } else {
            call.run();
        }
    }

    @Test
    void multiEntryPushGivesEachEntryItsOwnAmount() {
        // Two request entries of 1000; the pay bill pays 100 on the first and 200 on the second.
        DynamicObject request = request("1000", "0", "0");
        addEntry(request, "1000", "0", "0");
        save(request);
        service.execute(operation("pay", payBill(request, "A", "100", "200")));
        // Without the parameter the first entry shows 300, the pay bill's total, and the header
        // 600.
        assertAmounts(entry(request), "entrypaidamount", "300");
        assertAmounts(stored(request), "allpaidamount", "600");

        // A bos_customparam_app record with key multientrypush set to true turns the multi-entry
        // handling on for the rest of the test.
        save(record("bos_customparam_app", "appid", "03PF22H/7KKW", "key", "multientrypush", "value", "true"));
        DynamicObject pushed = request("1000", "0", "0");
        addEntry(pushed, "1000", "900", "0");
        save(pushed);
        service.execute(operation("pay", payBill(pushed, "A", "100", "200")));
        DynamicObject stored = stored(pushed);
        // With it on, the first entry gets only its own 100 and the second keeps the 900 it
        // started with; the header reads 100 + 900 = 1000.
        assertAmounts(stored.getDynamicObjectCollection("entryentity").get(0), "entrypaidamount", "100");
        assertAmounts(stored.getDynamicObjectCollection("entryentity").get(1), "entrypaidamount", "900");
        assertAmounts(stored, "allpaidamount", "1000");

        DynamicObject refused = request("1000", "0", "0");
        addEntry(refused, "1000", "0", "0");
        DynamicObject overFirst = payBill(save(refused), "A", "1200", "100");
        // The first line's 1200 exceeds its 1000, so the pay is refused and not even the second
        // line's 100 is written.
        assertEquals(OVER, assertThrows(KDBizException.class, () -> service.execute(operation("pay", overFirst))).getMessage());
        assertAmounts(entry(refused), "entrypaidamount", "0");

        DynamicObject first = save(record("pmct_outcontract", "billno", "HT-A"));
        DynamicObject second = save(record("pmct_outcontract", "billno", "HT-B"));
        // Three entries over two contracts: 2260 at 13% and 1060 at 6% on the first, 1130 at 13%
        // on the second.
        DynamicObject split = record("pmct_paymentapply", "billstatus", "C", "currency", currency);
        set(addEntry(split, "2260", "0", "0"), "entrycontract", first);
        set(addEntry(split, "1060", "0", "0"), "conttaxrate", amount("6"), "entrycontract", first);
        set(addEntry(split, "1130", "0", "0"), "entrycontract", second);
        DynamicObject splitPay = payBill(save(split), "A", "1130", "530", "565");
        service.execute(operation("pay", splitPay));
        // Each line uses its own rate: 1130 + 530 = 1660 with tax, and 1130 / 1.13 + 530 / 1.06 =
        // 1000.00 + 500.00 = 1500.00 without.
        assertAmounts(stored(first), "totalrealoftaxamount", "1660", "totalrealamount", "1500.00");
        // Second contract: 565 / 1.13 = 500.00.
        assertAmounts(stored(second), "totalrealoftaxamount", "565", "totalrealamount", "500.00");
        // cancelpay takes both contracts back to 0.
        service.execute(operation("cancelpay", splitPay));
        assertAmounts(stored(first), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
        assertAmounts(stored(second), "totalrealoftaxamount", "0", "totalrealamount", "0.00");
    }

    @Test
    void errorsAreCollectedPerTargetAndThrownAsOneMessage() {
        // Paid 900, so another 200 would pass the 1000 payable.
        DynamicObject failing = request("1000", "900", "0");
        DynamicObject later = request("1000", "0", "0");
        // A second parameter form: operate plus the pay bill under info, loaded by key.
        Map<String, Object> byInfo = new HashMap<>();
        byInfo.put("operate", "pay");
        byInfo.put("info", BusinessDataServiceHelper.loadSingle(payBill(failing, "A", "200").getPkValue(), "cas_paybill"));
        List<Map<String, Object>> params = operation("pay", payBill(later, "A", "200"));
        // Placed first, ahead of the valid request's pay.
        params.add(0, byInfo);

        // The call throws once, with the single amount message.
        assertEquals(OVER, assertThrows(KDBizException.class, () -> service.execute(params)).getMessage());
        assertAmounts(entry(failing), "entrypaidamount", "900");
        // The later, valid request stays unpaid too: one failure keeps every target from being
        // written.
        assertAmounts(entry(later), "entrypaidamount", "0");
    }

    @Test
    void aLockIsTakenPerSourceBill() throws InterruptedException {
        DynamicObject request = request("1000", "0", "0");
        DynamicObject payBill = payBill(request, "A", "200");
        // The cashier runs on its own thread so the test can hold the lock meanwhile.
        Thread cashier = new Thread(() -> service.execute(operation("pay", payBill)));
        // The write-back lock key is this prefix plus the source request's key; holding it here
        // blocks the cashier.
        try (DLock lock = DLock.create("fi_er_cas_writeback_" + request.getPkValue())) {
            assertTrue(lock.tryLock(0L));
            cashier.start();
            // After 300 ms the cashier is still waiting and nothing is paid.
            cashier.join(300L);
            assertTrue(cashier.isAlive());
            assertAmounts(entry(request), "entrypaidamount", "0");
        }
        // Leaving the try block releases the lock; the cashier then finishes within 5 seconds,
        // paying 200.
        cashier.join(5000L);
        assertAmounts(entry(request), "entrypaidamount", "200");
    }

    /**
     * A saved, audited request with one entry at 13% on the contract and item.
     */
    private DynamicObject request(String payable, String paid, String lock) {
        // Status C with the seeded currency; the amounts go on one entry.
        DynamicObject request = record("pmct_paymentapply", "billstatus", "C", "currency", currency);
        addEntry(request, payable, paid, lock);
        return save(request);
    }

    private DynamicObject addEntry(DynamicObject request, String payable, String paid, String lock) {
        // Unpaid and unlocked are set as payable minus paid and payable minus lock, so each seeded
        // entry is consistent, e.g. 1000, 900, 0 gives 100 unpaid and 1000 unlocked.
        return set(request.getDynamicObjectCollection("entryentity").addNew(), "thispayableamount", amount(payable),
                "entrypaidamount", amount(paid), "entryunpayamount", amount(payable).subtract(amount(paid)),
                "entrylockamount", amount(lock), "entryunlockamount", amount(payable).subtract(amount(lock)),
                "conttaxrate", amount("13"), "contcurrency", currency, "entrycontract", contract, "payitem", item);
    }

    /**
     * A saved pay bill on the request, its n-th entry paying the n-th request entry the n-th amount.
     */
    private DynamicObject payBill(DynamicObject request, String status, String... amounts) {
        // Status is passed in because which pay bills count toward the lock depends on it; the
        // source fields link the bill to the request.
        DynamicObject payBill = record("cas_paybill", "billno", "FK-001", "billstatus", status, "currency", currency,
                "sourcebilltype", "pmct_paymentapply", "sourcebillid", request.getPkValue());
        BigDecimal total = BigDecimal.ZERO;
        // The i-th line's source entry is the request's i-th entry, so a pay bill cannot have more
        // lines than the request has entries.
        for (int i = 0; i < amounts.length; i++) {
            set(payBill.getDynamicObjectCollection("entry").addNew(), "e_sourcebillentryid",
                    request.getDynamicObjectCollection("entryentity").get(i).getPkValue(),
                    "e_payableamt", amount(amounts[i]), "e_actamt", amount(amounts[i]));
            // actpayamt is the lines' total, e.g. 100 + 200 = 300.
            total = total.add(amount(amounts[i]));
        }
        return save(set(payBill, "actpayamt", total));
    }

    /**
     * The refund and renote path's parameter as the cashier hands it over, the pay bill's n-th entry
     * refunding the n-th amount on the n-th request entry.
     */
    private void refund(String operate, DynamicObject request, DynamicObject payBill, String... refundAmts) {
        // Keys must match the property names of RefundRenoteOrCancelParam and the classes under
        // it: refundPayInfos, targetBillType, entryInfos, targetEntryPk, refundAmt, sourceInfos,
        // sourceEntity, sourcePk, sourceEntryPks.
        List<Map<String, Object>> entryInfos = new ArrayList<>();
        for (int i = 0; i < refundAmts.length; i++) {
            Map<String, Object> source = new HashMap<>();
            source.put("sourceEntity", "pmct_paymentapply");
            source.put("sourcePk", request.getPkValue());
            source.put("sourceEntryPks", Collections.singletonList(request.getDynamicObjectCollection("entryentity").get(i).getPkValue()));
            Map<String, Object> entryInfo = new HashMap<>();
            entryInfo.put("targetEntryPk", payBill.getDynamicObjectCollection("entry").get(i).getPkValue());
            entryInfo.put("refundAmt", amount(refundAmts[i]));
            entryInfo.put("sourceInfos", Collections.singletonList(source));
            entryInfos.add(entryInfo);
        }
        Map<String, Object> payInfo = new HashMap<>();
        payInfo.put("targetBillType", "cas_paybill");
        payInfo.put("entryInfos", entryInfos);
        // A map rather than the list operation(...) returns, with operate at top level beside
        // refundPayInfos.
        HashMap<String, Object> params = new HashMap<>();
        params.put("operate", operate);
        params.put("refundPayInfos", Collections.singletonList(payInfo));
        service.execute(params);
    }

    /**
     * Reloads by key and entity name, so assertions read what was stored, not the object the test
     * holds.
     */
    static DynamicObject stored(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
    }

    /**
     * The stored request's first entry.
     */
    static DynamicObject entry(DynamicObject request) {
        return stored(request).getDynamicObjectCollection("entryentity").get(0);
    }

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    /**
     * Each named field holds the amount, to the same scale.
     */
    static void assertAmounts(DynamicObject record, String... fieldsAndAmounts) {
        // Pairs of field and expected text; toPlainString keeps scale, so 500 and 500.00 differ,
        // and the field name becomes the failure message.
        for (int i = 0; i < fieldsAndAmounts.length; i += 2) {
            assertEquals(fieldsAndAmounts[i + 1], record.getBigDecimal(fieldsAndAmounts[i]).toPlainString(), fieldsAndAmounts[i]);
        }
    }
}
