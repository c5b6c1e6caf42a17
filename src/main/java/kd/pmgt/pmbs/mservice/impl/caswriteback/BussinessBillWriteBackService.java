/*
 * What the cashier module calls to write a payment or receipt result back into the business bill
 * it came from.
 */
package kd.pmgt.pmbs.mservice.impl.caswriteback;

/**
 * 业务单据反写服务
 */
public interface BussinessBillWriteBackService {

    /**
     * 单据反写处理逻辑
     *
     * @param params 处理参数：付款单据列表，或退款与红冲参数
     */
    void execute(Object params);
}
