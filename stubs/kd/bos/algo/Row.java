// Stand-in for the business platform (not the platform's code): one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public Long getLong(String column) {
        return values.getLong(column);
    }

    public BigDecimal getBigDecimal(String column) {
        return values.getBigDecimal(column);
    }

    public String getString(String column) {
        return values.getString(column);
    }
}
