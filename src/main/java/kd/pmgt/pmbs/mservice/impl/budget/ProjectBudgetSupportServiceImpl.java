/*
 * Dispatches project budget work by the bill's control target: occupancy-side calls, usage
 * (execute) side calls, or both, on the update and validate services. An instance holds either a
 * list of BudgetParam for batch validation, set by the list constructor, or one common parameter
 * with its registration values, set by the other constructor. updateBudget and validateBudget read
 * only the common parameter and batchValidateBudget reads only the list, so the constructor chosen
 * decides which methods can run. Each call creates its own service object; batch validation also
 * fills in the registration values it is given.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmgt.pmbs.business.budget.ProjectBudgetUpdateService;
import kd.pmgt.pmbs.business.budget.ProjectBudgetUpdateServiceImpl;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateService;
import kd.pmgt.pmbs.business.budget.ProjectBudgetValidateServiceImpl;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.budget.CommonBudgetParam;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/**
 * 项目预算支持服务类
 */
public class ProjectBudgetSupportServiceImpl extends AbstractBudgetControlHandler {

    /**
     * 预算请求数据集合（支持多表单）
     */
    protected List<BudgetParam> budgetParams;

    private static final Log logger = LogFactory.getLog(ProjectBudgetSupportServiceImpl.class);
    /**
     * 通用构造方法
     */
    public ProjectBudgetSupportServiceImpl( List<BudgetParam> budgetParams) {
        // Only the batch list is set here; commonBudgetParam stays as the parent leaves it, so
        // updateBudget and validateBudget need an instance built with the other constructor.
        this.budgetParams = budgetParams;
    }

