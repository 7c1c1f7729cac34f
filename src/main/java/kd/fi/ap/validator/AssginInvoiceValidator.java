/*
 * Validates the "assign payable" operation, which links financial payable bills to receipt
 * invoices. In auto mode the invoices come from the bills' own invoice entry rows. In manual mode
 * their ids arrive as JSON in the invPks option. They are loaded once into a map keyed by id, and
 * every check shares that map. validate runs per-bill checks first, then the per-org supplier-name
 * and pending-exchange checks, then, in manual mode only, a direction check that an extension may
 * replace, and last the per-invoice checks in validateInvoice.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.ReplaceInvoiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.sdk.fi.ap.extpoint.invoice.IAssignInvoiceValidatorExt;

/**
 * 指定应付校验器
 *
 */
public class AssginInvoiceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Loaded before any loop, so the bill checks and the invoice checks all read the same
        // snapshot of invoice amounts and flags.
        Map<Long, DynamicObject> invoiceMap = this.getInvoiceMap();
        InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
        // The first pass collects org and bill ids so that the config and exchange-record lookups
        // after it run once for the whole batch instead of once per bill.
        Set<Long> orgIds = new HashSet<>(4);
        List<Long> billIds = new ArrayList<>(32);
        // 单据校验
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            orgIds.add(finApBill.getLong("org.id"));
            billIds.add(finApBill.getLong("id"));
            // The service's own bill check runs first, and the direction check below runs only
            // when it returned no message, so a bill gets at most one of these two errors.
            String message = assignService.validateFin(new DynamicObject[]{finApBill});
            if (!ObjectUtils.isEmpty(message)) {
                addMessage(dataEntity, message);
            } else if (this.isAutoAssign()) {
                //自动指定时校验，应付单未开票金额计算方向，必须与发票单应付金额计算方向一致
                BigDecimal invSumAmount = BigDecimal.ZERO;
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // 协同发票且可用金额为0的行不参与汇总
                    if (InvoiceSrcTypeEnum.COORDINATEINVOICE.getValue().equals(invRow.getString("i_srctype"))
                            && BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_canuseamt")) == 0) {
                        continue;
                    }
                    // A row whose invoice is not in the map adds nothing to the sum. In auto mode
                    // the map holds only invoices from rows with zero used amount.
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null) {
                        invSumAmount = invSumAmount.add(invoice.getBigDecimal("unrelatedamt"));
                    }
                }
                // 应付单未开票金额与发票单未关联金额相乘，若为负数则不满足校验条件。
                if (finApBill.getBigDecimal("uninvoicedamt").multiply(invSumAmount).compareTo(BigDecimal.ZERO) < 0) {
                    addMessage(dataEntity, ResManager.loadKDString("应付金额与发票价税合计方向不一致，操作失败。", "AssginInvoiceValidator_1", "fi-ap-opplugin"));
                }
            }
        }

        // 查询该应付单组织是否开启同一供应商校验配置
        Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
        // Keyed by payable bill id; the check below uses only whether a bill has an entry.
        Map<Long, Set<Long>> onTheWayBillIdsMap = ReplaceInvoiceHelper.returnOnTheWayBillIds("ap_finapbill", orgIds, billIds);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            Long orgId = finApBill.getLong("org.id");

            String asstactName = finApBill.getString("asstact.name");
            DynamicObject config = configByOrg.get(orgId);
            Set<String> warningBillnos = new HashSet<>(8);
            // The supplier check is on only when the org has a config and identicalpartyinvcom is
            // "0"; with no config, no names are compared. In auto mode the bill's own invoices, in
            // manual mode every chosen invoice, are compared with this bill's counterparty name.
            if (config != null && "0".equals(config.getString("identicalpartyinvcom"))) {
                //找到不同供应商的发票编号
                for (Map.Entry<Long, DynamicObject> inv : invoiceMap.entrySet()) {
                    if (this.isAutoAssign() && finApBill.getDynamicObjectCollection("inventry").stream().noneMatch(row -> row.getLong("invid") == inv.getKey())) {
                        continue;
                    }
                    DynamicObject invoice = inv.getValue();
                    String invAsstactName = invoice.getString("asstactname");
                    if (!asstactName.equals(invAsstactName)) {
                        warningBillnos.add(invoice.getString("billno"));
                    }
                }
            }

            if (warningBillnos.size() > 0) {
                // Held in a set, so each invoice number appears once in the message.
                String billnos = StringUtils.join(warningBillnos.toArray(), ",");
                addMessage(dataEntity, ResManager.loadKDString("财务应付单“往来户”与收票单（编号：%s）“销方名称”不一致，不允许指定。",
                        "AssginInvoiceValidator_4", "fi-ap-opplugin", billnos));
            }
            if (onTheWayBillIdsMap.containsKey(finApBill.getLong("id"))) {
                addMessage(dataEntity, ResManager.loadKDString("存在未审核的换票记录，请通过“联查>查看换票记录”删除或审核换票记录后重试。",
                        "AssginInvoiceValidator_6", "fi-ap-opplugin"));
            }
        }

        // 手工指定时的校验
        if (!this.isAutoAssign()) {
            // 默认平台检查
            ExtendedDataEntity dataEntity = this.getDataEntities()[0];

            // The default check is used unless an extension under
            // FI_AP_ASSIGN_INVOICE_VALIDATOR_EXT replaces it. It ignores finBill and reads the
            // captured dataEntity instead. It compares signs rather than a product, so zero is a
            // direction of its own. Uninvoiced 0 against invoices summing to 30 gives signums 0
            // and 1 and fails, while 100 against 30 passes.
            IAssignInvoiceValidatorExt defaultValidator = (finBill, invMap) -> {
                // 发票方向
                BigDecimal invSumAmount = BigDecimal.ZERO;
                for (DynamicObject invoice : invMap.values()) {
                    invSumAmount = invSumAmount.add(invoice.getBigDecimal("unrelatedamt"));
                }
                // 正负相反，抛出校验异常
                if (dataEntity.getDataEntity().getBigDecimal("uninvoicedamt").signum()
                        != invSumAmount.signum()) {
                    addMessage(dataEntity, ResManager.loadKDString("财务应付单的未开票应付金额与所选收票单未关联金额的方向不一致，不允许指定。",
                            "AssginInvoiceValidator_3", "fi-ap-opplugin"));
                }
            };

            // 扩展平台检查
            PluginProxy<IAssignInvoiceValidatorExt> pluginProxy =
                    PluginProxy.create(defaultValidator, IAssignInvoiceValidatorExt.class,
                            "FI_AP_ASSIGN_INVOICE_VALIDATOR_EXT");
            // The extension gets the first data entity and the whole invoice map. The callback's
            // result is never read, so it returns null.
            pluginProxy.callReplaceIfPresent(ext -> {
                ext.validate(dataEntity, invoiceMap);
                return null;
            });
        }

        // 收票校验
        this.validateInvoice(invoiceMap);
    }

    /**
     * Every failure here is reported against the first data entity. A matched invoice is blocked
     * only when no bill in the batch has isinvoicematch set, so one matched bill lets all matched
     * invoices through. In manual mode each invoice also goes to the assign service's invoice
     * check.
     */
    private void validateInvoice(Map<Long, DynamicObject> invoiceMap) {
        boolean isFinMatched = false;
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("isinvoicematch")) {
                isFinMatched = true;
            }
        }

        for (DynamicObject invoice : invoiceMap.values()) {
            if (invoice.getBoolean("ismatched") && !isFinMatched) {
                this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("收票单“%s”已存在匹配记录，不允许进行“指定应付”操作。", "AssginInvoiceValidator_2", "fi-ap-opplugin", invoice.getString("billno")));
            }
            // 若不是自动指定校验则进行其他检查
            if (!this.isAutoAssign()) {
                // Each call passes a single invoice, so a returned message concerns that invoice
                // alone.
                InvoiceAssignService assignService = (InvoiceAssignService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.ASSGININVOICE.getValue());
                String message = assignService.validateInvoice(new DynamicObject[]{invoice});
                if (!ObjectUtils.isEmpty(message)) {
                    this.addMessage(this.getDataEntities()[0], message);
                }
            }
        }
    }

    /**
     * Loads only the fields the checks read and keys each invoice by id, so entry rows can look up
     * their invoice directly by invid.
     */
    private Map<Long, DynamicObject> getInvoiceMap() {
        List<Long> invoiceIds = this.getInvoiceIds();
        String selectors = "billno,unrelatedamt,ismatched,billstatus,invoicestatus,org,asstacttype,receivablessupp,currency,asstactname";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", selectors, new QFilter[]{new QFilter("id", "in", invoiceIds)});
        return Arrays.stream(invoices).collect(Collectors.toMap(inv -> {
            return inv.getLong("id");
        }, Function.identity()));
    }

    /**
     * In auto mode, invid is taken from every bill's invoice rows whose used amount compares equal
     * to zero; a row with any used amount is skipped. In manual mode, the invPks option is parsed
     * as a JSON list of ids.
     */
    private List<Long> getInvoiceIds() {
        if (this.isAutoAssign()) {
            List<Long> invoiceIds = new ArrayList<>(16);
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject finApBill = dataEntity.getDataEntity();
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // 使用金额为0，才能指定（已使用金额的行，在自动指定不生效）
                    if (BigDecimal.ZERO.compareTo(invRow.getBigDecimal("i_usedamt")) == 0) {
                        invoiceIds.add(invRow.getLong("invid"));
                    }
                }
            }
            return invoiceIds;
        }
        @SuppressWarnings("unchecked")
        List<Long> invoiceIds = (List<Long>) JsonUtils.jsonToObj(this.getOption().getVariableValue("invPks"), List.class);
        return invoiceIds;
    }

    /**
     * The mode depends only on the invPks option. When EmptyUtils reports it empty, invoices come
     * from the bills' entry rows. Otherwise it holds the manually chosen invoice ids.
     */
    private boolean isAutoAssign() {
        String invPksJson = this.getOption().getVariableValue("invPks", " ");
        return EmptyUtils.isEmpty(invPksJson);
    }

}
