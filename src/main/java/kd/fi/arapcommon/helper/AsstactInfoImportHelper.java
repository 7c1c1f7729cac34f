/*
 * Fills blank payee name, bank account and bank on payment-application rows from the payee master
 * data each row points to. The bank row is chosen through findBank.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 导入单据的往来信息补全
 */
public class AsstactInfoImportHelper {

    /**
     * 付款申请单：按收款人（e_asstacttype/e_asstact）的资料补全未填的收款人名称、银行账号和开户银行；
     * 账号已填时取该账号所在银行行，否则取默认银行行（无默认取第一行）
     */
    public static void setAsstactInfo4PayApply(DynamicObject[] payApplyBills) {
        for (DynamicObject bill : payApplyBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                String asstactType = row.getString("e_asstacttype");
                long asstactId = row.getLong("e_asstact");
                // Rows without a payee type or id cannot be resolved, so they are skipped
                // unchanged.
                if (StringUtils.isEmpty(asstactType) || asstactId == 0) {
                    continue;
                }
                // One load per row, using the row's type field as the entity name.
                DynamicObject asstact = BusinessDataServiceHelper.loadSingle(asstactId, asstactType);
                if (asstact == null) {
                    continue;
                }
                if (StringUtils.isEmpty(row.getString("e_asstactname"))) {
                    row.set("e_asstactname", asstact.getString("name"));
                }
                // The name is filled before the bank lookup, so it is still set when no bank row
                // matches.
                DynamicObject bank = findBank(asstact.getDynamicObjectCollection("entry_bank"), row.getString("e_assacct"));
                if (bank == null) {
                    continue;
                }
                if (StringUtils.isEmpty(row.getString("e_assacct"))) {
                    row.set("e_assacct", bank.getString("bankaccount"));
                }
                // A bank already chosen is kept; only a zero id is overwritten.
                if (row.getLong("e_bebank") == 0) {
                    row.set("e_bebank", bank.get("bank"));
                }
            }
        }
    }

    /**
     * No bank rows gives null. With a blank account it returns the first row flagged default, or
     * else the first row. With an account it returns only the row whose bankaccount equals it, or
     * else null, and the caller then leaves account and bank unchanged.
     */
    private static DynamicObject findBank(DynamicObjectCollection banks, String account) {
        if (banks == null || banks.isEmpty()) {
            return null;
        }
        for (DynamicObject bank : banks) {
            if (StringUtils.isEmpty(account) ? bank.getBoolean("isdefault_bank") : account.equals(bank.getString("bankaccount"))) {
                return bank;
            }
        }
        return StringUtils.isEmpty(account) ? banks.get(0) : null;
    }
}
