/*
 * Validates adjustment payable bills whose bill type number is ApFin_borr_BT_S and that are not
 * written off. validate first walks all entities to collect the source bill ids of those whose
 * source type is ap_finapbill. It then loads those source bills in one query and keeps them in a
 * map by id. A second pass runs adjustTypeAmtVal for each qualifying bill and compares its payment
 * property's isbasedonamt flag with the source bill's. Every finding is recorded with
 * addErrorMessage against its entity, so one failed check does not stop the others.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApAdjustValidator extends AbstractValidator {


    @Override
    public void validate() {

        //获取单据扩展实体
        ExtendedDataEntity[] datas = this.getDataEntities();

        // Filled after the first loop and read only in the second loop, under the same condition
        // that was used to collect the ids.
        Map<Long, DynamicObject> srcApBillMap = new HashMap<Long, DynamicObject>(8);
        // A set, so several adjustment bills that point at one source bill cause a single load of
        // that id.
        Set<Long> srcApBillIds = new HashSet<Long>(8);

        for (ExtendedDataEntity data : datas){
            //获取应付单据数据包
            DynamicObject finApBill = data.getDataEntity();
            //单据类型
            DynamicObject billType = finApBill.getDynamicObject("billtypeid");
            //源单类型
            Object sourceBillType = finApBill.getString("sourcebilltype");
            //是否核销
            boolean iswrittenoff = finApBill.getBoolean("iswrittenoff");
            // The second loop repeats these three conditions before its map lookup; changing them
            // here without changing them there would make that lookup miss.
            if(!iswrittenoff && "ApFin_borr_BT_S".equals(billType.getString("number"))
                    && "ap_finapbill".equals(sourceBillType)){
                srcApBillIds.add(finApBill.getLong("sourcebillid"));
            }
        }



        // With no qualifying bill the query is skipped and the map stays empty.
        if(!srcApBillIds.isEmpty()){
            // Only id and payproperty are loaded, and the second loop reads nothing else from
            // these objects.
            DynamicObject[] srcApBills = BusinessDataServiceHelper.load(
                    "ap_finapbill", "id,payproperty", new QFilter[]{new QFilter("id", "in", srcApBillIds)});
            for(DynamicObject srcApBill : srcApBills){
                srcApBillMap.put(srcApBill.getLong("id"), srcApBill);
            }
        }

        for(ExtendedDataEntity data : datas){
            DynamicObject finApBill = data.getDataEntity();
            //单据类型
            DynamicObject billType = finApBill.getDynamicObject("billtypeid");
            //源单类型
            Object sourceBillType = finApBill.getString("sourcebilltype");
            //调整类型
            String adjusttype = finApBill.getString("adjusttype");
            //是否核销
            boolean iswrittenoff = finApBill.getBoolean("iswrittenoff");
            // The amount and sign rules apply to every non-written-off bill of this type, whatever
            // its source type.
            if (!iswrittenoff){
                if ("ApFin_borr_BT_S".equals(billType.getString("number"))){
                    //校验调整类型及金额的相关规则
                    this.adjustTypeAmtVal(data);
                }
            }


            //如果源单类型为应付单
            if(!iswrittenoff && "ApFin_borr_BT_S".equals(billType.getString("number"))
                    && "ap_finapbill".equals(sourceBillType)){
                DynamicObject srcApBill = srcApBillMap.get(finApBill.getLong("sourcebillid"));

                DynamicObject srcPayProperty = srcApBill.getDynamicObject("payproperty");

                // When the source bill has no payment property, an error is raised only if the
                // adjustment's own payment property is set and its isbasedonamt flag is true. An
                // empty property, or one with the flag false, passes.
                if(EmptyUtils.isEmpty(srcPayProperty)){
                    DynamicObject payProperty = finApBill.getDynamicObject("payproperty");
                    if(EmptyUtils.isNotEmpty(payProperty)){
                        Boolean isBasedonamt = payProperty.getBoolean("isbasedonamt");
                        if(isBasedonamt){
                            this.addErrorMessage(data, ResManager.loadKDString("上游“款项性质”为空，调整单“款项性质”需要设置为“数量基准”。",
                                    "FinApAdjustValidator_0", "fi-ap-opplugin", new Object[]{}));
                        }
                    }

                }else{
                    // The two flags must be equal. For example, source true with adjustment false
                    // fails, and so does the reverse, while true/true or false/false passes.
                    boolean srcIsBasedOnAmt = srcPayProperty.getBoolean("isbasedonamt");
                    boolean isBasedOnAmt = finApBill.getBoolean("payproperty.isbasedonamt");
                    if(srcIsBasedOnAmt != isBasedOnAmt){
                        this.addErrorMessage(data, ResManager.loadKDString("调整单“款项性质”的“是否数量基准”参数必须与上游一致。",
                                "FinApAdjustValidator_1", "fi-ap-opplugin", new Object[]{}));
                    }
                }
            }
        }



    }


    /**
     * 校验调整类型及金额的相关规则
     * @param data
     */
    public void adjustTypeAmtVal(ExtendedDataEntity data){

        //获取应付单据数据包
        DynamicObject finApBill = data.getDataEntity();
        //调整类型
        String adjusttype = finApBill.getString("adjusttype");
        //应付金额
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");

        //分录行对象集合
        DynamicObjectCollection entryColls = finApBill.getDynamicObjectCollection("detailentry");
        // Rows are checked one at a time, so a bill can collect one message per offending row and
        // then another from the header total check below.
        if(entryColls != null && entryColls.size() > 0){
            for(int i=0; i<entryColls.size(); i++){
                DynamicObject entry = entryColls.get(i);
                //税额
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                //金额
                BigDecimal e_amount = entry.getBigDecimal("e_amount");
                //调整类型为扣罚款 ：金额和税额不能大于0
                if("buckle".equals(adjusttype)){
                    // For buckle, a row fails if its tax or its amount is positive, and zero
                    // passes. For example, amount -100 with tax 5 fails because of the tax. The
                    // row number in the message is i+1, so the first row reads as row 1.
                    if(e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0){
                        //分录第{i}行：“调整类型”为扣罚款，请将“金额”和“税额”修改为负数。
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：“调整类型”为扣罚款，请将“金额”和“税额”修改为负数。",
                                "FinApAdjustValidator_2", "fi-ap-opplugin", new Object[]{i+1}));
                    }

                }else if("rebate".equals(adjusttype)){//调整类型为返利折扣款 ：金额和税额均不能大于0
                    // rebate uses the same sign rule as buckle but reports under its own message
                    // key.
                    if(e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0){
                        //分录第{i}行，调整类型为“返利折扣”，请修改金额、税额为负数。
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行，调整类型为“返利折扣”，请修改金额、税额为负数。",
                                "FinApAdjustValidator_3", "fi-ap-opplugin", new Object[]{i+1}));
                    }

                }else if("overdue".equals(adjusttype)){//调整类型为逾期利息 ：金额和税额不能小于0
                    // For overdue, a negative tax or amount fails, and zero passes. Any other
                    // adjusttype gets no row check at all.
                    if(e_tax.compareTo(BigDecimal.ZERO) < 0 || e_amount.compareTo(BigDecimal.ZERO) < 0){
                        //分录第{i}行：“调整类型”为逾期利息，请将“金额”和“税额”修改为正数。
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：“调整类型”为逾期利息，请将“金额”和“税额”修改为正数。",
                                "FinApAdjustValidator_4", "fi-ap-opplugin", new Object[]{i+1}));
                    }
                }
            }
        }




        // The header pricetaxtotal is checked separately from the rows and more strictly. A total
        // of zero fails for buckle, rebate and overdue alike, even though zero-valued rows pass
        // above.
        if("buckle".equals(adjusttype)){
            // Example: a buckle total of 0 or 50 fails, while -50 passes.
            if(priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0){
                //调整类型为扣罚款，请修改应付金额为负数
                this.addErrorMessage(data, ResManager.loadKDString("调整类型为“扣罚款”，请修改应付金额为负数。",
                        "FinApAdjustValidator_5", "fi-ap-opplugin", new Object[]{}));
            }

        }else if("rebate".equals(adjusttype)){
           if(priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0){
               //“调整类型”为返利折扣，请将“应付金额”修改为负数。
               this.addErrorMessage(data, ResManager.loadKDString("“调整类型”为返利折扣，请将“应付金额”修改为负数。",
                       "FinApAdjustValidator_6", "fi-ap-opplugin", new Object[]{}));
           }

        }else if("overdue".equals(adjusttype)){
            // overdue needs a strictly positive total, so 0 or -10 fails and 10 passes.
            if(priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0){
                //调整类型为逾期利息，请修改应付金额为正数
                this.addErrorMessage(data, ResManager.loadKDString("调整类型为“逾期利息”，请修改应付金额为正数。",
                        "FinApAdjustValidator_7", "fi-ap-opplugin", new Object[]{}));
            }
        }
    }
}