    public ProjectBudgetSupportServiceImpl(CommonBudgetParam commonBudgetParam,List<BudgetRegValue> budgetRegValues) {
        // These fields come from the parent handler; budgetParams is left unset here, so
        // batchValidateBudget needs an instance built with the list constructor.
        this.commonBudgetParam = commonBudgetParam;
        this.budgetRegValues = budgetRegValues;
    }
    /**
     * 预算更新
     */
    @Override
    public void updateBudget() {
        ProjectBudgetUpdateService projectBudgetService = new ProjectBudgetUpdateServiceImpl();
        // The common parameter is treated as a BudgetParam; this holds only when the stored object
        // really is one, otherwise the cast throws ClassCastException.
        BudgetParam budgetParam = (BudgetParam) commonBudgetParam;
        // The target is read from the registration bill's "controltarget" field and resolved to
        // the enum, whose value picks one of the three branches below, compared
        // case-insensitively.
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        // Occupancy-only target: each action maps to the matching occupy call, and an action
        // outside the six names does nothing.
        if (controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())){
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.occupyEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.occupyReturn(budgetParam);
                    break;
                case "clearProjectBudget":
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                // Combined actions run two steps in order, occupying first and then making that
                // occupancy effective, the same calls the two single actions make.
                case "requestAndExecProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    break;
                // Return runs before release, the reverse of the request-and-exec pair.
                case "returnAndClearProjectBudget":
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                default:
                    break;
            }
        }else if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())){
            // Usage-only target uses the execute family with the same action-to-step mapping as
            // the occupancy branch.
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    projectBudgetService.executeOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    break;
                case "clearProjectBudget":
                    projectBudgetService.executeRelease(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    projectBudgetService.executeOccupy(budgetParam);
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnAndClearProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    projectBudgetService.executeRelease(budgetParam);
                    break;
                default:
                    break;
            }
        }else{

            // Any other target drives both families. A request here occupies, makes the occupancy
            // effective and then opens the usage occupancy in one go, while exec touches only the
            // usage side.
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    projectBudgetService.executeOccupy(budgetParam);
                    break;
                case "execProjectBudget":
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnProjectBudget":
                    projectBudgetService.executeReturn(budgetParam);
                    break;
                case "clearProjectBudget":
                    projectBudgetService.executeRelease(budgetParam);
                    // After the usage release, the occupancy is returned and released as well, so
                    // a clear undoes the usage side first and the occupancy side after.
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                case "requestAndExecProjectBudget":
                    // Request-and-exec runs all four steps in order: occupyOccupy, occupyEffect,
                    // executeOccupy, executeEffect.
                    projectBudgetService.occupyOccupy(budgetParam);
                    projectBudgetService.occupyEffect(budgetParam);
                    projectBudgetService.executeOccupy(budgetParam);
                    projectBudgetService.executeEffect(budgetParam);
                    break;
                case "returnAndClearProjectBudget":
                    // The full return is clear plus an executeReturn at the start, four steps in
                    // total.
                    projectBudgetService.executeReturn(budgetParam);
                    projectBudgetService.executeRelease(budgetParam);
                    projectBudgetService.occupyReturn(budgetParam);
                    projectBudgetService.occupyRelease(budgetParam);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 预算传递
     * @param budgetUpdateParam 预算入参
     */
    @Override
    public void transmissionBudget(Map<String, Object> budgetUpdateParam) {
        ProjectBudgetUpdateService projectBudgetService = new ProjectBudgetUpdateServiceImpl();
        // Without a source bill id nothing is passed on; otherwise the whole map goes to the
        // update service as given.
        Object sourceBillId = budgetUpdateParam.get("sourceBillId");
        if (sourceBillId == null) {
            return;
        }
        projectBudgetService.transmissionBudget(budgetUpdateParam);
    }

    @Override
    public void returnBudget(Map<String, Object> budgetUpdateParam) {
        // A missing target ends the call with no change; any non-null value is turned into a
        // string before the enum lookup.
        Object budgetTarget = budgetUpdateParam.get("budgetTarget");//预算管控目标
        if (budgetTarget == null) {
            return;
        }
        ProjectBudgetUpdateService projectBudgetService = new ProjectBudgetUpdateServiceImpl();
        // Occupancy target returns only occupancy, usage target only usage, and any other target
        // returns occupancy and then usage with the same map.
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(budgetTarget.toString());
        if (controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())){
            projectBudgetService.executeReturnOccupyBudget(budgetUpdateParam);
        }else if(controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())){
            projectBudgetService.executeReturnUsageBudget(budgetUpdateParam);
        }else{
            projectBudgetService.executeReturnOccupyBudget(budgetUpdateParam);
            projectBudgetService.executeReturnUsageBudget(budgetUpdateParam);
        }
    }

    @Override
    protected List<BudgetValidateBean> batchValidateBudget(){
        // Beans from every check below are gathered here; an empty list means no check produced a
        // result.
        List<BudgetValidateBean> validateBeanList =  new ArrayList<>() ;
        ProjectBudgetValidateService impl=new ProjectBudgetValidateServiceImpl();
        //根据管控目标不同分配到不同的列表进行校验
        Map<String,List<BudgetParam>> conTargetMap=new HashMap<>(3);
        // The first pass groups the params by resolved control target value, so each target's
        // checks can be called once with its whole group.
        for (BudgetParam budgetParam : budgetParams) {
            String controlTargetValue = budgetParam.regBillInfo.getString("controltarget");
            BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTargetValue);
            String controlTarget =controlTargetEnum.getValue();
            List<BudgetParam> budgetParamsList = conTargetMap.get(controlTarget);
            // The first param of a target finds no list, so a new one is made and the put below
            // stores it; later params re-put the same list.
            if (budgetParamsList==null){
                budgetParamsList=new ArrayList<>() ;
            }
            // Every registration value of the param is stamped with the bill's primary key, the
            // resolved target, the operation and the action, even when the param's action is later
            // skipped by the checks.
            List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
            //预算注册流水
            for (BudgetRegValue budgetRegValue : budgetRegValues) {
                // The primary key is read as text and parsed, so it must be numeric text or
                // Long.parseLong throws NumberFormatException.
                budgetRegValue.setBillId(Long.parseLong(budgetParam.bill.getPkValue().toString()));
                budgetRegValue.setControlTarget(controlTarget);
                budgetRegValue.setOperation(budgetParam.getOp());
                budgetRegValue.setBudgetAction(budgetParam.getBudgetAction());
            }
            budgetParamsList.add(budgetParam);
            conTargetMap.put(controlTarget,budgetParamsList);
        }
        // 预算发起占用，指标占用余额
        {
            // Occupancy-only group: only request, exec and request-and-exec are checked, against
            // the occupancy balance. For example an occupancy param with "returnProjectBudget" is
            // grouped and stamped but adds no bean.
            List<BudgetParam> budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
            if (budgetParamsList==null||budgetParamsList.isEmpty()){
            }else {
                // This local list shadows the budgetParams field for the rest of the block.
                List<BudgetParam> budgetParams=new ArrayList<>() ;
                //只校验发起、执行、发起并执行
                for (BudgetParam param : budgetParamsList) {
                    String budgetAction = param.budgetAction;
                    if (!StringUtils.equals( "requestProjectBudget",budgetAction)&&!StringUtils.equals( "execProjectBudget",budgetAction)&&!StringUtils.equals( "requestAndExecProjectBudget",budgetAction)){
                        continue;
                    }
                    budgetParams.add(param);
                }
                // The service is called only when at least one param passed the action filter.
                if (!budgetParams.isEmpty()){
                    List<BudgetValidateBean> budgetValidateBeans = impl.batchCheckOccupyBalance(budgetParams);
                    validateBeanList.addAll(budgetValidateBeans);
                }
            }
        }
        // 预算执行占用，预算可用余额
        {
            // Usage-only group: the same three actions are kept but checked against the available
            // balance instead.
            List<BudgetParam> budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETUSE.getValue());
            if (budgetParamsList==null||budgetParamsList.isEmpty()){
            }else {
                List<BudgetParam> budgetParams=new ArrayList<>() ;
                //只校验发起、执行、发起并执行

                for (BudgetParam param : budgetParamsList) {
                    String budgetAction = param.budgetAction;
                    if (!StringUtils.equals( "requestProjectBudget",budgetAction)&&!StringUtils.equals( "execProjectBudget",budgetAction)&&!StringUtils.equals( "requestAndExecProjectBudget",budgetAction)){
                        continue;
                    }
                    budgetParams.add(param);
                }
                if (!budgetParams.isEmpty()){
                    List<BudgetValidateBean> budgetValidateBeans = impl.batchCheckAvailableBalance(budgetParams);
                    validateBeanList.addAll(budgetValidateBeans);
                }
            }
        }
        // 预算发起及执行占用：发起校验占用余额，执行校验可用余额
        {
            // Combined group splits by action: a request is checked against the occupancy balance,
            // exec or request-and-exec against the available balance. Params whose target value is
            // none of the three keys read here get no check at all.
            List<BudgetParam> budgetParamsList = conTargetMap.get(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue());
            if (budgetParamsList==null||budgetParamsList.isEmpty()){
            }else {
                List<BudgetParam> occupyBudgetParams=new ArrayList<>() ;

                List<BudgetParam> usageBudgetParams=new ArrayList<>() ;
                // 按预算动作分类
                for (BudgetParam param : budgetParamsList) {
                    String budgetAction = param.budgetAction;
                    //发起预算的也要校验余额占用
                    if (StringUtils.equals( "requestProjectBudget",budgetAction)){

                        occupyBudgetParams.add(param);
                    }
                    //校验余额使用
                    if (StringUtils.equals( "execProjectBudget",budgetAction)||StringUtils.equals( "requestAndExecProjectBudget",budgetAction)){

                        // Request-and-exec is checked only against the available balance here, the
                        // same rule validateBudget uses for the combined target.
                        usageBudgetParams.add(param);
                    }
                }
                {
                    if (!occupyBudgetParams.isEmpty()){
                        // Occupancy beans are added before usage beans within the combined group.
                        List<BudgetValidateBean> budgetValidateBeans = impl.batchCheckOccupyBalance(occupyBudgetParams);
                        validateBeanList.addAll(budgetValidateBeans);
                    }
                }
                {
                    if (!usageBudgetParams.isEmpty()){
                        List<BudgetValidateBean> budgetValidateBeans = impl.batchCheckAvailableBalance(usageBudgetParams);
                        validateBeanList.addAll(budgetValidateBeans);
                    }
                }
            }
        }
        // Bean order follows the blocks: occupancy-only, usage-only, then combined occupancy and
        // combined usage.
        return validateBeanList;
    }

    /**
     * 预算校验
     */

    @Override
    protected List<BudgetValidateBean> validateBudget(){
        // Stays empty when the action is not one of the three checked ones, such as return or
        // clear, so those produce no beans.
        List<BudgetValidateBean> validateBeanList =  new ArrayList<>() ;
        ProjectBudgetValidateService impl=new ProjectBudgetValidateServiceImpl();
        // Same cast as in updateBudget; the common parameter must be a BudgetParam.
        BudgetParam budgetParam = (BudgetParam) commonBudgetParam;
        String controlTarget = budgetParam.regBillInfo.getString("controltarget");
        BudgetControlTargetEnum controlTargetEnum = BudgetControlTargetEnum.getEnumByValue(controlTarget);
        // Occupancy target: all three checked actions test the occupancy balance.
        if (controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETOCCUPY.getValue())) {
            //预算发起占用，指标占用余额
            //预算余额校验
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    // The result replaces the empty list instead of being appended, so only one
                    // check's beans are ever returned.
                    validateBeanList = impl.checkOccupyBalance(budgetParam);

                    break;
                case "execProjectBudget":

                    validateBeanList = impl.checkOccupyBalance(budgetParam);

                    break;
                case "requestAndExecProjectBudget":

                    validateBeanList = impl.checkOccupyBalance(budgetParam);

                    break;
                default:
                    break;
            }
        }else if (controlTargetEnum.getValue().equalsIgnoreCase(BudgetControlTargetEnum.BUDGETUSE.getValue())) {
            //预算执行占用，预算可用余额
            //可用余额校验
            switch (budgetParam.budgetAction) {
                // Usage target: all three checked actions test the available balance.
                case "requestProjectBudget":
                    validateBeanList =  impl.checkAvailableBalance(budgetParam);

                    break;
                case "execProjectBudget":

                    validateBeanList = impl.checkAvailableBalance(budgetParam);

                    break;
                case "requestAndExecProjectBudget":
                    validateBeanList =  impl.checkAvailableBalance(budgetParam);
                    break;
                default:
                    break;
            }
        }else {

            // 发起校验占用余额，执行校验可用余额
            switch (budgetParam.budgetAction) {
                case "requestProjectBudget":
                    // Combined target: a request tests the occupancy balance, while exec and
                    // request-and-exec test only the available balance, so request-and-exec
                    // returns no occupancy-balance beans.
                    validateBeanList = impl.checkOccupyBalance(budgetParam);

                    break;
                case "execProjectBudget":

                    validateBeanList = impl.checkAvailableBalance(budgetParam);

                    break;
                case "requestAndExecProjectBudget":

                    validateBeanList = impl.checkAvailableBalance(budgetParam);

                    break;
                default:
                    break;
            }
        }

        // Returns the single check's list, or the empty list made at the start when no case ran.
        return validateBeanList;
    }
}
