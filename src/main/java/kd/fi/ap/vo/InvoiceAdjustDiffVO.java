/*
 * Holds the preview of an invoice-based adjustment for one bill: the header price-tax total,
 * amount and tax before and after, plus entry items, each with a detail row and its three new
 * amounts. Every getter reads its array at a fixed index 0, 1 or 2. Callers must therefore pass
 * arrays of at least three elements in that order.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付按发票调差预览：表头调整前后的金额，及各明细行调整后的金额
 */
public class InvoiceAdjustDiffVO {
    private final long billId;
    /**
     * The arrays are stored as passed, not copied, so later writes by the caller show through the
     * getters.
     */
    private final BigDecimal[] oldValues;
    private final BigDecimal[] newValues;
    /**
     * Starts empty and is filled only through the list that getEntryItems returns.
     */
    private final List<EntryAdjustItem> entryItems = new ArrayList<>(8);

    /** 金额按 价税合计、金额、税额 的顺序给出 */
    public InvoiceAdjustDiffVO(long billId, BigDecimal[] oldValues, BigDecimal[] newValues) {
        this.billId = billId;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    public long getBillId() {
        return billId;
    }

    public BigDecimal getOldPriceTax() {
        return oldValues[0];
    }

    public BigDecimal getNewPriceTax() {
        return newValues[0];
    }

    public BigDecimal getOldAmount() {
        return oldValues[1];
    }

    public BigDecimal getNewAmount() {
        return newValues[1];
    }

    public BigDecimal getOldTax() {
        return oldValues[2];
    }

    public BigDecimal getNewTax() {
        return newValues[2];
    }

    /**
     * Returns the internal list itself, so adding to it adds items to this preview.
     */
    public List<EntryAdjustItem> getEntryItems() {
        return entryItems;
    }

    /**
     * 明细行调整后的金额
     */
    public static class EntryAdjustItem {
        private final DynamicObject detailRow;
        /**
         * Uses the same index order as the outer class: 0 price-tax total, 1 amount, 2 tax.
         */
        private final BigDecimal[] newValues;

        /** 金额按 价税合计、金额、税额 的顺序给出 */
        public EntryAdjustItem(DynamicObject detailRow, BigDecimal[] newValues) {
            this.detailRow = detailRow;
            this.newValues = newValues;
        }

        public DynamicObject getDetailRow() {
            return detailRow;
        }

        public BigDecimal getNewPriceTax() {
            return newValues[0];
        }

        public BigDecimal getNewAmount() {
            return newValues[1];
        }

        public BigDecimal getNewTax() {
            return newValues[2];
        }
    }
}
